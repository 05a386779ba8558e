/*
 * Shows a splash layout for a second, then opens the magnifier screen, or sooner when the back key
 * is released. On Android 11 and later it reads the navigation bar, status bar and cutout insets
 * into MagnifierHelper offsets and pads the root view with them. It also raises the run count and
 * saves settings before leaving.
 */
package com.selsara.CozyMagPlus;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.view.WindowInsetsCompat;

@SuppressLint("CustomSplashScreen")
public class SplashActivity extends AppCompatActivity {
    private SplashHandler handler;

    /**
     * Runnables posted with postDelayed run on their own and never reach handleMessage; only sent
     * messages do.
     */
    static class SplashHandler extends Handler {

        SplashActivity activity;

        public SplashHandler(SplashActivity activity) {
            this.activity = activity;
        }

        @Override
        public void handleMessage(Message msg) {
            // Drops any queued messages with the same what value.
            this.activity.handler.removeMessages(msg.what);
        }
    }

    private int getSplashDelay() {
        // Splash time in milliseconds.
        return 1000;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.splash); // setcontentview must be before findviewbyid
        View root = findViewById(R.id.splashRoot);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            root.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
                @Override
                public WindowInsets onApplyWindowInsets(View v, WindowInsets insets) {
                    // The navigation bar's bottom inset is stored in xOffset and later becomes the
                    // bottom margin.
                    MagnifierHelper.xOffset = insets.getInsets(WindowInsets.Type.navigationBars()).bottom;
                    int statusBarHeight = insets.getInsets(WindowInsetsCompat.Type.statusBars()).top;
                    int cutoutHeight = insets.getInsets(WindowInsets.Type.displayCutout()).top;
                    Log.d("HANTORM", "Status Bar Height = " + statusBarHeight + ", Display Cut Out Height = " + cutoutHeight);
                    // The larger of the status bar and cutout heights, so content starts below
                    // both.
                    MagnifierHelper.yOffset = Math.max(statusBarHeight, cutoutHeight);

                    ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) root.getLayoutParams();
                    layoutParams.topMargin = MagnifierHelper.yOffset;
                    // With system buttons hidden the bottom margin is left as it is.
                    if (!MagnifierHelper.hideSystemButtons) {
                        layoutParams.bottomMargin = MagnifierHelper.xOffset; // Adjust bottom margin to account for navigation bar
                    }
                    root.setLayoutParams(layoutParams);
                    return insets;
                }
            });
        }

        // Marks a new start, so the run count is checked again elsewhere.
        MagnifierHelper.runCount++;
        MagnifierHelper.runCountChecked = false;
        Log.d("HANTORM", "CozyCommon : mRunCount = " + MagnifierHelper.runCount);

        this.handler = new SplashHandler(this);
        scheduleSplash();
    }

    private void finishSplash() {
        openMainActivity();
    }

    private void scheduleSplash() {
        // The splash ends on its own after the delay unless the back key ends it first.
        this.handler.postDelayed(() -> finishSplash(), getSplashDelay());
    }

    /**
     * This is reached from both the timer and the back key, and cancels the timer, so the main
     * activity opens once. finishAffinity closes the splash, so back from the magnifier leaves
     * the app.
     */
    private void openMainActivity() {
        this.handler.removeCallbacksAndMessages(null);
        MagnifierHelper.splashFinished = true;
        // Settings, including splashFinished, are saved before the splash closes.
        MagnifierHelper.saveSettings(this);
        ActivityCompat.finishAffinity(this);
        Intent intent = new Intent(this, CozyMag.class);
        startActivity(intent);
        overridePendingTransition(R.anim.activity_open_enter, R.anim.activity_close_exit);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Only the back key is handled; any other key returns false and gets the default handling.
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                openMainActivity();
                return true;

            default:
                return false;
        }
    }
}
