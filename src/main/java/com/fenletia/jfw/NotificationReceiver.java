/*
 * Handles local-notification alarms and device boot. On boot it restarts the Wi-Fi scan service
 * and the location log service when their preference flags are set, then re-registers each stored
 * alarm whose time is still ahead. When an alarm fires, it posts a notification, reschedules
 * repeating entries and rewrites the stored list without the entries that are done. Alarms are
 * stored as a JSON array under the "localNotification" preference, each entry with alertId,
 * fireDate in epoch seconds, alertBody and uri. Both paths build their broadcasts with
 * getPendingAlarmIntent.
 */
package com.fenletia.jfw;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.fenletia.jfw.wifilocalnotification.APCWifiLocalNotification;
import com.fenletia.jfw.wifilocalnotification.LocalNotificationService;

import jp.co.seltazo.html5app.Utilities;
import jp.co.seltazo.html5app.common.Conf;
import jp.selmelio.lib.CommonLib;

import org.json.JSONArray;
import org.json.JSONObject;

public class NotificationReceiver extends BroadcastReceiver {

    private final String TAG = NotificationReceiver.class.getSimpleName();

	@Override
	public void onReceive(Context context, Intent intent) {

		String action = intent.getAction();
		// Any other action counts as an alarm firing. This includes the null action of the
		// explicit intent built by getPendingAlarmIntent.
		if (action != null && action.equals(Intent.ACTION_BOOT_COMPLETED)) {
			// 端末が再起動されたとき、アラーム登録されていたら再登録する
            bootCompletedAction(context);
		} else {
			// アラームの時間になったとき通知を出す
            sendNotification(context, intent);
		}
	}

    private void bootCompletedAction(Context context) {
        boolean isBackgroundScan = context.getApplicationContext()
                .getSharedPreferences(Conf.PREFERENCE_NAME_WIFI_LOCAL_NOTIFICATION,
                        Context.MODE_PRIVATE)
                .getBoolean(APCWifiLocalNotification.PREF_KEY_IS_BACKGROUND_SCAN, false);
        if (isBackgroundScan) {
            Intent scanIntent = new Intent(context, LocalNotificationService.class);
            // The service is stopped before being started again, in the foreground on API 26 (O)
            // and above.
            context.stopService(scanIntent);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(scanIntent);
            } else {
                context.startService(scanIntent);
            }
        }
        boolean isBackgroundLocationService = context.getApplicationContext()
                .getSharedPreferences(Conf.PREFERENCE_NAME_APC_JCW_LOCATION_LOG,
                        Context.MODE_PRIVATE)
                .getBoolean("isBackgroundLocationService", false);
        if (isBackgroundLocationService) {

            Intent serviceIntent = new Intent(context, APCJCWLogService.class);
            // The location log service switches to a foreground start only above API 28 (P), while
            // the scan service above switches at API 26. MyApplication.locationLogBackground is
            // set before the start.
            if(Build.VERSION.SDK_INT > Build.VERSION_CODES.P ) {
                MyApplication.locationLogBackground = true;
                context.stopService(serviceIntent);
                context.startForegroundService(serviceIntent);
            } else {
                context.stopService(serviceIntent);
                context.startService(serviceIntent);
            }
        }
        // A reboot clears every alarm, so the stored alarms are registered again.
        try {
            // アラーム情報を取得し、期限が過ぎているものが無いかを取得
            String alarmInfo = CommonLib.loadPreferences(context, "localNotification");
            JSONArray jsonArray = null;
            // Stored text that is empty or cannot be parsed leaves jsonArray null, which ends the
            // boot work at the next check.
            try { jsonArray = new JSONArray(alarmInfo);
            } catch (Exception e) { e.printStackTrace(); }

            if (jsonArray == null) { return; }

            int length = jsonArray.length();
            for (int i = 0; i < length; i++) {
                // A missing key throws JSONException, which the outer catch handles, and that ends
                // the loop for every later entry.
                JSONObject json = jsonArray.getJSONObject(i);
                int alertId = json.getInt("alertId");
                int fireDate = json.getInt("fireDate");

                // 既に登録されているアラームを一旦削除する
                AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                // The lookup uses null extras. This still finds the earlier PendingIntent, because
                // intent matching compares the request code alertId and the target component, not
                // extras. That lets the old alarm be cancelled before it is registered again.
                PendingIntent alarmPendingIntent = getPendingAlarmIntent(context, alertId, null, null);
                if (alarmManager != null) {
                    alarmManager.cancel(alarmPendingIntent);
                }
                alarmPendingIntent.cancel();

                // アラーム時間を過ぎている場合は何もしない
                int now = (int)(System.currentTimeMillis() / 1000);
                // fireDate and now are both epoch seconds, so an alarm whose time is now or past
                // is not registered again.
                if (fireDate <= now) { continue; }
                // アラームの登録
                String alertBody = json.getString("alertBody");
                String uri = json.getString("uri");
                PendingIntent pendingIntent = getPendingAlarmIntent(context, alertId, alertBody, uri);
                // The cast to long comes before the multiply, because fireDate * 1000 in int
                // arithmetic overflows for current epoch seconds.
                long triggerAtMillis = (long) fireDate * 1000;
                if (alarmManager != null) {
                    alarmManager.set(AlarmManager.RTC_WAKEUP, triggerAtMillis, pendingIntent);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

	/**
	 * Posts the notification for the alarm that fired, then rebuilds the stored alarm list from
	 * what is still pending.
	 */
	private void sendNotification(Context context, Intent intent) {

        JSONArray newJSONArray = new JSONArray();

        String alertBody = intent.getStringExtra("alertBody");

        try {
            // Stays 0 if the alertId extra is missing.
            int alertId = 0;

            // now, in epoch seconds, is used as both the notification id and the request code.
            // Alarms firing in different seconds therefore get separate notifications and
            // PendingIntents.
            int now = (int)(System.currentTimeMillis() / 1000);
	
	        Intent notifyIntent = new Intent(context, MainActivity.class);
	        notifyIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            notifyIntent.putExtra("start_param", "FromNotification");
            String url = null;
            try {
                url = intent.getStringExtra("uri");
            } catch (Exception e) {
                e.printStackTrace();
            }
            notifyIntent.putExtra("url", url);
            
            try {
                alertId = intent.getIntExtra("alertId", 0);
	        } catch (Exception e) {
	            e.printStackTrace();
	        }
	        notifyIntent.putExtra("alertId", now);
	        // FLAG_UPDATE_CURRENT puts this intent's extras into any existing PendingIntent with
	        // the same request code.
	        PendingIntent contentIntent = PendingIntent.getActivity(context, now, notifyIntent, PendingIntent.FLAG_UPDATE_CURRENT);
	        Utilities.sendNotification(context, now, "Information", "channel_01", context.getString(R.string.app_name),
                    alertBody, contentIntent, Utilities.NOTIFICATION_LEVEL_HIGH);

            // 保存されているアラーム情報をチェックし、必要な通知を再度設定する
            JSONArray existInfos = null;
            String alarmInfo = CommonLib.loadPreferences(context, "localNotification");

            // If nothing is stored, the rebuild is skipped and the preference is left as it is.
            if (alarmInfo != null && alarmInfo.length() > 0) {
                try { existInfos = new JSONArray(alarmInfo); } catch (Exception e) { e.printStackTrace(); }
            }

            if (existInfos != null) {
                int length = existInfos.length();
                for (int i = 0; i < length; i++) {
                    JSONObject json = existInfos.getJSONObject(i);
                    int aId = json.getInt("alertId");
                    int fireDate = json.getInt("fireDate");
                    // now is read again for each entry, so the checks below compare against the
                    // current second.
                    now = (int)(System.currentTimeMillis() / 1000);
                    boolean isAdd = false;
                    // getString throws when the key is missing, so every stored entry needs a
                    // repeatInterval, possibly empty.
                    String repeatInterval = json.getString("repeatInterval");
                    if (repeatInterval != null && repeatInterval.length() > 0) {
                        // Repeating entries are rescheduled with their own body and URL.
                        // getRepeatTime returns seconds, and the result is converted to
                        // milliseconds below.
                        long triggerTime = CommonLib.getRepeatTime(repeatInterval, fireDate);
                        // A trigger time of zero or less means there is no next occurrence, and
                        // the entry is then handled like a one-time alarm.
                        if (triggerTime > 0) {

                            PendingIntent pendingIntent = getPendingAlarmIntent(context, aId, json.getString("alertBody"), json.getString("uri"));
                            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                            triggerTime = triggerTime * 1000;
                            if (alarmManager != null) {
                                alarmManager.set(AlarmManager.RTC_WAKEUP, triggerTime, pendingIntent);
                            }

                            isAdd = true;
                        }
                    }

                    // An entry is dropped when it is the alarm that just fired or its time has
                    // passed, unless it was rescheduled above. For example, a non-repeating entry
                    // with aId 5 that just fired is dropped, while aId 7 with a future fireDate is
                    // kept.
                    if ((alertId == aId || fireDate <= now) && !isAdd) {
                        // 今送信したお知らせ、または送信済みは保持対象外
                    } else {
                        // 今送信予定のお知らせ以外は保存しておく
                        newJSONArray.put(json);
                    }
                }

                // An empty result is saved as an empty string, which both this method and the boot
                // path treat as having no alarms.
                if (newJSONArray.length() > 0) {
                    CommonLib.savePreferences(context, "localNotification", newJSONArray.toString());
                } else {
                    CommonLib.savePreferences(context, "localNotification", "");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
	}

    /**
     * The request code alertId keeps each alarm's PendingIntent distinct. With flags 0, an
     * existing matching PendingIntent is returned as it is.
     */
    public static PendingIntent getPendingAlarmIntent(Context context, int alertId, String alertBody, String uri) {
        Intent intent = new Intent(context, NotificationReceiver.class);
        intent.putExtra("alertId", alertId);
        intent.putExtra("alertBody", alertBody);
        intent.putExtra("uri", uri);
        return PendingIntent.getBroadcast(context, alertId, intent,0);
    }
}
