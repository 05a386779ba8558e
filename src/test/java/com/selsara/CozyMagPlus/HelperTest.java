/*
 * Checks MagnifierHelper's static settings, file naming, date, digest and pixel helpers, window
 * brightness, bitmap tests, thumbnail loading, folder setup and popup under Robolectric. Every
 * test begins from freshStorage. Background helpers report through recorder, a Handler on the main
 * looper that copies each Message into received, because the original is recycled once
 * handleMessage returns. waitUntil then polls for the result. Settings make a round trip through
 * default SharedPreferences: MagnifierHelper writes them, and MyApplication.onCreate reads them
 * back into the static fields.
 */
package com.selsara.CozyMagPlus;

import static com.selsara.CozyMagPlus.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.format.Time;
import android.view.KeyEvent;
import android.view.View;
import android.widget.PopupWindow;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** Settings and the rules of MagnifierHelper that the screens rest on. */
@RunWith(RobolectricTestRunner.class)
public class HelperTest {
    final List<Message> received = new ArrayList<>();
    final Handler recorder = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            Message copy = Message.obtain();
            copy.copyFrom(msg);
            received.add(copy);
        }
    };

    @Before
    public void setUp() {
        freshStorage();
    }

    /**
     * Default preferences of the application, the store that saveSettings writes and
     * MyApplication.onCreate reads.
     */
    static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    @Test
    public void settingsComeBackThroughTheApplicationWithExposureResetAndOldRunCountsCapped() throws Exception {
        MagnifierHelper.zoom = 70;
        MagnifierHelper.exposure = 80;
        MagnifierHelper.screenBright = 2;
        MagnifierHelper.runCount = 40;
        MagnifierHelper.volumeUpSave = false;
        MagnifierHelper.totalUsageTime = 1234;
        MagnifierHelper.saveSettings(RuntimeEnvironment.getApplication());
        MagnifierHelper.saveUsageTime(RuntimeEnvironment.getApplication());
        // The writes land asynchronously, so the check polls until both keys exist. The same save
        // also stores today's date, formatted by formatDate, as the previous run date.
        waitUntil(() -> prefs().contains("RUN_COUNT") && prefs().contains("TOTAL_USAGE_TIME"));
        assertEquals(MagnifierHelper.formatDate(new Date()), prefs().getString("PREVIOUS_RUNNING_DATE", ""));
        // The fields are cleared so that the values seen after onCreate can only come from
        // preferences.
        MagnifierHelper.zoom = 0;
        MagnifierHelper.screenBright = 0;
        MagnifierHelper.volumeUpSave = true;
        MagnifierHelper.totalUsageTime = 0;

        ((MyApplication) RuntimeEnvironment.getApplication()).onCreate();
        assertEquals(70, MagnifierHelper.zoom);
        // Exposure comes back as 50, not the saved 80: loading resets it while the other values
        // survive.
        assertEquals(50, MagnifierHelper.exposure);
        assertEquals(2, MagnifierHelper.screenBright);
        assertFalse(MagnifierHelper.volumeUpSave);
        assertEquals(1234, MagnifierHelper.totalUsageTime);
        assertEquals(40, MagnifierHelper.runCount);

        // A stored version code of 100 makes onCreate treat the install as an upgrade and lower
        // the run count from 40 to 5.
        prefs().edit().putInt("VERSION_CODE", 100).commit();
        ((MyApplication) RuntimeEnvironment.getApplication()).onCreate();
        assertTrue(MagnifierHelper.upgradedFromOld);
        assertEquals(5, MagnifierHelper.runCount);
    }

    @Test
    public void fileNamesCarryTheTimeAndACounterThatWrapsAfter999() {
        Time time = new Time();
        // Time.set takes second, minute, hour, day, month, year, with months counted from 0, so 2
        // is March. This gives CM260307-090503 followed by a three-digit counter at characters 15
        // to 17.
        time.set(3, 5, 9, 7, 2, 2026);
        String first = MagnifierHelper.buildFileName(time, "jpg");
        assertTrue(first, first.matches("CM260307-090503\\d{3}\\.jpg"));
        int counter = Integer.parseInt(first.substring(15, 18));
        for (int i = 1; i < 1000; i++) {
            String name = MagnifierHelper.buildFileName(time, "gif");
            // The counter rises by one per call whatever the extension and wraps modulo 1000, so
            // after 999 more calls it is back where it started.
            assertEquals((counter + i) % 1000, Integer.parseInt(name.substring(15, 18)));
        }
        assertTrue(MagnifierHelper.newJpgFileName().endsWith(".jpg"));
    }

    @Test
    public void datesDigestsAndPixelsFollowTheirRules() {
        assertEquals("2024-02-29", MagnifierHelper.formatDate(MagnifierHelper.parseDate("2024-02-29")));
        for (String bad : new String[]{"29.02.2024", "", null})
            assertTrue(Math.abs(MagnifierHelper.parseDate(bad).getTime() - System.currentTimeMillis()) < 5000);

        // Both digest helpers give lowercase hex MD5; the empty-string case checks that
        // zero-length input still yields all 32 digits.
        assertEquals("900150983cd24fb0d6963f7d28e17f72", MagnifierHelper.md5Digest("abc"));
        assertEquals("900150983cd24fb0d6963f7d28e17f72", MagnifierHelper.md5Hex("abc"));
        assertEquals("d41d8cd98f00b204e9800998ecf8427e", MagnifierHelper.md5Hex(""));

        RuntimeEnvironment.setQualifiers("xhdpi");
        // xhdpi has a density of 2, so 10.25 dp is 20.5 px and rounds up to 21, while 10.2 dp is
        // 20.4 and rounds down to 20.
        assertEquals(21, MagnifierHelper.contextDpToPx(RuntimeEnvironment.getApplication(), 10.25f));
        assertEquals(20, MagnifierHelper.contextDpToPx(RuntimeEnvironment.getApplication(), 10.2f));
    }

    @Test
    public void brightnessLevelsMapToTheWindow() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Modes 0 to 3 set the window's screenBrightness. The negative value for mode 3 means the
        // window does not override the system brightness.
        float[] expected = {1.0f, 0.6f, 0.2f, -0.5f};
        for (int mode = 0; mode < 4; mode++) {
            MagnifierHelper.setBrightnessLevel(activity, mode);
            assertEquals(expected[mode], activity.getWindow().getAttributes().screenBrightness, 0.001f);
        }
    }

    @Test
    public void blankImagesAndRotation() {
        assertTrue(MagnifierHelper.isBlackImage(solid(20, 20, Color.BLACK)));
        // Fully transparent pixels and a null bitmap both count as black; dark grey does not.
        assertTrue(MagnifierHelper.isBlackImage(solid(20, 20, Color.TRANSPARENT)));
        assertTrue(MagnifierHelper.isBlackImage(null));
        assertFalse(MagnifierHelper.isBlackImage(solid(20, 20, Color.DKGRAY)));
        assertTrue(MagnifierHelper.isSinglePixelImage(solid(20, 20, Color.BLUE)));
        Bitmap halves = solid(20, 20, Color.BLUE);
        for (int y = 0; y < 20; y++)
            for (int x = 10; x < 20; x++)
                halves.setPixel(x, y, Color.RED);
        assertFalse(MagnifierHelper.isSinglePixelImage(halves));
        // A null bitmap also counts as single-colour, while two halves of different colours do
        // not.
        assertTrue(MagnifierHelper.isSinglePixelImage(null));

        Bitmap marked = solid(40, 30, Color.WHITE);
        marked.setPixel(0, 0, Color.RED);
        Bitmap turned = MagnifierHelper.rotateBitmap(marked, 90);
        assertEquals(30, turned.getWidth());
        assertEquals(40, turned.getHeight());
        // Turning 40x30 by 90 gives 30x40, and the top-left marker moves to the top-right (29, 0),
        // a clockwise turn.
        assertEquals(Color.RED, turned.getPixel(29, 0));
        Bitmap copy = MagnifierHelper.rotateBitmap(marked, 0);
        // Even a zero-degree turn returns a new, immutable bitmap.
        assertNotSame(marked, copy);
        assertFalse(copy.isMutable());
    }

    @Test
    public void thumbnailsComeFromTheCacheFirstThenACentreCropOfThePicture() throws Exception {
        MagnifierHelper.getInstance(RuntimeEnvironment.getApplication()).initDirectories();
        waitUntil(() -> new File(MagnifierHelper.thumbnailDir).isDirectory());
        writeJpeg(MagnifierHelper.cameraDir, "CM1.jpg", 400, 300, Color.GREEN);
        // With no cached thumbnail, the 400x300 picture from cameraDir is centre-cropped to
        // 200x200.
        Bitmap cropped = MagnifierHelper.loadThumbnail("CM1.jpg");
        assertEquals(200, cropped.getWidth());
        assertEquals(200, cropped.getHeight());
        writeJpeg(MagnifierHelper.thumbnailDir, "CM1.jpg", 10, 10, Color.GREEN);
        // Once a 10x10 file of that name exists in thumbnailDir, it is returned in preference to
        // the camera picture.
        assertEquals(10, MagnifierHelper.loadThumbnail("CM1.jpg").getWidth());
        assertNull(MagnifierHelper.loadThumbnail(null));
        assertNull(MagnifierHelper.loadThumbnail("missing.jpg"));
    }

    /**
     * Asks fetchLastThumbName to report with what 9, waits for the first message and returns its
     * obj, the file name or null.
     */
    Object lastThumbName() throws Exception {
        received.clear();
        MagnifierHelper.getInstance(RuntimeEnvironment.getApplication())
                .fetchLastThumbName(RuntimeEnvironment.getApplication(), recorder, 9);
        waitUntil(() -> !received.isEmpty());
        assertEquals(9, received.get(0).what);
        return received.get(0).obj;
    }

    @Test
    public void lastThumbNameIsTheNewestFileUnlessHiddenOrNotPermitted() throws Exception {
        writeJpeg(MagnifierHelper.cameraDir, "CM260101-000000001.jpg", 4, 4, Color.RED);
        // Before grantStorage the answer is null even though a picture exists.
        assertNull(lastThumbName());
        grantStorage();
        assertEquals("CM260101-000000001.jpg", lastThumbName());
        writeJpeg(MagnifierHelper.cameraDir, "CM260102-000000001.jpg", 4, 4, Color.RED);
        // With two pictures, the one whose name carries the later date is reported.
        assertEquals("CM260102-000000001.jpg", lastThumbName());
        MagnifierHelper.deleteRecursive(new File(MagnifierHelper.cameraDir));
        new File(MagnifierHelper.cameraDir, ".cache").mkdirs();
        writeJpeg(MagnifierHelper.cameraDir, ".hidden.jpg", 4, 4, Color.RED);
        // The rebuilt folder holds only a .cache folder and a dot-prefixed picture, and both are
        // skipped, so the answer is null.
        assertNull(lastThumbName());
    }

    @Test
    public void initDirectoryMakesTheFoldersEmptiesTheShareCacheAndAlwaysReports() throws Exception {
        File shared = new File(MagnifierHelper.cacheDir, "sub/old.jpg");
        shared.getParentFile().mkdirs();
        shared.createNewFile();
        // The old file sits in a subfolder of cacheDir, so emptying must reach below the top
        // level. The thumbnail and cache folders must exist afterwards.
        MagnifierHelper.getInstance(RuntimeEnvironment.getApplication()).initDirectories(recorder, 4);
        waitUntil(() -> !received.isEmpty());
        assertTrue(new File(MagnifierHelper.thumbnailDir).isDirectory());
        assertTrue(new File(MagnifierHelper.cacheDir).isDirectory());
        assertEquals(0, new File(MagnifierHelper.cacheDir).list().length);

        received.clear();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        MagnifierHelper.deleteRecursive(new File(MagnifierHelper.cameraDir));
        // With external storage removed, the folders are not recreated, yet message 4 is still
        // sent, so callers are never left waiting.
        MagnifierHelper.getInstance(RuntimeEnvironment.getApplication()).initDirectories(recorder, 4);
        waitUntil(() -> !received.isEmpty());
        assertEquals(4, received.get(0).what);
        assertFalse(new File(MagnifierHelper.cameraDir).exists());
    }

    @Test
    public void popupButtonsAndBackKeySendTheirMessages() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        View parent = activity.getWindow().getDecorView();
        Bitmap icon = solid(20, 20, Color.RED);
        String text = "Delete?";
        // The last three numbers are the what values for previous, next and back. With the final
        // flag true, previous also closes the popup.
        MagnifierHelper.showMagnifierPopup(activity, parent, icon, text, recorder, 1, 2, 3, true);
        PopupWindow popup = MagnifierHelper.popup;
        popup.getContentView().findViewById(R.id.popup_prev_button).performClick();
        assertFalse(popup.isShowing());
        MagnifierHelper.showMagnifierPopup(activity, parent, icon, text, recorder, 1, 2, 3, true);
        MagnifierHelper.popup.getContentView().findViewById(R.id.popup_next_button).performClick();
        MagnifierHelper.showMagnifierPopup(activity, parent, icon, text, recorder, 1, 2, 3, false);
        View content = MagnifierHelper.popup.getContentView();
        // With the flag false, previous still sends 1 but the popup stays open.
        content.findViewById(R.id.popup_prev_button).performClick();
        assertTrue(MagnifierHelper.popup.isShowing());
        // Runs queued main-thread work before the content is focused, so the back key events reach
        // the popup's view.
        ShadowLooper.idleMainLooper();
        assertTrue(content.requestFocus());
        content.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        content.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        // Back, pressed and released, sends 3 and clears the static popup field.
        assertNull(MagnifierHelper.popup);
        // The messages are queued on the main looper, so it must idle once more before received
        // holds all four.
        ShadowLooper.idleMainLooper();
        int[] whats = received.stream().mapToInt(m -> m.what).toArray();
        assertArrayEquals(new int[]{1, 2, 1, 3}, whats);

        MagnifierHelper.orientation = 0;
        MagnifierHelper.showMagnifierPopup(activity, parent, solid(30, 20, Color.RED), text, recorder, 1, 2, 3, true);
        // With orientation 0, a 30x20 icon is kept as a 20x30 snapshot, turned a quarter.
        assertEquals(20, MagnifierHelper.snapshot.getWidth());
        assertEquals(30, MagnifierHelper.snapshot.getHeight());
    }

    @Test
    public void clearDirectoryKeepsTheFolderAndDeleteRecursiveRemovesIt() throws Exception {
        File root = new File(MagnifierHelper.cameraDir, "tree");
        new File(root, "a/b").mkdirs();
        new File(root, "a/b/c.jpg").createNewFile();
        new File(root, "d.jpg").createNewFile();
        // Nested files and folders are removed, but the root itself remains as an empty folder.
        MagnifierHelper.clearDirectory(root);
        assertTrue(root.isDirectory());
        assertEquals(0, root.list().length);
        new File(root, "a").mkdirs();
        // deleteRecursive removes the root itself, even when it still holds an empty subfolder.
        MagnifierHelper.deleteRecursive(root);
        assertFalse(root.exists());
    }
}
