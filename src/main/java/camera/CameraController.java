/*
 * Opens and drives one device camera through the legacy android.hardware.Camera API on short-lived
 * background threads. The constructor starts a thread that finds back and front camera indices,
 * from a preferences cache or by probing. open() then acquires a camera, sets display orientation
 * and error handling, and probes focus, zoom, exposure, colour effects and torch into fields that
 * the setters and size pickers read later. Preview frames are converted to a Bitmap under
 * frameLock and announced through a Handler. Many flags are static, so every instance shares them,
 * and release() hands teardown to its own thread.
 */
package camera;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.view.Surface;

import com.selsara.Common.HImageUtils;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

@SuppressWarnings("deprecation")
public class CameraController {

	public final String logTag = "HANTORM";

	final private Context appContext;

	/**
	 * Static, so every controller instance shares these flags; open() sets frontFacing and
	 * applyDisplayOrientation() sets reverseLandscape, and the frame callback reads them.
	 */
	public static boolean frontFacing = false;
	public static boolean reverseLandscape = false;
	public static boolean mirrored = false;

	/**
	 * Filled by refreshCapabilities(); setTorch() and setZoom() do nothing while their flag is
	 * false.
	 */
	public static boolean torchSupported = false;
	public static boolean zoomSupported = false;
	public static boolean exposureSupported = false;

	/**
	 * After initZoom(), maxZoom holds an index into zoomRatios that acts as a cap, not the raw
	 * getMaxZoom() value.
	 */
	public int maxZoom, cameraId;

	/**
	 * True only once Camera.open() in open() returned a camera; read it after the Handler message
	 * arrives.
	 */
	public static boolean cameraOpened = false;

	public Camera camera = null;

	/**
	 * Cached by setExposure() and hasExposureCompensation() each time they read parameters.
	 */
	int minExposureCompensation, maxExposureCompensation, exposureCompensation;
	Camera.Parameters cameraParameters;

	/**
	 * Set as a side effect of chooseFocusMode(); autoFocus() depends on it being non-null.
	 */
	public List focusModes;
	public String focusMode = null;
	Handler handler;
	/**
	 * frameLock guards frameBitmap in the frame callback, and flashLock serialises setTorch();
	 * reset() replaces both objects.
	 */
	public Object initLock = new Object();
	public Object frameLock = new Object();
	public Object flashLock = new Object();
	public List zoomRatios;

	Bitmap frameBitmap;
	public List colorEffects = null;

	public Camera.Size  previewSize, pictureSize;

	public boolean previewing = false;

	/**
	 * Static; set by firstFrameCallback and cleared by release().
	 */
	public static boolean firstFrameReceived = false;

	/**
	 * camerasIdentified stays false until the constructor's thread has filled backCameraIds and
	 * frontCameraIds, so those lists can be null before then.
	 */
	public static boolean camerasIdentified = false;
	public ArrayList backCameraIds, frontCameraIds;

	/**
	 * The frame callback removes pending frameMessage messages and sends frameReadyMessage once a
	 * frame is converted.
	 */
	int frameMessage, frameReadyMessage;

	int cameraType;
	/**
	 * The frame callback passes a different pair of flags to the converter for mirrored front
	 * cameras only when this is 1.
	 */
	public static int orientationMode = 1;

	// -------------------------------------------------------------------------------
	// YUV to RGB conversion

	public static boolean useNativeYuv = true;
	byte[] rgbBuffer;

	/**
	 * Returns before the camera IDs are known; the lookup runs on a named background thread.
	 */
	public CameraController(Context context, int camType) {
		appContext = context.getApplicationContext();
		cameraType = camType;

		camerasIdentified = false;
		backCameraIds = null;
		frontCameraIds = null;

		new Thread(this::loadCameraIds, "HCamera-Init").start();
	}

	/**
	 * Wraps the raw preview bytes in a YuvImage sized from the current preview size and format,
	 * compresses the whole frame to JPEG at quality 90, then decodes that JPEG into a Bitmap; two
	 * encode passes per frame.
	 */
	public static Bitmap yuvToBitmap(Camera.Parameters params, Camera.Size size, byte[] data) {

		int imageWidth = params.getPreviewSize().width;
		int imageHeight = params.getPreviewSize().height;
		int format = params.getPreviewFormat();
		YuvImage image = new YuvImage(data, format, imageWidth, imageHeight, null);
		Rect rectangle = new Rect(0, 0, imageWidth, imageHeight);
		ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
		image.compressToJpeg(rectangle, 90, outputStream);

		return BitmapFactory.decodeByteArray(outputStream.toByteArray(), 0, outputStream.size());
	}

	/* Catch best values */
	@SuppressLint("LogNotTimber")
	public static String pickSupportedValue(Collection<String> supported,  String... desired) {
		// Returns the first entry of desired, in the order given, that supported contains; null
		// when supported is null or nothing matches. Example: supported [auto, fixed] with desired
		// (continuous-picture, auto, ...) yields auto.
		Log.i("CozyMag", "Supported values: " + supported);

		String selected = null;
		if (supported != null) {
			for (String value : desired) {
				if (supported.contains(value)) {
					selected = value;
					break;
				}
			}
		}
		Log.i("CozyMag", "Settable value: " + selected);
		return selected;
	}

	/**
	 * Comma-joins the IDs for the preferences cache; [0, 2] becomes "0,2", and null or empty
	 * becomes "".
	 */
	private static String joinIds(ArrayList ids) {
		if (ids == null || ids.isEmpty()) return "";
		StringBuilder builder = new StringBuilder();
		for (int index = 0; index < ids.size(); index++) {
			if (index > 0) builder.append(',');
			builder.append(ids.get(index));
		}
		return builder.toString();
	}

	/**
	 * Uses the cache only when both keys exist. An empty list is saved as "", not null, so a
	 * device with no front camera still reuses its cache, and parseIds turns "" back into an empty
	 * list.
	 */
	private void loadCameraIds() {
		SharedPreferences prefs = appContext.getSharedPreferences("cam_cache", 0);
		String back = prefs.getString("back", null);
		String front = prefs.getString("front", null);

		if (back != null && front != null) {
			backCameraIds = parseIds(back);
			frontCameraIds = parseIds(front);

			Log.d(logTag, "Camera IDs from Storage: Back = " + backCameraIds.toString() +
					", Front = " + frontCameraIds.toString());
		} else {
			backCameraIds = listCameraIds(Camera.CameraInfo.CAMERA_FACING_BACK);
			frontCameraIds = listCameraIds(Camera.CameraInfo.CAMERA_FACING_FRONT);

			Log.d(logTag, "Camera IDs from Camera: Back = " + backCameraIds.toString() +
					", Front = " + frontCameraIds.toString());

			prefs.edit()
					.putString("back", joinIds(backCameraIds))
					.putString("front", joinIds(frontCameraIds))
					.apply();
		}
		// Set last, so a reader that sees true also sees both lists assigned.
		camerasIdentified = true;
	}

	/**
	 * Splits on commas, trims, and silently drops tokens that are not integers; "0, x,2" yields
	 * [0, 2].
	 */
	private static ArrayList parseIds(String raw) {
		ArrayList list = new ArrayList();
		if (raw == null || raw.isEmpty()) return list;
		for (String token : raw.split(",")) {
			try {
				list.add(Integer.parseInt(token.trim()));
			} catch (NumberFormatException e) {
			}
		}
		return list;
	}

	/**
	 * Combines the sensor mounting angle with the screen rotation, in degrees, so the preview
	 * appears upright.
	 */
	public void applyDisplayOrientation(Activity activity, int cameraId, Camera camera) {
		Camera.CameraInfo info = new Camera.CameraInfo();
		Camera.getCameraInfo(cameraId, info);

		// Set for each camera opened. The frame callback reads it to pick the left-hand native
		// converter for back cameras.
		reverseLandscape = (info.orientation == 270);

		int rotation = 0;
		switch (activity.getWindowManager().getDefaultDisplay().getRotation()) {
			case Surface.ROTATION_0:
				rotation = 0;
				break;
			case Surface.ROTATION_90:
				rotation = 90;
				break;
			case Surface.ROTATION_180:
				rotation = 180;
				break;
			case Surface.ROTATION_270:
				rotation = 270;
				break;
		}

		int displayOrientation;
		if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
			// Front example: orientation 270 and rotation 90 give (270+90)%360=0, then
			// (360-0)%360=0. The second step reverses direction because the front preview is
			// mirrored.
			displayOrientation = (info.orientation + rotation) % 360;
			displayOrientation = (360 - displayOrientation) % 360;
		} else {
			// Back example: orientation 90 and rotation 270 give (90-270+360)%360=180; adding 360
			// keeps the modulo non-negative.
			displayOrientation = (info.orientation - rotation + 360) % 360;
		}
		try {
			camera.setDisplayOrientation(displayOrientation);
		} catch (Exception e) {
		}
	}

	/**
	 * Works only when the chosen focus mode is continuous-picture. It cancels any running
	 * autofocus, waits 100 ms, then sets the mode again. It locks on the controller itself, the
	 * same monitor that togglePreview() and applyParameters() use, so these steps don't interleave
	 * with them.
	 */
	public void resetContinuousFocus() {
		new Thread(new Runnable() {
			public void run() {
				synchronized (CameraController.this) {
					if (focusMode == null) return;
					if (!focusMode.equalsIgnoreCase("continuous-picture")) return;
					if (camera == null) return;

					try {
						camera.cancelAutoFocus();
						try {
							Thread.sleep(100);
						} catch (InterruptedException interrupted) {
							// Restores the interrupt flag that sleep cleared, then carries on.
							Thread.currentThread().interrupt();
						}

						Camera.Parameters parameters = camera.getParameters();
						parameters.setFocusMode(focusMode);

						applyParameters(parameters);
						Log.d(logTag, "Focus Mode = [CONTINUOUS-PICTURE]");
					} catch (Exception ex) {
						Log.d(logTag, "Focus Mode = [ERROR]");
					}
				}
			}
		}).start();
	}

	/**
	 * Maps level as a percent onto the device's compensation range by linear integer arithmetic;
	 * level is not clamped. Example: min -12, max 12 and level 25 give -12 + (24*25)/100 = -6;
	 * level 50 gives 0.
	 */
	public void setExposure(int level) {
		if (camera == null) return;

		try {
			cameraParameters = camera.getParameters();
			if (cameraParameters == null) return;

		} catch (Exception e) {
			return;
		}

		maxExposureCompensation = cameraParameters.getMaxExposureCompensation();
		minExposureCompensation = cameraParameters.getMinExposureCompensation();

		exposureCompensation = minExposureCompensation + ((maxExposureCompensation - minExposureCompensation) * level) / 100;

		cameraParameters.setExposureCompensation(exposureCompensation);
		applyParameters(cameraParameters);
	}

	/**
	 * Under flashLock, so on/off requests run one at a time. Turning on returns early when torch
	 * is already set or not listed. After applying, it holds the lock for 300 ms, which also
	 * delays the next call. Exceptions are swallowed.
	 */
	public void setTorch(boolean on) {
		Camera.Parameters params;

		synchronized (flashLock) {
			if (camera == null) return;
			if (!torchSupported) return;

			try {
				params = camera.getParameters();

				List<String> flashModes = params.getSupportedFlashModes();

				if (on) {
					if ("torch".equals(params.getFlashMode())) return;
					if (!flashModes.contains("torch")) return;

					params.setFlashMode("torch");

					applyParameters(params);
					Thread.sleep(300);

				} else {
					params.setFlashMode("off");

					applyParameters(params);
				}

			} catch (Exception e) {
			}
		}
	}

	/**
	 * Reads the size back from the camera after applying, so pictureSize reflects what the driver
	 * accepted. applyParameters() hides its own failure, so the catch here only sees failures from
	 * getParameters or setPictureSize; on those, pictureSize keeps its old value.
	 */
	public void setPictureSize(int ww, int hh) {

		if (camera == null) return;

		try {
			Camera.Parameters cp = camera.getParameters();

			cp.setPictureSize(ww, hh);

			applyParameters(cp);

		} catch (Exception e) {
			Log.e(logTag, "fail : setPictureSize(" + ww + "," + hh + ")");
			return;
		}

		pictureSize = camera.getParameters().getPictureSize();

		Log.d(logTag, "Camera Picture Size = [" + pictureSize.width + ", " + pictureSize.height + "]");
	}

	/**
	 * previewing becomes true only after startPreview returns, and false before stopPreview runs,
	 * so a failed start leaves it unchanged.
	 */
	public synchronized void togglePreview(boolean preview) {

		if (camera == null) return;

		try {
			if (preview) {
				camera.startPreview();
				previewing = true;

			} else {
				previewing = false;
				camera.stopPreview();
			}

		} catch (Exception e) {
		}
	}

	/**
	 * Same read-back rule as setPictureSize(): previewSize is whatever the camera reports after
	 * the attempt.
	 */
	public void setPreviewSize(int ww, int hh) {
		if (camera == null) return;

		try {
			Camera.Parameters cp = camera.getParameters();

			cp.setPreviewSize(ww, hh);

			applyParameters(cp);

		} catch (Exception e) {
			Log.e(logTag, "fail : setPreviewSize(" + ww + "," + hh + ")");
			return;
		}

		previewSize = camera.getParameters().getPreviewSize();

		Log.d(logTag, "Camera Preview Size = [" + previewSize.width + ", " + previewSize.height + "]");
	}

	public boolean setShutterSoundEnabled(boolean isEnabled) {
		if (camera == null) return false;

		// The platform returns false when it cannot change the shutter sound.
		return camera.enableShutterSound(isEnabled);
	}

	/**
	 * zoom is an index into the zoom ratio list; it is capped at maxZoom when a positive cap
	 * exists.
	 */
	public void setZoom(int zoom) {
		Camera.Parameters parameters;

		if (camera != null && zoomSupported) {
			try {
				parameters = camera.getParameters();

				if (parameters == null) {
					return;
				}
			} catch (Exception e) {
				return;
			}

			if (maxZoom > 0 && zoom > maxZoom) {
				parameters.setZoom(maxZoom);
			} else {
				parameters.setZoom(zoom);
			}
			applyParameters(parameters);
		}
	}

	/**
	 * Both async wrappers start a fresh thread per call, so rapid calls run in no fixed order
	 * beyond togglePreview's lock.
	 */
	public void startPreviewAsync() {

		new Thread(new Runnable() {
			public void run() {
				togglePreview(true);
			}
		}).start();
	}

	public void stopPreviewAsync() {

		new Thread(new Runnable() {
			public void run() {
				togglePreview(false);
			}
		}).start();
	}

	/**
	 * Clears the preview callback first, so no frame conversion runs while the picture is taken.
	 */
	public void capturePicture(Camera.ShutterCallback shutterCallback, Camera.PictureCallback rawPictureCallback, Camera.PictureCallback jpegPictureCallback) {

		if (camera == null) {
			return;
		}

		// takePicture stops the preview.
		previewing = false;

		camera.setPreviewCallback(null);

		camera.takePicture(shutterCallback, rawPictureCallback, jpegPictureCallback);
	}

	/**
	 * Also clears the shared first-frame flag, so a later preview must report a frame again.
	 */
	public void release() {
		firstFrameReceived = false;

		// Teardown runs off the calling thread on the camera held now. The field is cleared at
		// once, so a following open() keeps the camera it assigns. Callbacks are cleared before
		// stopPreview and release.
		final Camera camera = this.camera;
		this.camera = null;
		new Thread(new Runnable() {
			public void run() {
				try {
					if (camera != null) {
						camera.cancelAutoFocus();
						camera.setErrorCallback(null);
						camera.setOneShotPreviewCallback(null);
						camera.setPreviewCallback(null);
						camera.setPreviewCallbackWithBuffer(null);
						camera.setZoomChangeListener(null);
						camera.stopPreview();
						camera.release();
					}
				} catch (Exception e) {
				}
			}
		}).start();
	}

	/**
	 * Forgets the settings chosen for one camera and swaps in new lock objects; the camera itself
	 * is left alone.
	 */
	public void reset() {
		focusMode = null;
		frameLock = new Object();
		flashLock = new Object();
		previewSize = null;
		pictureSize = null;
	}

	/**
	 * Synchronized on the controller. It returns false if setParameters throws, and that includes
	 * a null camera, whose NullPointerException the same catch takes.
	 */
	synchronized boolean applyParameters(Camera.Parameters parameters) {
		try {
			camera.setParameters(parameters);
		} catch (Exception e) {
			return false;
		}
		return true;
	}

	/**
	 * Camera IDs are indices 0..getNumberOfCameras()-1; one CameraInfo is reused for every query.
	 */
	public ArrayList listCameraIds(int facing) {
		ArrayList ids = new ArrayList();
		Camera.CameraInfo info = new Camera.CameraInfo();
		int count = Camera.getNumberOfCameras();
		for (int index = 0; index < count; index++) {
			Camera.getCameraInfo(index, info);
			if (info.facing == facing) {
				ids.add(index);
			}
		}
		return ids;
	}

	/**
	 * Each probe reads parameters on its own. chooseFocusMode() also fills focusModes for
	 * autoFocus(), and initZoom() fills maxZoom and zoomRatios for setZoom(). Passing true makes
	 * initZoom report zoom unsupported.
	 */
	public boolean refreshCapabilities(boolean highResolutionDevice) {
		if (camera == null) return false;

		focusMode = chooseFocusMode();
		zoomSupported = initZoom(highResolutionDevice);
		exposureSupported = hasExposureCompensation();
		colorEffects = buildColorEffects();
		torchSupported = hasTorch();

		return true;
	}

	boolean hasExposureCompensation() {
		boolean isSupported = false;

		try {
			cameraParameters = camera.getParameters();
			if (cameraParameters == null) return isSupported;

		} catch (Exception e) {
			return isSupported;
		}

		maxExposureCompensation = cameraParameters.getMaxExposureCompensation();
		minExposureCompensation = cameraParameters.getMinExposureCompensation();
		// A 0..0 range means the device has no exposure compensation.
		isSupported = (maxExposureCompensation != 0) || (minExposureCompensation != 0);

		return isSupported;
	}

	public String chooseFocusMode() {
		if (camera == null) return null;

		String result = null;

		try {
			Camera.Parameters parameters = camera.getParameters();
			focusModes = parameters.getSupportedFocusModes();

			// Preference order: continuous-picture, then auto, infinity, fixed.
			result = pickSupportedValue(focusModes, "continuous-picture", "auto", "infinity", "fixed");

		} catch (Exception ex) {
		}

		return result;
	}

	/**
	 * none and negative are always listed whether the device supports them or not; mono and sepia
	 * are added only when present, in the device's own spelling.
	 */
	List buildColorEffects() {
		if (camera == null) return null;

		Camera.Parameters parameters;
		List effectModes = new ArrayList();
		effectModes.clear();

		try {
			parameters = camera.getParameters();
		} catch (Exception e) {
			return null;
		}

		effectModes.add("none");
		effectModes.add("negative");

		List supportedEffects = parameters.getSupportedColorEffects();

		if (supportedEffects != null) {
			Log.d(logTag, "EFFECTS : " + supportedEffects);

			if (findIgnoreCase(supportedEffects, "MONO") != null) {
				effectModes.add(findIgnoreCase(supportedEffects, "MONO"));
			}

			if (findIgnoreCase(supportedEffects, "SEPIA") != null) {
				effectModes.add(findIgnoreCase(supportedEffects, "SEPIA"));
			}
		}
		return effectModes;
	}

	@SuppressLint("DefaultLocale")
	public Point chooseBestPreviewSize(int screenWidth, int screenHeight) {
		if (camera == null) return null;

		Point screenSize = new Point();
		List sizes = getSortedPreviewSizes();
		// With no camera sizes the screen dimensions come back unchanged, still in their given
		// order.
		if (sizes == null) {
			screenSize.x = screenWidth;
			screenSize.y = screenHeight;

			return screenSize;
		}

		Collections.sort(sizes, new Comparator() {

			@Override
			public int compare(Object paramT1, Object paramT2) {
				Camera.Size a = (Camera.Size) paramT1;
				Camera.Size b = (Camera.Size) paramT2;

				int aArea = a.width * a.height;
				int bArea = b.width * b.height;

				return bArea - aArea;
			}
		});

		if (screenWidth < screenHeight) {
			int swap = screenWidth;
			screenWidth = screenHeight;
			screenHeight = swap;
		}

		Log.d(logTag, "[HCamera] Target Screen Ratio = 16:" + String.format("%d", Math.round((screenHeight * 16.0f) / screenWidth)));

		Camera.Size selectedSize = null;

		Iterator i = sizes.iterator();
		while (i.hasNext()) {
			Camera.Size item = (Camera.Size) i.next();

			if (selectedSize == null) {
				selectedSize = item;
			}

			int cs1 = (100 * screenWidth) / screenHeight;
			int cs2 = (100 * item.width) / item.height;
			int diff = Math.abs(cs2 - cs1);

			Log.d(logTag, "[HCamera] Preview Size = [" + item.width + ", " + item.height + "] (16:" + String.format("%d", Math.round((item.height * 16.0f) / item.width)) + ") (" + diff + ")");

			if (diff < 10) {
				selectedSize = item;
				break;
			}

			if ((item.width * item.height) < (1280 * 720)) {
				break;
			}

			selectedSize = item;
		}
		screenSize.x = selectedSize.width;
		screenSize.y = selectedSize.height;

		Log.i(logTag, "[HCamera] Selected Preview Size = [" + selectedSize.width + ", " + selectedSize.height + "]");
		return screenSize;
	}

	/**
	 * Aims at a 4:3 shape (height = width*12/16) when the landscape screen ratio is below 1.5,
	 * else 16:9. It accepts the first size within 20 of that aspect, scaled by 100, and otherwise
	 * steps down until a size's area falls below screenWidth times the target height. Example,
	 * 1920x1080: the target height is 1080, cs1 is 177; 4000x3000 (133) is passed over, then
	 * 3840x2160 (177) is chosen.
	 */
	public Camera.Size chooseBestPictureSize(int screenWidth, int screenHeight) {
		List sizes;
		if (camera == null) return null;

		Camera.Parameters parameters;
		try {
			parameters = camera.getParameters();
		} catch (Exception e) {
			return null;
		}
		sizes = parameters.getSupportedPictureSizes();

		Collections.sort(sizes, new Comparator() {

			@Override
			public int compare(Object paramT1, Object paramT2) {
				Camera.Size a = (Camera.Size) paramT1;
				Camera.Size b = (Camera.Size) paramT2;

				int aArea = a.width * a.height;
				int bArea = b.width * b.height;

				return bArea - aArea;
			}
		});

		if (screenWidth < screenHeight) {
			int swap = screenWidth;
			screenWidth = screenHeight;
			screenHeight = swap;
		}

		Log.d(logTag, "[HCamera] Screen Size = [" + screenWidth + ", " + screenHeight + "]");

		Camera.Size selectedSize = null;

		float screenRatio = ((float) screenWidth) / screenHeight;

		int targetPictureHeight;

		try {
			if (screenRatio < 1.5) {
				targetPictureHeight = screenWidth * 12 / 16;

			} else {
				targetPictureHeight = screenWidth * 9 / 16;
			}
			Log.d(logTag, "[HCamera] Target Picture Ratio = 16:" + String.format("%d", Math.round((((float) targetPictureHeight * 16.0f) / (float) screenWidth))));

			Iterator i = sizes.iterator();
			while (i.hasNext()) {
				Camera.Size item = (Camera.Size) i.next();

				if (selectedSize == null) {
					selectedSize = item;
				}

				int cs1 = (100 * screenWidth) / targetPictureHeight;
				int cs2 = (100 * item.width) / item.height;
				int diff = Math.abs(cs2 - cs1);

				Log.d(logTag, "[HCamera] Picture Size = [" + item.width + ", " + item.height + "] (16:" + String.format("%d", Math.round((item.height * 16.0f) / item.width)) + ") (" + diff + ")");

				if (diff < 20) {
					selectedSize = item;
					break;
				}

				if ((item.width * item.height) < (screenWidth * targetPictureHeight)) {
					break;
				}

				selectedSize = item;
			}

		} catch (Exception e) {
		}

		if (selectedSize == null) {
			Log.e(logTag, "fail : getPictureSize()");

			return null;
		}

		Log.i(logTag, "[HCamera] Selected Picture Size = [" + selectedSize.width + ", " + selectedSize.height + "]");
		return selectedSize;
	}

	/**
	 * Returns null for no camera, a parameter failure, or an empty or null list. Otherwise it
	 * sorts the platform's list in place by area, largest first.
	 */
	public List getSortedPreviewSizes() {
		if (camera == null) return null;

		Camera.Parameters parameters;
		List supportedPreviewSizes;
		try {
			parameters = camera.getParameters();
		} catch (Exception e) {
			return null;
		}
		supportedPreviewSizes = parameters.getSupportedPreviewSizes();

		if (supportedPreviewSizes == null) return null;
		if (supportedPreviewSizes.isEmpty()) {
			return null;

		} else {
			Collections.sort(supportedPreviewSizes, new Comparator() {

				@Override
				public int compare(Object paramT1, Object paramT2) {
					Camera.Size a = (Camera.Size) paramT1;
					Camera.Size b = (Camera.Size) paramT2;

					int aArea = a.width * a.height;
					int bArea = b.width * b.height;

					return bArea - aArea;
				}
			});
			return supportedPreviewSizes;
		}
	}

	boolean hasTorch() {
		boolean foundTorchMode = false;

		if (camera == null) return false;

		Camera.Parameters parameters;
		try {
			parameters = camera.getParameters();
		} catch (Exception e) {
			return false;
		}
		List flashModes = parameters.getSupportedFlashModes();
		if (flashModes != null) {
			Iterator itr = flashModes.iterator();
			while (true) {
				if (itr.hasNext()) {
					String flashMode = (String) itr.next();
					// Only an exact match with FLASH_MODE_TORCH counts.
					if (flashMode.compareTo(Camera.Parameters.FLASH_MODE_TORCH) == 0) {
						foundTorchMode = true;
						break;
					}
				} else break;
			}
		}
		return foundTorchMode;
	}

	/**
	 * A true argument reports zoom as unsupported. Otherwise maxZoom ends as an index into
	 * zoomRatios: for the listed model prefixes it is the last ratio not above 300 (3.0x, since
	 * the API gives ratios in hundredths), for the next two prefixes 290, and elsewhere the last
	 * index.
	 */
	boolean initZoom(boolean isLowRamDevice) {
		if (camera != null) {
			Camera.Parameters parameters;
			try {
				parameters = camera.getParameters();

				if (isLowRamDevice) return false;

			} catch (Exception e) {
				return false;
			}

			if (parameters.isZoomSupported()) {
				maxZoom = parameters.getMaxZoom();
				zoomRatios = fetchZoomRatios();

				Log.d(logTag, "getMaxZoom() = [" + maxZoom + "]");

				String model = Build.MODEL;

				if (model.startsWith("SM-S916") ||
						model.startsWith("SM-S918") ||
						model.startsWith("SM-S928") ||
						model.startsWith("SM-S931") ||
						model.startsWith("SM-S936") ||
						model.startsWith("SM-S938") ||
						model.startsWith("SM-F958") ||
						model.startsWith("SM-F946") ||
						model.startsWith("SM-F956") ||
						model.startsWith("SM-F966") ||
						model.startsWith("SM-F968") ||
						model.startsWith("SM-S94") ||
						model.startsWith("SM-F97") ||
						model.startsWith("Pixel")
				) {
					maxZoom = findZoomIndex(300);

				} else if (model.startsWith("SM-S921") ||
						model.startsWith("SM-S926")
				) {
					maxZoom = findZoomIndex(290);

				} else {
					maxZoom = (zoomRatios.size() - 1);
				}
				Log.d(logTag, "mMaxZoomIdx = [" + maxZoom + "]");
			} else {
				Log.d(logTag, "H/W Zoom is not supported.");
				return false;
			}
		} else return false;

		return true;
	}

	/**
	 * Scales percent onto the ratio list's indices with integer division and returns the ratio
	 * stored there, not the index. Example: 11 ratios and 50% give index 5. A percent above 100
	 * points past the end.
	 */
	public int zoomForPercent(int percent) {
		int index;

		if (zoomRatios == null) {
			return 0;
		}
		index = (zoomRatios.size() - 1) * percent / 100;

		return ((Integer) zoomRatios.get(index)).intValue();
	}

	List fetchZoomRatios() {
		Camera.Parameters parameters;

		if (camera == null) return null;

		try {
			parameters = camera.getParameters();
			if (parameters != null) {
				return parameters.getZoomRatios();
			} else return null;

		} catch (Exception ex) {
			return null;
		}
	}

	/**
	 * Returns the last index whose ratio is at most the one desired, 0 if even the first is
	 * larger, and the last index if none is larger. Example: [100, 150, 200, 250, 310] with 300
	 * gives 3.
	 */
	public int findZoomIndex(int desiredZoomRatio) {
		// zoomRatios should be in increasing order
		if (zoomRatios == null) {
			return -1;
		}

		int idx = 0;

		for (int i = 0; i < zoomRatios.size(); i++) {
			int ratio = ((Integer) zoomRatios.get(i)).intValue();

			if (ratio > desiredZoomRatio) {
				if (i != 0) {
					idx = i - 1;
				} else {
					idx = i;
				}
				Log.d(logTag, "ZoomRatioList Idx(" + desiredZoomRatio + ") : [" + idx + "] = " + zoomRatios.get(idx));
				return idx;
			}
		}
		return zoomRatios.size() - 1;
	}

	/**
	 * Returns the list's own spelling, so the value passed back to the camera matches exactly.
	 */
	String findIgnoreCase(List values, String desired) {

		for (Object value : values) {

			String str = (String) value;
			if (str.equalsIgnoreCase(desired))
				return str;
		}
		return null;
	}

	public boolean isContinuousFocus() {
		if (focusMode == null) {
			return false;
		}

		if (focusMode.equalsIgnoreCase("continuous-picture"))
			return true;

		return false;
	}

	/**
	 * Everything runs on a new thread. frontFacing comes from the constructor's camera type, not
	 * from cameraId. The Handler message is sent whether or not opening succeeded, so receivers
	 * must check cameraOpened.
	 */
	public void open(Activity activity, int cameraId, Handler handler, int message) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				frontFacing = (cameraType == Camera.CameraInfo.CAMERA_FACING_FRONT);
				cameraOpened = false;
				CameraController.this.cameraId = cameraId;

				try {
					camera = Camera.open(CameraController.this.cameraId);
					cameraOpened = (camera != null);
					if (cameraOpened) {
						applyDisplayOrientation(activity, CameraController.this.cameraId, camera);
						camera.setErrorCallback(errorCallback);
						refreshCapabilities(false);
					}
				} catch (Exception e) {
				}

				handler.sendEmptyMessage(message);
			}
		}).start();
	}

	/**
	 * Switches to auto focus when listed and starts a focus pass. It needs focusModes from
	 * chooseFocusMode(), and a null camera or list is swallowed, in which case the callback never
	 * runs. resetContinuousFocus() is the way back to continuous mode.
	 */
	public void autoFocus(Camera.AutoFocusCallback callback) {
		try {
			Camera.Parameters parameters = camera.getParameters();
			Log.d(logTag, "Focus Modes = " + focusModes.toString());
			if (focusModes.contains("auto")) {
				parameters.setFocusMode("auto");
				Log.d(logTag, "Focus Mode = [AUTO]");
			}
			applyParameters(parameters);

			camera.autoFocus(callback);

		} catch (Exception ex) {
		}
	}

	/**
	 * Only records that a frame arrived, through the shared static flag.
	 */
	Camera.PreviewCallback firstFrameCallback = new Camera.PreviewCallback() {
		@Override
		public void onPreviewFrame(byte[] pixels, Camera camera) {
			Log.d(logTag, "success : Buffered Preview is OK");

			CameraController.firstFrameReceived = true;
		}
	};

	/**
	 * Removes pending frameMessage posts, converts the frame while holding frameLock, then always
	 * sends frameReadyMessage, including for formats not listed, which leave frameBitmap as it
	 * was.
	 */
	Camera.PreviewCallback frameCallback = new Camera.PreviewCallback() {

		@Override
		public void onPreviewFrame(byte[] data, Camera camera) {
			handler.removeMessages(frameMessage);

			synchronized (frameLock) {
				Camera.Parameters params = camera.getParameters();
				int imageFormat = params.getPreviewFormat();

				switch (imageFormat) {
					case ImageFormat.RGB_565:
						frameBitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
						break;

					case ImageFormat.YUY2:
					case ImageFormat.NV16:
					case ImageFormat.NV21:
						// The native path writes into the existing frameBitmap from rgbBuffer. The
						// flag pair depends on mirrored, frontFacing, orientationMode and
						// reverseLandscape, and back cameras with reverseLandscape use the LHV
						// variant.
						if (useNativeYuv) {
							if (mirrored) {
								if (frontFacing) {
									if (orientationMode == 1) {
										HImageUtils.YUV2RGBRHV(frameBitmap, rgbBuffer, true, true);
									} else {
										HImageUtils.YUV2RGBRHV(frameBitmap, rgbBuffer, false, false);
									}
								} else {
									HImageUtils.YUV2RGBRHV(frameBitmap, rgbBuffer, false, false);
								}
							} else if (frontFacing) {

								HImageUtils.YUV2RGBRHV(frameBitmap, rgbBuffer, false, true);
							} else {
								if (reverseLandscape) {
									HImageUtils.YUV2RGBLHV(frameBitmap, rgbBuffer, false, false);
								} else {
									HImageUtils.YUV2RGBRHV(frameBitmap, rgbBuffer, false, false);
								}
							}
						} else {
							// Otherwise the frame is rebuilt through JPEG by yuvToBitmap(),
							// replacing frameBitmap.
							frameBitmap = yuvToBitmap(camera.getParameters(),
									camera.getParameters().getPreviewSize(), data);
						}
						break;

					case ImageFormat.JPEG:
						frameBitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
						break;
				}

				handler.sendEmptyMessage(frameReadyMessage);
			}
		}
	};

	/**
	 * Only logs the error; the camera is neither released nor reopened here.
	 */
	Camera.ErrorCallback errorCallback = new Camera.ErrorCallback() {
		@Override
		public void onError(int error, Camera errorCamera) {
			if (error == Camera.CAMERA_ERROR_SERVER_DIED) {
				Log.i("HANTORM", "HCamera: Camera Server Died.");
			} else {
				Log.i("HANTORM", "HCamera: Unknown camera error:" + error);
			}
		}
	};
}
