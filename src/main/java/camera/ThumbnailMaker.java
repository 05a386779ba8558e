/*
 * Keeps a thumbnail folder in step with a source folder on a background thread. run deletes any
 * thumbnail whose name matches no source file, except .nomedia. It then writes a 100x100 JPEG for
 * each source file that lacks one, and stops early once the static running flag is false.
 * createThumbnail can also be called directly for one file.
 */
package camera;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

public class ThumbnailMaker extends Thread {
    static ThumbnailMaker instance;
    static boolean running;
    final String logTag = "HANTORM";
    String sourceDir, thumbDir;

    public ThumbnailMaker(String sourceDir, String thumbDir) {
        this.sourceDir = sourceDir;
        this.thumbDir = thumbDir;
    }

    /**
     * Null directories start nothing. Otherwise a new thread replaces the static instance and
     * starts without waiting for any earlier one.
     */
    public static void startThumbnailing(String sourceDir, String thumbDir) {
        if (sourceDir == null || thumbDir == null) {
            return;
        }
        instance = new ThumbnailMaker(sourceDir, thumbDir);
        instance.start();
    }


    public static boolean createThumbnail(String fileName, String sourceDir, String thumbDir) {
        // Names shorter than five characters are skipped, and an empty source file is deleted
        // rather than thumbnailed.
        if (fileName.length() < 5) {
            return false;
        }

        Bitmap bitmap;
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            File file = new File(sourceDir + "/" + fileName);
            if (file.length() == 0) {
                file.delete();
                return false;
            }
            // The first decode reads only the dimensions so the second can subsample. inSampleSize
            // is width / 100: 4000 px gives 40, which the decoder may round down to a power of
            // two. Widths under 200 give 0 or 1, which both mean full size.
            options.inJustDecodeBounds = true;
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            try {
                BitmapFactory.decodeFile(sourceDir + "/" + fileName, options);
                BitmapFactory.Options options2 = new BitmapFactory.Options();
                options2.inJustDecodeBounds = false;
                options2.inSampleSize = options.outWidth / 100;
                bitmap = BitmapFactory.decodeFile(sourceDir + "/" + fileName, options2);
            } catch (Throwable unused) {
                System.gc();
                System.gc();
                return false;
            }
            if (bitmap == null) {
                return false;
            }
        } catch (Exception unused4) {
            System.gc();
            System.gc();
            return false;
        }

        // extractThumbnail scales and centre-crops to 100x100. The decoded source bitmap is
        // recycled at once because only the thumbnail is written.
        Bitmap extractThumbnail = ThumbnailUtils.extractThumbnail(bitmap, 100, 100);
        bitmap.recycle();
        File file = new File(thumbDir + "/" + fileName);
        try (FileOutputStream fileOutputStream = new FileOutputStream(file)) {
            // The thumbnail keeps the source file name but is always written as JPEG at quality
            // 80. The stream is closed on failure too.
            extractThumbnail.compress(Bitmap.CompressFormat.JPEG, 80, fileOutputStream);
            fileOutputStream.flush();
            return true;
        } catch (Exception unused2) {
            return false;
        }
    }

    @Override
    public void run() {
        String[] sourceNames;
        List<String> existingThumbs = new ArrayList<>();
        running = true;
        try {
            File file = new File(this.sourceDir);
            if (!file.exists()) {
                return;
            }
            sourceNames = file.list();
            if (sourceNames == null || sourceNames.length < 1) {
                return;
            }
            // 이름 내림차순 정렬
            Arrays.sort(sourceNames, new Comparator() {

                public int compareReverse(String first, String second) {
                    return second.compareTo(first);
                }

                @Override
                public int compare(Object first, Object second) {
                    return compareReverse((String) first, (String) second);
                }
            });
        } catch (Exception ignored) {
            return ;
        }

        List<String> sourceFiles = new ArrayList<>(Arrays.asList(sourceNames));
        // If the thumbnail folder cannot be listed, for example because it does not exist, both
        // the cleanup pass and the creation pass are skipped.
        String[] thumbNames = new File(this.thumbDir).list();
        if (thumbNames != null) {
            for (String name : thumbNames) {
                if (!running) {
                    break;
                } else if (sourceFiles.contains(name)) {
                    existingThumbs.add(name);
                } else if (!name.equalsIgnoreCase(".nomedia")) {
                    new File(this.thumbDir + "/" + name).delete();
                }
            }
            for (String sourceName : sourceNames) {
                if (!running) {
                    return;
                }

                // Names starting with a dot are ignored. The 20 ms pause follows only a thumbnail
                // that was actually written.
                if (!sourceName.startsWith(".") && !existingThumbs.contains(sourceName) && createThumbnail(sourceName, this.sourceDir, this.thumbDir)) {
                    Log.d(this.logTag, "Make thumbnail = " + sourceName);
                    try {
                        Thread.sleep(20);
                    } catch (InterruptedException ignored) {
                    }
                }
            }
        }
    }

}
