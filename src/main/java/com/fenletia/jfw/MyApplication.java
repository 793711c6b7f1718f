/*
 * Holds process-wide state: a static reference to the one Application object, a count of started
 * activities kept by lifecycle callbacks, and a static flag that APCJCWLogService reads. On every
 * process start, onCreate copies the log server URL and the captive-check setting from resources
 * into preferences, so background components can read them without any screen being opened.
 * Registering and removing the Wi-Fi receiver is handed to WifiReceiverRegister.
 */
package com.fenletia.jfw;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;

import jp.co.seltazo.html5app.common.Conf;

/**
 * Knows whether any of the app's screens is visible, and registers the shared WifiReceiver while
 * the page has Wi-Fi notices switched on.
 */
public class MyApplication extends Application implements Application.ActivityLifecycleCallbacks {

    private static final String TAG = "MyApplication";

    /**
     * Null until onCreate runs; getInstance returns this value.
     */
    private static MyApplication instance;

    /**
     * Set before the boot receiver starts APCJCWLogService in the foreground.
     */
    public static boolean locationLogBackground = false;

    /**
     * Goes up on each activity start and down on each stop. When screen A opens screen B, B's
     * start (count 2) comes before A's stop (count 1), so isForeground stays true during the
     * switch.
     */
    private int startedActivities;

    public static MyApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        registerActivityLifecycleCallbacks(this);
        // Settings the log posts and the captive-portal check read, for background starts too.
        getSharedPreferences("jcwlog", MODE_PRIVATE).edit().putString("serverURL", getString(R.string.JCW_LOG_URL)).apply();
        // Boolean.parseBoolean returns true only for "true", ignoring case, so any other resource
        // text stores false.
        PreferenceManager.getDefaultSharedPreferences(this).edit()
                .putBoolean(Conf.PREFERENCE_KEY_CAPTIVE_CHECK, Boolean.parseBoolean(getString(R.string.CAPTIVE_CHECK))).apply();
    }

    public boolean isForeground() {
        return startedActivities > 0;
    }

    public void registerWifiReceiver() {
        WifiReceiverRegister register = WifiReceiverRegister.getInstance();
        register.setApplication(this);
        register.registerForegroundReceiver(this, WifiReceiver.getWifiReceiverFilters());
    }

    public void unregisterWifiReceiver() {
        WifiReceiverRegister.getInstance().unregisterReceiver(this);
    }

    public void log(String msg) {
        Log.d(TAG, msg);
    }

    @Override
    public void onActivityStarted(Activity activity) {
        startedActivities++;
    }

    @Override
    public void onActivityStopped(Activity activity) {
        startedActivities--;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
