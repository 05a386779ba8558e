/*
 * Exercises HImageUtils under Robolectric by building solid-colour bitmaps with the shared solid
 * helper, running them through the filter, crop, scale, save and delete calls, and checking
 * pixels, sizes, EXIF tags and callback counts against fixed numbers. The helpers rgb, filtered
 * and filteredColor reduce a result to one pixel's three channels, so each filter case becomes a
 * single array comparison. Saving runs in the background, so those checks poll with waitUntil
 * until a callback counter moves. The delete check installs a fake media provider under the
 * MediaStore authority before any request is made.
 */
package com.selsara.Common;

import static com.selsara.CozyMagPlus.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.Bundle;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;

import camera.TimedEntry;

import java.io.File;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** HImageUtils: listing, cropping, scaling, saving, deleting, and the picture filters. */
@RunWith(RobolectricTestRunner.class)
public class ImageUtilsTest {
    /**
     * Application context from Robolectric, passed to the filter, listing and save calls.
     * filteredColor shows that applyFilter also returns a picture when handed null here.
     */
    final Context context = RuntimeEnvironment.getApplication();

    /**
     * Splits a packed colour into red, green and blue and drops alpha; for example 0xFF6496C8
     * gives {100, 150, 200}.
     */
    static int[] rgb(int c) {
        return new int[]{(c >> 16) & 0xFF, (c >> 8) & 0xFF, c & 0xFF};
    }

    /** The filtered colour of one 4x4 picture of (100, 150, 200). */
    int[] filtered(int code, int level1, int level2) {
        Bitmap in = solid(4, 4, Color.rgb(100, 150, 200));
        Bitmap out = HImageUtils.applyFilterWithLevels(context, in, code, level1, level2);
        // A filter that wrote into its input would fail here: the result must be a new bitmap and
        // the source pixel must still hold the original colour.
        assertNotSame(in, out);
        assertEquals(Color.rgb(100, 150, 200), in.getPixel(1, 1));
        return rgb(out.getPixel(1, 1));
    }

    static int[] filteredColor(int code, int color) {
        // A 2x2 picture and a null context are enough, because only pixel (0, 0) of a uniform
        // result is read.
        return rgb(HImageUtils.applyFilter(null, solid(2, 2, color), code).getPixel(0, 0));
    }

    @Test
    public void eachFilterCodeGivesThePixelsItsNameAndLevelsCallFor() {
        // Code 0 is the identity and code 4 gives 255 minus each channel (155, 105, 55). For codes
        // 6 to 8 a level of 100 (100 and 100 for code 8) reproduces the input. With code 6, a
        // level of 200 stretches the red-to-blue spread from 100 past 239, and a level of 0
        // shrinks it to 30.
        assertArrayEquals(new int[]{100, 150, 200}, filtered(0, 0, 0));
        assertArrayEquals(new int[]{141, 141, 141}, filtered(1, 0, 0));
        assertArrayEquals(new int[]{114, 114, 114}, filtered(2, 0, 0));
        assertArrayEquals(new int[]{114, 114, 0}, filtered(3, 0, 0));
        assertArrayEquals(new int[]{155, 105, 55}, filtered(4, 0, 0));
        assertArrayEquals(new int[]{16, 216, 255}, filtered(6, 200, 0));
        assertArrayEquals(new int[]{100, 150, 200}, filtered(6, 100, 0));
        assertArrayEquals(new int[]{120, 135, 150}, filtered(6, 0, 0));
        assertArrayEquals(new int[]{228, 255, 255}, filtered(7, 200, 0));
        assertArrayEquals(new int[]{0, 23, 73}, filtered(7, 0, 0));
        assertArrayEquals(new int[]{151, 184, 216}, filtered(8, 150, 50));
        assertArrayEquals(new int[]{100, 150, 200}, filtered(8, 100, 100));
        // A null bitmap gives null back rather than an exception.
        assertNull(HImageUtils.applyFilter(context, null, 1));
    }

    @Test
    public void sharpeningStrengthFollowsTheSharpnessBar() {
        // A 5x5 field of 40 with one centre pixel of 100. Sharpening shows at the centre, at its
        // neighbour (2, 1) and not at the corner, whose neighbourhood is uniform.
        Bitmap dot = solid(5, 5, Color.rgb(40, 40, 40));
        dot.setPixel(2, 2, Color.rgb(100, 100, 100));
        Bitmap sharp = HImageUtils.applyFilterWithLevel(context, dot, 5, 50);
        assertArrayEquals(new int[]{255, 255, 255}, rgb(sharp.getPixel(2, 2)));
        assertArrayEquals(new int[]{0, 0, 0}, rgb(sharp.getPixel(2, 1)));
        assertArrayEquals(new int[]{40, 40, 40}, rgb(sharp.getPixel(0, 0)));
        // At level 10 the centre rises from 100 to 160 instead of clipping at 255 as at level 50,
        // so the strength grows with the level.
        Bitmap mild = HImageUtils.applyFilterWithLevel(context, dot, 5, 10);
        assertArrayEquals(new int[]{160, 160, 160}, rgb(mild.getPixel(2, 2)));
        Bitmap none = HImageUtils.applyFilterWithLevel(context, dot, 5, 0);
        assertArrayEquals(new int[]{100, 100, 100}, rgb(none.getPixel(2, 2)));
    }

    @Test
    public void dichromacyModesMoveWhatIsLostIntoChannelsThatAreSeen() {
        // Each dichromacy code must leave mid grey within 3 of 128 in every channel, so neutral
        // colours pass almost unchanged.
        for (int code : new int[]{9, 10, 11}) {
            int[] gray = filteredColor(code, Color.rgb(128, 128, 128));
            for (int c : gray)
                assertEquals(128, c, 3);
        }
        // Red, which protanopes and deuteranopes see darkened and close to green, gains blue.
        assertTrue(filteredColor(9, Color.RED)[2] > 100);
        assertTrue(filteredColor(10, Color.RED)[2] > 100);
        // Blue, which tritanopes confuse, gains red.
        assertTrue(filteredColor(11, Color.BLUE)[0] > 100);
        // Code 11 moves blue into red but adds no blue to pure red.
        assertEquals(0, filteredColor(11, Color.RED)[2]);
    }

    @Test
    public void listImageFilesKeepsPicturesNewestFirstOrGivesNull() throws Exception {
        File dir = new File(context.getCacheDir(), "pics");
        dir.mkdirs();
        // An existing but empty directory yields null, not an empty list.
        assertNull(HImageUtils.listImageFiles(context, dir.getPath()));
        for (String name : new String[]{"b.jpg", "a.PNG", "c.gif", "d.txt", "e.jpeg"})
            new File(dir, name).createNewFile();
        // Of five files, .txt and .jpeg are left out and the upper-case .PNG is kept; the expected
        // order c, b, a runs from the highest name down.
        assertEquals(Arrays.asList("c.gif", "b.jpg", "a.PNG"), HImageUtils.listImageFiles(context, dir.getPath()));
        assertNull(HImageUtils.listImageFiles(context, dir.getPath() + "/missing"));
    }

    @Test
    public void cropScaleFitAndRoundCorners() {
        Bitmap marked = solid(400, 300, Color.WHITE);
        marked.setPixel(100, 50, Color.RED);
        // The 200x200 centre crop of 400x300 starts at ((400-200)/2, (300-200)/2) = (100, 50), so
        // the marked pixel lands at (0, 0).
        Bitmap crop = HImageUtils.cropCenter(marked, 200, 200);
        assertEquals(200, crop.getWidth());
        assertEquals(Color.RED, crop.getPixel(0, 0));

        Bitmap square = solid(40, 40, Color.WHITE);
        // At 100 percent the same object comes back, not a copy.
        assertSame(square, HImageUtils.scaleByPercent(square, 100));
        for (int y = 10; y < 30; y++)
            for (int x = 10; x < 30; x++)
                square.setPixel(x, y, Color.BLUE);
        // At 200 percent the width stays 40 and the centre half is enlarged, so the corner now
        // shows the blue square that began at (10, 10).
        Bitmap zoomed = HImageUtils.scaleByPercent(square, 200);
        assertEquals(40, zoomed.getWidth());
        assertEquals(Color.BLUE, zoomed.getPixel(0, 0));

        // The result's width over height equals the float argument while the height stays at the
        // source's 80: 80/80 for 1.0 and 40/80 for 0.5.
        Bitmap aspect = HImageUtils.scaleToAspect(solid(100, 80, Color.GREEN), 100, 1.0f);
        assertEquals(80, aspect.getWidth());
        assertEquals(80, aspect.getHeight());
        Bitmap tall = HImageUtils.scaleToAspect(solid(100, 80, Color.GREEN), 200, 0.5f);
        assertEquals(40, tall.getWidth());
        assertEquals(80, tall.getHeight());

        // The longer side is scaled to the 800 box and the ratio kept (1600x900 to 800x450); a
        // smaller picture is scaled up, 500x500 to 800x800.
        assertArrayEquals(new int[]{800, 450}, HImageUtils.computeFitSize(1600, 900, 800, 800));
        assertArrayEquals(new int[]{450, 800}, HImageUtils.computeFitSize(900, 1600, 800, 800));
        assertArrayEquals(new int[]{800, 800}, HImageUtils.computeFitSize(500, 500, 800, 800));

        Bitmap round = HImageUtils.roundCorners(solid(40, 40, Color.RED), 10);
        // With a radius of 10 the corner pixel becomes fully transparent while the centre keeps
        // its red.
        assertEquals(0, Color.alpha(round.getPixel(0, 0)));
        assertEquals(Color.RED, round.getPixel(20, 20));
        assertNull(HImageUtils.roundCorners(null, 10));
    }

    @Test
    public void saveWritesTheFileItsExifAndThumbnailAndRunsOneCallback() throws Exception {
        File dir = new File(context.getCacheDir(), "saved");
        File thumbs = new File(dir, "thumbs");
        thumbs.mkdirs();
        // Each save must fire exactly one of these two counters.
        AtomicInteger ok = new AtomicInteger(), failed = new AtomicInteger();
        String path = dir + "/one.jpg";
        // EXIF Make holds the entry's name, and Model holds the package name plus "_" and the
        // entry's number 7. Orientation 1 and a date-time are written too.
        HImageUtils.saveWithCallbacks(context, solid(30, 20, Color.RED), path,
                new TimedEntry(context, "one.jpg", 7), ok::incrementAndGet, failed::incrementAndGet);
        waitUntil(() -> ok.get() == 1);
        ExifInterface exif = new ExifInterface(path);
        assertEquals("one.jpg", exif.getAttribute(ExifInterface.TAG_MAKE));
        assertEquals(context.getPackageName() + "_7", exif.getAttribute(ExifInterface.TAG_MODEL));
        assertEquals(1, exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0));
        assertNotNull(exif.getAttribute(ExifInterface.TAG_DATETIME));
        assertEquals(30, BitmapFactory.decodeFile(path).getWidth());

        // The parent folder "missing" does not exist, so the write fails and only the failure
        // callback runs, here with a null entry.
        HImageUtils.saveWithCallbacks(context, solid(30, 20, Color.RED), dir + "/missing/two.jpg", null,
                ok::incrementAndGet, failed::incrementAndGet);
        waitUntil(() -> failed.get() == 1);

        HImageUtils.saveWithThumbnail(context, "three.jpg", dir.getPath(), thumbs.getPath(),
                solid(400, 300, Color.BLUE), ok::incrementAndGet, failed::incrementAndGet);
        // The wait needs the thumbnail to decode as well as the counter to reach 2. After that the
        // thumbnail is 200 wide and the full picture keeps its 400.
        waitUntil(() -> ok.get() == 2 && BitmapFactory.decodeFile(thumbs + "/three.jpg") != null);
        assertEquals(200, BitmapFactory.decodeFile(thumbs + "/three.jpg").getWidth());
        assertEquals(400, BitmapFactory.decodeFile(dir + "/three.jpg").getWidth());
        // A null bitmap produces no file and no callback: after 200 ms both counters are
        // unchanged.
        HImageUtils.saveWithThumbnail(context, "four.jpg", dir.getPath(), thumbs.getPath(), null,
                ok::incrementAndGet, failed::incrementAndGet);
        Thread.sleep(200);
        assertEquals(2, ok.get());
        assertEquals(1, failed.get());
        assertFalse(new File(dir, "four.jpg").exists());
    }

    /**
     * The system's media provider, as far as it answers a delete request with a consent screen
     * and a query with no rows, as for a picture not yet indexed.
     */
    public static class MediaProviderDouble extends ContentProvider {
        @Override
        public Bundle call(String authority, String method, String arg, Bundle extras) {
            // Any method name is answered with a PendingIntent under the key "result", which is
            // what makes the caller start a consent screen.
            Bundle result = new Bundle();
            result.putParcelable("result", PendingIntent.getActivity(getContext(), 0,
                    new Intent(method), PendingIntent.FLAG_IMMUTABLE));
            return result;
        }

        @Override public boolean onCreate() { return true; }
        /**
         * The query returns an empty cursor with the requested columns, so the item looks
         * unindexed.
         */
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return new MatrixCursor(p); }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    @Test
    public void deleteMediaUrisAsksTheUserOnApi30AndLater() throws Exception {
        // Registering the double under MediaStore.AUTHORITY routes HImageUtils' media requests to
        // it instead of the real provider.
        Robolectric.setupContentProvider(MediaProviderDouble.class, MediaStore.AUTHORITY);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Uri uri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "5");
        HImageUtils.deleteMediaUris(activity, new Uri[]{uri}, 1000);
        // The request code 1000 passed in comes back on the intent sender the activity was asked
        // to start, showing the consent screen was launched for a result.
        assertEquals(1000, shadowOf(activity).getLastIntentSenderRequest().requestCode);
    }
}
