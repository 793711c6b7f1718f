/*
 * Exercises the Wi-Fi local notification feature through the calls a page makes to
 * applican.wifilocalnotification, then fakes scan results, network transport and the scheduled job
 * to check what a scan leads to. The first test follows three Wi-Fi kicks and one cellular kick: a
 * dialog while the activity is shown, a notification once it is stopped, none past the hourly
 * count, and a probe to a local recording server for each Wi-Fi kick only. The other two follow
 * the foreground service: its notification stops it, its end unregisters the WifiReceiver, and a
 * boot broadcast restores both.
 */
package jp.co.seltazo.html5app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.net.NetworkCapabilities;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;

import com.fenletia.jfw.WifiReceiver;
import com.fenletia.jfw.wifilocalnotification.LocalNotificationJobService;
import com.fenletia.jfw.wifilocalnotification.LocalNotificationService;

import java.util.List;

import localserver.RecordingServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class WifiProximityTest {

    /** The job fires after the 30 s guard: its kick reaches WifiReceiver, which scans. */
    private static void kick(Context app) {
        // Moving the last state change 60 s back puts this kick past the 30 s guard.
        app.getSharedPreferences("wifiLocalNotification", Context.MODE_PRIVATE).edit()
                .putLong("stateChangedTime", System.currentTimeMillis() - 60000).commit();
        // The job service is started directly with null parameters instead of through the
        // scheduler.
        Robolectric.setupService(LocalNotificationJobService.class).onStartJob(null);
        Page.idle(0);
    }

    @Test
    public void aKickScansPostsTheProbeAndNotifiesAtMostTheCountAnHour() throws Exception {
        MainActivity main = Page.start();
        WebActivity tab = main.getTabActivity(0);
        Context app = main.getApplication();
        // Listens on port 18083; the probe check below expects each received entry to be the
        // request path, a space and the JSON body.
        RecordingServer log = new RecordingServer(18083, null); // JCW_LOG_URL
        try {
            // Stored as the string "12"; the probe is expected to carry it as the number 12.
            app.getSharedPreferences("USER_SETTING", Context.MODE_PRIVATE).edit().putString("service", "12").commit();
            System.setProperty("http.agent", "Dalvik/2.1.0 (Linux; U; Android 15)");
            Page.call(tab, "applican.wifilocalnotification", "setSSID", "{\"ssid\":\"office\"}", 1);
            Page.call(tab, "applican.wifilocalnotification", "setNotifyData",
                    "{\"notifyData\":[{\"ssid\":\"office\",\"text\":\"Welcome\",\"url\":\"local://hello.html\"}]}", 2);
            // Two notices an hour: the first two kicks below show one each and the third shows
            // none.
            Page.call(tab, "applican.wifilocalnotification", "setNotificationCount", "{\"notificationCount\":2}", 3);
            Page.call(tab, "applican.wifilocalnotification", "setScan", "{\"enable\":true}", 4);
            assertEquals(256, app.getSystemService(JobScheduler.class).getAllPendingJobs().get(0).getId());

            WifiManager wifi = app.getSystemService(WifiManager.class);
            ScanResult office = new ScanResult();
            office.SSID = "office";
            office.BSSID = "00:11:22:33:44:55";
            office.level = -50;
            shadowOf(wifi).setScanResults(List.of(office));
            // Wi-Fi with internet, so each kick below sends a probe; the cellular kick at the end
            // sends none.
            Page.network(app, NetworkCapabilities.TRANSPORT_WIFI, NetworkCapabilities.NET_CAPABILITY_INTERNET);

            // While the activity is in front, the notice comes as an alert dialog with the notify
            // text.
            kick(app);
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals("Welcome", shadowOf(dialog).getMessage().toString());
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            Page.idle(0);
            assertEquals("file://" + app.getFilesDir() + "/contents/web/hello.html", Page.last(tab));
            // The probe does not arrive within the call, so the test waits for it.
            Page.until(() -> !log.received.isEmpty(), "no probe");
            assertTrue(log.received.get(0), log.received.get(0).matches(
                    "/log \\{\"probe\":\\{\"probes\":\\[\\{\"ssid\":\"office\",\"bssid\":\"00:11:22:33:44:55\",\"rssi\":-50}].*\"service\":12,.*"));

            Page.call(tab, "applican.wifilocalnotification", "setNotifyData",
                    "{\"notifyData\":[{\"ssid\":\"office\",\"text\":\"Welcome back\",\"url\":\"local://hello.html\"}]}", 5);
            // Pausing and stopping the launched activity puts the app in the background, so the
            // next kick posts notification 2000 instead of a dialog.
            Page.launcher.pause().stop();
            NotificationManager notifications = app.getSystemService(NotificationManager.class);
            kick(app);
            assertEquals("Welcome back", shadowOf(shadowOf(notifications).getNotification(2000)).getContentText().toString());

            // Clearing the shown notification lets the null check see only what the third kick
            // does; with two notices already this hour, it posts none.
            notifications.cancelAll();
            kick(app);
            assertNull(shadowOf(notifications).getNotification(2000));

            Page.until(() -> log.received.size() == 3, "a probe for each kick");
            Page.network(app, NetworkCapabilities.TRANSPORT_CELLULAR, NetworkCapabilities.NET_CAPABILITY_INTERNET);
            kick(app);
            // Leaves time for a late probe before checking that the cellular kick sent none.
            Thread.sleep(500);
            assertEquals(3, log.received.size());
        } finally {
            log.stop();
        }
    }

    @Test
    public void theServiceNotificationStopsTheService() throws Exception {
        MainActivity main = Page.start();
        Context app = main.getApplication();
        WebActivity tab = main.getTabActivity(0);
        Page.call(tab, "applican.wifilocalnotification", "setService", "{\"enable\":true}", 1);
        Page.idle(0);
        // Robolectric only records started services, so the test builds the service from the
        // recorded start intent and runs onCreate and onStartCommand with flags 0 and start id 1.
        ServiceController<LocalNotificationService> controller =
                Robolectric.buildService(LocalNotificationService.class, startedService(app, LocalNotificationService.class)).create().startCommand(0, 1);
        LocalNotificationService service = controller.get();
        // Firing the foreground notification's tap intent is expected to make the service stop
        // itself.
        shadowOf(service).getLastForegroundNotification().contentIntent.send();
        Page.idle(0);
        assertTrue(shadowOf(service).isStoppedBySelf());
        controller.destroy();
        assertTrue(shadowOf(service).isForegroundStopped());
        assertTrue(!wifiReceiverRegistered(app));

        // Turning the service off issues a stopService for it.
        Page.call(tab, "applican.wifilocalnotification", "setService", "{\"enable\":false}", 2);
        Page.idle(0);
        assertEquals(LocalNotificationService.class.getName(), shadowOf((android.app.Application) app).getNextStoppedService().getComponent().getClassName());
    }

    /** The last start of that service. */
    static Intent startedService(Context app, Class<?> service) {
        // Later starts overwrite earlier ones, so the last matching intent wins; intents without a
        // component are skipped, and null comes back when none match.
        Intent last = null;
        for (Intent intent : shadowOf((android.app.Application) app).getAllStartedServices()) {
            if (intent.getComponent() != null && intent.getComponent().getClassName().equals(service.getName())) {
                last = intent;
            }
        }
        return last;
    }

    private static boolean wifiReceiverRegistered(Context app) {
        // Counts only a WifiReceiver whose filter includes the network-state-changed action; other
        // receivers are ignored.
        return shadowOf((android.app.Application) app).getRegisteredReceivers().stream()
                .anyMatch(r -> r.broadcastReceiver instanceof WifiReceiver && r.intentFilter.hasAction(WifiManager.NETWORK_STATE_CHANGED_ACTION));
    }

    @Test
    public void theBackgroundServiceKeepsTheReceiverAndBootRestoresIt() {
        MainActivity main = Page.start();
        Context app = main.getApplication();
        WebActivity tab = main.getTabActivity(0);
        // A missing enable field fails with the JSON library's message for an absent key, returned
        // through the fail callback with the call's id.
        assertEquals("javascript:applican._failCallback(2,'No value for enable')",
                Page.call(tab, "applican.wifilocalnotification", "setScan", "{}", 2));
        // A non-numeric count fails too; only the fail callback prefix is checked.
        assertTrue(Page.call(tab, "applican.wifilocalnotification", "setNotificationCount", "{\"notificationCount\":\"many\"}", 3)
                .startsWith("javascript:applican._failCallback(3,'"));
        assertEquals("javascript:applican._failCallback(4,'No value for enable')",
                Page.call(tab, "applican.wifilocalnotification", "setService", "{}", 4));
        Page.call(tab, "applican.wifilocalnotification", "setService",
                "{\"enable\":true,\"notify_title\":\"Scanning\"}", 1);
        Page.idle(0);
        Intent started = startedService(app, LocalNotificationService.class);
        LocalNotificationService service = Robolectric.buildService(LocalNotificationService.class, started).create().startCommand(0, 1).get();
        assertEquals("Scanning", shadowOf(shadowOf(service).getLastForegroundNotification()).getContentTitle().toString());
        assertTrue(wifiReceiverRegistered(app));

        service.onDestroy();
        assertTrue(!wifiReceiverRegistered(app));
        // With noticeActivation stored, a boot broadcast is expected to register the receiver and
        // start the service again.
        app.getSharedPreferences("wifiLocalNotification", Context.MODE_PRIVATE).edit().putBoolean("noticeActivation", true).commit();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        Page.idle(0);
        assertTrue(wifiReceiverRegistered(app));
        // Compared by identity: a new start intent was recorded after boot.
        assertTrue(startedService(app, LocalNotificationService.class) != started);
    }
}
