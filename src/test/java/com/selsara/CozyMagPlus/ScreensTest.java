/*
 * Drives each activity through Robolectric as a user would, screen by screen. The splash is tested
 * through its timer and back key, and the magnifier through its camera controls and capture. The
 * viewer is tested through its adjustments, export, deletion and render thread, and the share
 * screen through its selection, sharing and exit dialog. Every test starts from freshStorage and
 * an empty picture folder, and most write fixture JPEGs there with TestSupport before building an
 * activity. Work off the main thread is awaited with waitUntil, while ShadowLooper calls alone
 * settle main-thread work. Many assertions read static fields of MagnifierHelper, which carry
 * state between screens.
 */
package com.selsara.CozyMagPlus;

import static com.selsara.CozyMagPlus.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import camera.CameraController;
import com.selsara.Common.ImageUtilsTest;
import imaging.ThumbnailLoader;

import java.io.File;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLooper;

/** Each screen as the app joins it: splash, magnifier, viewer, share screen. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    @Before
    public void setUp() {
        // Runs before every test, so files left by one test never change another test's counts.
        freshStorage();
    }

    static PopupWindow latestPopup() {
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    static File[] jpegsIn(String dir) {
        // Only names ending in .jpg count, so the .cache folder inside the picture folder is
        // skipped.
        File[] files = new File(dir).listFiles((d, n) -> n.endsWith(".jpg"));
        // listFiles gives null when the folder is missing, so an empty array is returned instead
        // and callers can take its length without a check.
        return files == null ? new File[0] : files;
    }

    @Test
    public void splashCountsTheRunAndOpensTheMagnifierAfterItsDelayOrOnBack() {
        int runs = MagnifierHelper.runCount;
        // Set to true first, so the assertion below shows that the splash cleared it.
        MagnifierHelper.runCountChecked = true;
        ActivityController<SplashActivity> timed = Robolectric.buildActivity(SplashActivity.class).setup();
        assertEquals(runs + 1, MagnifierHelper.runCount);
        assertFalse(MagnifierHelper.runCountChecked);
        assertNotNull(timed.get().findViewById(R.id.splashRoot));
        // Before the delay has passed, nothing has been started.
        assertNull(shadowOf(timed.get()).getNextStartedActivity());
        // Moves the main looper's clock on by one second, which is enough for the splash's delayed
        // start to run.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        Intent next = shadowOf(timed.get()).getNextStartedActivity();
        assertEquals(CozyMag.class.getName(), next.getComponent().getClassName());
        assertTrue(MagnifierHelper.splashFinished);
        assertTrue(timed.get().isFinishing());

        SplashActivity backed = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Back starts the magnifier at once and reports the key as handled.
        assertTrue(backed.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK)));
        assertEquals(CozyMag.class.getName(), shadowOf(backed).getNextStartedActivity().getComponent().getClassName());
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // getNextStartedActivity takes each started intent off the queue, so null here means the
        // delayed start did not start a second screen after back.
        assertNull(shadowOf(backed).getNextStartedActivity());
        // Other keys are not handled, and a null event is accepted for them.
        assertFalse(backed.onKeyUp(KeyEvent.KEYCODE_MENU, null));
    }

    @Test
    public void magnifierOpensTheCameraAndJoinsModesZoomLightCaptureAndGallery() throws Exception {
        addBackCamera();
        grantStorage();
        MagnifierHelper.zoom = 50;
        CozyMag mag = Robolectric.buildActivity(CozyMag.class).setup().get();
        // Waits, while running the looper, until the controller holds both a camera and a preview
        // size.
        waitUntil(() -> mag.cameraController.camera != null && mag.cameraController.previewSize != null);
        assertSame(mag.cameraController, mag.camTexture.camera);
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        Camera cam = mag.cameraController.camera;

        // Modes: the menu's choice selects the live filter and shows its icon.
        mag.modeButton.performClick();
        // Choosing night in the mode popup sets filter id 3 and swaps the button icon.
        latestPopup().getContentView().findViewById(R.id.mode_night).performClick();
        assertEquals(3, mag.camTexture.getSelectedFilterId());
        assertEquals(R.drawable.captured_night_view_off, shadowOf(mag.modeButton.getDrawable()).getCreatedFromResId());

        // Zoom and light reach the camera's parameters.
        Camera.Parameters p = cam.getParameters();
        // Declares zoom up to index 4 with five ratios, and the off and torch flash modes. The
        // refreshCapabilities(false) call below makes the controller read these back from the
        // camera.
        p.set("zoom-supported", "true");
        p.set("max-zoom", "4");
        p.set("zoom-ratios", "100,150,200,300,400");
        ((ShadowCamera.ShadowParameters) Shadow.extract(p)).setSupportedFlashModes("off", "torch");
        cam.setParameters(p);
        mag.cameraController.refreshCapabilities(false);
        // Full progress 100 is stored as the zoom and reaches the camera as the top zoom index, 4.
        mag.zoomBar.setProgress(100);
        assertEquals(100, MagnifierHelper.zoom);
        assertEquals(4, cam.getParameters().getZoom());
        // Each click toggles the flash mode between torch and off.
        mag.lightButton.performClick();
        assertEquals("torch", cam.getParameters().getFlashMode());
        mag.lightButton.performClick();
        assertEquals("off", cam.getParameters().getFlashMode());

        // A tap on the preview focuses.
        mag.camTexture.performClick();
        assertTrue(shadowOf(cam).hasRequestedAutoFocus());

        // The shadow camera hands back no picture: the failure shows.
        mag.captureButton.performClick();
        // Runs pending main-thread work so the failure text is set before it is read.
        ShadowLooper.idleMainLooper();
        assertEquals(mag.getString(R.string.saveFailed), mag.messageView.getText().toString());

        // A real JPEG lands in DCIM/CozyMag with its EXIF and the last thumbnail.
        int before = jpegsIn(MagnifierHelper.cameraDir).length;
        // Calls the capture callback by hand with a 64x48 red JPEG, as the camera would after a
        // real shot.
        mag.jpegCallback.onPictureTaken(jpeg(solid(64, 48, 0xFFFF0000)), cam);
        File lastThumb = new File(MagnifierHelper.thumbnailDir, ".last_thumb");
        // Waits until the last-thumbnail file has content and the gallery button shows a bitmap,
        // the last steps of saving that this test checks.
        waitUntil(() -> lastThumb.length() > 0 && mag.galleryButton.getDrawable() instanceof BitmapDrawable);
        File[] saved = jpegsIn(MagnifierHelper.cameraDir);
        assertEquals(before + 1, saved.length);
        // The folder was emptied in setUp, so the one JPEG is taken as the new picture.
        File picture = saved[0];
        assertEquals(64, android.graphics.BitmapFactory.decodeFile(picture.getPath()).getWidth());
        ExifInterface exif = new ExifInterface(picture.getPath());
        // The EXIF make holds the file name, and the model holds the package name with _0
        // appended.
        assertEquals(picture.getName(), exif.getAttribute(ExifInterface.TAG_MAKE));
        assertEquals(mag.getPackageName() + "_0", exif.getAttribute(ExifInterface.TAG_MODEL));
        // The gallery thumbnail is 200 pixels wide, although the picture is 64.
        assertEquals(200, ((BitmapDrawable) mag.galleryButton.getDrawable()).getBitmap().getWidth());

        // The gallery button opens the viewer on the new picture.
        mag.galleryButton.performClick();
        Intent open = shadowOf(mag).getNextStartedActivity();
        assertEquals(CozyImgViewer.class.getName(), open.getComponent().getClassName());
        // The viewer is built from the very intent the button started, which checks that it opens
        // on that picture.
        CozyImgViewer viewer = Robolectric.buildActivity(CozyImgViewer.class, open).setup().get();
        waitUntil(() -> viewer.currentBitmap != null);
        assertEquals(picture.getPath(), viewer.currentPath);
    }

    @Test
    public void magnifierSaysSoWhenTheCameraCannotOpen() throws Exception {
        // With no camera info registered, opening the camera fails.
        ShadowCamera.clearCameraInfo();
        CozyMag mag = Robolectric.buildActivity(CozyMag.class).setup().get();
        // Waits for camera identification to finish, then lets 100 ms of main-looper time pass
        // before the toast is read.
        waitUntil(() -> CameraController.camerasIdentified);
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        assertEquals(mag.getString(R.string.cameraFailed), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void viewerBarsModeSharpenAndExportChangeThePicture() throws Exception {
        grantStorage();
        // The fixture is mid-grey, 0x80 in each channel, and JPEG rounding leaves red within 6 of
        // 128.
        writeJpeg(MagnifierHelper.cameraDir, "AA-fixture.jpg", 40, 30, 0xFF808080);
        CozyImgViewer viewer = Robolectric.buildActivity(CozyImgViewer.class).setup().get();
        waitUntil(() -> viewer.currentBitmap != null);
        int base = red(viewer.currentBitmap.getPixel(5, 5));
        assertTrue(Math.abs(base - 128) < 6);

        viewer.brightnessBar.setProgress(160);
        // Brightness progress 160 raises red by more than 60 once the new rendering lands.
        waitUntil(() -> red(viewer.currentBitmap.getPixel(5, 5)) > base + 60);

        viewer.orientationButton.performClick();
        latestPopup().getContentView().findViewById(R.id.mode_color_inversion).performClick();
        // Colour inversion is filter mode 4, and it pushes red below 68.
        assertEquals(4, viewer.filterMode);
        assertEquals(R.drawable.captured_color_inversion, shadowOf(viewer.orientationButton.getDrawable()).getCreatedFromResId());
        waitUntil(() -> red(viewer.currentBitmap.getPixel(5, 5)) < 128 - 60);

        // The filter button turns sharpening on and shows its slider.
        viewer.filterButton.performClick();
        assertTrue(viewer.sharpenEnabled);
        assertEquals(View.VISIBLE, viewer.sharpnessBar.getVisibility());

        viewer.exportButton.performClick();
        waitUntil(() -> jpegsIn(MagnifierHelper.cameraDir).length == 2);
        // Of the two JPEGs, the export is the one whose name does not start with AA.
        File exported = jpegsIn(MagnifierHelper.cameraDir)[0].getName().startsWith("AA")
                ? jpegsIn(MagnifierHelper.cameraDir)[1] : jpegsIn(MagnifierHelper.cameraDir)[0];
        // A listed file is not yet known to be complete, so the test waits until it decodes.
        waitUntil(() -> android.graphics.BitmapFactory.decodeFile(exported.getPath()) != null);
        assertTrue(red(android.graphics.BitmapFactory.decodeFile(exported.getPath()).getPixel(5, 5)) < 128 - 60);
    }

    @Test
    public void viewerReopensOnARememberedPictureBeforeItsListingEnds() throws Exception {
        grantStorage();
        // Thirty pictures give the viewer a listing to work through while it reopens on P07.
        for (int i = 0; i < 30; i++)
            writeJpeg(MagnifierHelper.cameraDir, String.format("P%02d.jpg", i), 40, 30, 0xFF808080);
        MagnifierHelper.selectedFileName = "P07.jpg";
        // Three open-and-close cycles, each reloading the remembered picture.
        for (int run = 0; run < 3; run++) {
            ActivityController<CozyImgViewer> opened = Robolectric.buildActivity(CozyImgViewer.class).setup();
            CozyImgViewer viewer = opened.get();
            waitUntil(() -> viewer.currentBitmap != null && viewer.currentPath.length() > 0);
            assertTrue(MagnifierHelper.selectedFileName.startsWith("P"));
            opened.pause();
            // A render thread that reaches its loop only after onPause ends at once.
            Thread late = viewer.new ImageRenderThread();
            late.setDaemon(true);
            late.start();
            late.join(2000);
            assertFalse(late.isAlive());
            opened.stop().destroy();
        }
    }

    @Test
    public void viewerKeepsARotationAskedForDuringARenderPass() throws Exception {
        grantStorage();
        writeJpeg(MagnifierHelper.cameraDir, "AA-fixture.jpg", 1600, 1200, 0xFF808080);
        CozyImgViewer viewer = Robolectric.buildActivity(CozyImgViewer.class).setup().get();
        // renderState equal to currentPath is taken to mean the first render pass for this picture
        // is done.
        waitUntil(() -> viewer.currentBitmap != null && viewer.renderState.equals(viewer.currentPath));
        // 1600x1200 is landscape, so a rotation shows up as the width dropping below the height.
        assertTrue(viewer.currentBitmap.getWidth() > viewer.currentBitmap.getHeight());
        // A brightness change through a colour-vision filter starts a pass; rotate is pressed
        // once the render thread has taken the new level, while the pass still runs.
        viewer.filterMode = 9;
        viewer.brightnessBar.setProgress(150);
        // Spins for at most 10 s until the render thread has taken brightness 150, so the rotate
        // click lands while that pass is still running.
        for (long end = System.nanoTime() + 10_000_000_000L; viewer.renderThread.brightness != 150
                && System.nanoTime() < end; )
            Thread.yield();
        viewer.rotateButton.performClick();
        // The rotation must survive the pass that was running when it was asked for.
        waitUntil(() -> viewer.currentBitmap.getWidth() < viewer.currentBitmap.getHeight());
    }

    @Test
    public void viewerTakesInsetsAndAsksBeforeDeleting() throws Exception {
        grantStorage();
        writeJpeg(MagnifierHelper.cameraDir, "AA-fixture.jpg", 40, 30, 0xFF808080);
        CozyImgViewer viewer = Robolectric.buildActivity(CozyImgViewer.class).setup().get();
        waitUntil(() -> viewer.thumbnailAdapter != null && viewer.currentPath.length() > 0);

        WindowInsetsCompat insets = new WindowInsetsCompat.Builder()
                .setInsets(WindowInsetsCompat.Type.navigationBars(), Insets.of(0, 0, 0, 48))
                .setInsets(WindowInsetsCompat.Type.statusBars(), Insets.of(0, 24, 0, 0)).build();
        // The bottom navigation inset of 48 goes to xOffset, and the top status inset of 24 goes
        // to yOffset.
        ViewCompat.dispatchApplyWindowInsets(viewer.toolsContainer, insets);
        assertEquals(48, MagnifierHelper.xOffset);
        assertEquals(24, MagnifierHelper.yOffset);

        viewer.detailsButton.performClick();
        PopupWindow popup = latestPopup();
        assertTrue(popup.isShowing());
        assertEquals(viewer.getString(R.string.deleteConfirm),
                ((TextView) popup.getContentView().findViewById(R.id.popupTextView)).getText().toString());
        // The next button closes the popup.
        popup.getContentView().findViewById(R.id.popup_next_button).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(popup.isShowing());

        // Confirmed, a picture that the media store has not indexed is deleted and leaves the list.
        Robolectric.setupContentProvider(ImageUtilsTest.MediaProviderDouble.class, MediaStore.AUTHORITY);
        viewer.detailsButton.performClick();
        // The prev button confirms the delete.
        latestPopup().getContentView().findViewById(R.id.popup_prev_button).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(new File(viewer.currentPath).exists());
        assertTrue(viewer.fileNames.isEmpty());
    }

    @Test
    public void shareScreenShowsThumbnailsSwipesLoadsGifsSharesAndAsksOnExit() throws Exception {
        grantStorage();
        // initDirectories creates the thumbnail folder, and the test waits for it to exist.
        MagnifierHelper.getInstance(RuntimeEnvironment.getApplication()).initDirectories();
        waitUntil(() -> new File(MagnifierHelper.thumbnailDir).isDirectory());
        writeJpeg(MagnifierHelper.cameraDir, "CM260101-000000003.jpg", 40, 30, 0xFFFF0000);
        // A JPEG written under a .gif name, blue so that its decoding can be told apart from the
        // red one.
        File gif = writeJpeg(MagnifierHelper.cameraDir, "CM260101-000000002.gif", 40, 30, 0xFF0000FF);
        CozyImgShare share = Robolectric.buildActivity(CozyImgShare.class).setup().get();
        waitUntil(() -> share.preview.getDrawable() != null && CozyImgShare.savedBitmap != null);
        assertEquals(2, share.gallery.getCount());
        // The JPEG's thumbnail is written under its own name in the thumbnail folder.
        waitUntil(() -> new File(MagnifierHelper.thumbnailDir, "CM260101-000000003.jpg").exists());

        // Message 102 moves the selection to index 1, the .gif file.
        share.handler.sendEmptyMessage(102);
        ShadowLooper.idleMainLooper();
        assertEquals(1, share.selectedIndex);
        assertEquals(gif.getPath(), share.currentPath);
        // Blue above 200 in the last loaded bitmap shows that the .gif file itself was decoded,
        // not the red JPEG.
        waitUntil(() -> ThumbnailLoader.lastBitmap != null
                && (ThumbnailLoader.lastBitmap.getPixel(5, 5) & 0xFF) > 200);

        // Message 2 shares: the started intent is a chooser wrapping ACTION_SEND.
        share.handler.sendEmptyMessage(2);
        waitUntil(() -> shadowOf(share).peekNextStartedActivity() != null);
        Intent chooser = shadowOf(share).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", stream.getScheme());
        // The stream is a content URI under the app's package name plus .provider.
        assertEquals(share.getPackageName() + ".provider", stream.getAuthority());

        // Sets the run-counter state that the back key reads. Back then marks it checked and shows
        // a dialog.
        MagnifierHelper.runCount = 4;
        MagnifierHelper.runCountChecked = false;
        assertTrue(share.onKeyUp(KeyEvent.KEYCODE_BACK, null));
        assertTrue(MagnifierHelper.runCountChecked);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        // The negative button marks the app finished and closes the screen.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(MagnifierHelper.finished);
        assertTrue(share.isFinishing());
    }
}
