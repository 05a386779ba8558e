/*
 * Runs the camera magnifier as a chain of asynchronous steps that MagHandler messages join on the
 * UI thread. onCreate wires the views, places a CamTexture behind the controls and asks for the
 * picture directories. onResume calls openCamera, which polls every 50 ms until the camera ids are
 * known and then opens the first back camera. Its CAMERA_OPENED message runs startPreview, which
 * sizes and configures the camera and starts rendering. A capture decodes the JPEG, saves it
 * through HImageUtils and reports back with PICTURE_SAVED or SAVE_FAILED. onPause undoes the
 * resume: it cancels polling, saves settings, resets the torch and releases the camera.
 */
package com.selsara.CozyMagPlus;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.hardware.Camera;
import android.media.ThumbnailUtils;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import camera.CameraController;
import camera.TimedEntry;

import com.selsara.Common.HImageUtils;

/**
 * The live magnifier: the back camera drawn through the selected filter, with zoom, light, focus,
 * capture and the way to the picture viewer.
 */
@SuppressWarnings("deprecation")
public class CozyMag extends AppCompatActivity {
	/**
	 * Obtained from MagnifierHelper.getInstance; most settings are read from MagnifierHelper's
	 * static fields instead of from this instance.
	 */
	MagnifierHelper cozyMagUtils;
	CameraController cameraController;
	CamTexture camTexture;
	MagHandler handler;
	FrameLayout magRoot;
	ImageButton modeButton, lightButton, captureButton, galleryButton;
	SeekBar zoomBar;
	TextView messageView;
	View menuView;
	/**
	 * The selected filter mode index; it starts at 0, setIconForMode shows it, and only the mode
	 * menu callback changes it.
	 */
	int filterMode = 0;
	/**
	 * Kept in step with the light icon; onPause sets both back to off because the camera is
	 * released there.
	 */
	boolean torchOn = false;

	/**
	 * Created in onCreate, so it handles messages on the UI thread; every branch touches views,
	 * which is why the camera and file helpers report here instead of calling the activity
	 * directly.
	 */
	static class MagHandler extends Handler {
		private static final int WAIT_CAMERA_IDS = 1;
		private static final int CAMERA_OPENED = 2;
		private static final int DIRECTORIES_READY = 3;
		private static final int LAST_THUMB_NAME = 4;
		private static final int PICTURE_SAVED = 5;
		private static final int SAVE_FAILED = 6;
		CozyMag activity;

		MagHandler(CozyMag activity) {
			this.activity = activity;
		}

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// The camera ids are still unknown, so openCamera polls again.
			case WAIT_CAMERA_IDS:
				activity.openCamera();
				break;
			case CAMERA_OPENED:
				activity.startPreview();
				break;
			// A stored last thumbnail is shown at once; without one, the helper looks up the
			// newest picture name, which comes back as LAST_THUMB_NAME.
			case DIRECTORIES_READY:
				Bitmap last = MagnifierHelper.loadLastThumb();
				if (last != null)
					activity.galleryButton.setImageBitmap(last);
				else
					activity.cozyMagUtils.fetchLastThumbName(activity, this, LAST_THUMB_NAME);
				break;
			// msg.obj is the file name; a thumbnail that fails to load leaves the button as it is.
			case LAST_THUMB_NAME:
				Bitmap thumb = MagnifierHelper.loadThumbnail((String) msg.obj);
				if (thumb != null)
					activity.galleryButton.setImageBitmap(thumb);
				break;
			// msg.obj is the 200x200 thumbnail built in jpegCallback.
			case PICTURE_SAVED:
				activity.galleryButton.setImageBitmap((Bitmap) msg.obj);
				break;
			case SAVE_FAILED:
				MagnifierHelper.showFadingText(activity.messageView, activity.getString(R.string.saveFailed), 1800L);
				break;
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.magnifier);
		cozyMagUtils = MagnifierHelper.getInstance(this);
		handler = new MagHandler(this);

		magRoot = findViewById(R.id.magRoot);
		modeButton = findViewById(R.id.modeButton);
		lightButton = findViewById(R.id.lightButton);
		captureButton = findViewById(R.id.captureButton);
		galleryButton = findViewById(R.id.galleryButton);
		zoomBar = findViewById(R.id.zoomBar);
		messageView = findViewById(R.id.magMessage);
		menuView = View.inflate(this, R.layout.filter_overlay, null);

		// Construction starts the camera id lookup that openCamera waits for.
		cameraController = new CameraController(this, Camera.CameraInfo.CAMERA_FACING_BACK);
		camTexture = new CamTexture(this);
		// CameraPreview lays out by its controller, so it gets one before its first layout.
		camTexture.setCamera(cameraController);
		// Index 0 puts the preview beneath every other child of magRoot, so the buttons stay on
		// top.
		magRoot.addView(camTexture, 0, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		camTexture.setOnClickListener(clickListener);
		// The four buttons share one click listener and the press animation; the preview gets only
		// the click listener, which it uses for tap-to-focus.
		for (View v : new View[]{modeButton, lightButton, captureButton, galleryButton}) {
			v.setOnClickListener(clickListener);
			v.setOnTouchListener(touchListener);
		}
		MagnifierHelper.setIconForMode(modeButton, filterMode);
		// The progress is set before the listener is attached, so no applyZoom runs while no
		// camera is open yet.
		zoomBar.setProgress(MagnifierHelper.zoom);
		zoomBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// The value is stored statically, and onCreate reads the bar's start position from
				// there.
				MagnifierHelper.zoom = progress;
				applyZoom();
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {}
		});

		// Completion arrives as DIRECTORIES_READY.
		cozyMagUtils.initDirectories(handler, MagHandler.DIRECTORIES_READY);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The saved screen brightness is applied again on every resume.
		MagnifierHelper.setBrightnessLevel(this, MagnifierHelper.screenBright);
		openCamera();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Without this, a pending poll could call openCamera after the camera is released.
		handler.removeMessages(MagHandler.WAIT_CAMERA_IDS);
		MagnifierHelper.saveSettings(this);
		torchOn = false;
		lightButton.setImageResource(R.drawable.light_off_icon);
		cameraController.release();
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		if (hasFocus)
			if (MagnifierHelper.hideSystemButtons)
				MagnifierHelper.showSystemBars(this);
			else
				MagnifierHelper.enterImmersiveMode(this);
	}

	/* The camera ids are found on a thread of CameraController; until then, ask again shortly. */
	void openCamera() {
		if (!CameraController.camerasIdentified) {
			handler.sendEmptyMessageDelayed(MagHandler.WAIT_CAMERA_IDS, 50);
			return;
		}
		// With no back camera, a toast is shown and no CAMERA_OPENED is requested, so startPreview
		// never runs.
		if (cameraController.backCameraIds.isEmpty()) {
			MagnifierHelper.showCenteredToast(this, getString(R.string.cameraFailed), 1800);
			return;
		}
		// The first back id is used; the controller posts CAMERA_OPENED to handler when the open
		// finishes.
		cameraController.open(this, (Integer) cameraController.backCameraIds.get(0), handler, MagHandler.CAMERA_OPENED);
	}

	void startPreview() {
		// cameraOpened is false when the open did not leave a usable camera.
		if (!CameraController.cameraOpened) {
			MagnifierHelper.showCenteredToast(this, getString(R.string.cameraFailed), 1800);
			return;
		}
		DisplayMetrics dm = getResources().getDisplayMetrics();
		// Both sizes are chosen for the screen size in pixels; a null choice leaves the camera's
		// current size in place.
		Point previewSize = cameraController.chooseBestPreviewSize(dm.widthPixels, dm.heightPixels);
		if (previewSize != null)
			cameraController.setPreviewSize(previewSize.x, previewSize.y);
		Camera.Size pictureSize = cameraController.chooseBestPictureSize(dm.widthPixels, dm.heightPixels);
		if (pictureSize != null)
			cameraController.setPictureSize(pictureSize.width, pictureSize.height);
		// The camera is reopened on each resume, so the saved zoom and exposure are set on it
		// again.
		applyZoom();
		cameraController.setExposure(MagnifierHelper.exposure);
		// The controller is handed over again now that the sizes are set.
		camTexture.setCamera(cameraController);
		// A surface that is already there gets no new callback: start the render thread now.
		if (camTexture.textureView.isAvailable())
			camTexture.onSurfaceTextureAvailable(camTexture.textureView.getSurfaceTexture(),
					camTexture.textureView.getWidth(), camTexture.textureView.getHeight());
	}

	/* Zoom 0..100 maps onto the camera's zoom indexes 0..maxZoom. */
	void applyZoom() {
		// Integer division truncates: maxZoom 30 and zoom 50 give 15, and zoom 33 gives 990 / 100
		// = 9.
		cameraController.setZoom(cameraController.maxZoom * MagnifierHelper.zoom / 100);
	}

	void takePicture() {
		// The shutter and raw callbacks are null; only the JPEG result is handled.
		cameraController.capturePicture(null, null, jpegCallback);
	}

	Camera.PictureCallback jpegCallback = new Camera.PictureCallback() {
		@Override
		public void onPictureTaken(byte[] data, Camera camera) {
			// Data that cannot be decoded gives null and goes straight to SAVE_FAILED.
			final Bitmap picture = BitmapFactory.decodeByteArray(data, 0, data.length);
			if (picture == null)
				handler.sendEmptyMessage(MagHandler.SAVE_FAILED);
			else {
				String name = MagnifierHelper.newJpgFileName();
				// The picture goes to cameraDir under a new name, with a TimedEntry built from
				// that name and the camera id. On success, a centre-cropped 200x200 thumbnail is
				// stored as the last thumb and sent as PICTURE_SAVED; on failure, SAVE_FAILED is
				// sent. Both results travel through handler, so views are touched only on the UI
				// thread.
				HImageUtils.saveWithCallbacks(CozyMag.this, picture, MagnifierHelper.cameraDir + "/" + name,
						new TimedEntry(CozyMag.this, name, cameraController.cameraId),
						() -> {
							Bitmap thumb = ThumbnailUtils.extractThumbnail(picture, 200, 200);
							MagnifierHelper.saveLastThumb(CozyMag.this, thumb);
							handler.obtainMessage(MagHandler.PICTURE_SAVED, thumb).sendToTarget();
						},
						() -> handler.sendEmptyMessage(MagHandler.SAVE_FAILED));
			}
			// The preview stops after a capture, so it is restarted in both branches.
			cameraController.startPreviewAsync();
		}
	};

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Volume up captures only when volumeUpSave is set; otherwise the key keeps its normal
		// handling.
		if (keyCode == KeyEvent.KEYCODE_VOLUME_UP && MagnifierHelper.volumeUpSave) {
			takePicture();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	View.OnTouchListener touchListener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// Press animation; returning false lets the click listener still fire.
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				// The view grows from 80% to full size around its centre over 200 ms.
				Animation sc = new ScaleAnimation(0.8f, 1.0f, 0.8f, 1.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
				sc.setDuration(200);
				v.startAnimation(sc);
			}
			return false;
		}
	};

	View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			int id = v.getId();
			// A tap on the preview runs one autofocus, then returns to continuous focus whatever
			// the result.
			if (v == camTexture) {
				if (MagnifierHelper.autoFocus)
					cameraController.autoFocus((success, camera) -> cameraController.resetContinuousFocus());
			}
			else if (id == R.id.modeButton) {
				// The chosen mode is kept, sent to the preview's filter and shown on the button.
				cozyMagUtils.showModeMenu(CozyMag.this, menuView, magRoot, messageView, filterMode, mode -> {
					filterMode = mode;
					camTexture.setSelectedFilter(mode);
					MagnifierHelper.setIconForMode(modeButton, mode);
				});
			}
			else if (id == R.id.lightButton) {
				// The torch and its icon are toggled together.
				torchOn = !torchOn;
				cameraController.setTorch(torchOn);
				lightButton.setImageResource(torchOn ? R.drawable.light_on_icon : R.drawable.light_off_icon);
			}
			else if (id == R.id.captureButton) {
				takePicture();
			}
			else if (id == R.id.galleryButton) {
				startActivity(new Intent(CozyMag.this, CozyImgViewer.class));
			}
		}
	};
}
