/*
 * Gives the screen tests a shadow device with one back camera, an external DCIM picture folder
 * emptied at the start of each test, the media permission, and single-colour JPEG fixtures.
 * waitUntil combines the main looper's simulated time with real sleeps. This lets both main-thread
 * work and worker threads finish before assertions run.
 */
package com.selsara.CozyMagPlus;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.os.Environment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** Test helpers: a device with one back camera, pictures on disk, waiting for worker threads. */
public final class TestSupport {
    private TestSupport() {}

    public static void addBackCamera() {
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        // Registered as camera id 0, with sensor orientation 90.
        back.orientation = 90;
        ShadowCamera.addCameraInfo(0, back);
    }

    /**
     * A new process on a device whose DCIM lies in its mounted external storage, as on a phone:
     * the helper's folders follow this test's storage, and the picture folder starts empty.
     */
    public static void freshStorage() {
        // Makes sure the helper instance exists before its static folder fields are set below.
        MagnifierHelper.getInstance(RuntimeEnvironment.getApplication());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        MagnifierHelper.cameraDir = Environment.getExternalStorageDirectory() + "/DCIM/CozyMag";
        MagnifierHelper.cacheDir = MagnifierHelper.cameraDir + "/.cache";
        // Removes the picture folder and everything under it, the .cache folder included.
        MagnifierHelper.deleteRecursive(new File(MagnifierHelper.cameraDir));
        MagnifierHelper.selectedFileName = "";
        MagnifierHelper.orientation = 1;
    }

    public static void grantStorage() {
        // Only READ_MEDIA_IMAGES is granted.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
    }

    /** Runs the main looper and lets worker threads go on until cond holds (at most 10 s). */
    public static void waitUntil(BooleanSupplier cond) throws InterruptedException {
        // Each of up to 400 rounds advances the looper 50 ms and sleeps 25 ms of real time, so the
        // real-time limit is 400*25 = 10 s. A condition that is already true returns without any
        // round.
        for (int i = 0; i < 400 && !cond.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            Thread.sleep(25);
        }
        // Fails the test if the condition still does not hold.
        assertTrue(cond.getAsBoolean());
    }

    public static Bitmap solid(int w, int h, int color) {
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        b.eraseColor(color);
        return b;
    }

    public static byte[] jpeg(Bitmap b) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Quality 95 on a solid colour keeps decoded pixels close to the input colour.
        b.compress(Bitmap.CompressFormat.JPEG, 95, out);
        return out.toByteArray();
    }

    /** Writes a JPEG of one colour into dir (made if missing). */
    public static File writeJpeg(String dir, String name, int w, int h, int color) throws Exception {
        // The file name is taken as given, so a JPEG can be written under a .gif name.
        new File(dir).mkdirs();
        File f = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(jpeg(solid(w, h, color)));
        }
        return f;
    }

    /**
     * Bits 16 to 23 of an ARGB pixel.
     */
    public static int red(int c) { return (c >> 16) & 0xFF; }
}
