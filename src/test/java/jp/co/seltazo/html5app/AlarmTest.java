package jp.co.seltazo.html5app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.fenletia.jfw.NotificationReceiver;

import java.util.List;

import jp.selmelio.lib.CommonLib;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class AlarmTest {
    @Test
    public void anAlarmNotifiesRearmsRepeatsAndPrunesTheList() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        int now = (int) (System.currentTimeMillis() / 1000);
        CommonLib.savePreferences(app, "localNotification", "["
                + "{\"alertId\":1,\"fireDate\":" + (now - 5) + ",\"repeatInterval\":\"\",\"alertBody\":\"Hello\",\"uri\":\"\"},"
                + "{\"alertId\":2,\"fireDate\":" + (now - 5400) + ",\"repeatInterval\":\"hour\",\"alertBody\":\"Hourly\",\"uri\":\"\"},"
                + "{\"alertId\":3,\"fireDate\":" + (now + 3600) + ",\"repeatInterval\":\"\",\"alertBody\":\"Later\",\"uri\":\"\"},"
                + "{\"alertId\":4,\"fireDate\":" + (now - 60) + ",\"repeatInterval\":\"\",\"alertBody\":\"Missed\",\"uri\":\"\"}]");

        app.sendBroadcast(new Intent(app, NotificationReceiver.class)
                .putExtra("alertId", 1).putExtra("alertBody", "Hello").putExtra("uri", "local://sale.html"));
        Page.idle(0);

        List<Notification> shown = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
        assertEquals(1, shown.size());
        assertEquals("Hello", shadowOf(shown.get(0)).getContentText().toString());
        Intent tap = shadowOf(shown.get(0).contentIntent).getSavedIntent();
        assertEquals("FromNotification", tap.getStringExtra("start_param"));
        assertEquals("local://sale.html", tap.getStringExtra("url"));

        ShadowAlarmManager.ScheduledAlarm rearmed = shadowOf(app.getSystemService(AlarmManager.class)).getNextScheduledAlarm();
        assertEquals((now - 5400 + 7200) * 1000L, rearmed.triggerAtTime);
        JSONArray kept = new JSONArray(CommonLib.loadPreferences(app, "localNotification"));
        assertEquals(2, kept.length());
        assertEquals(2, kept.getJSONObject(0).getInt("alertId"));
        assertEquals(3, kept.getJSONObject(1).getInt("alertId"));
    }
}
