/*
 * Turns a page call into a saved alarm record plus an AlarmManager wake-up alarm, replacing any
 * earlier record and alarm with the same alertId, and answers the page through the base class
 * callbacks.
 */
package jp.co.seltazo.html5app.applican.api;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;

import com.fenletia.jfw.NotificationReceiver;

import jp.co.seltazo.html5app.WebActivity;
import jp.co.seltazo.html5app.applican.api.annotation.ApplicanClass;
import jp.co.seltazo.html5app.applican.api.annotation.ApplicanMethod;
import jp.selmelio.lib.CommonLib;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * ローカル通知: アラームを登録し、NotificationReceiver が読む "localNotification" の一覧に保存する.
 */
@ApplicanClass("applican.localnotification")
public class APCLocalNotification extends ApplicanAPI {

    public APCLocalNotification(WebActivity activity) {
        super(activity);
    }

    /**
     * 通知を予約する. 同じ alertId の予約は置き換える.
     * @param $arguments alertId, fireDate (UNIX 秒), alertBody, uri (省略可),
     *        repeatInterval (minute, hour, day, week, month, year; 省略可)
     * @param $context callbackId
     */
    @ApplicanMethod("schedule")
    public void schedule_JSMethod(JSONObject $arguments, Integer $context) {
        WebActivity context = getWebActivity();
        // With no activity the call is dropped, and the page gets no callback.
        if (context == null) {
            return;
        }
        try {
            // alertId, fireDate and alertBody are required. getInt and getString throw when one is
            // missing, and the exception message goes back as a fail callback.
            int alertId = $arguments.getInt("alertId");
            JSONObject alarm = new JSONObject()
                    .put("alertId", alertId)
                    .put("fireDate", $arguments.getInt("fireDate"))
                    .put("alertBody", $arguments.getString("alertBody"))
                    .put("uri", $arguments.optString("uri"))
                    .put("repeatInterval", $arguments.optString("repeatInterval"));

            JSONArray alarms = new JSONArray();
            String saved = CommonLib.loadPreferences(context, "localNotification");
            // loadPreferences returns "" when nothing is saved, so on first use the list starts
            // empty.
            if (saved != null && saved.length() > 0) {
                // Rebuilds the list without this alertId and then appends the new record. For
                // saved ids [1, 2], scheduling id 2 gives [1, new 2]. A saved entry without
                // alertId throws and ends the call.
                JSONArray old = new JSONArray(saved);
                for (int i = 0; i < old.length(); i++) {
                    if (old.getJSONObject(i).getInt("alertId") != alertId) {
                        alarms.put(old.getJSONObject(i));
                    }
                }
            }
            alarms.put(alarm);
            CommonLib.savePreferences(context, "localNotification", alarms.toString());

            Context app = context.getApplicationContext();
            AlarmManager alarmManager = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
            // An intent built for the same alertId is used only to cancel an alarm already set for
            // that id before the new alarm is set.
            PendingIntent old = NotificationReceiver.getPendingAlarmIntent(app, alertId, null, null);
            alarmManager.cancel(old);
            old.cancel();
            // fireDate is in seconds. It is cast to long before multiplying, so values above
            // 2,147,483 do not overflow int. RTC_WAKEUP wakes the device when the alarm fires.
            alarmManager.set(AlarmManager.RTC_WAKEUP, (long) alarm.getInt("fireDate") * 1000, NotificationReceiver
                    .getPendingAlarmIntent(app, alertId, alarm.getString("alertBody"), alarm.getString("uri")));
            sendSuccessCallback($context);
        } catch (JSONException e) {
            sendFailCallback($context, e.getMessage(), true);
        }
    }
}
