/*
 * Holds the magnifier app's shared state in static fields and the helpers that act on it.
 * loadSettings reads those fields from the default SharedPreferences, and saveSettings and
 * saveUsageTime write them back on background threads. showMagnifierPopup keeps its PopupWindow,
 * bitmap and buttons in static fields and reports OK, cancel and Back as messages to a caller's
 * Handler; hideMagnifier tears the popup down. Instance methods read appContext, so getInstance
 * must run before loadSettings, dpToPx or initDirectories. initDirectories sets thumbnailDir,
 * which loadThumbnail, loadLastThumb and saveLastThumb build their paths from. The remaining
 * static helpers cover bitmap checks and rotation, view animations, brightness, system bars, file
 * naming, dates, directory deletion and sharing or email intents.
 */
package com.selsara.CozyMagPlus;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.format.Time;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.selsara.Common.HImageUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;
import java.util.Random;

import res.ActionListener;

/**
 * Lazy singleton whose only per-instance state is the application context and a few device and
 * file flags; almost everything else is static and shared by all callers.
 */
public class MagnifierHelper {
    /**
     * Volatile because getInstance and release read it outside the lock (double-checked locking);
     * without it a thread could see a half-built instance.
     */
    private static volatile MagnifierHelper instance = null;
    /**
     * DCIM public folder plus "/CozyMag". cacheDir and askedFile are built from this value once,
     * when the class initializes, so reassigning cameraDir later would not move them.
     */
    static String cameraDir = Environment.getExternalStoragePublicDirectory
            (Environment.DIRECTORY_DCIM) + "/CozyMag";
    /**
     * Set by initDirectories(Handler, int) to the app's private data directory plus
     * "/.thumbnails"; loadThumbnail and saveLastThumb put file names under it.
     */
    static String thumbnailDir = null; // from initDirectories()
    /**
     * initDirectories empties this folder on each run, so share files last only until the next
     * start.
     */
    static String cacheDir = cameraDir + "/.cache"; // Just for sharing saved files
    static String askedFile = cameraDir + "/.asked";
    private Context appContext;
    /**
     * showMagnifierPopup stores the caller's Handler and message codes here. The button listeners
     * read these statics when clicked, so a newer popup call redirects the messages of any older
     * listeners too.
     */
    static Handler handler;
    static int cancelMsg;
    static int okMsg;
    static int backMsg;
    /**
     * The one magnifier popup currently shown. Every path that dismisses it also sets it to null,
     * so a non-null value means a popup may still be on screen.
     */
    static PopupWindow popup;
    static View popupView;
    static ImageView thumbView;
    /**
     * Bitmap shown in the popup: a mutable copy in portrait, or a 90-degree rotated copy in
     * landscape. hideMagnifier only drops the reference.
     */
    static Bitmap snapshot;
    /**
     * Persisted by saveSettings through formatDate, which keeps only the date. The time of day is
     * therefore lost, and loadSettings falls back to the current moment when the stored text won't
     * parse.
     */
    public static Date lastTime;
    static Animation zoomAnimation;
    static ImageView okButton;
    static ImageView cancelButton;

    DisplayMetrics metrics;

    /**
     * Vertical offset passed to showAtLocation for both the magnifier popup and the mode menu.
     */
    static int xOffset = 0;
    static int yOffset = 0;

    /**
     * Besides its meaning here, 0 makes showMagnifierPopup and shareBitmap rotate the image, and
     * showModeMenu feeds it to rotateView as the old orientation.
     */
    static int orientation = 1; // 0: landscape, 1: portrait
    /**
     * Saved under ZOOM and restored with 50 as the default.
     */
    static int zoom = 50;
    /**
     * Written by saveSettings, but loadSettings sets it back to 50 instead of reading the stored
     * value.
     */
    static int exposure = 50;
    static boolean unusedFlag2 = false;
    static String savedValidId;

    /**
     * Boolean settings that saveSettings writes and loadSettings reads back, with the initial
     * values as defaults where loadSettings uses them.
     */
    static boolean needFirstSettings = false;
    static boolean volumeUpSave = true;
    static int volumeDownFunction = 0;
    static boolean startWithMagnifier = true;
    static boolean hideSystemButtons = false;
    static boolean fullScreenHelpShown = false;
    static boolean gaveStarFlag = false;

    /**
     * Stored under SCREEN_BRIGHT; loadSettings uses the current value as the fallback.
     */
    static int screenBright = 1;
    static boolean autoFocus = true;
    static int afterFocus = 1;

    /*
     * Standard date is YYYY-MM-DD where YYYY is year, MM is month and DD is day.
     */
    static String previousRunningDate;
    static String unusedTag;

    /**
     * Not read by any method below.
     */
    static String motto = "we want to make you happy!";
    /**
     * Three-digit suffix for buildFileName, cycling 1..999 then 0, so up to 1000 names made within
     * the same second differ.
     */
    private static int frameCounter = 0;
    /**
     * Shared by formatDate and parseDate, so stored dates round-trip. saveSettings writes today's
     * date under PREVIOUS_RUNNING_DATE on every save.
     */
    static String dateFormatPattern = "yyyy-MM-dd";
    static boolean rightCameraButton = false;
    static boolean rotateCamera180 = false;
    /**
     * Counts of refused permission requests, persisted so that they survive restarts.
     */
    static int cameraPermissionFails = 0;
    static int storagePermissionFails = 0;
    static boolean askReviewShown = false;
    /**
     * Saved by saveUsageTime rather than saveSettings, together with askReviewShown.
     */
    static long totalUsageTime = 0;

    static boolean needPermissionDialog = false;
    static boolean upgradedFromOld = false;
    boolean initialized = false;
    /**
     * Set only by detectDevice: false when the device reports both hardware Back and Home keys or
     * a permanent menu key, true otherwise.
     */
    static boolean hasPermanentMenuKey = false;
    boolean tabletLayout = false;
    boolean largeScreen = false;
    /**
     * Set by fetchLastThumbName to the number of entries in cameraDir, hidden ones included.
     */
    int fileCount = 0;
    boolean googleDevice = false;
    boolean unusedInstanceFlag = false;
    /**
     * Version code stored in preferences by the previous run; loadSettings compares it with the
     * installed version.
     */
    static int versionCode = 0;
    /**
     * Saved under RUN_COUNT; loadSettings caps it at 5 for some upgrades.
     */
    static int runCount = 0;
    static boolean runCountChecked = false;
    static boolean splashFinished = false;
    static boolean finished = false;
    static String selectedFileName = "";
    static boolean unusedFlag3 = false;
    static boolean unusedFlag = false;
    static int unusedLevel = 2;
    static boolean unusedFlag4 = true;
    public static int unusedSize = 0;

    /**
     * Private so getInstance is the only way to get an instance.
     */
    private MagnifierHelper() {}

    /**
     * Samples one random pixel as the base, then 500 more; any differing sample returns false.
     * Because sampling is random, an image with only a few differing pixels can still return true.
     * A null bitmap counts as uniform.
     */
    public static boolean isSinglePixelImage(Bitmap bmp) {
        if (bmp == null) return true;
        Random random = new Random();
        int baseColor = bmp.getPixel(random.nextInt(bmp.getWidth()), random.nextInt(bmp.getHeight()));
        for (int i = 0; i < 500; i++)
            if (bmp.getPixel(random.nextInt(bmp.getWidth()), random.nextInt(bmp.getHeight())) != baseColor)
                return false;
        return true;
    }

    /**
     * True when the configuration's screen size bucket is LARGE or XLARGE; NORMAL, SMALL and
     * undefined return false.
     */
    static boolean isTabletLayout(Context context) {
        boolean xLarge = ((context.getResources().getConfiguration().screenLayout &
                Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE);
        boolean large = ((context.getResources().getConfiguration().screenLayout &
                Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE);
        return (large || xLarge);
    }

    /**
     * Converts the current display height to dp and compares it with 720. For example, 1920 px at
     * density 2.0 gives 960 dp and returns true, while 1280 px at density 2.0 gives 640 dp and
     * returns false. The result follows the current orientation.
     */
    static boolean isLargeScreen(Context ctx) {
        DisplayMetrics metrics = ctx.getResources().getDisplayMetrics();
        float smallWidth = metrics.heightPixels / metrics.density;
        return (smallWidth > 720.0f);
    }

    /**
     * Renders the view at its measured size into a new ARGB_8888 bitmap. The view must already be
     * measured with a nonzero size, because createBitmap rejects zero dimensions. The layout call
     * moves the view to the origin before drawing.
     */
    public static Bitmap captureView(View v) {
        Bitmap returnedBitmap = Bitmap.createBitmap(v.getMeasuredWidth(), v.getMeasuredHeight(),
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(returnedBitmap);
        v.layout(0, 0, v.getMeasuredWidth(), v.getMeasuredHeight());
        v.draw(canvas);
        return returnedBitmap;
    }

    // md5 算法
    public static String md5Digest(String sString) {
        // Each digest byte is split into its high and low nibble, and each nibble becomes one
        // lowercase hex digit. The result always has two characters per byte, 32 in all; for
        // example, byte 0x0a becomes "0" then "a". If MD5 is unavailable, the buffer stays empty
        // and "" is returned.
        StringBuffer sBuffer = new StringBuffer();
        try {
            // getBytes uses the platform default charset, so non-ASCII input hashes according to
            // that charset.
            byte[] btInput = sString.getBytes();
            MessageDigest mdInst = MessageDigest.getInstance("MD5");
            byte[] md = mdInst.digest(btInput);
            for (int i = 0; i < md.length; i++) {
                sBuffer.append(Integer.toString((md[i] & 0xf0) >> 4, 16));
                sBuffer.append(Integer.toString(md[i] & 0x0f, 16));
            }
        }
        catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return sBuffer.toString();
    }

    /**
     * Gives the same 32-character lowercase hex as md5Digest, but by another route. Masking with
     * 0xFF turns a negative byte such as -1 into 255, which becomes "ff". A value under 16, such
     * as 5, becomes "5" and is padded to "05". Returns "" when MD5 is unavailable.
     */
    public static final String md5Hex(String src) {
        try {
            MessageDigest l_digest = MessageDigest.getInstance("MD5");
            l_digest.update(src.getBytes());
            byte[] array = l_digest.digest();
            StringBuilder sb = new StringBuilder();
            for (byte anArray : array) {
                String hex = Integer.toHexString(anArray & 0xFF);
                while (hex.length() < 2) hex = "0" + hex;
                sb.append(hex);
            }
            return sb.toString();
        }
        catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Shows a full-size popup over parentView with a snapshot, a label and two buttons, and stores
     * the Handler and the three message codes in statics for the listeners. Orientation 0 selects
     * the landscape layout and a rotated copy of origBitmap, so origBitmap must be non-null. With
     * cancelableByTouch false, the buttons only send their message and the caller must close the
     * popup, for example with hideMagnifier.
     */
    public static void showMagnifierPopup(final Context ctx, View parentView, Bitmap origBitmap, String labelText, Handler h, final int okMsg, final int cancelMsg, final int backMsg, final boolean cancelableByTouch) {
        handler = h;
        MagnifierHelper.okMsg = okMsg;
        MagnifierHelper.backMsg = backMsg;
        MagnifierHelper.cancelMsg = cancelMsg;
        // One animation instance is shared by both buttons; creating it anew on each call also
        // resets its state.
        zoomAnimation = new ScaleAnimation(0.8f, 1.0f, 0.8f, 1.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        zoomAnimation.setDuration(200);
        if (orientation == 1) {
            popupView = View.inflate(ctx, R.layout.selection_magnifier_layout, null);
            snapshot = origBitmap.copy(Bitmap.Config.ARGB_8888, true);
        }
        else {
            popupView = View.inflate(ctx, R.layout.selection_magnifier_layout_landscape, null);
            Matrix mat = new Matrix();
            // Rotates clockwise by 90 degrees into a new bitmap, so a W×H source becomes H×W for
            // the landscape layout.
            mat.postRotate(90);
            snapshot = Bitmap.createBitmap(origBitmap, 0, 0, origBitmap.getWidth(),
                    origBitmap.getHeight(), mat, false);
        }

        // Closes any popup still showing before the static reference is overwritten; otherwise the
        // old window would stay up with nothing able to dismiss it.
        dismissPopup(popup);
        // Takes parentView's current size, so parentView must already be laid out. Passing true
        // for focusable lets the popup receive the Back key.
        popup = new PopupWindow(popupView, parentView.getWidth(), parentView.getHeight(), true);
        // Disabled clipping lets yOffset move the popup partly off screen.
        popup.setClippingEnabled(false);
        // Disabled clipping lets yOffset move the popup partly off screen.
        popup.showAtLocation(parentView, Gravity.CENTER, 0, yOffset);
        View upView = popup.getContentView();
        // Without a content view there is nothing to wire up, so the popup is closed again and no
        // message is sent.
        if (upView == null) {
            dismissPopup(popup);
            popup = null;
            return;
        }
        // Needed so the content view can hold focus and receive the key events handled below.
        upView.setFocusableInTouchMode(true);
        upView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Consumes both the down and the up event of Back but acts only on ACTION_UP, so
                // one press sends backMsg once. Back animates cancelButton even though it sends a
                // different message.
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    if (event.getAction() == KeyEvent.ACTION_UP) {
                        dismissPopup(popup);
                        popup = null;
                        cancelButton.startAnimation(zoomAnimation);
                        handler.sendEmptyMessage(MagnifierHelper.backMsg);
                    }
                    return true;
                }
                return false;
            }
        });
        ((TextView) popupView.findViewById(R.id.popupTextView)).setText(labelText);
        thumbView = popupView.findViewById(R.id.popup_imageview);
        thumbView.setImageBitmap(snapshot);
        thumbView.setBackgroundColor(Color.TRANSPARENT);
        okButton = popupView.findViewById(R.id.popup_prev_button);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The popup is closed first, and the message is sent whether or not it was closed.
                if (cancelableByTouch) {
                    dismissPopup(popup);
                    popup = null;
                }
                okButton.startAnimation(zoomAnimation);
                handler.sendEmptyMessage(MagnifierHelper.okMsg);
            }
        });
        cancelButton = popupView.findViewById(R.id.popup_next_button);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (cancelableByTouch) {
                    dismissPopup(popup);
                    popup = null;
                }
                cancelButton.startAnimation(zoomAnimation);
                handler.sendEmptyMessage(MagnifierHelper.cancelMsg);
            }
        });
    }

    /**
     * Reads ".last_thumb", the name saveLastThumb writes, using loadThumbnail's fallback to
     * cameraDir when the private copy is missing.
     */
    public static Bitmap loadLastThumb() {
        return loadThumbnail(".last_thumb");
    }

    /**
     * The four cases of nowLandscape and old give 0→90, 90→0, a hold at 90 and a hold at 0. With
     * setFillAfter the view stays at the final angle. showModeMenu passes false, which leaves its
     * icons at 90 degrees when orientation is 0 and upright otherwise.
     */
    public static void rotateView(View v, int old, boolean nowLandscape) {
        Animation an;
        if (nowLandscape) {
            if (old == 0) {
                an = new RotateAnimation(0, 90, Animation.RELATIVE_TO_SELF, 0.5f,
                        Animation.RELATIVE_TO_SELF, 0.5f);
            }
            else {
                an = new RotateAnimation(90, 0, Animation.RELATIVE_TO_SELF, 0.5f,
                        Animation.RELATIVE_TO_SELF, 0.5f);
            }
        }
        else {
            if (old == 0) {
                an = new RotateAnimation(90, 90, Animation.RELATIVE_TO_SELF, 0.5f,
                        Animation.RELATIVE_TO_SELF, 0.5f);
            }
            else {
                an = new RotateAnimation(0, 0, Animation.RELATIVE_TO_SELF, 0.5f,
                        Animation.RELATIVE_TO_SELF, 0.5f);
            }
        }
        an.setFillAfter(true);
        an.setDuration(400);
        v.startAnimation(an);
    }

    /**
     * rotateView's mirror: it turns to -90 degrees where rotateView turns to 90.
     */
    public static void rotateViewReverse(View v, int old, boolean nowLandscape) {
        // Tracing the four cases: old 0 and landscape gives from 0 to -90; old 1 and landscape
        // gives from -90 to -90-(-90) = 0; old 0 and portrait holds at -90; old 1 and portrait
        // holds at 0.
        float from = (old == 0) == nowLandscape ? 0 : -90;
        float to = nowLandscape ? -90 - from : from;
        Animation an = new RotateAnimation(from, to, Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);
        an.setFillAfter(true);
        an.setDuration(400);
        v.startAnimation(an);
    }

    /**
     * Angle 0 returns an immutable ARGB_8888 copy; any other angle returns a new filtered, rotated
     * bitmap. Any Throwable, such as running out of memory, is swallowed after two GC requests and
     * the method returns null, so callers must check the result.
     */
    public static Bitmap rotateBitmap(Bitmap b, int angle) {
        Matrix mat = new Matrix();
        mat.postRotate(angle);
        Bitmap out = null;
        try {
            if (angle == 0) {
                out = b.copy(Bitmap.Config.ARGB_8888, false);
            }
            else {
                out = Bitmap.createBitmap(b, 0, 0, b.getWidth(), b.getHeight(), mat, true);
            }
        }
        catch (Throwable tr) {
            System.gc();
            System.gc();
        }
        return out;
    }

    /**
     * Builds a mailto: ACTION_SENDTO intent, so only email apps match. The subject is prefixed
     * with "[tag:versionName:versionCode]", and the body states the device name.
     */
    static void sendFeedbackEmail(Context ctx, String activityTag) {
        String version = "";
        try {
            PackageInfo pInfo = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
            // Left as "" if the package lookup fails, so the subject then ends its prefix with
            // "tag:".
            version = pInfo.versionName + ":" + pInfo.versionCode;
        }
        catch (PackageManager.NameNotFoundException e) {
        }
        String subject = ctx.getString(R.string.about_title);
        Intent sendIntent = new Intent(Intent.ACTION_SENDTO);
        sendIntent.setType("message/rfc822");
        sendIntent.setData(Uri.parse("mailto:"));
        sendIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"feedback@mail.example"});
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, "[" + activityTag + ":" + version + "] " + subject);
        sendIntent.putExtra(Intent.EXTRA_TEXT, "[Device: " + Build.DEVICE + "]\n");
        try {
            // Any failure to start the chooser is turned into a short toast instead of a crash.
            ctx.startActivity(Intent.createChooser(sendIntent, "E-Mail"));
        }
        catch (Exception ex) {
            Toast.makeText(ctx, "Invalid E-Mail clients.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Overrides brightness for this window only. Values from 0 to 1 set a level, and a negative
     * value returns control to the system setting.
     */
    public static void setScreenBrightness(Activity act, float value) {
        WindowManager.LayoutParams layout = act.getWindow().getAttributes();
        layout.screenBrightness = value;
        act.getWindow().setAttributes(layout);
    }

    // 0: bright, 1: normal, 2: dark, other: system default
    public static void setBrightnessLevel(Activity act, int mode) {
        // The starting value stays for any mode outside 0..2; being negative, it restores the
        // system brightness.
        float brightness = -0.5f;
        switch (mode) {
            case 0:
                brightness = 1.0f;
                break;
            case 1:
                brightness = 0.6f;
                break;
            case 2:
                brightness = 0.2f;
                break;
        }
        setScreenBrightness(act, brightness);
    }

    /**
     * Mode codes 0–4 and 9–11 match those that showModeMenu passes to its listener. Any other
     * value leaves the current icon in place.
     */
    public static void setIconForMode(ImageButton button, int mode) {
        switch (mode) {
            case 0:
                button.setImageResource(R.drawable.captured_magnifier_mode_off);
                break;
            case 1:
                button.setImageResource(R.drawable.captured_black_white_mode_off);
                break;
            case 2:
                button.setImageResource(R.drawable.captured_reverse_mode_off);
                break;
            case 3:
                button.setImageResource(R.drawable.captured_night_view_off);
                break;
            case 4:
                button.setImageResource(R.drawable.captured_color_inversion);
                break;
            case 9:
                button.setImageResource(R.drawable.captured_dichromacy_off);
                break;
            case 10:
                button.setImageResource(R.drawable.captured_enhanced_colorvision_off);
                break;
            case 11:
                button.setImageResource(R.drawable.captured_normal_colorvision_off);
                break;
        }
    }

    /**
     * Shrinks the view from 130% to normal size around its center over 300 ms. clearAnimation
     * first makes repeated calls restart the pulse instead of stacking.
     */
    public static void pulseView(View v) {
        AnimationSet mAnimationSet = new AnimationSet(false);
        Animation animation = new ScaleAnimation(1.3f, 1.0f, 1.3f, 1.0f,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        animation.setFillAfter(true);
        animation.setDuration(300);
        mAnimationSet.addAnimation(animation);
        v.clearAnimation();
        v.startAnimation(mAnimationSet);
    }

    /**
     * Writes the bitmap to a JPEG in cacheDir on a worker thread, then opens a share chooser on
     * the main thread. cacheDir must already exist, as initDirectories ensures. Any failure in
     * writing or posting shows a "share failed" toast instead.
     */
    public static void shareBitmap(final Context ctx, final Bitmap bitmap) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Bitmap targetBitmap = null;
                int createdBmp = 0;
                String sdcard_saving_filename = MagnifierHelper.cacheDir + "/" + MagnifierHelper.newJpgFileName();
                final File file = new File(sdcard_saving_filename);
                try {
                    // In landscape a rotated copy is shared, and createdBmp records that it
                    // belongs to this method. The caller's bitmap is shared unchanged in portrait.
                    if (orientation == 0) {
                        targetBitmap = HImageUtils.rotateLeft(bitmap.copy(Bitmap.Config.ARGB_8888, true));
                        createdBmp = 1;
                    }
                    else
                        targetBitmap = bitmap;
                    // try-with-resources closes the stream even if compress fails. Quality 90
                    // trades some size for detail.
                    try (FileOutputStream fout = new FileOutputStream(file)) {
                        targetBitmap.compress(Bitmap.CompressFormat.JPEG, 90, fout);
                        fout.flush();
                    }
                    // startActivity and FileProvider run on the main looper, because this code is
                    // on the worker thread.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            final Intent intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("image/jpeg");
                            Uri uri;
                            // Before API 24 a plain file URI is allowed. From 24 on, a
                            // FileProvider URI with the authority "<package>.provider" and a
                            // temporary read grant is used, so the receiving app can open the
                            // file.
                            if (Build.VERSION.SDK_INT < 24) {
                                uri = Uri.fromFile(file);
                            }
                            else {
                                uri = FileProvider.getUriForFile(ctx, ctx.getApplicationContext().getPackageName() + ".provider", file);
                                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            }
                            intent.putExtra(Intent.EXTRA_STREAM, uri);
                            try {
                                // If no activity can handle the chooser, the share silently does
                                // nothing.
                                ctx.startActivity(Intent.createChooser(intent, "Share Image"));
                            }
                            catch (ActivityNotFoundException e) {
                            }
                        }
                    });
                }
                catch (final Exception ex) {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            MagnifierHelper.showCenteredToast(ctx, ctx.getString(R.string.photo_action_share_failed), 800);
                        }
                    });
                }
                finally {
                    // Recycles only the rotated copy made here, never the caller's bitmap. This
                    // runs after compress, so the file is already written.
                    if (createdBmp == 1 && targetBitmap != null) {
                        targetBitmap.recycle();
                    }
                }
            }
        }).start();
    }

    /**
     * Places the toast 150 dp below the screen center; millis is passed to makeText as its
     * duration argument.
     */
    public static void showCenteredToast(Context ctx, String msg, int millis) {
        Toast toast = Toast.makeText(ctx, msg, millis);
        toast.setGravity(Gravity.CENTER, 0, contextDpToPx(ctx, 150));
        toast.show();
    }

    /**
     * Plays a 300 ms fade-in and a 500 ms fade-out that starts delay ms after the set begins. With
     * delay 800, the text is fully visible from 300 to 800 ms and gone at 1300 ms. setAnimation
     * starts the set on the next draw, and the end listener hides the view so it doesn't reappear
     * after the animation.
     */
    public static void showFadingText(final TextView msgView, String text, long delay) {
        msgView.setText(text);
        msgView.clearAnimation();
        msgView.setVisibility(View.VISIBLE);
        Animation fadeIn = new AlphaAnimation(0, 1); // 等同于Android命令中: <alpha android:fromAlpha="0.0" android:toAlpha="1.0" />
        fadeIn.setInterpolator(new DecelerateInterpolator());
        fadeIn.setDuration(300);

        Animation fadeOut = new AlphaAnimation(1, 0);
        fadeOut.setInterpolator(new AccelerateInterpolator());
        fadeOut.setStartOffset(delay);
        fadeOut.setDuration(500);

        AnimationSet animation = new AnimationSet(false);
        animation.addAnimation(fadeIn);
        animation.addAnimation(fadeOut);

        msgView.setAnimation(animation);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {}

            @Override
            public void onAnimationEnd(Animation animation) {
                msgView.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {}
        });
    }

    /**
     * Reveals both status and navigation bars, for example after enterImmersiveMode hid
     * navigation.
     */
    public static void showSystemBars(Activity activity) {
        WindowInsetsControllerCompat controller = WindowCompat.getInsetsController(activity.getWindow(), activity.getWindow().getDecorView());
        if (controller != null) {
            controller.show(WindowInsetsCompat.Type.systemBars());
        }
    }

    /**
     * synchronized covers only starting the thread. The static fields are read later, on that
     * thread, so changes made just after the call may or may not be saved. apply() then writes the
     * file asynchronously. LAST_TIME is written only when lastTime is non-null, so a previous
     * value stays otherwise.
     */
    public static synchronized void saveSettings(final Context ctx) {
        new Thread(() -> {
            SharedPreferences prefs = null;
            try {
                // If the preferences can't be opened, the save is skipped without notice.
                prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
            }
            catch (Exception e) {
                return;
            }
            SharedPreferences.Editor edit = prefs.edit();
            edit.putBoolean("NEED_FIRST_SETTINGS", needFirstSettings);
            edit.putBoolean("NEED_PERMISSION_DIALOG", needPermissionDialog);
            edit.putInt("ZOOM", zoom);
            edit.putInt("EXPOSURE", exposure);
            edit.putBoolean("AUTO_FOCUS", autoFocus);
            edit.putInt("RUN_COUNT", runCount);
            edit.putInt("SCREEN_BRIGHT", screenBright);
            edit.putInt("AFTER_FOCUS", afterFocus);
            edit.putBoolean("VOLUME_UP_SAVE", volumeUpSave);
            edit.putString("SAVED_VALID_ID", savedValidId);
            edit.putInt("VOLUME_DOWN_FUNCTION", volumeDownFunction);
            edit.putBoolean("START_WITH_MAGNIFIER", startWithMagnifier);
            edit.putBoolean("HIDE_SYSTEM_BUTTONS", hideSystemButtons);
            edit.putBoolean("GAVE_STAR_FLAG", gaveStarFlag);
            edit.putInt("VERSION_CODE", versionCode);
            edit.putString("PREVIOUS_RUNNING_DATE", formatDate(new Date()));
            if (lastTime != null)
                edit.putString("LAST_TIME", formatDate(lastTime));
            edit.putBoolean("RIGHT_CAMERA_BUTTON", rightCameraButton);
            edit.putBoolean("ROTATE_CAMERA_180", rotateCamera180);
            edit.putBoolean("FULL_SCREEN_HELP_SHOWN", fullScreenHelpShown);
            edit.putInt("CAMERA_PERMISSION_FAIL_COUNT", cameraPermissionFails);
            edit.putInt("STORAGE_PERMISSION_FAIL_COUNT", storagePermissionFails);
            edit.apply();
        }).start();
    }

    /**
     * Separate from saveSettings so the usage total and the review flag can be saved on their own
     * schedule, using the same thread and apply pattern.
     */
    public static void saveUsageTime(final Context ctx) {
        new Thread(() -> {
            SharedPreferences prefs = null;
            try {
                prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
            }
            catch (Exception e) {
                return;
            }
            SharedPreferences.Editor edit = prefs.edit();
            edit.putLong("TOTAL_USAGE_TIME", totalUsageTime);
            edit.putBoolean("ASK_REVIEW_SHOWN", askReviewShown);
            edit.apply();
        }).start();
    }

    /**
     * Stores the image where loadLastThumb looks first. thumbnailDir must already be set by
     * initDirectories.
     */
    public static void saveLastThumb(Context ctx, Bitmap origBitmap) {
        HImageUtils.saveBitmap(ctx, origBitmap, thumbnailDir + "/.last_thumb");
    }

    /**
     * Formats with a four-digit year, two-digit month and two-digit day joined by hyphens; the
     * time of day is dropped.
     */
    public static String formatDate(Date d1) {
        SimpleDateFormat sdf = new SimpleDateFormat(dateFormatPattern);
        return sdf.format(d1);
    }

    /**
     * Rounds to the nearest pixel by adding 0.5 before truncation; for example, 150 dp at density
     * 2.625 is 393.75 + 0.5 = 394.25, giving 394.
     */
    public static int contextDpToPx(Context ctx, float dp) {
        float scale = ctx.getResources().getDisplayMetrics().density;
        return (int) (dp * scale + 0.5f);
    }

    /**
     * Any text that doesn't match the pattern, or null, makes the method return the current time
     * instead of throwing, so callers always get a Date.
     */
    public static Date parseDate(String dateStr) {
        SimpleDateFormat sdf = new SimpleDateFormat(dateFormatPattern);
        Date d1 = null;
        try {
            d1 = sdf.parse(dateStr);
        }
        catch (Exception ex) {
            d1 = new Date();
        }
        return d1;
    }

    //淡出控件
    public static void fadeOutView(View v) {
        // Grows the view to 130% in 300 ms while it fades to transparent over 1000 ms. Fill-after
        // keeps the final look, but the visibility stays VISIBLE.
        AnimationSet mAnimationSet = new AnimationSet(false);

        v.setVisibility(View.VISIBLE);
        Animation scaleAnimation = new ScaleAnimation(
                1.0f, 1.3f, 1.0f, 1.3f,
                Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);
        scaleAnimation.setFillAfter(true);
        scaleAnimation.setDuration(300);

        Animation alphaAnimation = new AlphaAnimation(1.0f, 0.0f);
        alphaAnimation.setDuration(1000);
        alphaAnimation.setFillAfter(true);
        mAnimationSet.addAnimation(scaleAnimation);
        mAnimationSet.addAnimation(alphaAnimation);
        mAnimationSet.setFillAfter(true);
        v.startAnimation(mAnimationSet);
    }

    /**
     * Closes the popup and drops the static references. The snapshot is not recycled, only
     * released for collection.
     */
    public static void hideMagnifier() {
        dismissPopup(popup);
        popup = null;
        snapshot = null;
    }

    /**
     * Deletes children first, depth first, because a directory can only be deleted once it is
     * empty. Results of delete are ignored, so a file that can't be removed is skipped.
     */
    public static void deleteRecursive(File fileOrDirectory) {
        if (fileOrDirectory.isDirectory())
            for (File child : fileOrDirectory.listFiles())
                deleteRecursive(child);
        fileOrDirectory.delete();
    }

    /**
     * Deletes everything inside dir but keeps dir itself; a path that is not a directory is left
     * alone.
     */
    public static void clearDirectory(File dir) {
        if (dir.isDirectory())
            for (File file : dir.listFiles())
                deleteRecursive(file);
    }

    /**
     * Drops the singleton and its context under the class lock. The next getInstance builds a
     * fresh instance, while the static fields keep their values.
     */
    public static void release() {
        if (instance == null) return;
        synchronized (MagnifierHelper.class) {
            if (instance != null) {
                instance.appContext = null;
                instance = null;
            }
        }
    }

    /**
     * Null-safe, and dismisses only a window that is still showing.
     */
    static void dismissPopup(PopupWindow p) {
        if (p != null && p.isShowing()) p.dismiss();
    }

    /**
     * Double-checked creation under the class lock. Each call replaces appContext with the
     * application context, so no Activity is held by the singleton.
     */
    public static MagnifierHelper getInstance(Context context) {
        if (instance == null) {
            synchronized (MagnifierHelper.class) {
                if (instance == null)
                    instance = new MagnifierHelper();
            }
        }
        instance.appContext = context.getApplicationContext();
        return instance;
    }

    public static String newJpgFileName() {
        return newFileName("jpg");
    }

    /**
     * The name is "CM" plus a two-digit year, month and day, a hyphen, then hour, minute and
     * second, and finally the three-digit counter. Time.month is zero-based, hence the +1. The
     * counter step before formatting means the first name of a run ends in "001", and after 999 it
     * wraps to "000".
     */
    public static String buildFileName(Time time, String ext) {
        frameCounter = (frameCounter + 1) % 1000;
        return String.format(Locale.getDefault(), "CM%02d%02d%02d-%02d%02d%02d%03d." + ext, time.year % 100, time.month + 1, time.monthDay,
                time.hour, time.minute, time.second, frameCounter);
    }

    /**
     * Stamps the name with the current local time, then delegates to buildFileName, which also
     * advances the shared counter.
     */
    public static String newFileName(String ext) {
        Time time = new Time();
        time.setToNow();
        return buildFileName(time, ext);
    }

    /**
     * Captures the full printed stack trace, causes included, as a string for logging.
     */
    public static String stackTraceToString(Throwable e) {
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw, true);
        e.printStackTrace(pw);
        return sw.getBuffer().toString();
    }

    /**
     * Tries the full-size file in thumbnailDir first. If that is missing, fails to decode or
     * throws, it decodes the same name from cameraDir at half resolution (inSampleSize 2) and
     * center-crops and scales it to 200×200. It returns null when neither attempt yields a bitmap.
     */
    static Bitmap loadThumbnail(String filename) {
        if (filename == null)
            return null;
        Bitmap bmp = null;
        try {
            bmp = BitmapFactory.decodeFile(thumbnailDir + "/" + filename, null);
            if (bmp != null)
                return bmp;
        }
        catch (Throwable tr) {
        }
        try {
            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inSampleSize = 2;
            bmp = BitmapFactory.decodeFile(cameraDir + "/" + filename, opts);
            bmp = ThumbnailUtils.extractThumbnail(bmp, 200, 200);
        }
        catch (Throwable tr) {
            bmp = null;
        }
        return bmp;
    }

    public static int getVersionCode(Context context) {
        // 90 is returned when the package lookup fails.
        int versionCode = 90;
        try {
            PackageInfo pinfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            versionCode = pinfo.versionCode;
        }
        catch (PackageManager.NameNotFoundException e) {
        }
        return versionCode;
    }

    /**
     * Below API 33 it checks READ_EXTERNAL_STORAGE; the branch for API 30–32 repeats the same
     * check. From API 33 it checks READ_MEDIA_IMAGES, the permission that governs image access
     * there.
     */
    public static boolean hasStoragePermission(Context ctx) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            if (androidx.core.content.ContextCompat.checkSelfPermission(ctx, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
                return true;
        }
        else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            if (androidx.core.content.ContextCompat.checkSelfPermission(ctx, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
                return true;
        }
        else {
            if (androidx.core.content.ContextCompat.checkSelfPermission(ctx, Manifest.permission.READ_MEDIA_IMAGES) == PackageManager.PERMISSION_GRANTED)
                return true;
        }
        return false;
    }

    /**
     * Clears the old fullscreen flag, lets content draw behind the system bars, keeps the status
     * bar, and hides navigation until the user swipes it back in temporarily.
     */
    public static void enterImmersiveMode(Activity act) {
        Window window = act.getWindow();
        window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        WindowCompat.setDecorFitsSystemWindows(window, false);
        WindowInsetsControllerCompat controller = WindowCompat.getInsetsController(window, window.getDecorView());
        if (controller != null) {
            controller.show(WindowInsetsCompat.Type.statusBars());
            controller.hide(WindowInsetsCompat.Type.navigationBars());
            controller.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
        }
    }

    /**
     * Samples 500 random pixels; one that is neither opaque black nor fully transparent returns
     * false. A near-black pixel such as 0xFF010101 therefore counts as not black. A null bitmap
     * counts as black.
     */
    public static boolean isBlackImage(Bitmap bmp) {
        if (bmp == null) return true;
        Random random = new Random();
        int baseColor;
        for (int i = 0; i < 500; i++) {
            baseColor = bmp.getPixel(random.nextInt(bmp.getWidth()), random.nextInt(bmp.getHeight()));
            if (baseColor != Color.BLACK && baseColor != Color.TRANSPARENT)
                return false;
        }
        return true;
    }

    /**
     * Opens the default gallery app through a selector intent. NEW_TASK lets this start from a
     * non-Activity context.
     */
    void launchGallery(Context ctx) {
        ctx.startActivity(Intent.makeMainSelectorActivity(Intent.ACTION_MAIN, Intent.CATEGORY_APP_GALLERY).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    /**
     * Reads every persisted setting into the statics. It needs appContext from getInstance and
     * returns without changes if the preferences can't be opened. The order matters: versionCode
     * and runCount must be loaded before the upgrade check below adjusts them.
     */
    void loadSettings() {
        SharedPreferences prefs = null;
        try {
            prefs = PreferenceManager.getDefaultSharedPreferences(appContext);
        }
        catch (Exception e) {
            return;
        }
        needFirstSettings = prefs.getBoolean("NEED_FIRST_SETTINGS", true);
        needPermissionDialog = prefs.getBoolean("NEED_PERMISSION_DIALOG", false);
        zoom = prefs.getInt("ZOOM", 50);
        // Always reset to the midpoint, whatever saveSettings stored.
        exposure = 50;
        autoFocus = prefs.getBoolean("AUTO_FOCUS", autoFocus);
        screenBright = prefs.getInt("SCREEN_BRIGHT", screenBright);
        afterFocus = prefs.getInt("AFTER_FOCUS", 1);
        volumeUpSave = prefs.getBoolean("VOLUME_UP_SAVE", true);
        volumeDownFunction = prefs.getInt("VOLUME_DOWN_FUNCTION", 0);
        startWithMagnifier = prefs.getBoolean("START_WITH_MAGNIFIER", true);
        hideSystemButtons = prefs.getBoolean("HIDE_SYSTEM_BUTTONS", false);
        runCount = prefs.getInt("RUN_COUNT", 0);
        Log.d("COZYMAG", "RUN_COUNT = " + runCount);
        gaveStarFlag = prefs.getBoolean("GAVE_STAR_FLAG", false);
        savedValidId = prefs.getString("SAVED_VALID_ID", "");
        versionCode = prefs.getInt("VERSION_CODE", 0);
        previousRunningDate = prefs.getString("PREVIOUS_RUNNING_DATE", "2019-01-01");
        rightCameraButton = prefs.getBoolean("RIGHT_CAMERA_BUTTON", rightCameraButton);
        rotateCamera180 = prefs.getBoolean("ROTATE_CAMERA_180", rotateCamera180);
        // Settings stored by a version older than 105: mark the upgrade and cap the run count
        if (versionCode != getVersionCode(appContext) && versionCode < 105) {
            MagnifierHelper.upgradedFromOld = true;
            if (versionCode != 0 && runCount > 5)
                runCount = 5;
        }
        String lastTimeString = prefs.getString("LAST_TIME", "");
        try {
            // parseDate already falls back to the current time, so the catch here is reached only
            // by unexpected failures.
            lastTime = parseDate(lastTimeString);
        }
        catch (Exception ex) {
            lastTime = new Date();
        }
        fullScreenHelpShown = prefs.getBoolean("FULL_SCREEN_HELP_SHOWN", fullScreenHelpShown);
        cameraPermissionFails = prefs.getInt("CAMERA_PERMISSION_FAIL_COUNT", cameraPermissionFails);
        storagePermissionFails = prefs.getInt("STORAGE_PERMISSION_FAIL_COUNT", storagePermissionFails);
        askReviewShown = prefs.getBoolean("ASK_REVIEW_SHOWN", askReviewShown);
        totalUsageTime = prefs.getLong("TOTAL_USAGE_TIME", totalUsageTime);
    }

    /**
     * Shows menuView as a full-width popup at the top of referenceView, highlights the label for
     * sourceMode, and wires every mode button to one listener. The chosen mode's code goes to
     * listener.onAction, and the menu then closes.
     */
    void showModeMenu(final Activity activity, final View menuView, View referenceView, final TextView label, int sourceMode, final ActionListener listener) {
        if (menuView == null) return;
        final ImageButton closeButton = menuView.findViewById(R.id.mode_close);
        final ImageButton magnifierMode = menuView.findViewById(R.id.mode_magnifier);
        final ImageButton bwMode = menuView.findViewById(R.id.mode_bw);
        final ImageButton reverseScanMode = menuView.findViewById(R.id.mode_reverse);
        final ImageButton nightMode = menuView.findViewById(R.id.mode_night);
        final ImageButton colorInversionMode = menuView.findViewById(R.id.mode_color_inversion);
        final ImageButton dichromacyPMode = menuView.findViewById(R.id.mode_dichromacy_p);
        final ImageButton dichromacyDMode = menuView.findViewById(R.id.mode_dichromacy_d);
        final ImageButton dichromacyTMode = menuView.findViewById(R.id.mode_dichromacy_t);
        // Clears every label's highlight first so that only the current mode is highlighted after
        // the switch; codes outside the switch leave all labels plain.
        menuView.findViewById(R.id.mode_magnifier_text).setBackgroundColor(0);
        menuView.findViewById(R.id.mode_bw_text).setBackgroundColor(0);
        menuView.findViewById(R.id.mode_reverse_text).setBackgroundColor(0);
        menuView.findViewById(R.id.mode_night_text).setBackgroundColor(0);
        menuView.findViewById(R.id.mode_color_inversion_text).setBackgroundColor(0);
        menuView.findViewById(R.id.mode_dichromacy_p_text).setBackgroundColor(0);
        menuView.findViewById(R.id.mode_dichromacy_d_text).setBackgroundColor(0);
        menuView.findViewById(R.id.mode_dichromacy_t_text).setBackgroundColor(0);
        switch (sourceMode) {
            case 9:
                menuView.findViewById(R.id.mode_dichromacy_p_text).setBackgroundResource(R.drawable.my_rounded_button);
                break;
            case 10:
                menuView.findViewById(R.id.mode_dichromacy_d_text).setBackgroundResource(R.drawable.my_rounded_button);
                break;
            case 11:
                menuView.findViewById(R.id.mode_dichromacy_t_text).setBackgroundResource(R.drawable.my_rounded_button);
                break;
            case 4:
                menuView.findViewById(R.id.mode_color_inversion_text).setBackgroundResource(R.drawable.my_rounded_button);
                break;
            case 3:
                menuView.findViewById(R.id.mode_night_text).setBackgroundResource(R.drawable.my_rounded_button);
                break;
            case 2:
                menuView.findViewById(R.id.mode_reverse_text).setBackgroundResource(R.drawable.my_rounded_button);
                break;
            case 1:
                menuView.findViewById(R.id.mode_bw_text).setBackgroundResource(R.drawable.my_rounded_button);
                break;
            case 0:
                menuView.findViewById(R.id.mode_magnifier_text).setBackgroundResource(R.drawable.my_rounded_button);
                break;
        }
        // Each call starts from orientation as the old value, with nowLandscape false, so the
        // icons are held at 90 degrees in landscape and upright in portrait.
        rotateView(menuView.findViewById(R.id.mode_bw), orientation, false);
        rotateView(menuView.findViewById(R.id.mode_night), orientation, false);
        rotateView(menuView.findViewById(R.id.mode_magnifier), orientation, false);
        rotateView(menuView.findViewById(R.id.mode_reverse), orientation, false);
        rotateView(menuView.findViewById(R.id.mode_color_inversion), orientation, false);
        rotateView(menuView.findViewById(R.id.mode_dichromacy_p), orientation, false);
        rotateView(menuView.findViewById(R.id.mode_dichromacy_d), orientation, false);
        rotateView(menuView.findViewById(R.id.mode_dichromacy_t), orientation, false);

        // A view can have only one parent. Detaching it lets the same menuView be reused by a new
        // PopupWindow each time the menu opens.
        if (menuView.getParent() != null)
            ((ViewGroup) menuView.getParent()).removeView(menuView);
        // Focusable, so it takes touch and key input; its height follows referenceView's current
        // layout.
        final PopupWindow menu = new PopupWindow(menuView, ViewGroup.LayoutParams.MATCH_PARENT, referenceView.getHeight(), true);
        menu.setClippingEnabled(false);

        menu.showAtLocation(referenceView, Gravity.TOP, 0, yOffset);

        // One listener serves every button. Close dismisses without calling listener. Every other
        // button maps its id to a mode code, with the magnifier staying at the initial 0, and
        // shows a label: 800 ms for simple modes, 3000 ms when the shaking hint is appended.
        View.OnClickListener modeClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Animation menuAnimation = new ScaleAnimation(0.8f, 1.0f, 0.8f, 1.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                menuAnimation.setDuration(200);

                int id = v.getId();
                if (id == R.id.mode_close) {
                    menu.dismiss();
                    return;
                }
                int mode = 0;
                if (id == R.id.mode_magnifier) {
                    MagnifierHelper.showFadingText(label, activity.getString(R.string.mode_magnifier), 800);
                }
                else if (id == R.id.mode_bw) {
                    mode = 1;
                    MagnifierHelper.showFadingText(label, activity.getString(R.string.mode_bw), 800);
                }
                else if (id == R.id.mode_reverse) {
                    mode = 2;
                    MagnifierHelper.showFadingText(label, activity.getString(R.string.mode_reverse) + "\n" +
                            activity.getString(R.string.shaking_info), 3000);
                }
                else if (id == R.id.mode_night) {
                    mode = 3;
                    MagnifierHelper.showFadingText(label, activity.getString(R.string.mode_night), 800);
                }
                else if (id == R.id.mode_color_inversion) {
                    mode = 4;
                    MagnifierHelper.showFadingText(label, activity.getString(R.string.mode_color_inversion), 800);
                }
                else if (id == R.id.mode_dichromacy_p) {
                    mode = 9;
                    MagnifierHelper.showFadingText(label, activity.getString(R.string.mode_dichromacy_p) + "\n" +
                            activity.getString(R.string.shaking_info), 3000);
                }
                else if (id == R.id.mode_dichromacy_d) {
                    mode = 10;
                    MagnifierHelper.showFadingText(label, activity.getString(R.string.mode_dichromacy_d) + "\n" +
                            activity.getString(R.string.shaking_info), 3000);
                }
                else if (id == R.id.mode_dichromacy_t) {
                    mode = 11;
                    MagnifierHelper.showFadingText(label, activity.getString(R.string.mode_dichromacy_t) + "\n" +
                            activity.getString(R.string.shaking_info), 3000);
                }
                // The listener is called before the menu closes, so it runs while the popup is
                // still showing.
                listener.onAction(mode);
                menu.dismiss();
            }
        };
        closeButton.setOnClickListener(modeClickListener);
        magnifierMode.setOnClickListener(modeClickListener);
        bwMode.setOnClickListener(modeClickListener);
        reverseScanMode.setOnClickListener(modeClickListener);
        nightMode.setOnClickListener(modeClickListener);
        colorInversionMode.setOnClickListener(modeClickListener);
        dichromacyPMode.setOnClickListener(modeClickListener);
        dichromacyDMode.setOnClickListener(modeClickListener);
        dichromacyTMode.setOnClickListener(modeClickListener);
    }

    /**
     * Same rounding as contextDpToPx but with the singleton's application context, so getInstance
     * must have run.
     */
    public int dpToPx(float dpValue) {
        float scale = appContext.getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }

    /**
     * Replies through replyHandler with what set to typeForFinished, and obj holding the newest
     * visible file name in cameraDir or null. Exactly one message is sent on every path. Without
     * storage permission the reply goes out at once from the calling thread; otherwise it comes
     * from a worker thread.
     */
    void fetchLastThumbName(Context ctx, final Handler replyHandler, final int typeForFinished) {
        final Message msg = Message.obtain();
        msg.what = typeForFinished;
        msg.obj = null;
        if (!hasStoragePermission(ctx)) {
            replyHandler.sendMessage(msg);
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                Log.d("COZYMAG", "Start of getLastThumbName() Thread");
                try {
                    File dir = new File(MagnifierHelper.cameraDir);
                    if (!dir.exists()) {
                        replyHandler.sendMessage(msg);
                        return;
                    }
                    String[] list = dir.list();
                    if (list == null || list.length < 1) {
                        replyHandler.sendMessage(msg);
                        return;
                    }
                    fileCount = list.length;
                    // Reverses String.compareTo, so names sort from greatest to least. Names from
                    // buildFileName start with "CM" followed by the date, so within a century the
                    // first entry is the newest capture.
                    final Comparator reverseOrder = new Comparator() {
                        public int reverseCompare(String objectA, String objectB) {
                            return objectA.compareTo(objectB) * -1;
                        }

                        @Override
                        public int compare(Object o1, Object o2) {
                            return reverseCompare((String) o1, (String) o2);
                        }
                    };
                    Arrays.sort(list, reverseOrder);
                    // '.' sorts below letters and digits, so hidden entries such as .cache and
                    // .asked end up last. list[0] starts with '.' only when every entry is hidden,
                    // and then no name is reported.
                    if (list[0].startsWith(".")) {
                        msg.obj = null;
                        replyHandler.sendMessage(msg);
                        return;
                    }
                    msg.obj = list[0];
                    replyHandler.sendMessage(msg);
                }
                catch (Exception e) {
                    msg.obj = null;
                    replyHandler.sendMessage(msg);
                }
            }
        }).start();
    }

    // Full initialization.
    public void initDirectories() {
        // Passes no handler, so nothing is notified when the background work ends.
        initDirectories(null, -1);
    }

    public void initDirectories(final Handler doneHandler, final int doneMsg) {
        // Set synchronously, before the worker starts, so thumbnail paths are usable as soon as
        // this method returns.
        thumbnailDir = appContext.getApplicationInfo().dataDir + "/.thumbnails";
        Log.d("COZYMAG", "mSaveThumbPath(dataDir) = " + thumbnailDir);
        // Creates cameraDir and thumbnailDir and empties or creates cacheDir on a worker thread.
        // If a handler is given, doneMsg is sent once on every exit path, failures included, so it
        // signals that the work finished, not that it succeeded.
        new Thread(new Runnable() {
            @Override
            public void run() {
                Log.d("COZYMAG", "Start of initDirectory()");
                String state = Environment.getExternalStorageState();
                // Read-only media still counts as available; only other storage states stop the
                // setup early.
                if (!Environment.MEDIA_MOUNTED.equals(state) && !Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
                    if (doneHandler != null)
                        doneHandler.sendEmptyMessage(doneMsg);
                    return;
                }
                try {
                    File dir = new File(cameraDir);
                    // The result of mkdirs is not checked. Only a thrown exception stops the
                    // setup, so a folder that could not be created goes unnoticed here.
                    if (!dir.exists())
                        dir.mkdirs();
                }
                catch (Exception e) {
                    if (doneHandler != null)
                        doneHandler.sendEmptyMessage(doneMsg);
                    return;
                }

                try {
                    File dir2 = new File(thumbnailDir);
                    if (!dir2.exists())
                        dir2.mkdirs();
                }
                catch (Exception e) {
                    Log.d("COZYMAG", "1 : " + stackTraceToString(e));
                    if (doneHandler != null)
                        doneHandler.sendEmptyMessage(doneMsg);
                    return;
                }

                // Clearing removes share files from earlier runs. A failure here is only logged
                // and still ends with the normal done message.
                try {
                    File dir3 = new File(cacheDir);
                    if (dir3.exists())
                        MagnifierHelper.clearDirectory(dir3);
                    else
                        dir3.mkdirs();
                }
                catch (Exception e) {
                    Log.d("COZYMAG", "2 : " + stackTraceToString(e));
                }
                Log.d("COZYMAG", "End of initDirectory()");
                if (doneHandler != null)
                    doneHandler.sendEmptyMessage(doneMsg);
            }
        }).start();
    }

    /**
     * Records the screen size flags and whether the manufacturer is Google, and marks the instance
     * initialized before the key check, so that flag is set on both exits. The key check then sets
     * the static hasPermanentMenuKey.
     */
    void detectDevice(Context context) {
        tabletLayout = MagnifierHelper.isTabletLayout(context);
        largeScreen = MagnifierHelper.isLargeScreen(context);
        String manufacturer = Build.MANUFACTURER;
        manufacturer = manufacturer.toUpperCase();
        Log.d("COZYMAG", "MANUFACTURER : " + manufacturer);
        if (manufacturer.equalsIgnoreCase("GOOGLE"))
            googleDevice = true;
        initialized = true;
        boolean hasBackKey = KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_BACK);
        boolean hasHomeKey = KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_HOME);

        // Both hardware Back and Home, or a permanent menu key, yield false. Any other
        // combination, such as a device with only on-screen keys, yields true.
        if (hasBackKey && hasHomeKey || ViewConfiguration.get(context).hasPermanentMenuKey()) {
            hasPermanentMenuKey = false;
            return;
        }
        hasPermanentMenuKey = true;
    }
}
