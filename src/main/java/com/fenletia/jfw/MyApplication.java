package com.fenletia.jfw;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.util.Log;

/**
 * Knows whether any of the app's screens is visible, and registers the shared WifiReceiver while
 * the page has Wi-Fi notices switched on.
 */
public class MyApplication extends Application implements Application.ActivityLifecycleCallbacks {

    private static final String TAG = "MyApplication";

    private static MyApplication instance;

    /**
     * Set before the boot receiver starts APCJCWLogService in the foreground.
     */
    public static boolean locationLogBackground = false;

    private int startedActivities;

    public static MyApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        registerActivityLifecycleCallbacks(this);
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
