/*
 * Runs on Robolectric: fake cameras are registered through ShadowCamera, and CameraController,
 * ImageZoomer, ThumbnailMaker, RoundedDrawable, TimedEntry and CryptoUtil are driven through their
 * package-visible fields and methods. Work on other threads is awaited with waitUntil from
 * TestSupport, and messages posted to the main looper are flushed with ShadowLooper before they
 * are checked. Several assertions read CameraController's static flags, so they see whatever state
 * that class holds in the process.
 */
package camera;

import static com.selsara.CozyMagPlus.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Point;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.ImageView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLooper;

/** The camera package on Robolectric's camera, and its image helpers. */
@RunWith(RobolectricTestRunner.class)
public class CameraPartsTest {
    final Context context = RuntimeEnvironment.getApplication();

    /**
     * Registers a fake camera id with its facing and sensor orientation.
     */
    static void addCamera(int id, int facing, int orientation) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        info.orientation = orientation;
        ShadowCamera.addCameraInfo(id, info);
    }

    /**
     * Skips the threaded open: camera 0 is opened directly and assigned, so parameters can be set
     * and read synchronously.
     */
    CameraController openedController() throws Exception {
        addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK, 90);
        CameraController controller = new CameraController(context, Camera.CameraInfo.CAMERA_FACING_BACK);
        controller.camera = Camera.open(0);
        return controller;
    }

    @Test
    public void cameraIdsAreFoundOnceAndCached() throws Exception {
        // Back camera 0 and front camera 1 are identified on the controller's own thread.
        addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK, 90);
        addCamera(1, Camera.CameraInfo.CAMERA_FACING_FRONT, 270);
        CameraController first = new CameraController(context, Camera.CameraInfo.CAMERA_FACING_BACK);
        waitUntil(() -> CameraController.camerasIdentified);
        assertEquals(Arrays.asList(0), first.backCameraIds);
        assertEquals(Arrays.asList(1), first.frontCameraIds);
        // The front id is also stored as the string "1" in the cam_cache preferences.
        assertEquals("1", context.getSharedPreferences("cam_cache", 0).getString("front", null));
        // With the fake cameras gone, the second controller still reports back id 0, which
        // therefore comes from stored results and not from a fresh lookup.
        ShadowCamera.clearCameraInfo();
        CameraController second = new CameraController(context, Camera.CameraInfo.CAMERA_FACING_BACK);
        waitUntil(() -> CameraController.camerasIdentified);
        assertEquals(Arrays.asList(0), second.backCameraIds);
    }

    @Test
    public void openSendsItsMessageAndTurnsTheDisplayForFrontAndBack() throws Exception {
        addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK, 90);
        addCamera(1, Camera.CameraInfo.CAMERA_FACING_FRONT, 270);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        List<Integer> messages = new ArrayList<>();
        Handler handler = new Handler(Looper.getMainLooper(), m -> messages.add(m.what));
        CameraController controller = new CameraController(context, Camera.CameraInfo.CAMERA_FACING_BACK);
        // Message code 8 is arbitrary; open posts it to handler when it finishes.
        controller.open(activity, 0, handler, 8);
        waitUntil(() -> messages.contains(8));
        assertTrue(CameraController.cameraOpened);
        // A back sensor at 90 gives a display orientation of 90.
        assertEquals(90, shadowOf(controller.camera).getDisplayOrientation());
        Camera front = Camera.open(1);
        // The front sensor at 270 is also expected to give 90 and to set reverseLandscape;
        // applying the back camera clears that flag again.
        controller.applyDisplayOrientation(activity, 1, front);
        assertEquals(90, shadowOf(front).getDisplayOrientation());
        assertTrue(CameraController.reverseLandscape);
        controller.applyDisplayOrientation(activity, 0, controller.camera);
        assertFalse(CameraController.reverseLandscape);
    }

    @Test
    public void releaseFreesTheCameraItHoldsAndLeavesOneOpenedAfterIt() throws Exception {
        CameraController controller = openedController();
        Camera first = controller.camera, second = Camera.open(0);
        // release frees the camera it held when called, on another thread, so a camera assigned
        // right afterwards must stay open.
        controller.release();
        controller.camera = second; // as open() assigns it on its own thread
        waitUntil(() -> shadowOf(first).isReleased());
        assertSame(second, controller.camera);
        assertFalse(shadowOf(second).isReleased());
    }

    @Test
    public void pickSupportedValueTakesTheFirstWantedThatIsSupported() {
        List<String> modes = Arrays.asList("fixed", "auto");
        // Wanted values are tried in order: continuous-picture is unsupported and auto is
        // supported, so auto wins although fixed comes first in the supported list; no match or a
        // null list gives null.
        assertEquals("auto", CameraController.pickSupportedValue(modes, "continuous-picture", "auto", "fixed"));
        assertNull(CameraController.pickSupportedValue(modes, "infinity"));
        assertNull(CameraController.pickSupportedValue(null, "auto"));
    }

    @Test
    public void previewAndPictureSizesMatchTheScreen() throws Exception {
        CameraController controller = openedController();
        Camera.Parameters p = controller.camera.getParameters();
        // The size lists are given as parameter strings, which the shadow parses.
        p.set("preview-size-values", "1280x720,1920x1080,1920x864,640x480");
        p.set("picture-size-values", "4000x3000,3840x2160,1920x1080");
        controller.camera.setParameters(p);
        // The 1080x2400 screen has an aspect of 2400 / 1080 ≈ 2.22, which 1920x864 matches (1920 /
        // 864 ≈ 2.22), so it beats 1920x1080; the square screen is expected to get 1280x720.
        Point preview = controller.chooseBestPreviewSize(1080, 2400);
        assertEquals(new Point(1920, 864), preview);
        assertEquals(new Point(1280, 720), controller.chooseBestPreviewSize(1000, 1000));
        // Pictures: 3840x2160 (16:9) for the tall screen, and 4000x3000 for 1200x1600, whose ratio
        // is exactly 4:3.
        Camera.Size picture = controller.chooseBestPictureSize(1080, 2400);
        assertEquals(3840, picture.width);
        Camera.Size fourThree = controller.chooseBestPictureSize(1200, 1600);
        assertEquals(4000, fourThree.width);
    }

    @Test
    public void zoomIndexesClampAndExposureMapsOntoTheRange() throws Exception {
        CameraController controller = openedController();
        // With no ratios loaded, findZoomIndex gives -1 and zoomForPercent gives 0.
        assertEquals(-1, controller.findZoomIndex(200));
        assertEquals(0, controller.zoomForPercent(50));
        controller.zoomRatios = Arrays.asList(100, 150, 200, 250, 300, 350);
        // The result is the last index whose ratio is at most the wanted one: 290 gives 3 (ratio
        // 250), 300 gives 4, and values outside the list clamp to 0 and 5.
        assertEquals(3, controller.findZoomIndex(290));
        assertEquals(4, controller.findZoomIndex(300));
        assertEquals(0, controller.findZoomIndex(50));
        assertEquals(5, controller.findZoomIndex(400));
        // 60% of the way from 100 to 350 is 100 + 0.6 * 250 = 250.
        assertEquals(250, controller.zoomForPercent(60));

        // Declares zoom up to index 5 and exposure compensation -12..12 as parameter strings;
        // refreshCapabilities reads them into the statics and maxZoom.
        Camera.Parameters p = controller.camera.getParameters();
        p.set("zoom-supported", "true");
        p.set("max-zoom", "5");
        p.set("zoom-ratios", "100,150,200,250,300,350");
        p.set("max-exposure-compensation", "12");
        p.set("min-exposure-compensation", "-12");
        controller.camera.setParameters(p);
        controller.refreshCapabilities(false);
        assertTrue(CameraController.zoomSupported);
        assertEquals(5, controller.maxZoom);
        // maxZoom is lowered to 2 to show that setZoom clamps: 5 gives 2, while 1 is kept.
        controller.maxZoom = 2;
        controller.setZoom(5);
        assertEquals(2, controller.camera.getParameters().getZoom());
        controller.setZoom(1);
        assertEquals(1, controller.camera.getParameters().getZoom());
        // Exposure 0..100 maps linearly onto min..max: 25 gives -12 + 0.25 * 24 = -6, and 100
        // gives 12.
        controller.setExposure(25);
        assertEquals(-6, controller.camera.getParameters().getExposureCompensation());
        controller.setExposure(100);
        assertEquals(12, controller.camera.getParameters().getExposureCompensation());
    }

    @Test
    public void torchIsSetOnlyWhereSupported() throws Exception {
        CameraController controller = openedController();
        // The default shadow lists no torch mode, so torchSupported is false and setTorch leaves
        // the flash mode alone.
        controller.refreshCapabilities(false);
        assertFalse(CameraController.torchSupported);
        controller.setTorch(true);
        assertNotEquals("torch", controller.camera.getParameters().getFlashMode());
        Camera.Parameters p = controller.camera.getParameters();
        ((ShadowCamera.ShadowParameters) Shadow.extract(p)).setSupportedFlashModes("off", "torch");
        controller.camera.setParameters(p);
        controller.refreshCapabilities(false);
        controller.setTorch(true);
        assertEquals("torch", controller.camera.getParameters().getFlashMode());
        controller.setTorch(false);
        assertEquals("off", controller.camera.getParameters().getFlashMode());
        // reset does not stop a later setTorch from turning the torch on.
        controller.reset();
        controller.setTorch(true);
        assertEquals("torch", controller.camera.getParameters().getFlashMode());
    }

    /**
     * Laying out gives the view a size without a window; ImageZoomer fits the bitmap to that size.
     */
    ImageView laidOut(int w, int h) {
        ImageView view = new ImageView(context);
        view.layout(0, 0, w, h);
        return view;
    }

    static float[] values(ImageView view) {
        float[] v = new float[9];
        view.getImageMatrix().getValues(v);
        return v;
    }

    @Test
    public void zoomerFitsOrCoversAndClampsItsOffsets() {
        ImageView view = laidOut(1000, 2000);
        ImageZoomer zoomer = new ImageZoomer(context, view);
        // Mode -2 fits: the 500x500 bitmap scales by min(1000 / 500, 2000 / 500) = 2 to 1000x1000
        // and is centred vertically at (2000 - 1000) / 2 = 500; the zoom percent reads back as the
        // 100 passed in.
        zoomer.loadBitmap(solid(500, 500, Color.RED), -2, 100, 50, 400);
        float[] fit = values(view);
        assertEquals(2.0f, fit[Matrix.MSCALE_X], 0.001f);
        assertEquals(0f, fit[Matrix.MTRANS_X], 0.001f);
        assertEquals(500f, fit[Matrix.MTRANS_Y], 0.001f);
        assertEquals(100, zoomer.getZoomPercent());

        // Mode -1 covers: a scale of max(2, 4) = 4, times 150%, gives 6, and the 3000x3000 image
        // is centred at (1000 - 3000) / 2 = -1000 and (2000 - 3000) / 2 = -500.
        zoomer.loadBitmap(solid(500, 500, Color.RED), -1, 150, 100, 400);
        float[] cover = values(view);
        assertEquals(6.0f, cover[Matrix.MSCALE_X], 0.001f);
        assertEquals(150, zoomer.getZoomPercent());
        assertEquals(-1000f, cover[Matrix.MTRANS_X], 0.001f);
        assertEquals(-500f, cover[Matrix.MTRANS_Y], 0.001f);
    }

    static MotionEvent event(long down, long at, int action, float x, float y) {
        // Metastate is 0; separate down and event times let taps and moves be timed.
        return MotionEvent.obtain(down, at, action, x, y, 0);
    }

    @Test
    public void zoomerSendsDoubleTapAndSwipeMessages() {
        ImageView view = laidOut(1000, 2000);
        ImageZoomer zoomer = new ImageZoomer(context, view);
        List<Integer> messages = new ArrayList<>();
        Handler handler = new Handler(Looper.getMainLooper(), m -> messages.add(m.what));
        zoomer.setClickListener(handler, 7);
        // Code 7 is for a double tap, and 101..104 are for swipes.
        zoomer.setSwipeListener(handler, 101, 102, 103, 104);
        zoomer.loadBitmap(solid(500, 500, Color.RED), -2, 100, 50, 400);
        // lastTapTime is static, so it is reset to keep an earlier tap from pairing with these.
        ImageZoomer.lastTapTime = 0;
        long t = SystemClock.uptimeMillis();
        // Two taps 100 ms apart at the same point make one double tap, giving a single 7.
        view.dispatchTouchEvent(event(t, t, MotionEvent.ACTION_DOWN, 500, 1000));
        view.dispatchTouchEvent(event(t, t + 50, MotionEvent.ACTION_UP, 500, 1000));
        view.dispatchTouchEvent(event(t + 100, t + 100, MotionEvent.ACTION_DOWN, 500, 1000));
        view.dispatchTouchEvent(event(t + 100, t + 150, MotionEvent.ACTION_UP, 500, 1000));
        // Messages reach the list only once the main looper runs them.
        ShadowLooper.idleMainLooper();
        assertEquals(Arrays.asList(7), messages);

        messages.clear();
        ImageZoomer.lastTapTime = 0;
        long s = t + 1000;
        // An 800 px leftward drag in 30 ms is a swipe, reported as 102 and not as a tap.
        view.dispatchTouchEvent(event(s, s, MotionEvent.ACTION_DOWN, 900, 1000));
        view.dispatchTouchEvent(event(s, s + 10, MotionEvent.ACTION_MOVE, 600, 1000));
        view.dispatchTouchEvent(event(s, s + 20, MotionEvent.ACTION_MOVE, 300, 1000));
        view.dispatchTouchEvent(event(s, s + 30, MotionEvent.ACTION_UP, 100, 1000));
        ShadowLooper.idleMainLooper();
        assertEquals(Arrays.asList(102), messages);
    }

    @Test
    public void thumbnailsAreWrittenShortAndEmptyNamesRefusedAndStaleOnesRemoved() throws Exception {
        File src = new File(context.getCacheDir(), "src"), thumbs = new File(context.getCacheDir(), "thumbs");
        thumbs.mkdirs();
        // writeJpeg, from TestSupport, writes a 400x300 picture into src.
        writeJpeg(src.getPath(), "CM1.jpg", 400, 300, Color.RED);
        assertTrue(ThumbnailMaker.createThumbnail("CM1.jpg", src.getPath(), thumbs.getPath()));
        Bitmap thumb = BitmapFactory.decodeFile(thumbs + "/CM1.jpg");
        // The thumbnail is 100x100 even though the source is 4:3.
        assertEquals(100, thumb.getWidth());
        assertEquals(100, thumb.getHeight());
        // The name a.jp is refused.
        assertFalse(ThumbnailMaker.createThumbnail("a.jp", src.getPath(), thumbs.getPath()));
        File empty = new File(src, "empty.jpg");
        empty.createNewFile();
        // A zero-length source is refused and deleted.
        assertFalse(ThumbnailMaker.createThumbnail("empty.jpg", src.getPath(), thumbs.getPath()));
        assertFalse(empty.exists());

        // gone.jpg has no source and must be removed by startThumbnailing, while .nomedia survives
        // although it has no source either; CM2.jpg gains a thumbnail. The scan runs in the
        // background, hence the waitUntil.
        new File(thumbs, "gone.jpg").createNewFile();
        new File(thumbs, ".nomedia").createNewFile();
        writeJpeg(src.getPath(), "CM2.jpg", 400, 300, Color.BLUE);
        ThumbnailMaker.startThumbnailing(src.getPath(), thumbs.getPath());
        waitUntil(() -> new File(thumbs, "CM2.jpg").exists() && !new File(thumbs, "gone.jpg").exists());
        assertTrue(new File(thumbs, ".nomedia").exists());
    }

    @Test
    public void roundedDrawableCornersAreFifteenPercentOfTheShorterSide() {
        // The shorter side of 100 gives a 15 px corner radius: (2, 2) lies about 18.4 px from the
        // corner circle's centre at (15, 15), so it is outside, and (8, 8) lies about 9.9 px away,
        // so it is inside; the middle keeps the bitmap's colour.
        Bitmap out = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
        new RoundedDrawable(context.getResources(), solid(200, 100, Color.RED)).draw(new Canvas(out));
        assertTrue(Color.alpha(out.getPixel(2, 2)) < 50);
        assertTrue(Color.alpha(out.getPixel(8, 8)) > 200);
        assertEquals(Color.RED, out.getPixel(100, 50));
    }

    @Test
    public void timedEntryKeyAndTime() {
        // The key is the package name, an underscore and camera id 3; index 1 is expected for
        // CM1.jpg.
        TimedEntry entry = new TimedEntry(context, "CM1.jpg", 3);
        assertEquals(context.getPackageName() + "_3", entry.key);
        assertEquals(1, entry.index);
        // The values run second, minute, hour, day, month, year, with the month 0-based, so month
        // 0 prints as 01 in year:month:day hour:minute:second form.
        entry.time.set(5, 4, 3, 2, 0, 2026);
        assertEquals("2026:01:02 03:04:05", entry.formatTime());
    }

    @Test
    public void decryptRoundTripsWithASixteenByteKeyAndRefusesBadKeysOrPadding() throws Exception {
        byte[] key = "0123456789abcdef".getBytes();
        // Seals with AES/CBC/PKCS5Padding and CryptoUtil.iv, so decrypt sees the same cipher
        // setup.
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(CryptoUtil.iv));
        byte[] sealed = cipher.doFinal("magnify".getBytes());
        assertEquals("magnify", new String(CryptoUtil.decrypt(key, sealed)));
        // A wrong key gives null instead of an exception.
        assertNull(CryptoUtil.decrypt(CryptoUtil.key, sealed));
        assertNull(CryptoUtil.decrypt("fedcba9876543210".getBytes(), sealed));
    }
}
