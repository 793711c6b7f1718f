/*
 * Reacts to Wi-Fi and app broadcasts: on a Wi-Fi state change or a kick broadcast it passes a
 * 30-second guard kept in shared preferences, loads the target SSID list and the notify entries,
 * and requests a Wi-Fi scan. The scan listener needs an active Wi-Fi network. It posts any target
 * networks found to a server URL as JSON, then tells the user about the first notify entry whose
 * SSID was heard with RSSI above -80: a dialog if the app is in the foreground, a system
 * notification otherwise. An hourly count limits these alerts. onReceive must set mContext before
 * any helper runs, and checkReceiveTime loads the mSharedPreferences that setData, checkCount and
 * setNotificationCount use without a null check. Other actions start or stop the background
 * service, forward a stop request to the listener, or register the receiver again after boot.
 */
package com.fenletia.jfw;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;

import com.fenletia.jfw.wifilocalnotification.APCWifiLocalNotification;
import com.fenletia.jfw.wifilocalnotification.LocalNotificationJobService;
import com.fenletia.jfw.wifilocalnotification.LocalNotificationService;

import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import jp.co.seltazo.html5app.Utilities;
import jp.co.seltazo.html5app.WebActivity;
import jp.co.seltazo.html5app.common.Conf;
import jp.co.seltazo.html5app.common.SystemController;
import jp.selmelio.lib.CommonLib;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fields such as mSendTime and mAlertDialog last only while the same instance keeps receiving
 * broadcasts, for example the one held by WifiReceiverRegister; values that must survive are
 * written to shared preferences.
 */
public class WifiReceiver extends BroadcastReceiver {

    private static final String TAG = "WifiReceiver";

    /**
     * Resolves to "WifiReceiver.ActionStartService"; onReceive handles it by starting or stopping
     * LocalNotificationService.
     */
    public static final String ACTION_START_SERVICE = TAG + ".ActionStartService";

    /**
     * log writes nothing while this is false.
     */
    private final boolean DEBUG = false;

    /**
     * In seconds; checkReceiveTime ignores broadcasts that come less than this long after the
     * stored state-change time.
     */
    private static final int NOTIFICATION_GUARD_SECOND = 30; // 通知重複ガード期間

    /**
     * In seconds; once this long has passed since the first alert of a window, checkCount refills
     * the remaining count.
     */
    private static final int RESET_REMIND_COUNT_SECOND = 3600; // カウントリセット期間

    /**
     * Loaded lazily by checkReceiveTime, which must run before setData, checkSSID's listener or
     * checkCount.
     */
    private SharedPreferences mSharedPreferences;
    /**
     * Set again on every onReceive; every helper, including the asynchronous scan and HTTP
     * callbacks, reads it.
     */
    private Context mContext;

    /**
     * Text and URL of the notify entry that matched the last scan; both are null when no entry
     * matched.
     */
    private String mText;
    private String mUrl;

    /**
     * Milliseconds since the epoch of the last broadcast that passed the guard, mirrored in
     * PREFERENCE_KEY_STATE_CHANGED_TIME.
     */
    private long mStateChangedTime;
    /**
     * Alerts allowed per window, read from preferences with a default of 1.
     */
    private int mNotificationCount;
    /**
     * Alerts left in the current window, persisted by setNotificationCount.
     */
    private int mNotificationCountRemaining;
    /**
     * Time of the first alert in the current window in ms; 0 means it has not been loaded or no
     * alert was ever sent.
     */
    private long mSendTime;
    /**
     * Kept so checkCount can skip an alert while a dialog is still on screen.
     */
    private AlertDialog mAlertDialog;
    /**
     * Raw JSON array of entries with "ssid", "text" and "url" keys, read from preferences on every
     * setData.
     */
    private String mNotifyData;
    /**
     * SSIDs whose scan results are reported to the server; required to be non-empty before a scan
     * is requested.
     */
    private List<String> mLogTargetSSIDArray;
    /**
     * Called when the stop-service broadcast arrives; set through WifiReceiverRegister.
     */
    private WifiReceiverListener mListener;

    // Notification click listener
    public interface WifiReceiverListener {
        public void onClickNotification();
    }

    // Listener setter
    public void setListener(WifiReceiverListener listener) {
        mListener = listener;
    }

    /**
     * mContext stays null until the first broadcast, so helpers may only run from onReceive.
     */
    public WifiReceiver() {
        mContext = null;
    }

    /**
     * Actions this receiver is registered for. The kick action is added from API 21 and the
     * captive portal action from API 23; the stop-service action always.
     */
    public static List<String> getWifiReceiverFilters() {
        // ACTION_BOOT_COMPLETED and ACTION_START_SERVICE are not in this list, so a receiver
        // registered with it alone never gets those two actions.
        List<String> filters = new ArrayList<>();
        filters.add(WifiManager.NETWORK_STATE_CHANGED_ACTION);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // アプリ起動状態でのWiFi通知用
            filters.add(LocalNotificationService.NOTIFICATION_KICK_ACTION);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // キャプティブ検出通知用
            filters.add(ConnectivityManager.ACTION_CAPTIVE_PORTAL_SIGN_IN);
        }
        filters.add(ACTION_STOP_SERVICE);
        return filters;
    }

    /** The broadcast that the service's notification sends to stop the service. */
    public static PendingIntent getStopServiceIntent(Context context) {
        // setPackage keeps the broadcast inside this app; FLAG_CANCEL_CURRENT cancels any earlier
        // PendingIntent with request code 16 and creates a new one.
        Intent intent = new Intent(ACTION_STOP_SERVICE).setPackage(context.getPackageName());
        return PendingIntent.getBroadcast(context, REQUEST_STOPSERVICE, intent, PendingIntent.FLAG_CANCEL_CURRENT);
    }

    @Override
    public void onReceive(Context context, Intent intent) {

            // Must come first, because checkReceiveTime and the other helpers read mContext rather
            // than the parameter.
            mContext = context;
            String action = intent.getAction();
            // A null action becomes "" so the equals calls below cannot throw, and no branch
            // matches.
            if (action == null) {
                action = "";
            }

            // A state change runs both the throttled SSID check and the captive-portal check; the
            // kick action runs only the throttled check.
            if (action.equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {
                checkReceiveTime();
                CaptivePortalProcessing.checkCaptivePortal(context, intent);
            } else if (action.equals(LocalNotificationService.NOTIFICATION_KICK_ACTION)) {
                checkReceiveTime();
            } else if (action.equals(ACTION_START_SERVICE)) {
                // Service開始時
                executeBackgroundService(context);
            } else if( action.equals(ACTION_STOP_SERVICE) ) {
                // Service停止時
                stopService();
            } else if( action.equals(Intent.ACTION_BOOT_COMPLETED) ) {
                // デバイス起動完了時
                executeBootCompletedAction(context);
            } else if( action.equals(ConnectivityManager.ACTION_CAPTIVE_PORTAL_SIGN_IN) ) {
                // キャプティブポータル検出時
                CaptivePortalProcessing.checkCaptivePortal(context, intent);
            }

            log("action = " + action);

    }

    /**
     * The service is not stopped here; the request only goes to the listener, and nothing happens
     * when no listener is set.
     */
    private void stopService() {

        log("StopService");

        // 「設定する」押下時の処理呼び出し
        if( mListener != null ) {
            mListener.onClickNotification();
        }

    }

    /**
     * デバイス起動時の処理
     * @param context コンテキスト
     */
    private void executeBootCompletedAction(Context context) {

        // 通知設定が有効の場合、Bootcompletedの処理を行う
        SharedPreferences preferences =
                mContext.getSharedPreferences(Conf.PREFERENCE_NAME_WIFI_LOCAL_NOTIFICATION, Context.MODE_PRIVATE);
        // Both flags default to false, so a device where the user never set them falls into the
        // unregister branch.
        boolean noticeActivation = preferences.getBoolean(Conf.PREFERENCE_KEY_NOTICE_ACTIVATION, Boolean.FALSE);
        boolean isBackgroundScan = preferences.getBoolean(APCWifiLocalNotification.PREF_KEY_IS_BACKGROUND_SCAN,Boolean.FALSE);

        // The receiver is registered only when notices are on and background scanning is on;
        // otherwise it is unregistered, which is harmless if it was never registered.
        if( noticeActivation && isBackgroundScan ) {
            // registerBackgroundReceiver unregisters first, so repeated boot broadcasts do not
            // register the receiver twice.
            WifiReceiverRegister.getInstance().registerBackgroundReceiver(context, WifiReceiver.getWifiReceiverFilters());
        } else {
            // 未設定・非バックグランド動作の場合は明示的に解除
            WifiReceiverRegister.getInstance().unregisterReceiver(context);
        }

    }

    /**
     * backgroundでの動作の為のforegroundのServiceを開始する
     * @param context
     */
    private void executeBackgroundService(Context context) {

        // Serviceの開始または停止
        Intent serviceIntent = new Intent(context, LocalNotificationService.class);
        // Reads the same preference file as checkReceiveTime, through the application context.
        SharedPreferences preferences =
                context.getApplicationContext().getSharedPreferences(Conf.PREFERENCE_NAME_WIFI_LOCAL_NOTIFICATION, Context.MODE_PRIVATE);
        boolean isBackgroundScan = preferences.getBoolean(APCWifiLocalNotification.PREF_KEY_IS_BACKGROUND_SCAN,Boolean.FALSE);
        // With background scanning off, the service is stopped; on API 21 and later its scheduled
        // job is cancelled as well.
        if( !isBackgroundScan ) {
            // Serviceを停止
            context.getApplicationContext().stopService(serviceIntent);
            if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ) {
                // Serviceと同じようにBackgroundは停止
                LocalNotificationJobService.cancel( context );
            }
        } else {
            // Serviceを開始
            if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ) {
                // From API 26 a background start must go through startForegroundService, and the
                // service is then expected to call startForeground soon.
                context.getApplicationContext().startForegroundService( serviceIntent );
            } else {
                context.getApplicationContext().startService( serviceIntent );
            }
        }
    }

    /*
     * 受信タイミング処理
     */
    private void checkReceiveTime() {

        // 受信タイミングチェック
        if (mSharedPreferences == null) {
            // Created once per instance and reused by setData, checkCount and
            // setNotificationCount.
            mSharedPreferences = mContext.getSharedPreferences(
                    Conf.PREFERENCE_NAME_WIFI_LOCAL_NOTIFICATION,
                    Context.MODE_PRIVATE);
        }
        Date date = new Date(System.currentTimeMillis());
        // 0 means no broadcast has ever passed the guard.
        mStateChangedTime = mSharedPreferences.getLong(
                Conf.PREFERENCE_KEY_STATE_CHANGED_TIME, 0);
        // The first broadcast stores now and runs setData at once; interval below then computes 0,
        // so setData does not run twice.
        if (mStateChangedTime == 0) {
            mStateChangedTime = date.getTime();
            mSharedPreferences.edit()
                    .putLong(Conf.PREFERENCE_KEY_STATE_CHANGED_TIME,
                            mStateChangedTime).apply();
            setData();
        }
        // Whole seconds, rounded down. Example: stored 12:00:00.000 and now 12:00:29.900 gives 29,
        // so the broadcast is ignored; at 12:00:30.000 it gives 30 and passes. The stored time
        // moves only when a broadcast passes, so broadcasts every 10 s lead to at most one check
        // about every 30 s.
        long interval = (date.getTime() - mStateChangedTime) / 1000;
        log("interval:" + interval + " of 30.");
        if (interval >= NOTIFICATION_GUARD_SECOND) {
            mStateChangedTime = date.getTime();
            mSharedPreferences.edit()
                    .putLong(Conf.PREFERENCE_KEY_STATE_CHANGED_TIME,
                            mStateChangedTime).apply();
            setData();
        }

    }

    /**
     * Action for the stop-service broadcast and the request code of its PendingIntent.
     */
    private static final String ACTION_STOP_SERVICE = "broadcastAction.stopService";
    private static final int REQUEST_STOPSERVICE = 16;

    /*
     * 保存データ設定
     */
    private void setData() {
        // With notices off nothing goes further: no scan, no server report and no alert.
        if (!mSharedPreferences.getBoolean(
                Conf.PREFERENCE_KEY_NOTICE_ACTIVATION, false)) {
            log("notification is disable.");
            return;
        }
        // Reread on every pass, so a changed limit takes effect on the next scan.
        mNotificationCount = mSharedPreferences.getInt(
                Conf.PREFERENCE_KEY_NOTIFICATION_COUNT, 1);

        // 比較用SSID取得
        String sSsid = mSharedPreferences.getString(Conf.PREFERENCE_KEY_SSID, null);

        // The SSID list is a JSON array of strings. When the stored value is missing, empty or
        // fails to parse, the previous in-memory list is kept.
        if (sSsid != null && sSsid.length() > 0) {
            try {
                // 比較用SSID取得
                JSONArray ja = new JSONArray(sSsid);
                if (mLogTargetSSIDArray == null) {
                    mLogTargetSSIDArray = new ArrayList<>();
                }
                // Cleared before refilling so SSIDs removed from preferences are no longer
                // reported.
                mLogTargetSSIDArray.clear();
                for (int i = 0; i < ja.length(); i++) {
                    mLogTargetSSIDArray.add(ja.getString(i));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // Read every time, so a list the page changed is used at once.
        mNotifyData = mSharedPreferences.getString(
                Conf.PREFERENCE_KEY_NOTIFY, null);

        // Defaults to 0; checkCount refills it when no send time is stored or an hour has passed.
        mNotificationCountRemaining = mSharedPreferences.getInt(
                Conf.PREFERENCE_KEY_NOTIFICATION_COUNT_REMAINING, 0);

        // 対象SSIDチェック
        checkSSID();

    }

    private void setNotificationCount() {
        // Called after each dialog or notification; the new value is persisted so later instances
        // see it.
        mNotificationCountRemaining -= 1;
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putInt(Conf.PREFERENCE_KEY_NOTIFICATION_COUNT_REMAINING,
                mNotificationCountRemaining);
        editor.apply();
    }

    /*
     * SSIDチェック
     */
    private void checkSSID() {
        // Both lists are required: with no target SSIDs no scan runs and no alert appears, even
        // when notify entries exist.
        if (mNotifyData == null) {
            errorLog("Notify data does not exist.");
            return;
        }
        if (mLogTargetSSIDArray == null || mLogTargetSSIDArray.size() <= 0) {
            errorLog("Send log SSID data does not exist.");
            return;
        }
        // The scan is asynchronous; results arrive in onCompleteListener.
        WifiScan.requestScan(mContext, onCompleteListener);
    }

    final WifiScan.OnCompleteListener onCompleteListener = new WifiScan.OnCompleteListener() {
        @Override
        public void onSuccess(List<ScanResult> scanResults) {

            // Results are used only while the active network is Wi-Fi; otherwise nothing is
            // reported or shown.
            ConnectivityManager connectivityManager = (ConnectivityManager) mContext.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            if ( null == connectivityManager ) {
                return;
            }

            // From API 29 the Wi-Fi check uses NetworkCapabilities of the active network; older
            // versions use NetworkInfo's type.
            if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ) {
                // API 29からの仕様
                NetworkCapabilities capabilities = connectivityManager.getNetworkCapabilities(connectivityManager.getActiveNetwork());
                if ( null == capabilities || !capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ) {
                    return;
                }
            } else {
                NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
                if (activeNetwork == null || activeNetwork.getType() != ConnectivityManager.TYPE_WIFI) {
                    // 未接続まは無線接続ではない場合は処理しない
                    return;
                }
            }

            List<String> ssids = new ArrayList<>();
            List<ScanResult> detectedWifiResult = new ArrayList<>();
            // Each result is checked twice: target SSIDs are collected at any signal level for the
            // server report, and only SSIDs stronger than -80 dBm can trigger an alert. For
            // example, -79 counts and -80 does not.
            for( ScanResult result : scanResults) {
                if (mLogTargetSSIDArray.contains(result.SSID)) {
                    detectedWifiResult.add(result);
                }
                if ( result.level > -80 ) {
                    // RSSIが-80以下の物は通知対象外
                    ssids.add(result.SSID);
                }
            }

            // 対象SSIDを送信
            if( detectedWifiResult.size() > 0 ) {
                // The report is sent only when at least one target SSID was seen.
                sendNetworkList(detectedWifiResult);
            }

            try {
                // Each element is read as a string and parsed again as an object.
                JSONArray ja = new JSONArray(mNotifyData);

                for (int j = 0; j < ja.length(); j++) {
                    JSONObject jo = new JSONObject(ja.getString(j));
                    // Entries are tried in array order and the first whose SSID was heard wins; a
                    // missing "ssid", "text" or "url" key throws and ends the loop through the
                    // catch below.
                    if (ssids.contains(jo.getString("ssid"))) {
                        mText = jo.getString("text");
                        mUrl = jo.getString("url");

                        // 送信カウントチェック
                        checkCount();
                        break;
                    } else {
                        // Keeps mText and mUrl null while no entry has matched, so a failed pass
                        // leaves no stale text behind.
                        mText = null;
                        mUrl = null;
                    }
                }

            } catch (final JSONException e) {
                errorLog(e.toString());
            }

        }

        @Override
        public void onFailure(WifiScan.WifiScanError error, List<ScanResult> scanResults) {
            // After a scan that did not start or did not update, the cached results from WifiScan
            // are still used; INVALID_WIFI_MANAGER and DISABLE_WIFI_SETTING do nothing.
            switch(error) {

                case SCAN_NOT_STARTED:
                case FAILED_SCAN:
                    if( scanResults != null ) {
                        onSuccess(scanResults);
                    }
                    break;

            }
        }
    };

    /*
     * 送信カウントチェック
     */
    private void checkCount() {
        Date date = new Date(System.currentTimeMillis());
        long nowTime = date.getTime();
        // The send time is cached in the field and read from preferences only while the field is
        // 0.
        if (mSendTime == 0) {
            mSendTime = mSharedPreferences.getLong(
                    Conf.PREFERENCE_KEY_SEND_TIME, 0);
        }
        // No alert was ever sent, so the full allowance is granted.
        if (mSendTime == 0) {
            mNotificationCountRemaining = mNotificationCount;
            log("Set notification count. [" + mNotificationCountRemaining + "]");
        }

        // With mSendTime still 0 this is the seconds since the epoch, which is always over an
        // hour, so the reset below also applies.
        long interval = (nowTime - mSendTime) / 1000;
        log(interval + " seconds passed since first notice.");

        // Example with a count of 3: alerts at 10:00, 10:05 and 10:10 bring the remainder from 3
        // to 0, alerts before 11:00 are cancelled, and at 11:00 or later it refills to 3 and a new
        // window starts.
        if (interval >= RESET_REMIND_COUNT_SECOND) {
            mNotificationCountRemaining = mNotificationCount;
            log("Set time elapsed. / Reset notification count.");
        }

        if ((mNotificationCountRemaining) > 0) {

            log("Notification count remaining: ["
                    + mNotificationCountRemaining + "]");

            ActivityManager activityManager = (ActivityManager) mContext
                    .getSystemService(Context.ACTIVITY_SERVICE);
            // Returning here uses up no alert.
            if (activityManager == null) {
                return;
            }
            SystemController systemController = SystemController.getInstance();
            MyApplication myApplication = MyApplication.getInstance();
            // The app counts as foreground only when the application object exists, the main
            // activity is set in SystemController and the application reports foreground.
            if (myApplication != null
                    && systemController.main != null
                    && myApplication.isForeground()) {
                // Foreground
                // ダイアローグ表示中は何もしない
                if (mAlertDialog != null && mAlertDialog.isShowing()) {
                    // Returns before the count is decremented, so an alert skipped for an open
                    // dialog is not counted.
                    return;
                }
                showDialog();
            } else {
                // Background
                sendNotification();
            }

            // 1回目の通知の場合
            if (mNotificationCountRemaining == mNotificationCount) {
                date = new Date(System.currentTimeMillis());
                mSendTime = date.getTime();

                SharedPreferences.Editor editor = mSharedPreferences.edit();
                editor.putLong(Conf.PREFERENCE_KEY_SEND_TIME, date.getTime());
                editor.apply();
                log("First notification.");
            }
            // Runs after both the dialog and the notification paths.
            setNotificationCount();

        } else {
            log("Notification canceled.");
        }
        return;

    }

    /*
     * ステータス通知
     */
    private static final int NOTIFICATION_ID = 2000;

    private static final String CHANNEL_ID = "channelId2";

    private static final String CHANNEL_NAME = "Notification";

    private void sendNotification() {

        log("sendNotification text=" + mText + ",url=" + mUrl);

        Intent notificationIntent = new Intent(mContext, MainActivity.class);
        // CLEAR_TOP brings an existing MainActivity to the top instead of stacking a second one;
        // the extras tell it that it was opened from this notification.
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        notificationIntent.putExtra("start_param", "FromNotification");
        if( mUrl != null && !mUrl.isEmpty() ) {
            // Added only when the matched entry has a non-empty URL; it is parsed and rebuilt
            // before it is stored.
            notificationIntent.putExtra("url", Uri.parse(mUrl).buildUpon().build().toString());
        }

        PendingIntent pendingIntent =
                PendingIntent.getActivity(
                        mContext,
                        NOTIFICATION_ID,
                        notificationIntent,
                        PendingIntent.FLAG_CANCEL_CURRENT
                );

        Utilities.sendNotification(
                mContext.getApplicationContext(),
                NOTIFICATION_ID,
                CHANNEL_NAME,
                CHANNEL_ID,
                mContext.getString(R.string.app_name),
                mText,
                pendingIntent,
                Utilities.NOTIFICATION_LEVEL_HIGH
        );
    }

    /*
     * ダイアログ表示
     */
    private void showDialog() {
        log("showDialog");
        // Shown on the main activity held by SystemController, which checkCount has already
        // checked for null.
        final jp.co.seltazo.html5app.MainActivity main = SystemController.getInstance().main;
        AlertDialog.Builder builder = new AlertDialog.Builder(main);
        builder.setTitle(mContext.getString(R.string.app_name));
        builder.setMessage(mText);
        builder.setPositiveButton(
                mContext.getResources()
                        .getString(R.string.LabelButtonYes),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Yes clears the stored dialog, switches to tab 0 and opens the entry's
                        // URL there when one is set.
                        mAlertDialog = null;
                        if( mUrl != null && !mUrl.isEmpty() ) {
                            WebActivity webActivity0 = main.getTabActivity(0);
                            main.tabSelect(0);
                            webActivity0.openUrl(mUrl);
                        }
                    }
                });
        builder.setNegativeButton(
                mContext.getResources()
                        .getString(R.string.LabelButtonCancel),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mAlertDialog.dismiss();
                    }
                });
        // Kept so the next checkCount can tell that the dialog is still showing.
        mAlertDialog = builder.create();
        mAlertDialog.show();
    }

    /*
     * 送信SSID一覧を送信
     */
    private void sendNetworkList(List<ScanResult> targetSSIDList) {

        SharedPreferences userSettingPref =
                mContext.getApplicationContext().getSharedPreferences(
                        Conf.PREFERENCE_NAME_USER_SETTING,
                        Context.MODE_PRIVATE
                );
        // An empty service code is sent as JSON null below.
        String sServiceCode = userSettingPref.getString("service", "");

        Date date = new Date();
        Locale locale = Locale.getDefault();
        // Local time in the default locale, with no time-zone suffix.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", locale);
        String dateStr = sdf.format(date);

        String uuid = CommonLib.loadPreferences(mContext, "uuid");

        /* parameter用JSONObject作成 */
        JSONArray probeArray = new JSONArray();
        for (ScanResult scanResult : targetSSIDList) {
            // Each target result gives its SSID, BSSID and signal level; a result that fails to
            // serialize is skipped.
            try {
                JSONObject obj = new JSONObject()
                        .put("ssid", scanResult.SSID)
                        .put("bssid", scanResult.BSSID)
                        .put("rssi", scanResult.level);
                probeArray.put(obj);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        JSONObject commonObject = null;

        try {
            // Device and app data shared by every report; "version" is always sent as an empty
            // string.
            commonObject = new JSONObject()
                    .put("device", getDeviceNameByUA())
                    .put("sent_at", dateStr)
                    .put("os", "Android")
                    .put("os_version", Build.VERSION.RELEASE)
                    .put("tlang", locale.toString())
                    .put("app_version", Conf.APPLICAN_VER)
                    .put("version", "");

            // service must be empty or an integer string. Empty is sent as JSON null.
            JSONObject parameter = new JSONObject()
                    .put("probes", probeArray)
                    .put("nest", 2)
                    .put("common", commonObject)
                    .put("service", (sServiceCode.isEmpty() ? JSONObject.NULL : Integer.valueOf(sServiceCode)))
                    .put("online", isOnline() ? 1 : 0)
                    .put("date", dateStr)
                    .put("uuid", uuid)
                    .put("lat","")
                    .put("lng","");

            // The body has the form {"probe": {"probes": [...], "common": {...}, ...}}.
            JSONObject probeObj = new JSONObject()
                    .put("probe", parameter);
            request(probeObj.toString());

        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    private String getDeviceNameByUA() {
        // "sp" when the system HTTP user agent contains "Android", otherwise "other".
        return System.getProperty("http.agent").contains("Android") ?
                "sp" : "other";
    }

    private boolean isOnline() {

        boolean online = false;

        ConnectivityManager connectivityManager =
                (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        if( null == connectivityManager ) {
            return online;
        }

        // From API 29 "online" means the active network has the internet capability; before that,
        // that the active network is connected. No connectivity manager or no active network gives
        // false.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {

            NetworkCapabilities capabilities = connectivityManager.getNetworkCapabilities(connectivityManager.getActiveNetwork());
            if ( null == capabilities ) {
                return online;
            }

            return capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);

        } else {

            // 普遍の接続チェック
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
            if (networkInfo != null && networkInfo.isConnected()) {
                online = true;
            }
            return online;

        }

    }

    /*
     * 通信実行
     */
    private void request(String parameter) {
        log("parameter: " + parameter);

        SharedPreferences pref = mContext.getSharedPreferences("jcwlog", Context.MODE_PRIVATE);

        // The endpoint comes from the "jcwlog" preference file; with no stored URL no request is
        // made.
        String serverUrl = pref.getString("serverURL", "");
        if ( serverUrl.equals("") ) {
            errorLog("server url error");
            return;
        }
        // Runs the POST off the calling thread; the result code, or -1, is not used further.
        new AsyncTask<Void, Void, Integer>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
            }

            @Override
            protected Integer doInBackground(Void... voids) {

                try {
                    URL url = new URL(serverUrl);
                    byte[] bytes = parameter.getBytes("UTF-8");

                    final HttpURLConnection con = (HttpURLConnection) url.openConnection();

                    con.setRequestProperty("Accept", "application/json");
                    con.setRequestProperty("Content-Type", "application/json");
                    // The length is taken from the UTF-8 bytes of the body.
                    con.setRequestProperty("Content-Length", String.valueOf(bytes.length));

                    con.setRequestMethod("POST");
                    con.setDoInput(true);
                    con.setDoOutput(true);

                    OutputStream os = con.getOutputStream();
                    PrintWriter writer = new PrintWriter(os);
                    writer.print(parameter);
                    // Closing the writer flushes the body before the response code is read.
                    writer.close();

                    // Sends the request and blocks until the response status arrives.
                    final int code = con.getResponseCode();
                    final String message = con.getResponseMessage();

                    String msg = String.format( Locale.getDefault(), "%s,%d,%s" ,parameter, code, message );
                    log(msg);

                    con.disconnect();
                    return code;

                } catch (Exception e) {
                    errorLog( e.getMessage() );
                }


                // Returned after any exception, including a malformed URL or a network failure.
                return -1;
            }

            @Override
            protected void onPostExecute(Integer integer) {
                super.onPostExecute(integer);
            }
        }.execute(null, null, null);

    }

    /*
     * ログ出力(通常)
     */
    private void log(final String text) {
        // Writes through the application's log only when DEBUG is true and the application object
        // exists.
        if (DEBUG) {
            MyApplication application = MyApplication.getInstance();
            if (application == null) {
                return;
            }
            application.log(TAG + ":" + text);
        }
    }

    /*
     * ログ出力(エラー)
     */
    private void errorLog(final String text) {
    }

}
