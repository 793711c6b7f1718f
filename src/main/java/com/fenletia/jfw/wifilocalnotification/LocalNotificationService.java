/*
 * A started (not bound) service that keeps the Wi-Fi receiver registered while the app runs in the
 * background. On API 26 and above it runs in the foreground. Its minimum-importance notification
 * uses the title and message stored by setService, or built-in defaults, and a tap triggers
 * WifiReceiver's stop intent. The click listener given to WifiReceiverRegister calls stopSelf.
 * Below API 21, when the app is not in the foreground, onCreate starts the shared Timer kicker.
 * onDestroy unregisters the receiver, then either leaves the foreground state or cancels that
 * timer.
 */
package com.fenletia.jfw.wifilocalnotification;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;

import androidx.annotation.Nullable;

import com.fenletia.jfw.MyApplication;
import com.fenletia.jfw.R;
import com.fenletia.jfw.WifiReceiver;
import com.fenletia.jfw.WifiReceiverRegister;

import jp.co.seltazo.html5app.common.Conf;

public class LocalNotificationService extends Service {

    private static final String TAG = LocalNotificationService.class.getSimpleName();
    private static final boolean DEBUG = false;
    /**
     * 10,000 ms; used as the Timer period, the job latency or period, and the job backoff.
     */
    public static final long NOTIFICATION_KICK_INTERVAL = 10 * 1000; // 10秒間隔
    /**
     * Package-qualified action, e.g.
     * "com.fenletia.jfw.wifilocalnotification.LocalNotificationService.NOTIFICATION_KICK".
     */
    public static final String NOTIFICATION_KICK_ACTION = LocalNotificationService.class.getName() + ".NOTIFICATION_KICK";

    // 通知のデフォルト用タイトル・メッセージ
    private static final String DEFAULT_NOTIFICATION_TITLE = "LocalNotification";
    private static final String DEFAULT_NOTIFICATION_MESSAGE = "service is running.";


    /**
     * Holds the shared singleton; used only below API 21.
     */
    private LocalNotificationTimer _timer;

    @Override
    public void onCreate() {
        log("======== onCreate() ========");
        super.onCreate();
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            // No timer is started here while the app is in the foreground.
            if (!MyApplication.getInstance().isForeground()) {
                // バックグラウンド状態の場合
                log("start timer");
                if (_timer == null) {
                    _timer = LocalNotificationTimer.getInstance();
                }
                // Cancelling first discards any Timer that is already running, so a repeated
                // onCreate does not stack a second kick task.
                _timer.cancelTimer();
                _timer.setTimer(this);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        log("======== onStartCommand() ========");
        NotificationManager notificationManager = (NotificationManager) getApplication().getSystemService(NOTIFICATION_SERVICE);
        // Without a NotificationManager the service neither goes to the foreground nor registers
        // the receiver.
        if (notificationManager != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // 8.0以上
                SharedPreferences pref = getApplicationContext().getSharedPreferences(Conf.PREFERENCE_NAME_WIFI_LOCAL_NOTIFICATION, Context.MODE_PRIVATE);
                String notifyTitle = pref.getString(APCWifiLocalNotification.PREF_KEY_NOTIFY_TITLE, "");
                String notifyMessage = pref.getString(APCWifiLocalNotification.PREF_KEY_NOTIFY_MESSAGE, "");
                // Empty or unset text falls back to a default, so a stored title of "" is shown as
                // "LocalNotification".
                if (notifyTitle.isEmpty()) {
                    notifyTitle = DEFAULT_NOTIFICATION_TITLE;
                }
                if (notifyMessage.isEmpty()) {
                    notifyMessage = DEFAULT_NOTIFICATION_MESSAGE;
                }

                // One channel id per package. Creating a channel with an existing id updates its
                // name, so a new title also renames the channel.
                String channelId = this.getPackageName() + "_service_localNotification";
                NotificationChannel channel = new NotificationChannel(channelId, notifyTitle, NotificationManager.IMPORTANCE_MIN);
                channel.setShowBadge(false);
                notificationManager.createNotificationChannel(channel);

                Notification notification = new Notification.Builder(getApplicationContext(), channelId)
                        .setContentTitle(notifyTitle)
                        .setSmallIcon(R.drawable.ic_push)
                        .setContentText(notifyMessage)
                        .setContentIntent(WifiReceiver.getStopServiceIntent(this))
                        .build();
                // Id 1 is reused, so each start replaces the same notification instead of adding
                // another.
                startForeground(1, notification);
            }

            // start register
            WifiReceiverRegister register = WifiReceiverRegister.getInstance();
            // A notification click reaches this service through the listener and stops it.
            register.setWifiReceiverListener(new WifiReceiver.WifiReceiverListener() {
                @Override
                public void onClickNotification() {
                    stopSelf();
                }
            });
            register.registerBackgroundReceiver(this, WifiReceiver.getWifiReceiverFilters());
        }
        return START_NOT_STICKY; // サービス停止時ServiceIntentはcallに再配信しない / 再起動しない
    }

    @Override
    public void onDestroy() {
        log("======== onDestroy() ========");
        WifiReceiverRegister register = WifiReceiverRegister.getInstance();
        // The receiver registered in onStartCommand is removed before the rest of teardown.
        register.unregisterReceiver(this);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // SDK 8.0以上
            stopForeground(true);
        } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            // SDK21より前
            if (_timer == null) {
                // Because the timer is a singleton, this cancels any running kick timer, even one
                // started by setScan.
                _timer = LocalNotificationTimer.getInstance();
            }
            _timer.cancelTimer();
            _timer = null;
        }
        super.onDestroy();
    }

    @Override
    public @Nullable IBinder onBind(Intent intent) {
        // Binding is not supported; the service only runs when started.
        return null;
    }

    private void log(String message) {
    }
}
