/*
 * Image helpers for an Android camera app: background JPEG saving with optional EXIF tags, gallery
 * scanning and callbacks, plus bitmap rotation, cropping, zooming, corner rounding, filter
 * application and listing image files in a folder. Saving runs on an ImageSaveThread, so the
 * calling methods return at once and report results only through the Runnables they are given. The
 * filter entry points all funnel into applyFilterWithLevels, which turns integer slider levels
 * into filter strengths. A static initializer tries to load a native library once and records the
 * outcome in nativeLoaded.
 */
package com.selsara.Common;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.IntentSender;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.media.ExifInterface;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;

import camera.MediaFileScanner;
import camera.TimedEntry;

import filterchain.FilterChain;

import filters.BlackWhiteFilter;
import filters.BrightnessContrastFilter;
import filters.BrightnessFilter;
import filters.ColorInversionFilter;
import filters.ContrastFilter;
import filters.DeuteranopiaFilter;
import filters.NightViewFilter;
import filters.ProtanopiaFilter;
import filters.ReverseFilter;
import filters.SharpenFilter;
import filters.TritanopiaFilter;

@SuppressLint("DefaultLocale")
public abstract class HImageUtils {

    static String logTag = "HANTORM";

    /**
     * Set once by the static block below; when false, calling either native method throws
     * UnsatisfiedLinkError, so callers should check it first.
     */
    public static boolean nativeLoaded;

    static {

        boolean succeed = true;
        // Throwable is caught so that a missing or incompatible native library leaves the class
        // usable instead of failing class initialization.
        try {
            System.loadLibrary("yuv2rgb");
        } catch (Throwable ex) {
            succeed = false;
        }
        nativeLoaded = succeed;
    }

    public native static void YUV2RGBLHV(Bitmap mBmp, byte[] data, boolean flipH, boolean flipV);

    public native static void YUV2RGBRHV(Bitmap mBmp, byte[] data, boolean flipH, boolean flipV);

    /**
     * Writes one bitmap as a JPEG on its own thread, then optionally tags it with EXIF data and
     * hands it to the media scanner.
     */
    public static class ImageSaveThread extends Thread {

        private final Bitmap bitmap;
        private final String path;
        private final TimedEntry photoInfo;
        private final Context context;

        private final boolean addToGallery;

        /**
         * Assigned only when run starts, so it stays null until the thread has begun.
         */
        File file;
        /**
         * Both callbacks stay null when the five-argument constructor is used, and run then skips
         * them.
         */
        Runnable onSuccess = null;
        Runnable onComplete = null;

        ImageSaveThread(Context context, Bitmap bitmap, String path, TimedEntry photoInfo, boolean addToGallery) {
            this.context = context;
            this.bitmap = bitmap;
            this.path = path;
            this.photoInfo = photoInfo;
            this.addToGallery = addToGallery;
        }

        ImageSaveThread(Context context, Bitmap bitmap, String path, TimedEntry photoInfo, boolean addToGallery,
                        Runnable onSuccess, Runnable onComplete) {
            this.context = context;
            this.bitmap = bitmap;
            this.path = path;
            this.photoInfo = photoInfo;
            this.addToGallery = addToGallery;
            this.onSuccess = onSuccess;
            this.onComplete = onComplete;
        }

        @Override
        public void run() {
            file = new File(path);
            FileOutputStream fos = null;
            try {
                fos = new FileOutputStream(file);
                // Quality 100 means the least lossy JPEG encoding.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                fos.flush();
                // The stream is closed before EXIF editing because ExifInterface reads and
                // rewrites the file at that path.
                fos.close();


                // The EXIF orientation takes photoInfo.index, date-time its formatted time, make
                // its name and model its key.
                if (photoInfo != null) {
                    try {
                        ExifInterface exif = new ExifInterface(path);
                        exif.setAttribute(ExifInterface.TAG_ORIENTATION, "" + photoInfo.index);
                        exif.setAttribute(ExifInterface.TAG_DATETIME, photoInfo.formatTime());
                        exif.setAttribute(ExifInterface.TAG_MAKE, photoInfo.name);
                        exif.setAttribute(ExifInterface.TAG_MODEL, photoInfo.key);
                        exif.saveAttributes();

                    } catch (Exception ex1) {
                        ex1.printStackTrace();
                    }
                }

                if (addToGallery) {
                    scanMediaFile(context, file.getAbsolutePath());
                    Log.d(logTag, file.toString());
                }
                if (onSuccess != null) {
                    // Callbacks run on fresh threads, never on the saving thread or the UI thread,
                    // so a callback that touches views must post to the main thread itself.
                    new Thread(onSuccess).start();
                }

            } catch (Exception ex) {
                // any failure while writing or afterwards runs the failure callback
                if (onComplete != null) {
                    new Thread(onComplete).start();
                }
            } finally {
                // Also closes the stream when compress or flush threw before the close inside the
                // try.
                if (fos != null) {
                    try {
                        fos.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }

        }
    }

    /**
     * Fire-and-forget save: no EXIF, no gallery scan and no callbacks.
     */
    public static void saveBitmap(Context context, Bitmap bitmap, String path) {
        ImageSaveThread saveThread = new ImageSaveThread(context, bitmap, path, null, false);
        saveThread.start();
    }

    /**
     * Always scans the saved file into the gallery; onSuccess runs after a successful save and
     * onComplete only after a failure.
     */
    public static void saveWithCallbacks(Context context, Bitmap bitmap, String path, TimedEntry photoInfo,
                                         Runnable onSuccess, Runnable onComplete) {
        new ImageSaveThread(context, bitmap, path, photoInfo, true, onSuccess, onComplete).start();
    }

    public static Bitmap rotateLeft(Bitmap bitmap) {
        return rotateBitmap(bitmap, -90);
    }

    public static Bitmap rotateRight(Bitmap bitmap) {
        return rotateBitmap(bitmap, 90);
    }

    /**
     * Null or empty bitmaps come back unchanged; otherwise a new ARGB_8888 bitmap is drawn, whose
     * corners outside the rounded rectangle stay transparent.
     */
    public static Bitmap roundCorners(Bitmap srcBitmap, float pixels) {
        if (srcBitmap == null || srcBitmap.getWidth() <= 0 || srcBitmap.getHeight() <= 0) {
            return srcBitmap;
        }
        Bitmap output = Bitmap.createBitmap(srcBitmap.getWidth(), srcBitmap.getHeight(),
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);

        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // The CLAMP shader paints the source pixels into whatever shape is drawn with this paint,
        // here the rounded rectangle covering the whole bitmap.
        Shader shader = new BitmapShader(srcBitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        paint.setShader(shader);

        RectF rect = new RectF(0, 0, srcBitmap.getWidth(), srcBitmap.getHeight());

        canvas.drawRoundRect(rect, pixels, pixels, paint);

        return output;
    }

    /**
     * On API 30 and above, asks the user to confirm deleting the given MediaStore items, and the
     * answer arrives in the activity's onActivityResult under requestCode; on older versions
     * nothing happens.
     */
    public static void deleteMediaUris(Activity ctx, Uri[] uris, int requestCode) throws IntentSender.SendIntentException {
        final ContentResolver resolver = ctx.getContentResolver();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            final ArrayList<Uri> uriList = new ArrayList<>();
            Collections.addAll(uriList, uris);
            final PendingIntent pi = MediaStore.createDeleteRequest(resolver, uriList);
            ctx.startIntentSenderForResult(pi.getIntentSender(), requestCode, null, 0, 0, 0, null);
        }
    }

    /**
     * Returns null for a missing or recycled bitmap; otherwise applies the filter with both levels
     * set to 0.
     */
    public static Bitmap applyFilter(Context ctx, Bitmap org, int code) {
        if (org == null || org.isRecycled()) {
            return null;
        }

        return applyFilterWithLevels(ctx, org, code, 0, 0);
    }

    public static Bitmap applyFilterWithLevel(Context ctx, Bitmap org, int code, int level) {
        if (org == null || org.isRecycled()) {
            return null;
        }

        return applyFilterWithLevels(ctx, org, code, level, 0);
    }

    /**
     * Codes 1 to 11 pick a filter; any other code leaves the chain without a filter set. level2 is
     * read only by code 8.
     */
    public static Bitmap applyFilterWithLevels(Context ctx, Bitmap org, int code, int level1, int level2) {
        if (org == null || org.isRecycled()) {
            return null;
        }

        FilterChain fc = new FilterChain(ctx);
        switch (code) {
            case 1:
                fc.setFilter(new BlackWhiteFilter());
                break;
            case 2:
                fc.setFilter(new ReverseFilter());
                break;
            case 3:
                fc.setFilter(new NightViewFilter());
                break;
            case 4:
                fc.setFilter(new ColorInversionFilter());
                break;
            case 5: {
                SharpenFilter filter = new SharpenFilter();
                // Sharpening strength is level1 divided by ten, so 10 gives 1.0 and 50 gives 5.0.
                filter.setLevel(level1 * 10.0f / 100.0f);
                fc.setFilter(filter);
                break;
            }
            case 6: {
                ContrastFilter filter = new ContrastFilter();
                if (level1 < 100) {
                    // Contrast below 100 maps linearly onto 0.3 to 1.0, and above onto 1.0 to 4.0
                    // at 200; for example 50 gives 0.65 and 150 gives 2.5.
                    float v = level1 * 0.7f / 100.0f + 0.3f;
                    filter.setLevel(v);
                } else {
                    float v = (level1 - 100) * 3f / 100.0f + 1;
                    filter.setLevel(v);
                }
                fc.setFilter(filter);
                break;
            }
            case 7: {
                BrightnessFilter filter = new BrightnessFilter();
                // Brightness maps 0..200 onto -0.5..0.5, so 100 is neutral and 150 gives 0.25.
                float v = level1 * 1.0f / 200.0f - 0.5f;
                filter.setLevel(v);
                fc.setFilter(filter);
                break;
            }
            case 8: {
                BrightnessContrastFilter filter = new BrightnessContrastFilter();
                // Same brightness and contrast mappings as codes 7 and 6, with level1 as
                // brightness and level2 as contrast.
                float v1 = level1 * 1.0f / 200.0f - 0.5f;
                float v2 = 0;
                if (level2 < 100) {
                    v2 = level2 * 0.7f / 100.0f + 0.3f;
                } else {
                    v2 = (level2 - 100) * 3f / 100.0f + 1;
                }
                filter.setLevels(v1, v2);
                fc.setFilter(filter);
                break;
            }

            case 9:
                fc.setFilter(new ProtanopiaFilter());
                break;
            case 10:
                fc.setFilter(new DeuteranopiaFilter());
                break;
            case 11:
                fc.setFilter(new TritanopiaFilter());
                break;
        }

        // The filtered bitmap is taken before release is called on the chain.
        fc.setImage(org);
        Bitmap bmp = fc.getFilteredBitmap();
        fc.release();
        return bmp;
    }

    /**
     * The largest power of two that keeps both sides at least the requested size. A requested size
     * of 0 (a view not laid out yet) gives 1.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        int inSampleSize = 1;
        if (reqWidth <= 0 || reqHeight <= 0)
            return inSampleSize;
        // Doubles while halving once more still meets both requested sides; for 4000x3000 with
        // 1000x750 this goes 1, 2, 4 and stops because 4000/8 is below 1000.
        while (options.outWidth / (inSampleSize * 2) >= reqWidth
                && options.outHeight / (inSampleSize * 2) >= reqHeight)
            inSampleSize *= 2;
        return inSampleSize;
    }

    /**
     * Cuts a width x height region from the middle, offset by half the excess on each axis; 100x80
     * cropped to 60x40 starts at (20, 20). The requested size must fit inside the bitmap for
     * createBitmap to accept it.
     */
    public static Bitmap cropCenter(Bitmap bmp, int width, int height) {
        final int w = bmp.getWidth();
        final int h = bmp.getHeight();

        final int w1 = (w - width) / 2;
        final int h1 = (h - height) / 2;

        return Bitmap.createBitmap(bmp, w1, h1, width, height);
    }

    /**
     * Returns names, not paths, sorted in descending order; null when the folder is missing,
     * cannot be listed or holds no matching file.
     */
    public static ArrayList listImageFiles(Context context, String folder) {

        ArrayList files = new ArrayList();
        File file = new File(folder);
        if (!file.exists()) {
            return null;
        }
        String[] fileNames = file.list();
        if (fileNames == null) {
            return null;
        }
        if (fileNames.length > 1) {
            Arrays.sort(fileNames, new Comparator() {
                public int compareReversed(String f1, String f2) {
                    return f1.compareTo(f2) * -1;
                }

                @Override
                public int compare(Object a, Object b) {
                    return compareReversed((String) a, (String) b);
                }
            });
        }

        ArrayList array = new ArrayList(Arrays.asList(fileNames));

        ArrayList toRemove = new ArrayList();
        for (Object a : array) {
            // Locale.ROOT keeps upper-casing independent of the device language, and the suffix
            // test has no dot, so any name ending in jpg, gif or png in any case passes.
            String name = ((String) a).toUpperCase(Locale.ROOT);
            if (!(name.endsWith("JPG") || name.endsWith("GIF") || name.endsWith("PNG"))) {
                toRemove.add(a);
            }
        }

        // Removal happens in a second loop because removing from the list while iterating it would
        // throw ConcurrentModificationException.
        for (Object a : toRemove) {
            try {
                array.remove(a);
            } catch (Exception ex) {
            }
        }

        if (array.isEmpty()) {
            return null;
        } else {
            return array;
        }
    }

    /**
     * Zooms in by cropping the centre to 100/percent of each side and scaling it back to the
     * original size; percent 200 on 800x600 crops 400x300 and stretches it to 800x600. Percent
     * must be at least 100 for the crop to fit.
     */
    public static Bitmap scaleByPercent(Bitmap bmp, int percent) {
        if (percent == 100) {
            return bmp;
        }

        final int w0 = bmp.getWidth();
        final int h0 = bmp.getHeight();

        final int w1 = bmp.getWidth() * 100 / percent;
        final int h1 = bmp.getHeight() * 100 / percent;
        Bitmap b1 = cropCenter(bmp, w1, h1);
        Bitmap b2 = Bitmap.createScaledBitmap(b1, w0, h0, false);
        return b2;
    }

    /**
     * Zooms like scaleByPercent, then trims the zoomed region to the given width/height ratio and
     * scales it so the kept original side is preserved.
     */
    public static Bitmap scaleToAspect(Bitmap bmp, int percent, float aspect/* width / height */) {

        final int w0 = bmp.getWidth();
        final int h0 = bmp.getHeight();

        final int w1 = bmp.getWidth() * 100 / percent;
        final int h1 = bmp.getHeight() * 100 / percent;

        int w2 = w1;
        int h2 = h1;

        final float a0 = w1 / (float) h1;

        // A zoomed region wider than the target ratio loses width, otherwise height; for 1000x1000
        // at percent 200 and aspect 2, the else branch crops 500x250 and scales it to 1000x500.
        if (a0 > aspect) {
            w2 = (int) (h1 * aspect);
            int w3 = (int) (h0 * aspect);
            Bitmap b1 = cropCenter(bmp, w2, h1);
            // At percent 100 the cropped size already equals the output size, so the crop is
            // returned without rescaling.
            if (w2 == w3 && h1 == h0) {
                return b1;
            }
            Bitmap b2 = Bitmap.createScaledBitmap(b1, w3, h0, false);
            return b2;

        } else {
            h2 = (int) (w1 / aspect);
            int h3 = (int) (w0 / aspect);

            Bitmap b1 = cropCenter(bmp, w1, h2);
            if (w1 == w0 && h2 == h3) {
                return b1;
            }
            Bitmap b2 = Bitmap.createScaledBitmap(b1, w0, h3, false);
            return b2;
        }
    }

    public static void scanMediaFile(Context context, String filePath) {
        new MediaFileScanner(context, filePath).scan();
    }

    // return new width + height
    public static int[] computeFitSize(int w0, int h0, int w1, int h1) {
        int[] dst = new int[2];
        final float f1 = w0 / (float) h0;
        final float f2 = w1 / (float) h1;
        if (f1 > f2) {
            h1 = (int) (w1 / f1);
        } else if (f1 < f2) {
            w1 = (int) (h1 * f1);
        }
        dst[0] = w1;
        dst[1] = h1;
        return dst;
    }

    /**
     * Always returns a new bitmap, or null if creation throws, for example when memory runs out.
     */
    public static Bitmap rotateBitmap(Bitmap bitmap, int degrees) {
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        Bitmap rotate_bm = null;
        try {
            if (degrees == 0) {
                // A zero rotation still yields a separate immutable ARGB_8888 copy, so callers get
                // a distinct bitmap in every case.
                rotate_bm = bitmap.copy(Bitmap.Config.ARGB_8888, false);
            } else {
                rotate_bm = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
                        bitmap.getHeight(), matrix, true);
            }
        } catch (Throwable t) {
            // After a failure the garbage collector is requested before null is returned.
            System.gc();
            System.gc();
        }
        return rotate_bm;
    }

    /**
     * Saves the full image to path1/name with gallery scan and callbacks, and a 200x200
     * centre-cropped thumbnail to path2/name with neither. The two saves run on separate threads
     * with no ordering between them, and a null bitmap returns without calling either callback.
     */
    public static void saveWithThumbnail(Context ctx, String name,
                                         String path1, String path2, Bitmap bitmap, Runnable onOK, Runnable onError) {
        String p1 = path1 + "/" + name;
        String p2 = path2 + "/" + name;

        if (bitmap == null) {
            return;
        }

        Bitmap thumb = ThumbnailUtils.extractThumbnail(bitmap, 200, 200);
        saveWithCallbacks(ctx, bitmap, p1, null, onOK, onError);
        saveBitmap(ctx, thumb, p2);
    }

}
