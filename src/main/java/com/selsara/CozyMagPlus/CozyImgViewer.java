/*
 * Shows a full-screen gallery of the image files in MagnifierHelper.cameraDir. It has a thumbnail
 * strip, zoom and swipe navigation, brightness, contrast, sharpening and color-mode adjustments,
 * rotation, export, sharing and deletion. onCreate lists the files on a background thread and
 * builds the strip; picking a thumbnail or swiping sets currentPath, and the ImageRenderThread
 * started in onResume polls that path, decodes and filters the image, and hands the result to the
 * ImageZoomer on the UI thread. The UI and render threads share currentPath, renderState,
 * filterMode, sharpenEnabled, the seek bar positions and the cached bitmaps, and renderState tells
 * the thread when to decode again. ImageHandler turns zoomer gestures, popup choices and timers
 * into actions on the activity.
 */
package com.selsara.CozyMagPlus;

import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.hardware.SensorManager;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import camera.ImageZoomer;
import camera.RoundedImageView;
import camera.ThumbnailMaker;

import com.selsara.Common.HGallery;
import com.selsara.Common.HImageUtils;

import res.ActionListener;

import java.io.File;
import java.util.ArrayList;

/**
 * Also receives thumbnail selections from the gallery strip through OnItemSelectedListener.
 */
public class CozyImgViewer extends AppCompatActivity implements AdapterView.OnItemSelectedListener {
	@Override
	public void finish() {
		super.finish();
		// Passing 0, 0 turns off the window transition, so the viewer closes without an exit
		// animation.
		this.overridePendingTransition(0, 0);
	}

	/**
	 * Default handler that was in place before onResume installed CrashHandler; onPause puts it
	 * back, so the crash handler covers only the time the viewer is resumed.
	 */
	private Thread.UncaughtExceptionHandler previousExceptionHandler;

	@Override
	protected void onResume() {
		super.onResume();
		// Takes the orientation last recorded by the listener, so icons and decoding follow the
		// device's current pose rather than the field default of 1.
		orientation = MagnifierHelper.orientation;
		//--- Add a handler for the UncaughtException ---
		previousExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler(new CrashHandler());

		if (MagnifierHelper.hideSystemButtons) {
			MagnifierHelper.showSystemBars(this);
		}
	
		// firstLaunch is static, so zoomPercent is reset to 100 only on the first resume in the
		// process; later resumes keep the last zoom.
		if (firstLaunch) {
			firstLaunch = false;
			zoomPercent = 100;
		}
		// onDestroy nulls the zoomer; this recreates it with only the zoom listener, while the one
		// made in onCreate also gets tap and swipe callbacks.
		if (zoomController == null) {
			zoomController = new ImageZoomer(this, previewView);
			zoomController.setZoomListener(handler, ImageHandler.ZOOM_CHANGE);
		}
		orientationListener.enable();
		// suppressResume is true when returning from the share sheet or the system delete request.
		// onPause left the render thread running then, so it is not started a second time and the
		// controls are not reset.
		if (!suppressResume) {
			// Reattaching the adapter and reselecting by name restores the strip after the list
			// may have changed while paused.
			if (MagnifierHelper.selectedFileName.length() > 0) {
				gallery.setAdapter(thumbnailAdapter);
				gallery.setSelection(indexOfFile(MagnifierHelper.selectedFileName));
			}

			// An empty renderState cannot match a non-empty currentPath, so the new thread's first
			// pass decodes the current image.
			renderState = "";
			renderThread = new ImageRenderThread();
			// As a daemon, the thread never keeps the process alive by itself.
			renderThread.setDaemon(true);
			// rendering must be true before start, or the loop in run exits at once.
			rendering = true;
			renderThread.start();

			filterMode = 0;
			updateRotateButton(0);
		}
		else
			suppressResume = false;
		MagnifierHelper.setBrightnessLevel(this, MagnifierHelper.screenBright);
		/*
		* Put the rotated icon on its proper place immediately 
		* when the application is launched, without waiting 
		*/
		applyRotationToButtons(orientation, false);
		// Gives the background listing a second to finish. The handler shows the empty-gallery
		// popup only if an adapter exists and has no items, and onPause cancels the message.
		handler.sendEmptyMessageDelayed(ImageHandler.SHOW_MSG_GALLERY_EMPTY, 1000);
	}

	@Override
	public boolean onKeyUp(int keycode, KeyEvent event) {
		// Back is handled on key up and closes the viewer; other keys return false and are left
		// unhandled here.
		switch (keycode) {
		//--- Handle for keyboard shortcut --- 
		case KeyEvent.KEYCODE_BACK:
			finish();
			return (true);
		}
		return (false);
	}

	/* Consume the camera, focus and zoom keys */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		super.dispatchKeyEvent(event);
		int keycode = event.getKeyCode();
		// super still receives every key. Only camera, focus and zoom are reported as consumed.
		return (keycode == KeyEvent.KEYCODE_CAMERA ||
				keycode == KeyEvent.KEYCODE_FOCUS ||
				keycode == KeyEvent.KEYCODE_ZOOM_IN || keycode == KeyEvent.KEYCODE_ZOOM_OUT);
	}

	private void requestInsets() {
		ViewCompat.requestApplyInsets(this.toolsContainer);
	}

	void setupInsets() {
		ViewCompat.setOnApplyWindowInsetsListener(this.toolsContainer, new OnApplyWindowInsetsListener() {
			@Override
			public WindowInsetsCompat onApplyWindowInsets(View v, WindowInsetsCompat windowInsets) {
				Insets bottomBar = windowInsets.getInsets(WindowInsetsCompat.Type.navigationBars());
				Insets statusBar = windowInsets.getInsets(WindowInsetsCompat.Type.statusBars());
				Insets dispCutOut = windowInsets.getInsets(WindowInsetsCompat.Type.displayCutout());
				int statusHeight = statusBar.top;
				int dispCutOutHeight = dispCutOut.top;
				// The top margin must clear whichever is taller; for example, a 63 px status bar
				// with an 80 px cutout gives 80.
				int topInset = Math.max(statusHeight, dispCutOutHeight);
				int bottomInset = bottomBar.bottom;

				// The navigation bar height is stored in xOffset and the top inset in yOffset,
				// where other MagnifierHelper code can read them.
				MagnifierHelper.xOffset = bottomInset;
				MagnifierHelper.yOffset = topInset;
				Log.d("HANTORM", "Status Bar Height = " + statusHeight + ", Display Cut Out Height = " + dispCutOutHeight);

				//--- Adding margin to the top of toolsContainer to avoid overlapping with the display cutout. --- 
				ViewGroup.MarginLayoutParams mp = (ViewGroup.MarginLayoutParams)toolsContainer.getLayoutParams();
				mp.topMargin = MagnifierHelper.yOffset;
				//--- Adding margin to the bottom of toolsContainer to avoid overlapping with the navigation bar. --- 
				mp.bottomMargin = MagnifierHelper.hideSystemButtons ? 0 : MagnifierHelper.xOffset;
				toolsContainer.setLayoutParams(mp);				
				
				// Returned unconsumed, so child views still receive the same insets.
				return windowInsets;
			}
		});
		// Requesting insets in a posted call makes the listener run once the container is
		// attached, without waiting for the next inset change.
		toolsContainer.post(
				CozyImgViewer.this::requestInsets
		);
		
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// Each time the window regains focus, the bar mode is applied again: showSystemBars when
		// hideSystemButtons is set, immersive mode otherwise.
		if (hasFocus)
			if (MagnifierHelper.hideSystemButtons)
				MagnifierHelper.showSystemBars(this);
			else
				MagnifierHelper.enterImmersiveMode(this);
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	/* Receives the filter mode chosen in the filter menu */
	class FilterModeListener implements ActionListener {
		/**
		 * Handed to showModeMenu; the chosen mode reaches setFilterMode and from there the render
		 * thread.
		 */
		@Override
		public void onAction(int filterMode) {
			setFilterMode(filterMode);
		}
	}

	void setFilterMode(int filterMode) {
		// The render thread compares this field with its own oldFilterMode on each pass, so a new
		// value re-runs the mode and sharpen stages on the next frame without decoding again.
		this.filterMode = filterMode;
		switch (this.filterMode) {
		// Modes 2, 9, 10 and 11 give the brightness bar the highlighted thumb; all other modes use
		// the normal one.
		case 2:
		case 9:
		case 10:
		case 11:
			brightnessBar.setThumb(getDrawable(R.drawable.seek_thumb_highlighted));
			break;
		default:
			brightnessBar.setThumb(getDrawable(R.drawable.seek_thumb_normal));
			break;
		}
		MagnifierHelper.setIconForMode(orientationButton, filterMode);
	}

	/**
	 * Decodes the file at currentPath and returns it turned by rotationDegrees, or null when
	 * decoding fails. With outSizeMode true it samples the image down toward screen size and, in
	 * landscape (orientation 0), adds a 90° turn for display. Export passes false to get the
	 * full-resolution image without that turn.
	 */
	Bitmap decodeCurrentBitmap(boolean outSizeMode) {
		Bitmap realBitmap = null;
		try {
			BitmapFactory.Options options = new BitmapFactory.Options();
			long fileSize = (new File(currentPath)).length();
			// An empty file is marked as already rendered by copying pendingPath into renderState,
			// so the render loop does not try to decode it again every 33 ms while the path stays
			// the same.
			if (fileSize == 0) {
				renderState = pendingPath;
			}

			// The first decode reads only the dimensions, so no pixel memory is allocated.
			options.inJustDecodeBounds = true;
			options.inPreferredConfig = Bitmap.Config.ARGB_8888;
			try {
				BitmapFactory.decodeFile(currentPath, options);
				// Multiplied as long, so a large width times height cannot overflow int.
				long imageSize = (long)options.outHeight * options.outWidth;
				options = new BitmapFactory.Options();
				options.inJustDecodeBounds = false;
				if (outSizeMode) {
					// The sample size is the square root of the area ratio, truncated. Example:
					// 4000×3000 = 12,000,000 pixels on a 1080×2400 screen (2,592,000) gives
					// sqrt(4.63) = 2.15, so 2.
					options.inSampleSize = (int)Math.sqrt((double)imageSize / (double)screenPixels);
					// An image over 1.5 times the screen area is still halved when the root
					// truncates to 1. Example: 2592×1944 = 5,038,848 gives sqrt(1.94) = 1, but
					// that exceeds 3,888,000, so 2.
					if (options.inSampleSize <= 1 && imageSize > (int)(screenPixels * 1.5))
						options.inSampleSize = 2;
				}
				decodedBitmap = BitmapFactory.decodeFile(currentPath, options);
				if (outSizeMode && orientation == 0)
					decodedBitmap = MagnifierHelper.rotateBitmap(decodedBitmap, 90);
				if (decodedBitmap == null) 
					return(realBitmap);
				// The rotate button keeps rotationDegrees at 0, 90, 180 or 270; the modulo also
				// bounds any other value.
				realBitmap = HImageUtils.rotateBitmap(decodedBitmap, rotationDegrees % 360);
				// When a rotated copy exists, the static decodedBitmap reference is dropped; if
				// rotation returned null, the unrotated bitmap is returned instead.
				if (realBitmap != null) 
					decodedBitmap = null;
				else
					realBitmap = decodedBitmap;
			}
			catch (Throwable th) {
				// Throwable also covers OutOfMemoryError. realBitmap is still null at that point,
				// so the render loop gets null and skips the frame.
				System.gc();
				System.gc();
			}
		}
		catch (Exception ex) {
			System.gc();
			System.gc();
		}
		return (realBitmap);
	}

	/**
	 * Drops the selected file from the list and the strip, then selects a neighbour. position is
	 * looked up before removal, so it now points at the file that followed. Example: with five
	 * files, removing index 1 selects the old index 2, now at index 1; removing index 4 selects
	 * index 3, the new last.
	 */
	void removeCurrentFromList() {
		int position = indexOfFile(MagnifierHelper.selectedFileName);
		fileNames.remove(MagnifierHelper.selectedFileName);
		fileNames.trimToSize();

		((BaseAdapter)thumbnailAdapter).notifyDataSetChanged();

		if (fileNames.size() > 0) {
			if (position >= fileNames.size()) 
				gallery.setSelection(fileNames.size() - 1);
			else if (position >= 0) {
				// Setting the adapter again makes the strip rebuild before the same index is
				// selected.
				gallery.setAdapter(thumbnailAdapter);
				gallery.setSelection(position);
			}
		}
		else {
			// With the list empty, the static source bitmap is dropped so the render loop skips
			// its stages, and the zoomer is cleared.
			sharedBitmap = null;
			(findViewById(R.id.emptyGalleryImage)).setVisibility(View.VISIBLE);
			zoomController.clear();
		}
		gallery.invalidate();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// 1000 is the request code that deleteWithPermission passes with the system delete
		// request; only a confirmed delete removes the entry.
		if (requestCode == 1000 && resultCode == RESULT_OK)
			removeCurrentFromList();
	}

	/**
	 * Case-insensitive linear search by name; returns -1 when the list is null or has no match.
	 */
	int indexOfFile(String fileName) {
		if (fileNames == null) return(-1);
		for (int i = 0; i < fileNames.size(); i++) {
			String name = (String)fileNames.get(i);
			if (name.equalsIgnoreCase(fileName)) {
				return(i);
			}
		}
		return(-1);
	}

	/**
	 * Set just before an outside screen (share or system delete request) is started, so that the
	 * following onPause and onResume leave the render thread and controls alone; onResume clears
	 * it.
	 */
	boolean suppressResume = false;

	/**
	 * Sets orientationButton's icon for the given filter mode.
	 */
	void updateRotateButton(int mode) {
		MagnifierHelper.setIconForMode(orientationButton, mode);
	}

	void animateRotateIcons(int rotation) {
		applyRotationToButtons(rotation, true);
	}

	/**
	 * Turns the toolbar buttons, and the filter overlay's buttons when it is showing, to the given
	 * orientation, and asks for the thumbnails and the image to be drawn again.
	 */
	void applyRotationToButtons(int rotation, boolean animate) {
		// getView rotates thumbnails according to orientation, so the strip is rebuilt.
		if (thumbnailAdapter != null)
			((BaseAdapter)thumbnailAdapter).notifyDataSetChanged();

		// Locked against the render thread's end-of-pass write. "rotated" makes the next pass
		// decode again, because decodeCurrentBitmap turns the image by 90° in landscape.
		synchronized (this) {
			renderState = "rotated";
		}
		/*
		* Rotate the buttons of this activity 
		* and those of the visible overlay 
		*/
		MagnifierHelper.rotateView(closeButton, rotation, animate);
		MagnifierHelper.rotateView(detailsButton, rotation, animate);
		MagnifierHelper.rotateView(shareButton, rotation, animate);
		MagnifierHelper.rotateView(orientationButton, rotation, animate);
		MagnifierHelper.rotateView(exportButton, rotation, animate);

		if (overlayView != null && overlayView.getVisibility() == View.VISIBLE) {
			MagnifierHelper.rotateView(overlayView.findViewById(R.id.mode_magnifier), rotation, animate);
			MagnifierHelper.rotateView(overlayView.findViewById(R.id.mode_bw), rotation, animate);
			MagnifierHelper.rotateView(overlayView.findViewById(R.id.mode_reverse), rotation, animate);
			MagnifierHelper.rotateView(overlayView.findViewById(R.id.mode_night), rotation, animate);
			MagnifierHelper.rotateView(overlayView.findViewById(R.id.mode_color_inversion), rotation, animate);
			MagnifierHelper.rotateView(overlayView.findViewById(R.id.mode_dichromacy_p), rotation, animate);
			MagnifierHelper.rotateView(overlayView.findViewById(R.id.mode_dichromacy_d), rotation, animate);
			MagnifierHelper.rotateView(overlayView.findViewById(R.id.mode_dichromacy_t), rotation, animate);
		}
		MagnifierHelper.rotateView(filterButton, rotation, animate);
		MagnifierHelper.rotateView(rotateButton, rotation, animate);
	}
	
	
	@Override
	protected void onPause() {
		super.onPause();
		// Cancels the pending empty-gallery check so it cannot raise a popup while the viewer is
		// paused.
		handler.removeMessages(ImageHandler.SHOW_MSG_GALLERY_EMPTY);
		if (previousExceptionHandler != null)
			Thread.setDefaultUncaughtExceptionHandler(previousExceptionHandler);
		orientationListener.disable();
		if (!suppressResume) {
			// Clearing the flag ends the loop in run. The wait below checks every 10 ms for at
			// most 300 tries, about 3 s, and then returns even if the thread is still inside a
			// decode or filter step.
			rendering = false;
			if (renderThread != null)
				for (int i = 0; i < 300; i++) {
					if (renderThread.isAlive())
						try {Thread.sleep(10); } catch (InterruptedException ex) {}
					else
						break;
				}
		}
	}

	/**
	 * Supplies one rounded thumbnail per file name for the gallery strip, built from the thumbnail
	 * directory and outlined to show the selection.
	 */
	public class ThumbnailAdapter extends BaseAdapter {
		public ThumbnailAdapter(Context context) {
			// Stores the context in the activity field, which getView uses to create image views.
			CozyImgViewer.this.context = context;
		}

		@Override
		public int getCount() {
			return(fileNames.size());
		}

		@Override
		public Object getItem(int position) {
			// Items are identified by position; getView reads the name from fileNames.
			return(position);
		}

		@Override
		public long getItemId(int position) {
			return(position);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			RoundedImageView imageView;
			// Recycled views are reused; a fresh view is created only when the gallery passes
			// none.
			if (convertView == null)
				imageView = new RoundedImageView(CozyImgViewer.this.context);
			else
				imageView = (RoundedImageView)convertView;
			try {
				String fileName = (String)fileNames.get(position);
				BitmapFactory.Options options = new BitmapFactory.Options();
				Bitmap outBitmap;
				try {
					// A thumbnail missing from thumbnailDir is created on demand from the camera
					// file before decoding.
					if (!(new File(MagnifierHelper.thumbnailDir + "/" + fileName)).exists()) {
						ThumbnailMaker.createThumbnail(fileName, MagnifierHelper.cameraDir, MagnifierHelper.thumbnailDir);
					}
					imageView.setContentDescription(fileName + " file");
					options.inJustDecodeBounds = true;
					BitmapFactory.decodeFile(MagnifierHelper.thumbnailDir + "/" + fileName, options);
					options.inJustDecodeBounds = false;
					// Both operands are ints, so the division truncates before rounding. Example:
					// a 400 px wide thumbnail with thumbWidth 150 gives 2.
					options.inSampleSize = Math.round(options.outWidth / thumbWidth);

					outBitmap = BitmapFactory.decodeFile(MagnifierHelper.thumbnailDir + "/" + fileName, options);
				}
				catch (Exception ex) {
					// A thumbnail that cannot be made or decoded yields a null view.
					return(null);
				}
				// Crops to the center and scales to the thumbWidth × thumbHeight square.
				outBitmap = ThumbnailUtils.extractThumbnail(outBitmap, thumbWidth, thumbHeight);
				// The EXIF orientation is read from the camera file, not from the thumbnail.
				ExifInterface exif = new ExifInterface(MagnifierHelper.cameraDir + "/" + fileName);
				int orientationTag = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0);
				// Files tagged as rotated 90° are turned 180° in landscape and 90° in portrait;
				// all others are turned 90° in landscape.
				if (orientationTag == ExifInterface.ORIENTATION_ROTATE_90) {
					if (orientation == 0)
						outBitmap = MagnifierHelper.rotateBitmap(outBitmap, 180);
					else
						outBitmap = MagnifierHelper.rotateBitmap(outBitmap, 90);
				}
				else {
					// The portrait branch still copies, because the Canvas below needs a mutable
					// bitmap.
					if (orientation == 0)
						outBitmap = MagnifierHelper.rotateBitmap(outBitmap, 90);
					else
						outBitmap = outBitmap.copy(Bitmap.Config.ARGB_8888, true);
				}
				if (outBitmap != null) {
					Paint p = new Paint();
					Canvas cv = new Canvas(outBitmap);
					int w = outBitmap.getWidth();
					p.setAntiAlias(true);
					// Takes the text after the first dot, so "IMG.GIF" gets the overlay while
					// "a.b.gif" yields "b.gif" and does not.
					String ext = fileName.substring(fileName.indexOf(".") + 1);
					if (ext.compareToIgnoreCase("GIF") == 0) {
						Drawable d = getResources().getDrawable(R.drawable.gif_overlay);
						// The GIF badge covers the middle half, from w/4 to 3w/4 on both axes; the
						// width is used for both because the thumbnail is square.
						d.setBounds(w / 4, w / 4, w - w / 4, w - w / 4);
						d.draw(cv);
					}
					// The selected file gets a 10 px orange outline and the others a 2 px grey
					// one, with a corner radius of 15% of the width.
					if (position == selectedIndex) {
						p.setColor(0xFFF57F17);
						p.setStrokeWidth(10);
						p.setStyle(Paint.Style.STROKE);
						cv.drawRoundRect(new RectF(0, 0, outBitmap.getWidth(), outBitmap.getHeight()), outBitmap.getWidth() * 0.15f, outBitmap.getWidth() * 0.15f, p);
					}
					else {
						p.setColor(0xFFA0A0A0);
						p.setStrokeWidth(2);
						p.setStyle(Paint.Style.STROKE);
						cv.drawRoundRect(new RectF(0, 0, outBitmap.getWidth(), outBitmap.getHeight()), outBitmap.getWidth() * 0.15f, outBitmap.getWidth() * 0.15f, p);
					}
					imageView.setImageBitmap(outBitmap);
				}
				else
					imageView.setImageBitmap(null);
			}
			catch (Throwable ex) {
				// Any other failure is logged, and the view is returned holding whatever image it
				// already had.
				Log.e("HANTORM", ex.getMessage());
			}

			return(imageView);
		}
	}

	/* Initialise the activity */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Builds the views, listeners and zoomer, and starts listing images in the background; the
		// render thread is started later, in onResume.
		super.onCreate(savedInstanceState);
		// Must come before setContentView, because window features cannot be requested after
		// content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.context = this;
		cozyMagUtils = MagnifierHelper.getInstance(this);
		// Without the helper instance, the viewer closes at once.
		if (cozyMagUtils == null) {
			this.finish();
			return;
		}
		// The policy is built with no checks enabled, so no VM policy violations are detected for
		// this process.
		StrictMode.VmPolicy.Builder builder =
				new StrictMode.VmPolicy.Builder();
		StrictMode.setVmPolicy(builder.build());

		WindowManager.LayoutParams params = getWindow().getAttributes();
		// 1.0 is full screen brightness for this window.
		params.screenBrightness = 1.0f;
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().setAttributes(params);
		// Screen area in pixels, the target for the sample size in decodeCurrentBitmap.
		screenPixels = getResources().getDisplayMetrics().heightPixels *
				getResources().getDisplayMetrics().widthPixels;
		setContentView(R.layout.image_viewer);

		// Created before the zoomer, whose listeners post to it.
		handler = new ImageHandler(this);

		//--- Make directories --- 
		cozyMagUtils.initDirectories();
		System.gc();
		System.gc();

		// Stays null until the background listing below assigns it; the adapter is created only
		// after a non-null list arrives.
		fileNames = null;
		// Thumbnail creation starts only when storage permission is granted.
		if (MagnifierHelper.hasStoragePermission(context))
			ThumbnailMaker.startThumbnailing(MagnifierHelper.cameraDir, MagnifierHelper.thumbnailDir);

		toolsContainer = findViewById(R.id.toolsContainer);
		setupInsets();

		previewView = findViewById(R.id.previewView);

		overlayView = View.inflate(context, R.layout.filter_overlay, null);
		gallery = findViewById(R.id.gallery);

		// Listing runs off the UI thread. Once it returns, the adapter and selection listener are
		// attached on the UI thread, or the empty-gallery image is shown for a null list.
		Thread n = new Thread(new Runnable() {
			@Override
			public void run() {
				fileNames = HImageUtils.listImageFiles(context, MagnifierHelper.cameraDir);
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (fileNames == null)
							(findViewById(R.id.emptyGalleryImage)).setVisibility(View.VISIBLE);
						else {
							(findViewById(R.id.emptyGalleryImage)).setVisibility(View.INVISIBLE);
							thumbnailAdapter = new ThumbnailAdapter(CozyImgViewer.this);
							gallery.setAdapter(thumbnailAdapter);

							gallery.setOnItemSelectedListener(CozyImgViewer.this);
						}
					}
				});
			}
		});
		n.start();

		topPanel = findViewById(R.id.topPanel);
		bottomPanel = findViewById(R.id.bottomPanel);
		closeButton = findViewById(R.id.closeButton);
		detailsButton = findViewById(R.id.detailsButton);
		shareButton = findViewById(R.id.shareButton);
		orientationButton = findViewById(R.id.orientationButton);
		exportButton = findViewById(R.id.exportButton);
		rotateButton = findViewById(R.id.rotateButton);
		filterButton = findViewById(R.id.filterButton);
		brightnessBar = findViewById(R.id.brightnessBar);
		contrastBar = findViewById(R.id.contrastBar);
		sharpnessBar = findViewById(R.id.sharpnessBar);
		// The sharpness bar shows only while sharpening is on.
		sharpnessBar.setVisibility(View.INVISIBLE);
		messageView = findViewById(R.id.messageView);
		messageView.setVisibility(View.INVISIBLE);

		closeButton.setOnClickListener(clickListener);
		detailsButton.setOnClickListener(clickListener);
		shareButton.setOnClickListener(clickListener);
		orientationButton.setOnClickListener(clickListener);
		exportButton.setOnClickListener(clickListener);
		rotateButton.setOnClickListener(clickListener);
		filterButton.setOnClickListener(clickListener);

		// Touch handlers run the press animation; they return false, so the click handlers still
		// fire.
		closeButton.setOnTouchListener(touchListener);
		detailsButton.setOnTouchListener(touchListener);
		shareButton.setOnTouchListener(touchListener);
		orientationButton.setOnTouchListener(touchListener);
		exportButton.setOnTouchListener(touchListener);
		rotateButton.setOnTouchListener(touchListener);
		filterButton.setOnTouchListener(touchListener);

		createOrientationListener();
		// Thumbnail size is 50 dp, converted to pixels for the device.
		thumbWidth = thumbHeight = MagnifierHelper.contextDpToPx(context, 50.0f);
		// onResume can also create a zoomer if none exists; the one made here also gets tap and
		// swipe callbacks.
		if (zoomController == null) {
			zoomController = new ImageZoomer(this, previewView);
			zoomController.setZoomListener(handler, ImageHandler.ZOOM_CHANGE);
			zoomController.setClickListener(handler, ImageHandler.SINGLE_TAP_UP);
			zoomController.setSwipeListener(handler, 
							  ImageHandler.SWIPE_LTOR, 
							  ImageHandler.SWIPE_RTOL, 
							  ImageHandler.SWIPE_UP, 
							  ImageHandler.SWIPE_DOWN);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Resets and drops the zoomer, and clears the static source bitmap so it does not outlive
		// the activity.
		if (zoomController != null) {
			zoomController.reset();
			zoomController = null;
		}
		sharedBitmap = null;
		orientationListener = null;
	}

	/**
	 * Selecting a thumbnail changes currentPath; the render thread sees the new path on its next
	 * pass and decodes it with levels reset.
	 */
	@Override
	public void onItemSelected(AdapterView parent, View view, int position, long id) {
		if (cozyMagUtils == null)
			return;
		try {
			MagnifierHelper.selectedFileName = (String)fileNames.get(position);
			currentPath = MagnifierHelper.cameraDir + "/" + MagnifierHelper.selectedFileName;
			// Each newly selected image starts unrotated.
			rotationDegrees = 0;
			// Drives the highlighted outline in getView.
			selectedIndex = position;
			((BaseAdapter)thumbnailAdapter).notifyDataSetChanged();
		}
		catch (NullPointerException e) {
			// fileNames or the adapter may still be null; the selection is then cleared, so the
			// render loop idles.
			MagnifierHelper.selectedFileName = "";
			currentPath = "";
		}
	}

	@Override
	public void onNothingSelected(AdapterView parent) {

	}

	View.OnTouchListener touchListener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// Press feedback scales from 80% to full over 200 ms. A zero-length rotation held
			// after the end keeps the icon at 90° in landscape and 0° in portrait during the
			// animation.
			AnimationSet as = new AnimationSet(false);
			Animation sc = new ScaleAnimation(0.8f, 1.0f, 0.8f, 1.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
			sc.setFillAfter(false);
			sc.setDuration(200);
			Animation r;
			if (orientation == 0)
				r = new RotateAnimation(90, 90, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
			else
				r = new RotateAnimation(0, 0, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
			r.setFillAfter(true);
			r.setDuration(0);

			as.addAnimation(sc);
			as.addAnimation(r);
			as.setFillAfter(true);
			/* Press animation of the buttons, keeping their current rotation */
			int id = v.getId();
			if ((id == R.id.closeButton
					|| id == R.id.detailsButton
					|| id == R.id.shareButton
					|| id == R.id.orientationButton
					|| id == R.id.exportButton
					|| id == R.id.filterButton
					|| id == R.id.rotateButton)
					&& event.getAction() == MotionEvent.ACTION_DOWN) {
				v.startAnimation(as);
			}
			return(false);
		}
	};

    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
			// Close works even when the gallery is empty.
			if (v.getId() == R.id.closeButton) {
				finish();
				return;
			}
	        // With no files, every other button shows the empty-gallery popup instead; its handler
	        // codes either finish the activity or just hide the popup.
	        if (null == thumbnailAdapter
				|| (null != thumbnailAdapter && 0 >= thumbnailAdapter.getCount())) {
				String contents = getResources().getString(R.string.galleryEmpty);
				Bitmap icon = ((BitmapDrawable)getResources().getDrawable(R.drawable.empty_gallery_icon)).getBitmap();
				MagnifierHelper.showMagnifierPopup(context, 
						toolsContainer, 
						icon, contents, handler, ImageHandler.CLOSE_ACTIVITY, 
						ImageHandler.CLOSE_POPUP, 
						ImageHandler.CLOSE_POPUP, 
						true);
				return;
			}
			int id = v.getId();
			// The details button asks to delete the current file; confirming posts REMOVE_MEDIA to
			// the handler.
			if (id == R.id.detailsButton) {
				if (null != gallery 
				&& 1 <= gallery.getCount()) {
					if (0 == currentPath.length()) {
						MagnifierHelper.showFadingText(messageView, getString(R.string.noFileSelected), 1800L);
						return;
					}
					Bitmap icon = ((BitmapDrawable)getResources().getDrawable(R.drawable.delete_icon)).getBitmap();
					String detailsString = getResources().getString(R.string.deleteConfirm);
					MagnifierHelper.showMagnifierPopup(context, toolsContainer, icon, detailsString, handler, ImageHandler.REMOVE_MEDIA, ImageHandler.CLOSE_POPUP, ImageHandler.CLOSE_POPUP, false);
				}
	        }
			else if (id == R.id.shareButton) {
				// The share sheet covers the activity, and suppressResume keeps onPause from
				// stopping the render thread and onResume from resetting the controls.
				suppressResume = true;
				// Shares the filtered bitmap on screen, not the original file.
				MagnifierHelper.shareBitmap(context, currentBitmap);
			}
			else if (id == R.id.orientationButton) {
				FilterModeListener fl = new FilterModeListener();
				cozyMagUtils.showModeMenu(CozyImgViewer.this, overlayView, toolsContainer, messageView, filterMode, fl);
	        }
			else if (id == R.id.exportButton) {
				// Export decodes the current file at full size and runs the same chain as the
				// render thread: levels (filter 8), then the mode, then optional sharpening
				// (filter 5). It saves the result as a new JPEG with a thumbnail.
				final String createdFileName = MagnifierHelper.newJpgFileName();
				// Runs after a successful save: it lists the folder again, then on the UI thread
				// rebuilds the strip and reselects the file that was selected.
				final Runnable refreshGallery = new Runnable() {
					private void showSaved(String createdFileName) {
						if (fileNames == null) 
							(findViewById(R.id.emptyGalleryImage)).setVisibility(View.VISIBLE);
						else {
							MagnifierHelper.showFadingText(messageView, 
														"[CozyMag/" + createdFileName + "] " + getString(R.string.imageSaved), 
														800L);
							(findViewById(R.id.emptyGalleryImage)).setVisibility(View.INVISIBLE);

							thumbnailAdapter = new ThumbnailAdapter(CozyImgViewer.this);
							gallery.setAdapter(thumbnailAdapter);

							gallery.setOnItemSelectedListener(CozyImgViewer.this);
							gallery.setSelection(indexOfFile(MagnifierHelper.selectedFileName));
							gallery.invalidate();
						}
					}

					@Override
					public void run() {
						fileNames = HImageUtils.listImageFiles(context,  MagnifierHelper.cameraDir);
						runOnUiThread(() -> showSaved(createdFileName) );
					}
				};

				// Runs when saving fails and shows the failure text on the UI thread.
				final Runnable doneToast = new Runnable() {
					private void showFailed() {
						MagnifierHelper.showFadingText(messageView, getString(R.string.saveFailed), 800L);
					}
					@Override
					public void run() {
						runOnUiThread(() -> showFailed());
					}
				};

				// outSizeMode false gives full resolution and no landscape turn, though
				// rotationDegrees still applies.
				Bitmap tempBitmap = decodeCurrentBitmap(false);
				tempBitmap = HImageUtils.applyFilterWithLevels(context, 
						tempBitmap, 
						8, 
						brightnessBar.getProgress(), 
						contrastBar.getProgress());
				tempBitmap = HImageUtils.applyFilter(context, tempBitmap, filterMode);
				if (sharpenEnabled)
					tempBitmap = HImageUtils.applyFilterWithLevel(context, tempBitmap, 5, sharpnessBar.getProgress());

				HImageUtils.saveWithThumbnail(context, createdFileName, MagnifierHelper.cameraDir, MagnifierHelper.thumbnailDir, tempBitmap, refreshGallery, doneToast);
			}
			else if (id == R.id.rotateButton) {
				// Steps by 90° and wraps; for example, 270 becomes 0.
				rotationDegrees += 90;
				rotationDegrees %= 360;
				// Same lock as the render thread's end-of-pass write; "rotated" forces a new
				// decode that keeps the current levels, filter and zoom.
				synchronized (CozyImgViewer.this) {
					renderState = "rotated";
				}
				MagnifierHelper.showFadingText(messageView, String.valueOf(rotationDegrees) + "\u00B0", 1000L);
			}
			else if (id == R.id.filterButton) {
				// The render thread compares sharpenEnabled with its own sharpenOn, so only the
				// sharpen stage is redone.
				sharpenEnabled = !sharpenEnabled;
				if (sharpenEnabled) {
					filterButton.setImageResource(R.drawable.sharpen_on_icon);
					sharpnessBar.setVisibility(View.VISIBLE);
					MagnifierHelper.showFadingText(messageView, getString(R.string.sharpenOn), 1000L);
				}
				else {
					filterButton.setImageResource(R.drawable.sharpen_off_icon);
					sharpnessBar.setVisibility(View.INVISIBLE);
				}
	        }
        }
    };
	
    void createOrientationListener() {
        // Converts raw sensor degrees into the viewer's two orientations and turns the icons when
        // the orientation changes.
        orientationListener = new OrientationEventListener(this, SensorManager.SENSOR_DELAY_NORMAL) {
                @Override
                public void onOrientationChanged(int currentDegree) {
					// For this one device model, the reading is shifted by 270°; for example, 100
					// becomes 10.
					if (Build.DEVICE.equalsIgnoreCase("lt03wifikx")) {
						currentDegree += 270;
						currentDegree %= 360;
					}
					// 0: landscape, 1: portrait
					int newOrientation = orientation;
					// The switch ranges leave a gap. Landscape turns to portrait only near 0°
					// (below 40 or above 320), and portrait turns to landscape only from 231 to
					// 309. Readings elsewhere, including -1 for an unknown orientation, keep the
					// current state.
					if (orientation == 0) {
						if ((currentDegree >= 0 && currentDegree < 40) || currentDegree > 320) {
							Log.d("selsara", "Rotate to PORTRAIT");
							newOrientation = 1;
						}
					}
					else
						if (currentDegree > 230 && currentDegree < 310) {
							Log.d("selsara", "Rotate to LANDSCAPE");
							newOrientation = 0;
						}
					if (orientation != newOrientation) {
						orientation = newOrientation;
						// Also stored in MagnifierHelper, so onResume starts from it.
						MagnifierHelper.orientation = newOrientation;
						animateRotateIcons(newOrientation);
					}
					orientation = newOrientation;
                }
            };
    }

	/**
	 * Deletes the selected file. An indexed file first has its media and thumbnail rows removed,
	 * with failures ignored. If the file still exists, the system is asked for permission, and
	 * onActivityResult removes the entry. Otherwise the entry is removed once the file is gone.
	 */
	public void deleteCurrentImage() {
		final String mediaId = queryMediaId(MagnifierHelper.cameraDir + "/" + MagnifierHelper.selectedFileName);
		try {
			if (mediaId.length() > 0) {
				try {
					deleteImageMedia(mediaId);
					deleteThumbnail(mediaId);
				}
				catch (Exception e) {}
			}
			File f = new File(MagnifierHelper.cameraDir + "/" + MagnifierHelper.selectedFileName);
			// A file that the media store has not indexed has no id to ask for, and is deleted
			// here.
			if (f.exists() && mediaId.length() > 0)
				deleteWithPermission(mediaId);
			else if (!f.exists() || f.delete())
				removeCurrentFromList();
			// Asks the media scanner to rescan the camera folder so the media store reflects the
			// deletion.
			Intent scanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
			scanIntent.setData(Uri.parse("file://" + MagnifierHelper.cameraDir));
			sendBroadcast(scanIntent);
		}
		catch (Exception e) {
			Log.d("HANTORM", MagnifierHelper.stackTraceToString(e));
		}
	}
	
	public void deleteWithPermission(String mediaId) {
		// Runs only on Android 11 (API 30) and above; on older versions nothing is done here.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
			// The system delete request covers the activity, so the pause and resume it causes
			// must leave the render thread alone.
			suppressResume = true;

			try {
				Uri mediaUri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, Long.parseLong(mediaId));
				ArrayList<Uri> imageUris = new ArrayList<Uri>();
				imageUris.add(mediaUri);
				// Request code 1000 comes back to onActivityResult, which removes the entry on
				// RESULT_OK.
				HImageUtils.deleteMediaUris(this, 
										imageUris.toArray(new Uri[imageUris.size()]), 
										1000);
			}
			catch (Exception e) {
			}
		}
	}


	public void deleteImageMedia(String mediaId) {
		getContentResolver().delete(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, Long.parseLong(mediaId)), null, null);
	}

	public void deleteThumbnail(String mediaId) {
		// Uses the image's media id against the thumbnails table.
		getContentResolver().delete(ContentUris.withAppendedId(MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI, Long.parseLong(mediaId)), null, null);

	}

    /**
     * Finds the media store id whose DATA column equals the full path; returns "" when there is no
     * such row or the column is missing.
     */
    String queryMediaId(String path) {
		String id = "";
		String[] projection = new String[] {MediaStore.Images.Media._ID};
		Cursor c = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
											  projection, 
											  MediaStore.Images.Media.DATA + "=?", 
											  new String[]{path}, 
											  null);
		if (null != c && c.moveToFirst()) {
			int idColumn = c.getColumnIndex(projection[0]);
			if (idColumn >= 0)
				id = c.getString(idColumn);
		}
		c.close();
		return(id);
    }

    /**
     * Background loop that turns currentPath into the displayed bitmap. A pass decodes only when
     * the path changed or a rotation was asked for. It then runs three cached stages (levels,
     * color mode, sharpening) and redoes only the stages whose inputs changed.
     */
    class ImageRenderThread extends Thread {
        /**
         * True for a pass that decoded a new source bitmap, which forces every stage to run and
         * the zoomer to reload fully.
         */
        boolean dirty = false;
        /**
         * These hold the last applied values, compared on each pass with the seek bars and with
         * the outer filterMode and sharpenEnabled.
         */
        int brightness = -1;
        int contrast = -1;
        boolean sharpenOn = false;
        int sharpness = -1;
        int oldFilterMode = -1;
        
        Bitmap pendingBitmap;
        
        /**
         * Runs on the UI thread from onResume, so applyControlValues may touch the views directly
         * here.
         */
        public ImageRenderThread() {
            resetState();
            applyControlValues();
        }
        
        /**
         * Restores defaults, including the outer filterMode and sharpenEnabled, and marks the next
         * render as dirty; used for a new image.
         */
        private void resetState() {
            brightness = 100;
            contrast = 100;
            sharpness = 50;
            sharpenOn = false;
            oldFilterMode = 0;
            filterMode = 0;
            sharpenEnabled = false;
            dirty = true;
        }
        
        /**
         * Touches views, so it must run on the UI thread; run posts it with runOnUiThread.
         */
        private void applyControlValues() {
    		brightnessBar.setThumb(getDrawable(R.drawable.seek_thumb_normal));
            brightnessBar.setProgress(brightness);
			contrastBar.setProgress(contrast);
			sharpnessBar.setProgress(sharpness);
			sharpnessBar.setVisibility(View.INVISIBLE);
			orientationButton.setImageResource(R.drawable.filter_mode_icon);
			if (filterButton.getVisibility() == View.VISIBLE) 
				filterButton.setImageResource(R.drawable.sharpen_off_icon);

        }
        
        @Override
        public void run() {
            // The flag is set by onResume before the thread starts and cleared by onPause, which
            // then waits for this loop to end.
            while (rendering) {
                try {
                    Thread.sleep(33L); // about 30 FPS
                } catch (InterruptedException ignored) {
                }
                // Losing the source (an empty list) also drops the working bitmap.
                if (sharedBitmap == null)
                    pendingBitmap = null;

                dirty = false;
                // Snapshot of currentPath for this pass, since the UI thread can change it at any
                // time.
                pendingPath = String.valueOf(currentPath);
                if (pendingPath.equalsIgnoreCase(""))
                    continue;
                // "rotated" is a sentinel that never equals a real path, which always contains
                // "/". It forces a re-decode and keeps the current levels, filter and zoom. It is
                // taken at once, so a rotation asked for during this pass stays for the next one.
                boolean rotating = renderState.equalsIgnoreCase("rotated");
                if (rotating) {
                    renderState = pendingPath;
                    sharedBitmap = decodeCurrentBitmap(true);
                    rotatedBitmap = null;
                    adjustedBitmap = null;
                    dirty = true;
                } else {
                    if (!pendingPath.equalsIgnoreCase(renderState)) {
                        sharedBitmap = decodeCurrentBitmap(true);
                        dirty = true;
                        // A new image starts from default levels and mode, and the bars are moved
                        // back on the UI thread.
                        resetState();
                        runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
									applyControlValues();
									updateRotateButton(filterMode);
                                }
                            });
                    }
                }
                
                // Any change in source, mode, sharpening or bar position triggers work; otherwise
                // the pass does nothing. Example: moving only contrast redoes levels, mode and
                // sharpening; changing only the mode reuses the cached levels; toggling only
                // sharpening reuses both caches.
                if (dirty || oldFilterMode != filterMode || sharpenOn != sharpenEnabled
                    || sharpness != sharpnessBar.getProgress()
                    || brightness != brightnessBar.getProgress()
                        || contrast != contrastBar.getProgress()) {
                    pendingBitmap = sharedBitmap;
                    if (pendingBitmap == null)
                        continue;
                    // A new source uses the stored brightness, contrast and mode rather than the
                    // bars: defaults after a new path, the kept values after a rotation.
                    if (dirty) {
                        adjustedBitmap = HImageUtils.applyFilterWithLevels(context, pendingBitmap, 
                                                8, brightness, contrast);
                        rotatedBitmap = HImageUtils.applyFilter(context, adjustedBitmap, oldFilterMode);
                        pendingBitmap = rotatedBitmap;
                    } else {
                        if (adjustedBitmap == null 
                            || brightness != brightnessBar.getProgress() 
                            || contrast != contrastBar.getProgress()) {
                            brightness = brightnessBar.getProgress();
                            contrast = contrastBar.getProgress();
                            adjustedBitmap = HImageUtils.applyFilterWithLevels(context, pendingBitmap, 
                                                    8, brightness, contrast);
                            // The mode stage is built on the levels output, so it is invalidated
                            // too.
                            rotatedBitmap= null;
                        }

                        pendingBitmap = adjustedBitmap;
                        if (rotatedBitmap == null
                            || oldFilterMode != filterMode) {
                            oldFilterMode = filterMode;
                        	rotatedBitmap = HImageUtils.applyFilter(context, pendingBitmap, 
                                                    oldFilterMode);
                        }

                        pendingBitmap = rotatedBitmap;
                    }
                    // Sharpening is not cached; it runs on every pass that does work while
                    // enabled.
                    sharpenOn = sharpenEnabled;
                    sharpness = sharpnessBar.getProgress();
                    if (sharpenOn) {
                    	pendingBitmap = HImageUtils.applyFilterWithLevel(context, pendingBitmap, 
                                                    5, sharpness);
                    }
					// The UI thread also reads currentBitmap, for sharing and for the tap that
					// resets zoom.
					currentBitmap = pendingBitmap;
					if (dirty) {
						// A rotation reloads at the current zoomPercent and a new image reloads at
						// 100%; other changes only swap the bitmap and keep the view.
						if (rotating) {
							runOnUiThread(new Runnable() {
									@Override
									public void run() {
										if (zoomController != null)
											zoomController.loadBitmap(currentBitmap, 
												   								-2, 
																				zoomPercent, 
																				30, 
																				1600);
									}
								});
						}
						else
							runOnUiThread(new Runnable() {
									@Override
									public void run() {
										if (zoomController != null) {
											zoomPercent = 100;
											zoomController.loadBitmap(currentBitmap, 
																	-2, 
																	100, 
																	30, 
																	1600);
										}
									}
								});
					}
                    else
                        runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (zoomController != null) {
                                        zoomController.setBitmap(currentBitmap);
                                    }
                                }
                            });
					// Recording the path finishes the pass. Until this runs, a mismatch with
					// currentPath keeps triggering a decode. A rotation asked for meanwhile is kept.
					synchronized (CozyImgViewer.this) {
						if (!renderState.equalsIgnoreCase("rotated"))
							renderState = pendingPath;
					}
                }
            }
            
        }
        
	}
    
    SpinnerAdapter thumbnailAdapter;
    ImageButton closeButton;
    ImageButton detailsButton;
    ImageButton shareButton;
    ImageButton orientationButton;
    ImageButton exportButton;
    ImageButton rotateButton;
    ImageButton filterButton;
    SeekBar brightnessBar;
    SeekBar contrastBar;
    SeekBar sharpnessBar;
	TextView messageView;
    
    /**
     * Display-sized decode of the current file, the input to the levels stage; null when no image
     * is loaded.
     */
    static Bitmap sharedBitmap;
    /**
     * Unrotated decode; cleared once a rotated copy exists.
     */
    static Bitmap decodedBitmap;
    HGallery gallery;
    /**
     * File names in the camera folder; null until the background listing finishes.
     */
    ArrayList fileNames;
    /**
     * Index of the file shown, set by selection and by swipes.
     */
    int selectedIndex;
    LinearLayout topPanel;
    LinearLayout bottomPanel;
    LinearLayout toolsContainer;
    ImageRenderThread renderThread;

    ImageView previewView;
    /**
     * Levels-stage cache, reused while brightness and contrast stay the same.
     */
    Bitmap adjustedBitmap;
    /**
     * Mode-stage cache, built from adjustedBitmap.
     */
    Bitmap rotatedBitmap;
    OrientationEventListener orientationListener = null;
    /**
     * 0 is landscape, 1 is portrait.
     */
    int orientation = 1;
    Context context = this;
	public MagnifierHelper cozyMagUtils;
    Bitmap currentBitmap = null;
    String currentPath = "";
    /**
     * Path the render thread last finished, or the marker "rotated" to force a new decode.
     */
    String renderState = "";
    String pendingPath = "";
    /**
     * Zoom level to keep when reloading; updated from ZOOM_CHANGE.
     */
    int zoomPercent = 100;
    int filterMode = 0;
	int rotationDegrees;
    int screenPixels;
    boolean sharpenEnabled = false;
    /**
     * Volatile, so the render thread sees the write made by onPause.
     */
    volatile boolean rendering = false;
    boolean unusedFlag = false;
    
    public ImageHandler handler;
    int thumbWidth, thumbHeight;
	View overlayView;
	static boolean firstLaunch = true;
    ImageZoomer zoomController;

	/**
	 * Created in onCreate, so it handles messages on the main thread; it dispatches codes from the
	 * zoomer, popups and timers to the activity.
	 */
	static class ImageHandler extends Handler {
		CozyImgViewer activity; 
        private static final int ZOOM_CHANGE = 2;
        private static final int SINGLE_TAP_UP = 7;
        private static final int SWIPE_LTOR = 101;
        private static final int SWIPE_RTOL = 102;
        private static final int SWIPE_DOWN = 103;
        private static final int SWIPE_UP = 104;
		private static final int SHOW_MSG_GALLERY_EMPTY = 3;
		private static final int CLOSE_ACTIVITY = 4;
		private static final int CLOSE_POPUP = 5;
		private static final int REMOVE_MEDIA = 6;

        public ImageHandler(CozyImgViewer activity) {
			this.activity = activity;
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
			case ZOOM_CHANGE:
                if (activity.zoomController == null)
                    break;
                // Stored so that a reload after rotation keeps the user's zoom.
                activity.zoomPercent = activity.zoomController.getZoomPercent();
				break;
			// Left-to-right and upward swipes go to the previous file, the others to the next;
			// nothing happens at either end.
			case SWIPE_LTOR:
			case SWIPE_UP:
                if (activity.fileNames == null)
                    return;
                if (activity.selectedIndex > 0) {
					--activity.selectedIndex;
					activity.gallery.setSelection(activity.selectedIndex);
					// currentPath is set here as well as through onItemSelected, so the render
					// thread picks up the new file on its next pass.
					activity.currentPath = MagnifierHelper.cameraDir + "/" + (String)activity.fileNames.get(activity.selectedIndex);
				}

                break;
			case SWIPE_RTOL:
			case SWIPE_DOWN:
                if (activity.fileNames == null)
                    return;
                if ((activity.selectedIndex + 1) < activity.fileNames.size()) {
					++activity.selectedIndex;
					activity.gallery.setSelection(activity.selectedIndex);
					activity.currentPath = MagnifierHelper.cameraDir + "/" + (String)activity.fileNames.get(activity.selectedIndex);
				}
				break;
			case SINGLE_TAP_UP:
                if (activity.zoomController == null)
                    break;
                // A single tap resets zoom to 100% and reloads the current bitmap.
                activity.zoomPercent = 100;
                if (activity.currentBitmap != null) {
                    activity.zoomController.loadBitmap(activity.currentBitmap, 
                                                            -2,
                                                            activity.zoomPercent, 
                                                            30,
                                                            1600);
                }
                break;
			case SHOW_MSG_GALLERY_EMPTY:
				// Drops duplicates queued by onResume and REMOVE_MEDIA; the popup appears only for
				// an existing adapter with no items.
				activity.handler.removeMessages(SHOW_MSG_GALLERY_EMPTY);
				if (null == activity.thumbnailAdapter 
					|| activity.thumbnailAdapter.getCount() > 0) 
					break;

				Bitmap icon = ((BitmapDrawable)activity.getResources().getDrawable(R.drawable.empty_gallery_icon)).getBitmap();
				String contents = activity.getResources().getString(R.string.galleryEmpty);
				MagnifierHelper.showMagnifierPopup(activity.context, 
						activity.toolsContainer, 
						icon, 
						contents, 
						activity.handler, 
						ImageHandler.CLOSE_ACTIVITY, 
						CLOSE_POPUP, 
						CLOSE_POPUP, 
						true);
				break;
			case CLOSE_ACTIVITY:
				activity.finish();
				break;
			case CLOSE_POPUP:
				MagnifierHelper.hideMagnifier();
				break;
			case REMOVE_MEDIA:
				MagnifierHelper.hideMagnifier();
				// After deleting, waits a second before checking whether the gallery is now empty.
				activity.deleteCurrentImage();	
				activity.handler.sendEmptyMessageDelayed(ImageHandler.SHOW_MSG_GALLERY_EMPTY, 1000);
				break;
			default:
                break;
            }
        }
    }

	/**
	 * Installed while the viewer is resumed; it logs the stack trace, releases the helper and ends
	 * the process.
	 */
	class CrashHandler implements Thread.UncaughtExceptionHandler {
		
		@Override
		public void uncaughtException(Thread t, Throwable th) {
			String stacktrace = MagnifierHelper.stackTraceToString(th);
			Log.e("HANTORM", "ImgViewer: ***** UncaughtException has occured *****\n" + stacktrace);

			if (null != cozyMagUtils) {
				MagnifierHelper.release();
				cozyMagUtils = null;
			}
			// Exits with status 0 instead of passing the crash on to the previous handler.
			System.exit(0);
		}
	}
}

/* End of <com/selsara/CozyMagPlus/CozyImgViewer.java> */
