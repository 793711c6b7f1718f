/*
 * Checks that log events and location fixes are stored in SQLite tables and later sent or dropped.
 * fix feeds a location to the location manager and runs the looper so listeners see it; rows
 * counts a table's rows through DatabaseHelper. The first test stores an event and a fix with no
 * network set, then resumes the launcher twice on validated Wi-Fi. The first resume has no server
 * on the log port, so the rows stay; the second has one, so both rows are sent and the table
 * empties. The second test checks that the tracking service records fixes only until it is
 * destroyed.
 */
package jp.co.seltazo.html5app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.location.LocationManager;
import android.net.NetworkCapabilities;

import com.fenletia.jfw.APCJCWLogService;
import com.fenletia.jfw.LocationTrackingService;

import localserver.RecordingServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class LocationLogTest {
    private static void fix(Context context, String provider, double lat, double lng) {
        Location location = new Location(provider);
        location.setLatitude(lat);
        location.setLongitude(lng);
        // Each fix is stamped with the current time.
        location.setTime(System.currentTimeMillis());
        shadowOf(context.getSystemService(LocationManager.class)).simulateLocation(location);
        Page.idle(0);
    }

    private static int rows(Context context, String database, String table) {
        // Opens the named database at version 1 through the app's helper; the table name is joined
        // into the SQL as given.
        SQLiteDatabase db = new DatabaseHelper(context, database, 1).getReadableDatabase();
        Cursor cursor = db.rawQuery("select count(*) from " + table, null);
        cursor.moveToFirst();
        int rows = cursor.getInt(0);
        cursor.close();
        db.close();
        return rows;
    }

    @Test
    public void logsKeptOfflineAndLocationRowsAreFlushedOnResume() throws Exception {
        WebActivity tab = Page.tab();
        Application app = tab.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // The event is tracked before any network is declared, and the count below includes it as
        // one of the two kept rows.
        Page.call(tab, "applican.jcwlog", "trackEvent", "{\"name\":\"open\",\"options\":\"{\\\"page\\\":\\\"top\\\"}\"}", 1);
        Robolectric.buildService(APCJCWLogService.class).create().startCommand(0, 1);
        fix(app, LocationManager.GPS_PROVIDER, 35.5, 139.5);
        // The two rows are the tracked event and the GPS fix taken by the log service.
        assertEquals(2, rows(app, "jwclog", "t_log"));

        Page.network(app, NetworkCapabilities.TRANSPORT_WIFI, NetworkCapabilities.NET_CAPABILITY_INTERNET, NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        // Page.launcher is the launcher that Page.tab() started; pausing and resuming it makes the
        // app send the kept rows.
        Page.launcher.pause().resume(); // the log server is not up yet
        // The count staying at 2 shows that rows whose send failed remain in the table.
        Page.until(() -> rows(app, "jwclog", "t_log") == 2, "the logs whose sending failed were not kept");
        RecordingServer log = new RecordingServer(18083, null); // JCW_LOG_URL
        try {
            Page.launcher.pause().resume();
            Page.until(() -> log.received.size() == 2, "the kept logs were not sent");
            assertTrue(log.received.toString(), log.received.contains("/log {\"open\":{\"page\":\"top\"}}"));
            // The location row is sent as an array of objects with lat and lng; further fields are
            // not checked.
            assertTrue(log.received.toString(), log.received.stream().anyMatch(r -> r.startsWith("/log [{\"location\":{\"lat\":35.5,\"lng\":139.5,")));
            // Once both rows are sent, the table is empty.
            assertEquals(0, rows(app, "jwclog", "t_log"));
        } finally {
            log.stop();
        }
    }

    @Test
    public void trackingServiceLogsEachFix() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ServiceController<LocationTrackingService> service = Robolectric.buildService(LocationTrackingService.class).create().startCommand(0, 1);
        Page.idle(0);
        fix(app, LocationManager.GPS_PROVIDER, 35.5, 139.5);
        // The first fix after the service starts gives one row in TMP_LOCATION.
        assertEquals(1, rows(app, "ANALYZER", "TMP_LOCATION"));

        // Runs three minutes of the looper's scheduled work before the service is destroyed.
        Page.idle(3 * 60 * 1000);
        service.destroy();
        fix(app, LocationManager.GPS_PROVIDER, 35.6, 139.6);
        // The fix after destroy adds no row, so the count stays at 1.
        assertEquals(1, rows(app, "ANALYZER", "TMP_LOCATION"));
    }
}
