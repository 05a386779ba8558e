/*
 * Shows the images in MagnifierHelper.cameraDir as a strip of thumbnails above a zoomable preview
 * of the selected image, with buttons to go back to the magnifier, open CozyImgViewer or share the
 * shown picture. Selecting a thumbnail, or a swipe that arrives as message 101–104, only sets
 * currentPath. A daemon ImageUpdateThread calls updateImage every 100 ms; under lock it decodes a
 * new path into the static bitmaps and posts message 11 so the handler's thread shows savedBitmap.
 * GIF paths instead post a delayed message 12, which starts a ThumbnailLoader that answers with
 * message 13. onResume lists the files, builds the adapter and zoomer and starts the thread, and
 * onPause stops it unless a share is in progress. The field orientation (0 landscape, 1 portrait)
 * comes from the sensor listener, and every bitmap rotation depends on it.
 */
package com.selsara.CozyMagPlus;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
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
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.selsara.Common.HGallery;
import com.selsara.Common.HImageUtils;

import camera.ImageZoomer;
import camera.RoundedImageView;
import camera.ThumbnailMaker;

import imaging.ThumbnailLoader;

import java.io.File;
import java.util.ArrayList;

public class CozyImgShare extends AppCompatActivity {
	/**
	 * Reassigned in onCreate and again by the ThumbnailAdapter constructor.
	 */
	Context context = this;
	/**
	 * Held by updateImage on the update thread and by message 12, so decoding and starting the GIF
	 * loader never interleave.
	 */
	Object lock = new Object();
	public MagnifierHelper magSettings;
	public ActivityHandler handler;
	FrameLayout container;
	/**
	 * File names relative to cameraDir, listed in onResume; null until then or when no list is
	 * returned.
	 */
	ArrayList fileNames;
	HGallery gallery;
	SpinnerAdapter adapter;
	ImageView preview;
	ImageButton magButton, viewerButton, shareButton;
	Dialog progressDialog;
	/**
	 * Index into fileNames, kept in step by item selection and by swipe messages.
	 */
	int selectedIndex;
	/**
	 * Set while message 13 shows a loaded image, so an overlapping 13 is skipped.
	 */
	boolean saving = false;
	/**
	 * Set just before sharing, so the following onPause keeps the update thread and the next
	 * onResume does not start another one.
	 */
	boolean sharing = false;
	/**
	 * currentPath is the image asked for, lastPath the one updateImage last handled, and
	 * pendingPath its snapshot; "" means none.
	 */
	String currentPath = "";
	String lastPath = "";
	String pendingPath = "";
	ThumbnailLoader thumbnailLoader;
	TextView landscapeTitle, portraitTitle;
	ImageUpdateThread imageUpdateThread;
	ImageZoomer imageZoomer;
	PopupWindow popup;
	/**
	 * Both are set to 50 dp in pixels in onResume and size every thumbnail.
	 */
	int thumbWidth, thumbHeight;
	private Thread.UncaughtExceptionHandler previousExceptionHandler;

	OrientationEventListener orientationListener = null;
	// 0 = landscape, 1 = portrait
	int orientation = 1;
	boolean resumed = false;

	/**
	 * Shared by updateImage, showLoadedImage, showCurrentImage and onDestroy; savedBitmap is the
	 * one the preview shows.
	 */
	static Bitmap loadedBitmap = null;
	static Bitmap savedBitmap = null;
	static Bitmap currentBitmap = null;
	static Bitmap previousBitmap = null;

	/**
	 * On ACTION_DOWN over one of the three buttons, plays a 200 ms scale from 80 % to full size
	 * around the centre. The zero-length rotation of 90° in landscape or 0° in portrait is added
	 * so the button stays turned as the layout expects while the set runs.
	 */
	OnTouchListener touchListener = new OnTouchListener() {
		public boolean onTouch(View v, MotionEvent event) {
			Animation rotate;
			ScaleAnimation scale;
			scale = new ScaleAnimation(0.8f, 1.0f, 0.8f, 1.0f,
					Animation.RELATIVE_TO_SELF, 0.5f,
					Animation.RELATIVE_TO_SELF, 0.5f);
			AnimationSet set = new AnimationSet(false);
			set.setFillAfter(false);
			set.setDuration(200);
			if (orientation == 0)
				rotate = new RotateAnimation(90, 90, Animation.RELATIVE_TO_SELF,
						0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
			else
				rotate = new RotateAnimation(0, 0, Animation.RELATIVE_TO_SELF, 0.5f,
						Animation.RELATIVE_TO_SELF, 0.5f);
			rotate.setFillAfter(true);
			rotate.setDuration(0);

			set.addAnimation(scale);
			set.addAnimation(rotate);
			set.setDuration(200);
			set.setFillAfter(true);
			if ((v.getId() == R.id.execute || v.getId() == R.id.viewer || v
					.getId() == R.id.share) && event.getAction() == MotionEvent.ACTION_DOWN) {
				v.startAnimation(set);
			}
			// Returning false leaves the event unconsumed, so the click listener still fires.
			return false;
		}
	};

	/**
	 * The execute and share buttons go through handler messages 1 and 2, while the viewer is
	 * started directly with the CALLED extra.
	 */
	OnClickListener clickListener = new OnClickListener() {
		public void onClick(View v) {
			int viewId = v.getId();
			if (viewId == R.id.execute) {
				handler.sendEmptyMessage(1);
			} else if (viewId == R.id.viewer) {
				Intent starter = new Intent(getApplicationContext(),
						CozyImgViewer.class);
				starter.putExtra("CALLED", true);
				CozyImgShare.this.startActivity(starter);
				overridePendingTransition(0, R.anim.activity_close_exit);
			} else if (viewId == R.id.share) {
				// Sharing needs a listed folder; before onResume has listed one, the tap is
				// ignored.
				if (fileNames == null)
					return;
				handler.sendEmptyMessage(2);
			}
		}
	};

	/**
	 * Saves settings, then finishAffinity finishes this activity and those below it in the task
	 * with the same affinity before CozyMag is started.
	 */
	private void openMagnifier() {
		MagnifierHelper.saveSettings(CozyImgShare.this);
		ActivityCompat.finishAffinity(CozyImgShare.this);
		
		CozyImgShare.this.startActivity(new Intent(CozyImgShare.this, CozyMag.class));
		CozyImgShare.this.overridePendingTransition(R.anim.activity_open_enter, R.anim.activity_close_exit);
	}

	/**
	 * Publishes the chosen name, points currentPath at it for the update thread and shows a
	 * counter, e.g. position 2 of 10 gives "3/10". With fileNames null the lookup throws and the
	 * selection is cleared, unless magSettings is also null.
	 */
	OnItemSelectedListener itemSelectedListener = new OnItemSelectedListener() {

		@Override
		public void onItemSelected(AdapterView parent, View view,
				int position, long id) {
			try {
				MagnifierHelper.selectedFileName = (String) fileNames.get(position);
				currentPath = MagnifierHelper.cameraDir
						+ "/" + (String) fileNames.get(position);
				setTitleText((position + 1) + "/" + parent.getCount());
				selectedIndex = position;
			} catch (NullPointerException e) {
				if (magSettings == null) {
					return;
				}
				MagnifierHelper.selectedFileName = "";
				currentPath = "";
			}
		}

		@Override
		public void onNothingSelected(AdapterView arg0) {
		}

	};

	/**
	 * Case-insensitive linear search; returns -1 when the list is null or the name is absent.
	 */
	int findFileIndex(String fileName) {
		if (fileNames == null)
			return -1;
		for (int i = 0; i < fileNames.size(); i++) {
			if (((String) fileNames.get(i)).equalsIgnoreCase(fileName)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Binds the views and builds a non-cancelable dialog filled with a large spinner. If the font
	 * asset fails to load, the titles keep their default typeface.
	 */
	void initViews() {
		container = findViewById(R.id.image_apanel);
		preview = findViewById(R.id.imageview);

		landscapeTitle = findViewById(R.id.title_text_right);
		portraitTitle = findViewById(R.id.title_text_bottom);
		try {
			Typeface tf = Typeface.createFromAsset(getAssets(),
					"fonts/Roboto-Thin.ttf");
			landscapeTitle.setTypeface(tf);
			portraitTitle.setTypeface(tf);
		} catch (Exception e) {
		}

		magButton = findViewById(R.id.execute);
		viewerButton = findViewById(R.id.viewer);
		shareButton = findViewById(R.id.share);

		gallery = findViewById(R.id.gallery);

		setTitleText("");

		gallery.setAdapter(null);

		progressDialog = new Dialog(context, R.style.CustomProgressDialog) {
			public boolean dispatchKeyEvent(KeyEvent e) {
				switch (e.getKeyCode()) {
				case KeyEvent.KEYCODE_VOLUME_DOWN:
				case KeyEvent.KEYCODE_VOLUME_UP:
					// volume keys are swallowed while the progress dialog is shown
					return true;
				default:
					return super.dispatchKeyEvent(e);
				}
			}
		};
		progressDialog.addContentView(new ProgressBar(context, null,
				android.R.attr.progressBarStyleLarge), new LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		progressDialog.setCancelable(false);
	}

	/**
	 * runCountChecked is set first so onKeyUp does not offer this dialog again. Cancel, rate and
	 * finish all mark MagnifierHelper.finished and close the activity; only the neutral button,
	 * added when rateActivated is true, just dismisses.
	 */
	void showExitDialog(boolean nonCancelable, boolean rateActivated) {
		MagnifierHelper.runCountChecked = true;
		AlertDialog.Builder alert = new AlertDialog.Builder(this,
				AlertDialog.THEME_DEVICE_DEFAULT_LIGHT).setTitle(getString(R.string.title))
				.setMessage(getString(R.string.query_videomode))
				.setIcon(R.drawable.ic_launcher)
				.setOnCancelListener(new OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {
						MagnifierHelper.finished = true;
						CozyImgShare.this.finish();
					}
				})
				.setPositiveButton(getString(R.string.rate_it),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								MagnifierHelper.runCountChecked = true;
								Uri uri = Uri
										.parse("market://details?id=com.selsara.CozyMagPlus");
								Intent goToMarket = new Intent(
										Intent.ACTION_VIEW, uri);
								goToMarket
										.putExtra(
												"com.android.browser.application_id",
												CozyImgShare.this
														.getPackageName());
								// If no app can open the store link, the error is ignored and the
								// activity still finishes.
								try {
									context.startActivity(goToMarket);
								} catch (ActivityNotFoundException e) {
								}
								MagnifierHelper.finished = true;
								CozyImgShare.this.finish();
							}
						})
				.setNegativeButton(getString(R.string.finish),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								MagnifierHelper.finished = true;
								CozyImgShare.this.finish();
							}
						});
		if (nonCancelable)
			alert.setCancelable(false);
		else
			alert.setCancelable(true);
		if (rateActivated)
			alert.setNeutralButton(getString(R.string.cancel),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							MagnifierHelper.runCountChecked = true;
							dialog.dismiss();
						}
					});
		alert.show();
	}

	/**
	 * Skips an empty path or one equal to lastPath, ignoring case. A new path first drops any
	 * queued message 12 and cancels the running loader. When decoding fails, it collects garbage,
	 * sleeps 400 ms and returns without setting lastPath, so the next poll retries the same file.
	 */
	void updateImage() {
		synchronized (lock) {
			pendingPath = currentPath;
			if (pendingPath.equalsIgnoreCase(""))
				return;
			if (pendingPath.equalsIgnoreCase(lastPath)) {
				lastPath = pendingPath;
				return;
			}

			handler.removeMessages(12);
			if (thumbnailLoader != null) {
				thumbnailLoader.cancelled = true;
				thumbnailLoader = null;
			}

			// Any path containing ".gif" is marked handled and loaded 200 ms later through message
			// 12; a newer path cancels that message first, so quick swipes over GIFs start only
			// the last loader.
			if (pendingPath.contains(".gif")) {
				lastPath = pendingPath;
				handler.sendEmptyMessageDelayed(12, 200);
				return;
			}

			try {
				BitmapFactory.Options opts = new BitmapFactory.Options();
				File imgFile = new File(currentPath);
				// An empty file is marked handled up front, so an early return below does not make
				// the poll retry it.
				if (imgFile.length() == 0) {
					lastPath = pendingPath;
				}
				opts.inJustDecodeBounds = true;
				opts.inPreferredConfig = Bitmap.Config.ARGB_8888;
				try {
					// This pass only fills outWidth and outHeight; the fresh Options for the
					// second pass decode at a sample size fitted to the preview.
					BitmapFactory.decodeFile(currentPath, opts);
					int scale1 = HImageUtils.calculateInSampleSize(opts, preview.getWidth(),
							preview.getHeight());
					opts = new BitmapFactory.Options();
					opts.inJustDecodeBounds = false;
					opts.inSampleSize = scale1;

					loadedBitmap = BitmapFactory.decodeFile(currentPath, opts);

					ExifInterface exifInterface = new ExifInterface(currentPath);
					// The local orientation is the EXIF tag and shadows the field;
					// this.orientation is the screen mode.
					int orientation = exifInterface.getAttributeInt(
							ExifInterface.TAG_ORIENTATION, 0);
					// Together with the 90° turn below, the net rotation is 180° for a tag of 90
					// in landscape, 90° for a tag of 90 in portrait, 90° for any other tag in
					// landscape and 0° in portrait. ThumbnailAdapter uses the same table.
					if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
						if (this.orientation == 0) {
							loadedBitmap = MagnifierHelper.rotateBitmap(
									loadedBitmap, 90);
						}
					} else {
						if (this.orientation == 1) {
							loadedBitmap = MagnifierHelper.rotateBitmap(
									loadedBitmap, -90);
						}
					}

					if (loadedBitmap != null) {
						if (previousBitmap != null) {
							if (!loadedBitmap.equals(currentBitmap))
								previousBitmap = null;
						}
						// Each decode shifts the older bitmaps down: the old savedBitmap becomes
						// currentBitmap and the old currentBitmap becomes previousBitmap.
						previousBitmap = currentBitmap;
						currentBitmap = savedBitmap;

						Bitmap rotated = MagnifierHelper.rotateBitmap(
								loadedBitmap, 90);
						savedBitmap = rotated;
						if (savedBitmap != null) {
							if (loadedBitmap.equals(savedBitmap)
									|| loadedBitmap.equals(currentBitmap)) {
								savedBitmap = loadedBitmap;
								handler.sendEmptyMessage(11);
							} else {
								loadedBitmap = null;
								handler.sendEmptyMessage(11);
							}
						} else { // rotated == null
							// If the extra rotation yields nothing, the decoded bitmap is shown
							// unrotated.
							savedBitmap = loadedBitmap;
							handler.sendEmptyMessage(11);
						}
					}
				} catch (Throwable t) {
					System.gc();
					System.gc();
					try {
						Thread.sleep(400);
					} catch (InterruptedException e) {
					}
					return;
				}
			} catch (Exception e) {
				System.gc();
				System.gc();
				try {
					Thread.sleep(400);
				} catch (InterruptedException ie) {
				}
				return;
			}
			lastPath = pendingPath;
		}
	}

	/**
	 * Holds the activity and does all UI work on the thread that created it in onCreate; the
	 * update thread and the zoomer only post message codes here.
	 */
	static class ActivityHandler extends Handler {
		CozyImgShare activity;

		public ActivityHandler(CozyImgShare activity) {
			this.activity = activity;
		}

		@Override
		public void handleMessage(Message msg) {
			if (activity == null)
				return;
			try {
				// Codes 101–104 are the ones bound to ImageZoomer in onResume: 101 and 104 step
				// back, 102 and 103 step forward. Any exception in a case is dropped.
				switch (msg.what) {
				// Clearing currentPath makes the following updateImage polls return at once.
				case 1: // magnifier button
					activity.currentPath = "";
					activity.openMagnifier();
					break;
				// sharing must be set before the share starts, because onPause checks it. A
				// preview drawable that is not a BitmapDrawable throws and is dropped by the
				// catch.
				case 2: // share button
					activity.sharing = true;
					MagnifierHelper.shareBitmap(activity.context,
							((BitmapDrawable) activity.preview.getDrawable())
									.getBitmap());
					break;
				case 101:
				case 104: // previous image
					// At index 0 a backward swipe does nothing.
					if (activity.selectedIndex > 0) {
						activity.selectedIndex--;
						activity.gallery.setSelection(activity.selectedIndex);
						activity.currentPath = MagnifierHelper.cameraDir
								+ "/"
								+ (String) activity.fileNames
										.get(activity.selectedIndex);
						activity.setTitleText((activity.selectedIndex + 1)
								+ "/" + activity.gallery.getCount());
					}
					break;
				// Posted by updateImage once savedBitmap is ready.
				case 11:
					activity.showCurrentImage();
					activity.preview.invalidate();
					break;
				case 102:
				case 103: // next image
					// With 10 files and selectedIndex 9, 10 < 10 fails and a forward swipe does
					// nothing.
					if (activity.selectedIndex + 1 < activity.fileNames.size()) {
						activity.selectedIndex++;
						activity.gallery.setSelection(activity.selectedIndex);
						activity.currentPath = MagnifierHelper.cameraDir
								+ "/"
								+ (String) activity.fileNames
										.get(activity.selectedIndex);
						activity.setTitleText((activity.selectedIndex + 1)
								+ "/" + activity.gallery.getCount());
					}
					break;
				case 12: // delayed load of an animated image
					// The loader reads lastPath, which updateImage set to the GIF path before
					// posting this message.
					synchronized (activity.lock) {
						activity.startImageLoader();
					}
					break;
				case 13: // loader finished
					if(activity.saving) break;
					activity.saving = true;
					activity.showLoadedImage();
					activity.preview.invalidate();
					activity.saving = false;
					break;
				}
			} catch (Exception exception) {
			}
		}
	}

	/**
	 * All three buttons share both listeners, which tell them apart by view id.
	 */
	void setListeners() {
		magButton.setOnClickListener(clickListener);
		viewerButton.setOnClickListener(clickListener);
		shareButton.setOnClickListener(clickListener);

		magButton.setOnTouchListener(touchListener);
		viewerButton.setOnTouchListener(touchListener);
		shareButton.setOnTouchListener(touchListener);
	}

	/**
	 * Buttons are turned only if shown, and the viewer button in the opposite direction.
	 * Thumbnails are redrawn because getView rotates by orientation, and clearing lastPath makes
	 * the next poll decode the current image again with the new rotation.
	 */
	void applyOrientation(int orientation, boolean doAnimation) {
		if (magButton.isShown()) {
			MagnifierHelper.rotateView(magButton, orientation, doAnimation);
		}
		if (viewerButton.isShown()) {
			MagnifierHelper.rotateViewReverse(viewerButton, orientation,
					doAnimation);
		}
		if (shareButton.isShown()) {
			MagnifierHelper.rotateView(shareButton, orientation, doAnimation);
		}
		if (adapter != null) {
			((BaseAdapter) adapter).notifyDataSetChanged();
		}
		lastPath = "";
		if (orientation == 0) {
			portraitTitle.setVisibility(View.GONE);
			landscapeTitle.setVisibility(View.VISIBLE);
		} else {
			landscapeTitle.setVisibility(View.GONE);
			portraitTitle.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Uses hysteresis: from landscape it turns to portrait within 30° of 0° or 180°, and from
	 * portrait to landscape within 30° of 90° or 270°. Angles between these bands keep the current
	 * mode. On the named device, readings are offset first, so 100 becomes 10. The listener is
	 * enabled in onResume and disabled in onPause.
	 */
	void createOrientationListener() {
		orientationListener = new OrientationEventListener(this,
				SensorManager.SENSOR_DELAY_NORMAL) {

			@Override
			public void onOrientationChanged(int currentDegree) {
				int newOrientation = orientation;
				if (Build.DEVICE
						.equalsIgnoreCase("lt03wifikx"))
					currentDegree = (currentDegree + 270) % 360;

				if (orientation == 0) { // landscape
					if ((currentDegree >= 0 && currentDegree < 30)
							|| (currentDegree > 330)
							|| (currentDegree > 150 && currentDegree < 210)) {
						newOrientation = 1;
						Log.d("CozyMag", "Rotate to PORTRAIT");
					}
				} else { // portrait
					if ((currentDegree > 240 && currentDegree < 300)
							|| (currentDegree > 60 && currentDegree < 120)) {
						newOrientation = 0;
						Log.d("CozyMag", "Rotate to LANDSCAPE");
					}
				}
				if (CozyImgShare.this.orientation != newOrientation) {
					CozyImgShare.this.orientation = newOrientation;
					MagnifierHelper.orientation = newOrientation;
					applyOrientation(newOrientation, true);
				}
				CozyImgShare.this.orientation = newOrientation;
			}
		};
	}

	/**
	 * Both titles get the same text, so switching which one is visible never shows stale text.
	 */
	void setTitleText(String str) {
		landscapeTitle.setText(str);
		portraitTitle.setText(str);
	}

	/**
	 * Items are plain positions into fileNames; getCount needs fileNames set, which onResume does
	 * before building this adapter.
	 */
	public class ThumbnailAdapter extends BaseAdapter {

		public ThumbnailAdapter(Context context) {
			CozyImgShare.this.context = context;
		}

		@Override
		public int getCount() {
			return fileNames.size();
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int id) {
			return id;
		}

		/**
		 * Recycles the view. A missing thumbnail file is generated from cameraDir first, and any
		 * failure up to the decode returns null for the view.
		 */
		@Override
		public View getView(final int index, View imageView, ViewGroup parent) {
			RoundedImageView thumbnailView;
			if (imageView == null) {
				thumbnailView = new RoundedImageView(context);
			} else {
				thumbnailView = (RoundedImageView) imageView;
			}
			try {
				String fileName = (String) fileNames.get(index);
				
				File entry;
				BitmapFactory.Options opts = new BitmapFactory.Options();
				Bitmap decoded;

				try {
					entry = new File(MagnifierHelper.thumbnailDir + "/" + fileName);
					if(!entry.exists())
					{
						ThumbnailMaker.createThumbnail(fileName, MagnifierHelper.cameraDir, MagnifierHelper.thumbnailDir);
					}

					thumbnailView.setContentDescription(fileName + " file");

					opts.inJustDecodeBounds = true;
					BitmapFactory.decodeFile(MagnifierHelper.thumbnailDir + "/" + fileName, opts);
					opts.inJustDecodeBounds = false;
					// Integer division sets the sample size, e.g. a 400 px wide thumbnail with
					// thumbWidth 100 gives 4. A result of 0 is treated by BitmapFactory as 1.
					opts.inSampleSize = Math.round(opts.outWidth / thumbWidth);
					decoded = BitmapFactory.decodeFile(MagnifierHelper.thumbnailDir + "/" + fileName,
							opts);
				} catch (Exception e) {
					return null;
				}
				// Center-crops the decoded bitmap to the square thumbnail size.
				Bitmap srcBitmap = ThumbnailUtils.extractThumbnail(decoded, thumbWidth,
						thumbHeight);

				Bitmap rotatedBitmap;
				ExifInterface exif = new ExifInterface(
						MagnifierHelper.cameraDir + "/" + fileName);
				int rotation = exif.getAttributeInt(
						ExifInterface.TAG_ORIENTATION, 0);
				if (rotation == ExifInterface.ORIENTATION_ROTATE_90) {
					if (orientation == 0) {
						rotatedBitmap = MagnifierHelper.rotateBitmap(
								srcBitmap, 180);
					} else {
						rotatedBitmap = MagnifierHelper.rotateBitmap(
								srcBitmap, 90);
					}
				} else {
					if (orientation == 0) {
						rotatedBitmap = MagnifierHelper.rotateBitmap(
								srcBitmap, 90);
					} else {
						// The copy gives a bitmap the Canvas below can draw on.
						rotatedBitmap = srcBitmap.copy(
								Bitmap.Config.ARGB_8888, true);
					}
				}
				if (rotatedBitmap != null) {
					Paint paint = new Paint();
					Canvas canvas = new Canvas(rotatedBitmap);
					int width = rotatedBitmap.getWidth();
					paint.setAntiAlias(true);
					// The extension is everything after the first dot, so "a.gif" gets the mark
					// but "a.b.gif" does not.
					String ext = fileName.substring(fileName.indexOf(".") + 1);
					if (ext.compareToIgnoreCase("GIF") == 0) {
						Drawable d = getResources().getDrawable(
								R.drawable.video_mark);
						// The mark covers the middle half, e.g. width 100 gives bounds 25 to 75.
						// Width serves both axes because the thumbnail is square.
						d.setBounds(width / 4, width / 4, width - width
								/ 4, width - width / 4);
						d.draw(canvas);
					}
					thumbnailView.setImageBitmap(rotatedBitmap);
				} else {
					thumbnailView.setImageBitmap(null);
				}

			} catch (Throwable t) {
				// A later failure is only logged; the recycled view is returned with whatever it
				// already showed.
				Log.e("CozyMag", t.getMessage());
			}
			return thumbnailView;
		}
	}

	/**
	 * Any earlier loader is cancelled by its flag. The new one loads lastPath and reports through
	 * handler with message 13, and its result is read from ThumbnailLoader.lastBitmap.
	 */
	public void startImageLoader() {
		if (thumbnailLoader != null) {
			thumbnailLoader.cancelled = true;
			thumbnailLoader = null;
		}
		thumbnailLoader = new ThumbnailLoader(context, lastPath, handler,
				13);
		thumbnailLoader.start();
	}

	/**
	 * The window flags are set before setContentView inflates the layout.
	 */
	void setupWindow() {
		WindowManager.LayoutParams params = getWindow().getAttributes();
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		getWindow().setAttributes(params);
		setContentView(R.layout.starter);
	}

	/**
	 * Turns the loader result 90° in landscape; in portrait it shows a copy, matching the untagged
	 * case in updateImage.
	 */
	void showLoadedImage() {
		if(imageZoomer == null) return;
		if(ThumbnailLoader.lastBitmap == null) return;
		if (this.orientation == 0) {
			savedBitmap = MagnifierHelper.rotateBitmap(ThumbnailLoader.lastBitmap, 90);
		} else {
			savedBitmap = ThumbnailLoader.lastBitmap.copy(Bitmap.Config.ARGB_8888,
					true);
		}
		imageZoomer.loadBitmap(savedBitmap, -2, 90, 50, 1600);
	}

	/**
	 * Shows what updateImage stored in savedBitmap.
	 */
	void showCurrentImage() {
		if(imageZoomer == null) return;
		imageZoomer.loadBitmap(savedBitmap, -2, 100, 50, 1600);
	}

	/**
	 * Installed in onResume and swapped back for the previous handler in onPause. While installed,
	 * an uncaught exception on any thread releases magSettings, finishes the activity and exits
	 * the process with status 0.
	 */
	class CrashHandler implements Thread.UncaughtExceptionHandler {

		@Override
		public void uncaughtException(Thread thread, Throwable throwable) {
			Log.e("CozyMag", "***** UncaughtException has occured *****");
			if (magSettings != null) {
				magSettings.release();
				magSettings = null;
			}
			CozyImgShare.this.finish();
			System.exit(0);
		}

	}

	/**
	 * Polls updateImage every 100 ms until running is cleared; stopped reports that the loop has
	 * left.
	 */
	class ImageUpdateThread extends Thread {
		boolean running;
		boolean stopped;

		@Override
		public void run() {
			Log.d("CozyMag", "===== START OF ImageUpdateThread =====");
			running = true;
			while (running) {
				try {
					sleep(100);
				} catch (InterruptedException e) {
				}
				updateImage();
			}
			stopped = true;
			Log.d("CozyMag", "===== END OF ImageUpdateThread =====");
		}

		/**
		 * Clears running and waits at most 100 × 10 ms, about 1 s, for the loop to confirm. It
		 * returns after that even if the loop is still inside updateImage, for example in its 400
		 * ms retry sleep.
		 */
		public void waitForStop() {
			int cnt;
			stopped = false;
			running = false;
			for (cnt = 0; cnt < 100; cnt++) {
				if (stopped)
					break;
				try {
					sleep(10);
				} catch (InterruptedException ie) {
				}
			}
		}
	}

	/**
	 * Returns early when already finishing. The orientation listener is created here but enabled
	 * only in onResume.
	 */
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (isFinishing())
			return;
		this.context = this;

		magSettings = MagnifierHelper.getInstance(this);

		setupWindow();

		initViews();

		setListeners();

		createOrientationListener();

		// Thumbnail generation is handed cameraDir and thumbnailDir before the adapter first asks
		// for thumbnails.
		ThumbnailMaker.startThumbnailing(MagnifierHelper.cameraDir, MagnifierHelper.thumbnailDir);

		handler = new ActivityHandler(this);

		// Lays out the starting portrait mode without animation, showing the bottom title.
		applyOrientation(orientation, false);
	}

	@Override
	public void onDestroy() {
		Log.d("CozyMag", "*************** Starter : onDestroy() **************");
		orientationListener = null;
		if(imageZoomer != null) {
			imageZoomer.reset();
			imageZoomer = null;
		}
		// An update thread kept alive for sharing ends here, as no resume follows.
		if (imageUpdateThread != null)
			imageUpdateThread.running = false;
		savedBitmap = null;
		ThumbnailLoader.lastBitmap = null;
		super.onDestroy();
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			// The exit dialog is offered only once, and only when the run count is 4, 15 or a
			// multiple of 30 (0 included). Otherwise back sets result 2001 and finishes.
			if (!MagnifierHelper.runCountChecked
				&& (MagnifierHelper.runCount == 4
				|| MagnifierHelper.runCount == 15
				|| MagnifierHelper.runCount % 30 == 0)) {
				this.showExitDialog(false, true);
				return true;
			}
			break;
		// Volume keys are consumed here as well as in the progress dialog.
		case KeyEvent.KEYCODE_VOLUME_UP:
		case KeyEvent.KEYCODE_VOLUME_DOWN:
			return true;
		default:
			return false;
		}
		setResult(2001);
		finish();
		return true;
	}

	@Override
	protected void onPause() {
		Log.d("CozyMag", "*************** Starter : onPause() **************");
		MagnifierHelper.saveSettings(this);
		handler.removeMessages(0);
		handler.removeMessages(12);
		if (previousExceptionHandler != null) {
			Thread.setDefaultUncaughtExceptionHandler(previousExceptionHandler);
		}
		orientationListener.disable();
		if(thumbnailLoader != null){
			thumbnailLoader.cancelled = true;
			thumbnailLoader = null;
		}

		if (!sharing && imageUpdateThread != null) {
			imageUpdateThread.waitForStop();
			imageUpdateThread = null;
		}
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		if(resumed) return;
		
		Log.d("CozyMag", "*************** Starter : onResume() **************");
		
		if(!MagnifierHelper.hasStoragePermission(context)) {
			findViewById(R.id.noimage).setVisibility(View.VISIBLE);
			preview.setVisibility(View.GONE);
			gallery.setVisibility(View.GONE);
			finish();
			return;
		}
		fileNames = HImageUtils.listImageFiles(context, MagnifierHelper.cameraDir);
		
		if(fileNames == null) {
			findViewById(R.id.noimage).setVisibility(View.VISIBLE);
			preview.setVisibility(View.GONE);
			gallery.setVisibility(View.GONE);
			finish();
			return;
		}
		
		findViewById(R.id.noimage).setVisibility(View.INVISIBLE);
		preview.setVisibility(View.VISIBLE);
		gallery.setVisibility(View.VISIBLE);
		
		adapter = new ThumbnailAdapter(this);
		gallery.setAdapter(adapter);
		gallery.setOnItemSelectedListener(itemSelectedListener);
		
		thumbHeight = thumbWidth = MagnifierHelper.contextDpToPx(context, 50.0f);

		// The zoomer is made once; its swipes arrive as messages 101, 102, 104 and 103.
		if(imageZoomer == null) {
			imageZoomer = new ImageZoomer(this, preview);
			imageZoomer.setSwipeListener(handler, 101, 102, 104, 103);
		}

		// The current handler is saved first so onPause can restore it.
		previousExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler(new CrashHandler());

		if (popup != null && popup.isShowing())
			popup.dismiss();

		orientationListener.enable();

		
		// Reselects the last file by name. lastPath is cleared so the first poll reloads it even
		// if the path is unchanged, and the daemon thread does not keep the process alive.
		if (!sharing) {
			if (MagnifierHelper.selectedFileName.length() > 0) {
				gallery.setAdapter(adapter);
				gallery.setSelection(findFileIndex(MagnifierHelper.selectedFileName));
			}
			lastPath = "";

			imageUpdateThread = new ImageUpdateThread();
			imageUpdateThread.setDaemon(true);
			imageUpdateThread.start();
		} else {
			// Returned from "Share" method
			sharing = false;
			if (MagnifierHelper.selectedFileName.length() > 0) {
				int sel = -1;
				if ((sel = findFileIndex(MagnifierHelper.selectedFileName)) >= 0) {
					gallery.setSelection(sel);
					gallery.invalidate();
				}
			}
		}
		// Loads the current image at once on this thread, without waiting for the first poll.
		updateImage();
		MagnifierHelper.setBrightnessLevel(this, MagnifierHelper.screenBright);
	}
}
