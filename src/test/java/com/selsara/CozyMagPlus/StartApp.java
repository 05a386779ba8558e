/*
 * Starts whatever activity the manifest names as the launcher, on a device with one back camera.
 * It then lets one second of main-looper time pass for the splash's delayed start, builds the
 * activity that was started from its intent, and prints both class names. The launcher is looked
 * up through the package manager rather than named, so the test follows the manifest.
 */
package com.selsara.CozyMagPlus;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLooper;

/**
 * The host's part: a device with a back camera starts the launcher activity, lets the splash's
 * delay pass, and prints which screen opened.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        // Unlike TestSupport.addBackCamera, this camera keeps the default orientation.
        ShadowCamera.addCameraInfo(0, back);
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // Class.forName with asSubclass turns the intent's class name into a class that
        // Robolectric can build.
        Activity splash = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName())
                .asSubclass(Activity.class), launch).setup().get();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        Intent next = shadowOf(splash).getNextStartedActivity();
        Activity screen = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName())
                .asSubclass(Activity.class), next).setup().get();
        System.out.println("Started " + splash.getClass().getSimpleName() + "; opened screen: "
                + screen.getClass().getSimpleName());
    }
}
