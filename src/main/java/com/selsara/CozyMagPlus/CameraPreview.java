/*
 * A view group that holds one TextureView, sizes it to keep the camera preview's aspect ratio
 * centred and cropped, and links the camera controller to the view's surface. Surface callbacks
 * start, restart and stop the preview on that surface. onLayout fits the child when the bounds
 * change or pendingLayout is set, which subclasses set after a size change. applyTransform scales,
 * centres, mirrors and rotates the child's content.
 */
package com.selsara.CozyMagPlus;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.util.Log;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;

import camera.CameraController;

public class CameraPreview extends ViewGroup implements TextureView.SurfaceTextureListener {

	CameraController camera;
	TextureView textureView;
	Context context;
	/**
	 * Makes onLayout refit the child even when the bounds are unchanged; cleared after each fit.
	 */
	boolean pendingLayout;

	public CameraPreview(Context context) {
		super(context);
		this.context = context;
		textureView = new TextureView(context);
		textureView.setSurfaceTextureListener(this);
		addView(textureView);
	}

	/**
	 * Same scale and centring as in CamTexture: zoom 150 on width 800 gives sx 1.5 and dx (800 -
	 * 1200) / 2 = -200.
	 */
	public void applyTransform(float fAngle, boolean bMirror, int nZoomRatio) {
		float sx, sy, dx, dy;

		if (MagnifierHelper.orientation == 0) {
			sx = 1.0f * nZoomRatio / 100;
			dx = (textureView.getWidth() - textureView.getWidth() * nZoomRatio / 100.0f) / 2.0f;
			dy = (textureView.getHeight() - textureView.getHeight() * nZoomRatio / 100.0f) / 2.0f;
			if (bMirror) {
				sy = -1 * sx;
				dy += textureView.getHeight() * nZoomRatio / 100.0f;
			} else
				sy = sx;
		} else {
			sy = 1.0f * nZoomRatio / 100;
			dx = (textureView.getWidth() - textureView.getWidth() * nZoomRatio / 100.0f) / 2.0f;
			dy = (textureView.getHeight() - textureView.getHeight() * nZoomRatio / 100.0f) / 2.0f;
			if (bMirror) {
				sx = -1 * sy;
				dx += textureView.getWidth() * nZoomRatio / 100.0f;
			} else
				sx = sy;
		}

		Matrix matrix = new Matrix();
		matrix.setScale(sx, sy);
		matrix.postTranslate(dx, dy);
		textureView.setTransform(matrix);
		textureView.setRotation(fAngle);
		if (CameraController.reverseLandscape) {
			fAngle += 180.0f;
			textureView.setRotation(fAngle % 360);
		} else {
			textureView.setRotation(fAngle);
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		// Nothing is laid out unless the bounds changed or a refit is pending, and only while a
		// child exists.
		if (!(changed || pendingLayout) || getChildCount() <= 0)
			return;

		View child = getChildAt(0);
		// The preview size's width and height are swapped, so a 1280x720 preview counts as 720
		// wide and 1280 tall. With no preview size the view's own size is used, the ratios match,
		// and the child fills the view.
		final int width = right - left, height = bottom - top,
				preWidth = camera.previewSize != null ? camera.previewSize.height : width,
				preHeight = camera.previewSize != null ? camera.previewSize.width : height;

		int w, h;
		// This compares aspect ratios as integer percentages. With a 1000x1600 view (160) and a
		// 720x1280 preview (177), w is 1000 and h is 1777. top then is -88 in this view's own
		// coordinates, cropping the top and bottom equally.
		if (preHeight * 100 / preWidth > height * 100 / width) {
			w = width;
			h = (int) (preHeight * ((double) width / preWidth));
			if (h < height) {
				top = (height - h) / 2;
				Log.d("selsara", "hh<scrH : hh=" + h + "  scrH=" + height + "  t=" + top);
			} else {
				top = (height - h) / 2;
				Log.d("selsara", "hh>scrH : hh=" + h + "  scrH=" + height + "  t=" + top);
			}
			left = 0;
		} else {
			// When the preview is not relatively taller, the height is matched and the sides are
			// cropped: with a 1000x2000 view (200) and a 720x1280 preview (177), w is 1125 and
			// left is -62.
			h = height;
			w = (int) (preWidth * ((double) height / preHeight));
			if (w < width) {
				left = (width - w) / 2;
				Log.d("selsara", "ww<scrW : ww=" + w + "  scrW=" + width + "  l=" + left);
			} else {
				left = (width - w) / 2;
				Log.d("selsara", "ww>scrW : ww=" + w + "  scrW=" + width + "  l=" + left);
			}
			top = 0;
		}

		child.layout(left, top, left + w, top + h);
		pendingLayout = false;
	}

	@Override
	public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
		try {
			if (camera != null) {
				// The camera draws straight onto the view's surface here; CamTexture replaces this
				// with its render thread.
				camera.camera.setPreviewTexture(surfaceTexture);
				camera.startPreviewAsync();
			}
		} catch (Exception ignored) {
		}
	}

	@Override
	public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
		try {
			if (camera != null) {
				camera.stopPreviewAsync();
			}
		} catch (Exception ignored) {
		}
		// Returning true lets the TextureView release the surface texture.
		return true;
	}

	@Override
	public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {
		if (CameraController.cameraOpened || !camera.refreshCapabilities(false))
			try {
				if (camera != null) {
					camera.stopPreviewAsync();
					// A short pause between stopping the preview and attaching the surface again.
					Thread.sleep(50);
					camera.camera.setPreviewTexture(surfaceTexture);
					camera.startPreviewAsync();
				}
			} catch (Exception ignored) {
			}
	}

	@Override
	public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {
	}

	/**
	 * Layout and surface callbacks read this controller, so it must be set before they run.
	 */
	public void setCamera(CameraController camera) {
		this.camera = camera;
		requestLayout();
	}
}
