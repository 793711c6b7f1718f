/*
 * A started Android service that keeps a private preferences file open, logs Wi-Fi status
 * callbacks and can post a high-priority notification that opens MainActivity. onCreate opens the
 * preferences before any command is handled. onStartCommand only returns START_STICKY, and binding
 * is refused by returning null. Logging goes through log and errorLog, which write only when the
 * compile-time DEBUG flag is true, so with false they print nothing.
 */
package com.fenletia.jfw;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.IBinder;
import android.util.Log;

import java.util.List;

import jp.co.seltazo.html5app.Utilities;

import org.json.JSONException;
import org.json.JSONObject;

public class APCWiFiService extends Service {

    private static final String TAG = "APCWiFiService";

    // 通知の本文
    private String mText;

    // 通知開封時に遷移する URL
    private String mUrl;

    // Preference関連
    private SharedPreferences sharedPreferences;
    private static final String PREFERENCE_NAME_WIFI_LOCATION = "wifiLocationMemo";
    private static final String PREFERENCE_KEY_SSID = "ssid";
    private static final String PREFERENCE_KEY_NOTIFY = "notification";

    private List<String> now_essid;

    private static final boolean DEBUG = false;

    public APCWiFiService() {
    }

    @Override
    public void onCreate() {
        // The handle is taken once per service creation and kept in the field; MODE_PRIVATE limits
        // the file to this app.
        sharedPreferences = getApplicationContext().getSharedPreferences(PREFERENCE_NAME_WIFI_LOCATION, MODE_PRIVATE);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service after killing it, calling
        // onStartCommand again with a null intent.
        return START_STICKY;
    }
    
    /**
     * Both reads sit in one try, so a missing or unconvertible essid throws JSONException before
     * status is read; the error is logged and the method returns.
     */
    public void statusCallBack(JSONObject args) {
        log("StatusCallBack() :: " + args.toString());
        try {
            log("essid:" + args.getString("essid"));
            log("status:" + args.getString("status"));
        } catch (JSONException e) {
            errorLog(e.getLocalizedMessage());
            return;
        }
    }

    private void sendNotification() {
        // 通知
        log("sendNotification text=" + this.mText + ",url=" + this.mUrl);

        Intent intent = new Intent(this, MainActivity.class);
        // CLEAR_TOP closes any activities above an existing MainActivity in the task instead of
        // stacking another copy on top.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("start_param", "FromNotification");

        // The url extra is added only for a non-empty mUrl; buildUpon().build() gives an
        // equivalent Uri, so the extra is the parsed form of the same string.
        if (this.mUrl != null && !this.mUrl.isEmpty()) {
            Uri uri = Uri.parse(this.mUrl);
            uri = uri.buildUpon().build();
            intent.putExtra("url", uri.toString());
        }
        // With request code 1000 and FLAG_UPDATE_CURRENT, a later call reuses the same pending
        // intent and replaces its extras with the new ones.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 1000, intent,PendingIntent.FLAG_UPDATE_CURRENT);

        Utilities.sendNotification(this, 1000, "Information", "channel_01",getString(R.string.app_name), mText, pendingIntent, Utilities.NOTIFICATION_LEVEL_HIGH);
    }

    private void log(String msg) {
        if (DEBUG) {
            Log.d(TAG, "---- ---- "+msg);
        }
    }
    
    private void errorLog(String msg) {
        if (DEBUG) {
            Log.e(TAG, "---- ---- "+msg);
        }
    }
    
}
