/*
 * Drives the page's local-notification bridge. Alarms are scheduled through Page.call, fired
 * through the shadow AlarmManager's pending intents, and then the posted notifications, the list
 * kept in preferences, the rearming of a repeating alarm and the rescheduling after a boot
 * broadcast are checked. One test covers the whole lifecycle, because each step depends on the
 * stored list left by the one before.
 */
package jp.co.seltazo.html5app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import java.util.List;

import jp.selmelio.lib.CommonLib;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class AlarmTest {
    /**
     * Sends the alarm JSON with callback id 1 and returns the javascript: URL that the bridge
     * answered with.
     */
    private static String schedule(WebActivity tab, String alarm) {
        return Page.call(tab, "applican.localnotification", "schedule", alarm, 1);
    }

    /**
     * Finds the scheduled alarm by its trigger time in milliseconds, for example now+60 seconds
     * becomes (now+60)*1000. orElseThrow fails the test when no alarm has that time.
     */
    private static ShadowAlarmManager.ScheduledAlarm alarmAt(Context app, long epochSeconds) {
        return shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms().stream()
                .filter(a -> a.triggerAtTime == epochSeconds * 1000).findFirst().orElseThrow();
    }

    /** Whether a notification with this text is shown (their ids are the second they were posted in). */
    private static boolean shown(Context app, String text) {
        // Compares only the content text, so several notifications can be told apart whatever
        // their ids.
        return shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().stream()
                .anyMatch(notification -> text.equals(shadowOf(notification).getContentText().toString()));
    }

    @Test
    public void thePageSchedulesAlarmsThatNotifyRearmRepeatsAndPruneTheList() throws Exception {
        WebActivity tab = Page.tab();
        Context app = tab.getApplication();
        // Whole epoch seconds, the unit that "fireDate" is given in.
        int now = (int) (System.currentTimeMillis() / 1000);
        assertEquals("javascript:applican._successCallback(1)",
                schedule(tab, "{alertId:1,fireDate:" + (now + 60) + ",alertBody:'Hello',uri:'local://sale.html'}"));
        // Alarm 2 was due 90 minutes ago and repeats hourly, so its next firing is now-5400+7200 =
        // now+1800, which is fired below.
        schedule(tab, "{alertId:2,fireDate:" + (now - 5400) + ",alertBody:'Hourly',repeatInterval:'hour'}");
        schedule(tab, "{alertId:3,fireDate:" + (now + 600) + ",alertBody:'Soon'}");
        schedule(tab, "{alertId:4,fireDate:" + (now - 60) + ",alertBody:'Missed'}");
        // Reusing alertId 3 replaces "Soon" at now+600 with "Later" at now+3600, so the stored
        // list holds ids 1 to 4 only once each.
        schedule(tab, "{alertId:3,fireDate:" + (now + 3600) + ",alertBody:'Later'}");
        // An alarm without alertId is refused with the JSON library's message, and nothing is
        // stored for it.
        assertEquals("javascript:applican._failCallback(1,'No value for alertId')", schedule(tab, "{alertBody:'x'}"));
        assertEquals(4, new JSONArray(CommonLib.loadPreferences(app, "localNotification")).length());

        // Firing alarm 1 shows it and prunes the list. Alarm 1 and the missed, non-repeating alarm
        // 4 are removed, which leaves repeating alarm 2 followed by alarm 3.
        alarmAt(app, now + 60).operation.send();
        Page.idle(0);
        assertTrue(shown(app, "Hello"));
        List<Notification> shown = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
        // Tapping the notification is expected to start a screen with "start_param" set and the
        // alarm's "uri" passed on as "url".
        Intent tap = shadowOf(shown.get(0).contentIntent).getSavedIntent();
        assertEquals("FromNotification", tap.getStringExtra("start_param"));
        assertEquals("local://sale.html", tap.getStringExtra("url"));
        JSONArray kept = new JSONArray(CommonLib.loadPreferences(app, "localNotification"));
        assertEquals(2, kept.length());
        assertEquals(2, kept.getJSONObject(0).getInt("alertId"));
        assertEquals("Later", kept.getJSONObject(1).getString("alertBody"));

        alarmAt(app, now - 5400 + 7200).operation.send();
        Page.idle(0);
        assertTrue(shown(app, "Hourly"));

        AlarmManager alarms = app.getSystemService(AlarmManager.class);
        // After the cancels the alarm manager is empty. The boot broadcast must reschedule from
        // the stored list, so alarm 3 is found again at now+3600.
        shadowOf(alarms).getScheduledAlarms().forEach(alarm -> alarms.cancel(alarm.operation)); // a reboot clears them
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        Page.idle(0);
        alarmAt(app, now + 3600).operation.send();
        Page.idle(0);
        assertTrue(shown(app, "Later"));
    }
}
