/*
 * Shows the camera preview through an OpenGL ES 2 render thread that applies a selectable filter,
 * instead of giving the view's surface straight to the camera. When the view's surface arrives, a
 * new thread sets up EGL on it, builds the filters, makes a texture the camera writes frames into,
 * then loops: latch the newest frame, draw it through the current filter, swap, pause. UI-thread
 * callbacks reach the thread only through shared fields: the viewport size, stored negated to mark
 * a pending glViewport, the selected filter, and the interrupt flag that ends the loop. The thread
 * creates and releases its GL objects itself.
 */
package com.selsara.CozyMagPlus;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.opengl.EGL14;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.util.Log;
import android.util.SparseArray;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

import camera.CameraController;

import filter.BlurFilter;
import filter.ContrastFilter;
import filter.EdgeFilter;
import filter.GLFilter;
import filter.GlUtil;
import filter.GrayFilter;
import filter.InvertFilter;
import filter.PassThroughFilter;
import filter.SepiaFilter;
import filter.SharpenFilter;

public class CamTexture extends CameraPreview implements Runnable {

    private Thread renderThread;
    /**
     * The view's own surface, used as the EGL window that filtered frames are drawn onto.
     */
    SurfaceTexture previewTexture;
    /**
     * Consumer texture that the camera fills; made on the render thread around textureId.
     */
    private SurfaceTexture cameraTexture;
    private EGLSurface eglSurface;
    private EGL10 egl;
    private EGLDisplay eglDisplay;
    private EGLContext eglContext;
    /**
     * A negative width and height mean a new size the render thread has not applied yet, so 1080
     * is stored as -1080.
     */
    private int viewportWidth, viewportHeight, textureId;
    private GLFilter currentFilter;
    /**
     * Keys are filter ids 0 to 4 and 9 to 11; ids 5 to 8 have no entry.
     */
    private SparseArray filters = new SparseArray();
    /**
     * Kept across render threads, so a new thread reapplies the last choice after building its
     * filters.
     */
    private int selectedFilterId = 0;

    public CamTexture(Context context) {
        super(context);
    }

    /**
     * Each failing step returns false and leaves the fields it already set, so releaseEgl can undo
     * a partial setup.
     */
    private boolean initEgl(SurfaceTexture surfaceTexture) {
        egl = (EGL10) EGLContext.getEGL();


        eglDisplay = egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
        if (eglDisplay == EGL10.EGL_NO_DISPLAY) {
            return false;
        }

        int[] version = new int[2];
        if (!egl.eglInitialize(eglDisplay, version)) {
            return false;
        }

        // Asks for an ES 2 renderable config with 8-bit RGBA and no depth or stencil buffer; only
        // the first match is taken.
        int[] configAttributes = {
                EGL10.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                EGL10.EGL_RED_SIZE, 8,
                EGL10.EGL_GREEN_SIZE, 8,
                EGL10.EGL_BLUE_SIZE, 8,
                EGL10.EGL_ALPHA_SIZE, 8,
                EGL10.EGL_DEPTH_SIZE, 0,
                EGL10.EGL_STENCIL_SIZE, 0,
                EGL10.EGL_NONE
        };

        EGLConfig[] configs = new EGLConfig[1];
        int[] numConfigs = new int[1];
        if (!egl.eglChooseConfig(eglDisplay, configAttributes, configs, 1, numConfigs)) {
            return false;
        }

        EGLConfig eglConfig = numConfigs[0] > 0 ? configs[0] : null;
        if (eglConfig == null) {
            return false;
        }

        int[] contextAttributes = {
                EGL14.EGL_CONTEXT_CLIENT_VERSION, 2,
                EGL10.EGL_NONE
        };

        eglContext = egl.eglCreateContext(eglDisplay, eglConfig, EGL10.EGL_NO_CONTEXT, contextAttributes);


        // The SurfaceTexture itself serves as the native window, so swaps show up in the
        // TextureView.
        eglSurface = egl.eglCreateWindowSurface(eglDisplay, eglConfig, surfaceTexture, null);
        if (eglSurface == null || eglSurface == EGL10.EGL_NO_SURFACE) {
            if (egl.eglGetError() == EGL10.EGL_BAD_NATIVE_WINDOW) {
                Log.e("selsara", "eglCreateWindowSurface returned EGL10.EGL_BAD_NATIVE_WINDOW");
            }
            return false;
        }

        if (!egl.eglMakeCurrent(eglDisplay, eglSurface, eglSurface, eglContext)) {
            return false;
        }

        return true;
    }

    /**
     * Destroys the surface and context that initEgl made and releases the display, on the render
     * thread, after a failed attempt or when the thread ends.
     */
    private void releaseEgl() {
        if (egl == null || eglDisplay == null || eglDisplay == EGL10.EGL_NO_DISPLAY)
            return;
        egl.eglMakeCurrent(eglDisplay, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
        if (eglSurface != null && eglSurface != EGL10.EGL_NO_SURFACE)
            egl.eglDestroySurface(eglDisplay, eglSurface);
        if (eglContext != null && eglContext != EGL10.EGL_NO_CONTEXT)
            egl.eglDestroyContext(eglDisplay, eglContext);
        egl.eglTerminate(eglDisplay);
        eglDisplay = null;
        eglSurface = null;
        eglContext = null;
    }

    @Override
    public void applyTransform(float angle, boolean flip, int zoom) {
        float scaleX, scaleY, translateX, translateY;

        // Scale is zoom percent over 100 and the translation re-centres the scaled content; with
        // width 1000 and zoom 200, scaleX is 2 and translateX is (1000 - 2000) / 2 = -500.
        // Orientation 0 mirrors vertically, any other value horizontally.
        if (MagnifierHelper.orientation == 0) {
            scaleX = 1.0f * zoom / 100;
            translateX = (textureView.getWidth() - textureView.getWidth() * zoom / 100.0f) / 2.0f;
            translateY = (textureView.getHeight() - textureView.getHeight() * zoom / 100.0f) / 2.0f;
            if (flip) {
                scaleY = -1 * scaleX;
                // A negative scale flips the content to the other side of the origin, so the full
                // scaled height is added back; with height 1600 and zoom 200, translateY goes from
                // -800 to 2400.
                translateY += textureView.getHeight() * zoom / 100.0f;
            } else
                scaleY = scaleX;
        } else {
            scaleY = 1.0f * zoom / 100;
            translateX = (textureView.getWidth() - textureView.getWidth() * zoom / 100.0f) / 2.0f;
            translateY = (textureView.getHeight() - textureView.getHeight() * zoom / 100.0f) / 2.0f;
            if (flip) {
                scaleX = -1 * scaleY;
                translateX += textureView.getWidth() * zoom / 100.0f;
            } else
                scaleX = scaleY;
        }

        Matrix matrix = new Matrix();
        matrix.setScale(scaleX, scaleY);
        matrix.postTranslate(translateX, translateY);
        textureView.setTransform(matrix);
        if (CameraController.reverseLandscape) {
            // Reverse landscape turns the view half a turn; 90 becomes 270, and 270 becomes 450 %
            // 360 = 90.
            angle += 180.0f;
            textureView.setRotation(angle % 360);
        } else {
            textureView.setRotation(angle);
        }
    }

    public int getSelectedFilterId() {
        return selectedFilterId;
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
        try {
            // With no camera, no render thread starts, but the layout is still flagged for
            // refitting.
            if (camera != null) {
                // Interrupting the previous render thread makes its loop exit at the next check.
                // The new thread waits for it to end before running, as both use the same EGL,
                // texture and cameraTexture fields.
                final Thread previous = renderThread;
                if (previous != null && previous.isAlive())
                    previous.interrupt();
                renderThread = new Thread(() -> {
                    try {
                        if (previous != null)
                            previous.join();
                        run();
                    } catch (InterruptedException ignored) {
                    }
                });
                // Both fields are set before start so the thread sees this surface and a pending
                // viewport on its first pass.
                previewTexture = surfaceTexture;
                viewportWidth = -width;
                viewportHeight = -height;
                renderThread.start();
            }
            // forceLayout with pendingLayout makes the next layout pass refit the child even if
            // the bounds are unchanged.
            pendingLayout = true;
            forceLayout();
        } catch (Exception ignored) {
        }
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
        // The interrupt ends the render loop, and that thread then releases its texture and EGL
        // objects.
        if (renderThread != null && renderThread.isAlive())
            renderThread.interrupt();
        GLFilter.release();
        // Returning true lets the TextureView release the surface texture itself.
        return true;
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {
        // Because of the short-circuit, refreshCapabilities is only called when the camera is not
        // marked open.
        if (CameraController.cameraOpened || !camera.refreshCapabilities(false))
            try {
                Log.d("selsara", "onSurfaceTextureSizeChanged()");
                camera.stopPreviewAsync();
                // The new size is stored negated, so the render thread calls glViewport with it on
                // its next pass.
                viewportWidth = -width;
                viewportHeight = -height;
                pendingLayout = true;
                requestLayout();
                camera.camera.setPreviewCallbackWithBuffer(null);
                camera.startPreviewAsync();

            } catch (Exception ignored) {
            }
    }

    /**
     * Runs on the render thread only, after any previous render thread has ended.
     */
    @Override
    public void run() {
        Log.d("selsara", "Start of CamTexture Thread");

        // Initialize EGL
        int retryCount = 0;
        // EGL setup gets up to 5 attempts, 500 ms apart. What a failed attempt made is released.
        while (retryCount < 5) {
            if (initEgl(previewTexture))
                break;
            releaseEgl();
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                // The interrupt is kept, so the thread ends below.
                Thread.currentThread().interrupt();
                break;
            }
            retryCount++;
        }
        // Without EGL, or when interrupted before it came up, the thread ends here.
        if (retryCount == 5 || Thread.currentThread().isInterrupted()) {
            releaseEgl();
            return;
        }

        // Initialize filters
        filters.append(0, new PassThroughFilter(context));
        filters.append(1, new ContrastFilter(context));
        filters.append(2, new GrayFilter(context));
        filters.append(3, new SepiaFilter(context));
        filters.append(4, new EdgeFilter(context));
        filters.append(9, new SharpenFilter(context));
        filters.append(10, new InvertFilter(context));
        filters.append(11, new BlurFilter(context));
        // An id with no filter leaves currentFilter null, so frames are cleared but not drawn.
        setSelectedFilter(selectedFilterId);

        // Create a texture to be used as input for the filters
        textureId = GlUtil.createTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES);
        cameraTexture = new SurfaceTexture(textureId);

        try {
            // The camera writes into cameraTexture, not into the view's surface; the loop below
            // copies each frame through the filter onto previewTexture.
            camera.camera.setPreviewTexture(cameraTexture);
            camera.startPreviewAsync();
        } catch (Exception ignored) {
        }

        while (!Thread.currentThread().isInterrupted()) {
            try {
                // Both negative means a new size came in; the signs are flipped back once so
                // glViewport runs only once per change.
                if (viewportWidth < 0 && viewportHeight < 0) {
                    viewportWidth = -viewportWidth;
                    viewportHeight = -viewportHeight;
                    GLES20.glViewport(0, 0, viewportWidth, viewportHeight);
                }

                // Draw texture
                GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
                // updateTexImage must run on the thread whose GL context is current, which is this
                // one, and it runs while holding this object's monitor.
                synchronized (this) {
                    try {
                        // Update the texture image to render the latest camera frame
                        cameraTexture.updateTexImage();
                    } catch (Exception e) {
                        // If updateTexImage() throws an exception, sleep for a short time and retry
                        Thread.sleep(33);
                        // continue skips drawing and swapping for this pass; an interrupt during
                        // the sleep above lands in the outer catch and ends the loop.
                        continue;
                    }
                }
                if (currentFilter != null) {
                    currentFilter.draw(textureId, viewportWidth, viewportHeight);
                }
                GLES20.glFlush();
                // Presents the drawn frame on previewTexture, the view's surface.
                egl.eglSwapBuffers(eglDisplay, eglSurface);
                // About 33 ms between passes keeps the loop near 30 frames per second.
                Thread.sleep(33);
            } catch (InterruptedException e) {
                // Sleep clears the interrupt flag when it throws, so it is set again for the while
                // condition to see.
                Thread.currentThread().interrupt();
            }
        }
        // Release happens here because the texture and EGL belong to this thread's context.
        cameraTexture.release();
        GLES20.glDeleteTextures(1, new int[]{textureId}, 0);
        releaseEgl();
    }

    /**
     * Called from run on the render thread; an id with no filter sets currentFilter to null and
     * skips init.
     */
    public void setSelectedFilter(int index) {
        selectedFilterId = index;
        currentFilter = (GLFilter) filters.get(index);
        if (currentFilter != null) {
            currentFilter.init();
        }
    }

}
