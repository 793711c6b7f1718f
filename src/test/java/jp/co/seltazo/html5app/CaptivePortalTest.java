/*
 * Checks that joining a captive Wi-Fi network is handled by its SSID against an ignore list. The
 * join helper fakes a connected Wi-Fi network with the captive-portal capability. It then
 * broadcasts the state change along with a CaptivePortal whose callback records the app's answer,
 * and runs the main looper so receivers react. The test writes the list and turns the checks on
 * first. It then compares an unlisted SSID, which gets no answer and no process binding, with a
 * listed one, which is dismissed and bound.
 */
package jp.co.seltazo.html5app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.CaptivePortal;
import android.net.ConnectivityManager;
import android.net.ICaptivePortal;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.preference.PreferenceManager;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

@RunWith(RobolectricTestRunner.class)
public class CaptivePortalTest {
    /** Joins a captive Wi-Fi network named ssid, as Android's state change broadcast tells it; answers the portal's response. */
    private static int join(Application app, String ssid) {
        // The SSID goes into both the connection info and the scan results, so either source gives
        // the same name.
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        shadowOf(app.getSystemService(WifiManager.class)).setConnectionInfo(info);
        ScanResult spot = new ScanResult();
        spot.SSID = ssid;
        shadowOf(app.getSystemService(WifiManager.class)).setScanResults(List.of(spot));
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        Network network = connectivity.getActiveNetwork();
        NetworkInfo connected = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        shadowOf(connectivity).addNetwork(network, connected);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_CAPTIVE_PORTAL);
        shadowOf(connectivity).setNetworkCapabilities(network, capabilities);

        // The value stays -1 if appResponse is never called, so a return of -1 means the app left
        // the portal alone; a one-element array is used because the anonymous stub can only write
        // through an effectively final variable.
        int[] response = { -1 };
        CaptivePortal portal = new CaptivePortal(new ICaptivePortal.Stub() {
            @Override
            public void appRequest(int request) {
            }

            @Override
            public void appResponse(int code) {
                response[0] = code;
            }
        });
        app.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_NETWORK_INFO, connected)
                .putExtra(ConnectivityManager.EXTRA_CAPTIVE_PORTAL, portal));
        // Idling for zero milliseconds still runs the tasks already queued on the main looper,
        // which is where the broadcast is delivered.
        Page.idle(0);
        return response[0];
    }

    @Test
    public void joiningAListedSsidsPortalDismissesItAndAnUnlistedOneIsLeft() throws Exception {
        WebActivity tab = Page.tab();
        Application app = tab.getApplication();
        // Page.tab() has started the launcher, which unpacks contents/web, so the directory exists
        // for this write; FreeSpot is the only listed SSID.
        FileOutputStream list = new FileOutputStream(new File(app.getFilesDir(), "contents/web/captive_ignore_ssid.xml"));
        list.write("<ssids><ssid>FreeSpot</ssid></ssids>".getBytes());
        list.close();
        // commit() writes synchronously, so the flag is set before the first join.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("captive_check", true).commit();
        Page.call(tab, "applican.wifilocalnotification", "setScan", "{\"enable\":true}", 1);

        assertEquals(-1, join(app, "Cafe"));
        // An unlisted network leaves the process unbound, so getBoundNetworkForProcess stays null.
        assertNull(app.getSystemService(ConnectivityManager.class).getBoundNetworkForProcess());
        assertEquals(CaptivePortal.APP_RETURN_DISMISSED, join(app, "FreeSpot"));
        // After dismissing the portal, the process is bound to the network that join made active.
        assertEquals(app.getSystemService(ConnectivityManager.class).getActiveNetwork(),
                app.getSystemService(ConnectivityManager.class).getBoundNetworkForProcess());
    }
}
