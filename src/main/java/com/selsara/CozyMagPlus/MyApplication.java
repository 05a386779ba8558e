package com.selsara.CozyMagPlus;

import android.app.Application;

/**
 * Settings load once per process, before any activity's onCreate runs.
 */
public class MyApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        // Load settings globally when the application starts
        MagnifierHelper.getInstance(this).loadSettings();
    }
}
