/*
 * Lets the web page turn Wi-Fi notifications on and off and store their settings. These settings
 * live in a private SharedPreferences file that the other classes in the package share. Each
 * annotated method reads its options JSON, writes preferences, and then sends either a success
 * callback or a fail callback under the caller's callbackId. setScan also starts or stops the
 * periodic kick: JobScheduler on API 21 and above, or the shared Timer below that. It also
 * registers or unregisters the Wi-Fi receiver. setService stores the background-scan flag and the
 * notification text, which LocalNotificationService later reads, and then broadcasts to
 * WifiReceiver.
 */
package com.fenletia.jfw.wifilocalnotification;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import com.fenletia.jfw.MyApplication;
import com.fenletia.jfw.WifiReceiver;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import jp.co.seltazo.html5app.WebActivity;
import jp.co.seltazo.html5app.applican.api.ApplicanAPI;
import jp.co.seltazo.html5app.applican.api.annotation.ApplicanClass;
import jp.co.seltazo.html5app.applican.api.annotation.ApplicanMethod;
import jp.co.seltazo.html5app.common.Conf;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@ApplicanClass("applican.wifilocalnotification")
public class APCWifiLocalNotification extends ApplicanAPI {

    private static final String TAG = APCWifiLocalNotification.class.getSimpleName();

    /**
     * Result codes for the numeric fail callback; setSSID and setNotifyData send
     * INVALID_PARAMETERS when their option is missing or has the wrong type.
     */
    private static final int WIFILOCALNOTIFICATION_NO_ERROR = 0;
    private static final int WIFILOCALNOTIFICATION_NOT_INITIALIZED = 1;
    private static final int WIFILOCALNOTIFICATION_INVALID_PARAMETERS = 2;
    private static final int WIFILOCALNOTIFICATION_NOT_SUPPORTED = 3;
    private static final boolean DEBUG = false;

    /**
     * Keys read from the incoming options object; they differ from the preference keys the values
     * are saved under.
     */
    private static final String OPTIONS_KEY_ENABLE = "enable";
    private static final String OPTIONS_KEY_SSID = "ssid";
    private static final String OPTIONS_KEY_NOTIFY = "notifyData";
    private static final String OPTIONS_KEY_NOTIFICATION_COUNT = "notificationCount";
    private static final String OPTIONS_KEY_NOTIFY_TITLE = "notify_title";
    private static final String OPTIONS_KEY_NOTIFY_MESSAGE = "notify_message";

    private MyApplication _app;

    private WifiReceiver _receiver;

    private SharedPreferences sharedPreferences;

    /**
     * Public so LocalNotificationService can read the stored title and message from the same
     * preferences file.
     */
    public static final String PREF_KEY_IS_BACKGROUND_SCAN = "isBackgroundScan";
    public static final String PREF_KEY_NOTIFY_TITLE = "notifyTitle";
    public static final String PREF_KEY_NOTIFY_MESSAGE = "notifyMessage";


    public APCWifiLocalNotification(MyApplication app, WebActivity activity) {
        super(activity);
        _app = app;
    }

    /**
     * No setup is done here; the callback succeeds at once and the options are ignored.
     */
    @ApplicanMethod("init")
    public void init(JSONObject options, Integer callbackId) {
        sendSuccessCallback(callbackId);
    }

    @ApplicanMethod("setSSID")
    public void setSSID(JSONObject options, Integer callbackId) {
        String ssid;
        List<String> ssidList = new ArrayList<>();

        try {
            // org.json getString turns a non-string value into its JSON text, so an array option
            // arrives as text such as ["a","b"] and is parsed again below.
            ssid = options.getString(OPTIONS_KEY_SSID);
        } catch (JSONException e) {
            errorLog(e.getLocalizedMessage());
            sendFailCallback(callbackId, WIFILOCALNOTIFICATION_INVALID_PARAMETERS);
            return;
        }

        log("set SSID=" + ssid);

        //array or single

        try {
            // is array
            JSONArray jsonArray = new JSONArray(ssid);
            // Text that is not a JSON array throws and takes the single-value path. For example,
            // "home-ap" becomes one entry, while ["a","b"] gives two entries. An empty "[]" gives
            // an empty list.
            for (int i=0; i < jsonArray.length(); i++) {
                ssidList.add(jsonArray.getString(i));
            }
        } catch (JSONException e) {
            // is single
            errorLog("is Single ssid");
            // Wrapped in a mutable list, so "home-ap" becomes ["home-ap"].
            ssidList = new ArrayList<>(Collections.singletonList(ssid));
        }

        log("list=" + ssidList.toString() + ",count=" + ssidList.size());


        // JSON array text, e.g. [a, b] becomes "[\"a\",\"b\"]"; WifiReceiver parses it back.
        String strSave = new JSONArray(ssidList).toString();

        // apply() updates the in-memory preferences at once and writes to disk later, so the
        // success callback can go out before the write ends.
        SharedPreferences.Editor editor = getSharedPreferences().edit();
        editor.putString(Conf.PREFERENCE_KEY_SSID, strSave);
        editor.apply();

        sendSuccessCallback(callbackId);
    }

    @ApplicanMethod("setNotifyData")
    public void setNotifyData(JSONObject options, Integer callbackId) {
        JSONArray jsonArray;

        try {
            // getJSONArray accepts only a real array; an array sent as a string fails here with
            // INVALID_PARAMETERS.
            jsonArray = options.getJSONArray(OPTIONS_KEY_NOTIFY);
        } catch (JSONException e) {
            errorLog(e.getLocalizedMessage());
            sendFailCallback(callbackId, WIFILOCALNOTIFICATION_INVALID_PARAMETERS);
            return;
        }

        SharedPreferences.Editor editor = getSharedPreferences().edit();
        // The whole array is replaced on each call, not merged.
        editor.putString(Conf.PREFERENCE_KEY_NOTIFY, jsonArray.toString());
        editor.apply();


        sendSuccessCallback(callbackId);
    }

    @ApplicanMethod("setScan")
    public void setScan(JSONObject options, Integer callbackId) {
        try {
            // A missing key, or a value that is not a boolean or a "true"/"false" string, throws
            // and is reported with the exception message.
            boolean isEnable = options.getBoolean(OPTIONS_KEY_ENABLE);
            SharedPreferences.Editor editor = getSharedPreferences().edit();
            // The flag is saved before the kicker changes, so if a later step throws, the stored
            // value is still the requested one while the caller gets a failure.
            editor.putBoolean(Conf.PREFERENCE_KEY_NOTICE_ACTIVATION, isEnable);
            editor.apply();

            if (isEnable) {
                // on
                _app.registerWifiReceiver();

                // Cancel comes before schedule so only one kicker runs. The job reuses its id, and
                // the timer gets a fresh Timer instead of stacking a second task on the old one.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    // SDK21以上ではJobServiceでタイマー処理
                    LocalNotificationJobService.cancel(_app);
                    LocalNotificationJobService.schedule(_app);
                } else {
                    // TimerTaskでタイマー処理
                    LocalNotificationTimer timer = LocalNotificationTimer.getInstance();
                    timer.cancelTimer();
                    timer.setTimer(_app);
                }
            } else {
                // off
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    LocalNotificationJobService.cancel(_app);
                } else {
                    LocalNotificationTimer.getInstance().cancelTimer();
                }
                // The kick sources are stopped first, then the receiver is removed; this is the
                // reverse of the enable order.
                _app.unregisterWifiReceiver();
            }
        } catch (JSONException e) {
            // Unlike setSSID, failures here pass the exception message instead of a numeric code.
            sendFailCallback(callbackId, e.getLocalizedMessage(), true);
            errorLog(e.getLocalizedMessage());
            return;
        } catch (IllegalArgumentException e) {
            sendFailCallback(callbackId, e.getLocalizedMessage(), true);
            errorLog(e.getLocalizedMessage());
            return;
        }

        sendSuccessCallback(callbackId);
    }

    @ApplicanMethod("setNotificationCount")
    public void setNotificationCount(JSONObject options, Integer callbackId) {
        int count;

        try {
            // If the key is absent, the count is 1. getInt coerces numbers and numeric strings, so
            // 2.9 or "2.9" is stored as 2. No range check is made.
            if (options.has(OPTIONS_KEY_NOTIFICATION_COUNT)) {
                count = options.getInt(OPTIONS_KEY_NOTIFICATION_COUNT);
            } else {
                count = 1;
            }
            SharedPreferences.Editor editor = getSharedPreferences().edit();
            editor.putInt(Conf.PREFERENCE_KEY_NOTIFICATION_COUNT, count);
            editor.apply();
        } catch (JSONException e) {
            sendFailCallback(callbackId, e.getLocalizedMessage(), true);
            errorLog(e.getLocalizedMessage());
            return;
        }

        sendSuccessCallback(callbackId);
    }

    @ApplicanMethod("setService")
    public void setService(JSONObject options, Integer callbackId) {

        try {
            // enable is required; title and message default to "", which LocalNotificationService
            // replaces with its own defaults.
            boolean isBackgroundScan = options.getBoolean(OPTIONS_KEY_ENABLE);

            String title = "";
            String message = "";

            if (options.has(OPTIONS_KEY_NOTIFY_TITLE)) {
                title = options.getString(OPTIONS_KEY_NOTIFY_TITLE);
            }
            if (options.has(OPTIONS_KEY_NOTIFY_MESSAGE)) {
                message = options.getString(OPTIONS_KEY_NOTIFY_MESSAGE);
            }

            // All three values go through one editor, so readers never see a new flag paired with
            // old text.
            SharedPreferences.Editor editor = getSharedPreferences().edit();
            editor.putBoolean(PREF_KEY_IS_BACKGROUND_SCAN, isBackgroundScan);
            editor.putString(PREF_KEY_NOTIFY_TITLE, title);
            editor.putString(PREF_KEY_NOTIFY_MESSAGE, message);
            editor.apply();
            // WifiReceiver starts or stops LocalNotificationService by the stored flag.
            _app.sendBroadcast(new Intent(WifiReceiver.ACTION_START_SERVICE, null, _app, WifiReceiver.class));

        } catch (JSONException e) {
            sendFailCallback(callbackId, e.getLocalizedMessage(), true);
            errorLog(e.getLocalizedMessage());
            return;
        } catch (Exception e) {
            sendFailCallback(callbackId, e.getLocalizedMessage(), true);
            errorLog(e.getLocalizedMessage());
            return;
        }

        sendSuccessCallback(callbackId);
    }

    /**
     * Created lazily from the web activity and cached. The file name matches the one
     * LocalNotificationService opens, so both sides see the same values.
     */
    private SharedPreferences getSharedPreferences() {
        if (sharedPreferences == null) {
            sharedPreferences = getWebActivity().getSharedPreferences(Conf.PREFERENCE_NAME_WIFI_LOCAL_NOTIFICATION,Context.MODE_PRIVATE);
        }
        return sharedPreferences;
    }

    /**
     * for Log
     * @param message
     */
    private void errorLog(String message) {
    }

    private void log(String message) {
    }

}
