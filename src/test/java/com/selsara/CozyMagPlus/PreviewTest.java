/*
 * Checks how CameraPreview sizes and centres its texture child from the controller's preview size,
 * and what matrix and rotation applyTransform gives the texture view. Preview sizes are set
 * directly on a controller whose camera was opened by hand. After each change, relayout repeats
 * layout at fixed 1000x1600 bounds. The transform test writes statics of MagnifierHelper and
 * CameraController and sets them back at its end, because those statics are shared across tests.
 */
package com.selsara.CozyMagPlus;

import static org.junit.Assert.*;

import android.content.Context;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.view.View;

import camera.CameraController;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The preview view: its layout by the camera's preview size and its zoom matrix. */
@RunWith(RobolectricTestRunner.class)
public class PreviewTest {
    final Context context = RuntimeEnvironment.getApplication();

    /**
     * Opens camera 0 by hand, so the controller holds a camera without going through any opening
     * step of its own.
     */
    CameraController controller() {
        TestSupport.addBackCamera();
        CameraController controller = new CameraController(context, Camera.CameraInfo.CAMERA_FACING_BACK);
        controller.camera = Camera.open(0);
        return controller;
    }

    /** As CamTexture does when its surface comes: a forced layout at the same bounds. */
    static void relayout(CameraPreview preview) {
        preview.pendingLayout = true;
        preview.forceLayout();
        preview.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        preview.layout(0, 0, 1000, 1600);
    }

    @Test
    public void textureIsLaidOutByThePreviewSizeAndCentred() {
        CameraPreview preview = new CameraPreview(context);
        CameraController controller = controller();
        preview.setCamera(controller);
        // With no preview size set yet, the texture fills the bounds.
        preview.layout(0, 0, 1000, 1600);
        View child = preview.getChildAt(0);
        assertEquals(1000, child.getWidth());
        assertEquals(1600, child.getHeight());

        // 1280x720 is wider than tall, so the texture takes the full width of 1000. Its height is
        // 1000*1280/720 = 1777, and centring gives a top of (1600-1777)/2, held at -88.
        controller.previewSize = controller.camera.new Size(1280, 720);
        relayout(preview);
        assertEquals(-88, child.getTop());
        assertEquals(1777, child.getHeight());
        assertEquals(0, child.getLeft());

        // Here a width-led height would be 1333, which is under 1600, so the height fills instead.
        // The width becomes 1600*960/1280 = 1200, and the left edge is (1000-1200)/2 = -100,
        // cropping both sides equally.
        controller.previewSize = controller.camera.new Size(1280, 960);
        relayout(preview);
        assertEquals(0, child.getTop());
        assertEquals(1200, child.getWidth());
        assertEquals(-100, child.getLeft());

        // Placed lower and to the right in its parent, the texture keeps the same place in it.
        preview.pendingLayout = true;
        // Child positions are relative to the preview, so moving the preview to 50,200 leaves them
        // unchanged.
        preview.layout(50, 200, 1050, 1800);
        assertEquals(0, child.getTop());
        assertEquals(-100, child.getLeft());
    }

    static float[] transform(CameraPreview preview) {
        float[] v = new float[9];
        preview.textureView.getTransform(new Matrix()).getValues(v);
        return v;
    }

    @Test
    public void applyTransformScalesAboutTheCentreAndMirrorsOnOneAxis() {
        MagnifierHelper.orientation = 1;
        CameraController.reverseLandscape = false;
        CameraPreview preview = new CameraPreview(context);
        preview.setCamera(controller());
        preview.textureView.layout(0, 0, 1000, 1600);
        // Zoom 150 means scale 1.5 about the centre 500,800, so each translation is
        // centre*(1-1.5): -250 and -400.
        preview.applyTransform(90, false, 150);
        float[] v = transform(preview);
        assertEquals(1.5f, v[Matrix.MSCALE_X], 0.001f);
        assertEquals(1.5f, v[Matrix.MSCALE_Y], 0.001f);
        assertEquals(-250f, v[Matrix.MTRANS_X], 0.001f);
        assertEquals(-400f, v[Matrix.MTRANS_Y], 0.001f);
        assertEquals(90f, preview.textureView.getRotation(), 0.001f);

        // Mirrored, the X scale is -1.5 and its translation is 500*(1+1.5) = 1250.
        preview.applyTransform(90, true, 150);
        v = transform(preview);
        assertEquals(-1.5f, v[Matrix.MSCALE_X], 0.001f);
        assertEquals(1250f, v[Matrix.MTRANS_X], 0.001f);

        MagnifierHelper.orientation = 0;
        CameraController.reverseLandscape = true;
        // With orientation 0 the mirror moves to the Y axis, giving translation 800*2 = 1600. With
        // reverseLandscape on, an input of 270 reads back as rotation 90.
        preview.applyTransform(270, true, 100);
        v = transform(preview);
        assertEquals(-1f, v[Matrix.MSCALE_Y], 0.001f);
        assertEquals(1600f, v[Matrix.MTRANS_Y], 0.001f);
        assertEquals(90f, preview.textureView.getRotation(), 0.001f);
        CameraController.reverseLandscape = false;
        MagnifierHelper.orientation = 1;
    }

}
