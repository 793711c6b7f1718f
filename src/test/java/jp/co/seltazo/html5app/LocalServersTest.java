/*
 * Runs the app against local HTTP servers for four flows. These are the contents version check and
 * update, rejection of bad version replies, the debug screen's login and project list, and push
 * token registration with event logging. Server URLs are set through static Conf fields or bridge
 * init params before the calls. Every server is stopped in a finally block, so its port is
 * released even when an assertion fails. Replies come from other threads, so results are awaited
 * with Page.await or Page.until.
 */
package jp.co.seltazo.html5app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.NetworkCapabilities;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import jp.co.seltazo.html5app.common.Conf;
import jp.selmelio.lib.CommonLib;
import localserver.ContentsServer;
import localserver.DeveloperServer;
import localserver.RecordingServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class LocalServersTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /**
     * Serves a one-file web folder whose index.html differs from the packaged one, reporting the
     * given version and app key, and points Conf.ZIP_URL at it; being static, that field keeps
     * this value for later tests in the same process.
     */
    private ContentsServer contentsServer(String appKey, String version) throws Exception {
        File web = temp.newFolder();
        FileOutputStream index = new FileOutputStream(new File(web, "index.html"));
        index.write("<html>v2</html>".getBytes());
        index.close();
        ContentsServer server = new ContentsServer(0, web, version, appKey);
        Conf.ZIP_URL = server.url("/contents");
        return server;
    }

    @Test
    public void contentsUpdateMovesToTheServedVersion() throws Exception {
        WebActivity tab = Page.tab();
        ContentsServer server = contentsServer(Conf.APP_KEY, "2");
        try {
            Page.call(tab, "applican.contents", "getContentsVersion", "{}", 1);
            // The unpacked contents start at version 1 and the server reports version 2.
            Page.await(tab, "javascript:applican._successCallback(1, {localVersion:1,publishedVersion:2});");
            Page.call(tab, "applican.contents", "updateContents", "{}", 2);
            // The event reports the old and new versions, here 1 and 2.
            Page.await(tab, "javascript:applican.event._contentsUpdated(1,2)");
        } finally {
            server.stop();
        }
        // After the update, the stored version and the unpacked index.html both match what the
        // server sent.
        assertEquals("2", CommonLib.loadPreferences(tab, "contents_version"));
        assertEquals("<html>v2</html>", new String(Files.readAllBytes(new File(tab.getFilesDir(), "contents/web/index.html").toPath())));
    }

    @Test
    public void aWrongAppKeyOrAVersionThatIsNoNumberGetsNoVersion() throws Exception {
        WebActivity tab = Page.tab();
        // Each row is an app key and a version; the first fails by its key, the second because 2b
        // is not a number.
        String[][] served = { { "not the app key", "2" }, { Conf.APP_KEY, "2b" } };
        for (int i = 0; i < served.length; i++) {
            ContentsServer server = contentsServer(served[i][0], served[i][1]);
            try {
                // The loop index is the callback id, so each await matches the failure of its own
                // call.
                Page.call(tab, "applican.contents", "getContentsVersion", "{}", i);
                Page.await(tab, "javascript:applican._failCallback(" + i + ");");
            } finally {
                server.stop();
            }
        }
    }

    /**
     * Collects every view of the given type in depth-first order, a parent before its children,
     * into found and returns that same list, so index 0 is the first match in layout order.
     */
    private static <T extends View> List<T> views(View root, Class<T> type, List<T> found) {
        if (type.isInstance(root)) {
            found.add(type.cast(root));
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                views(((ViewGroup) root).getChildAt(i), type, found);
            }
        }
        return found;
    }

    /**
     * Relies on the screen's first two text fields being the id and the password, and on its first
     * button being the login button.
     */
    private static void logIn(DebugActivity debug, String id, String password) {
        View root = debug.getWindow().getDecorView();
        List<EditText> fields = views(root, EditText.class, new ArrayList<>());
        fields.get(0).setText(id);
        fields.get(1).setText(password);
        views(root, Button.class, new ArrayList<>()).get(0).performClick();
    }

    @Test
    public void debugScreenLogsInAndListsProjects() throws Exception {
        Page.start();
        // One account, dev with password secret, and one project row whose first field, p1, is the
        // id handed back when the row is picked.
        DeveloperServer server = new DeveloperServer(0, Map.of("dev", "secret"),
                new String[][] { { "p1", "Project One", "2026-12-01 10:00:00", "" } });
        Conf.DEBUG_LOGIN_URL = server.url("/developer/login");
        try {
            DebugActivity debug = Robolectric.buildActivity(DebugActivity.class).setup().get();
            logIn(debug, "dev", "wrong");
            // The login reply is handled off the UI thread, so the test polls for the dialog.
            Page.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null, "no error dialog");
            assertEquals("ID or password is wrong.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

            logIn(debug, "dev", "secret");
            View root = debug.getWindow().getDecorView();
            // The list counts as found once its adapter holds the single served project.
            Page.until(() -> views(root, ListView.class, new ArrayList<>()).stream()
                    .anyMatch(list -> list.getAdapter() != null && list.getAdapter().getCount() == 1), "no project list");
            ListView projects = views(root, ListView.class, new ArrayList<>()).get(0);
            // Clicking row 0 makes the debug screen set RESULT_OK, with the project's id as
            // projectId.
            projects.performItemClick(projects.getAdapter().getView(0, null, projects), 0, 0);
            assertEquals(Activity.RESULT_OK, shadowOf(debug).getResultCode());
            assertEquals("p1", shadowOf(debug).getResultIntent().getStringExtra("projectId"));
        } finally {
            server.stop();
        }
    }

    @Test
    public void tokenRegistrationAndLogEventsReachTheirServers() throws Exception {
        WebActivity tab = Page.tab();
        RecordingServer push = new RecordingServer(0, "KEY");
        // The log server has to listen on port 18083, since the test does not set the app's log
        // URL; it is given no access key.
        RecordingServer log = new RecordingServer(18083, null); // JCW_LOG_URL
        try {
            // With a token already stored, init registers it at once.
            tab.getSharedPreferences("FMS", Context.MODE_PRIVATE).edit().putString("token", "tok-1").commit();
            Page.call(tab, "applican.wifipush", "init", "{\"url\":\"" + push.url("") + "\",\"accesskey\":\"KEY\"}", 1);
            Page.until(() -> !push.received.isEmpty(), "no token registration");
            assertTrue(push.received.get(0), push.received.get(0).startsWith("/api/JcwRegistToken {"));
            assertTrue(push.received.get(0).contains("\"token\":\"tok-1\""));

            // Declares the active network as validated Wi-Fi with internet access before the event
            // is tracked.
            Page.network(tab, NetworkCapabilities.TRANSPORT_WIFI, NetworkCapabilities.NET_CAPABILITY_INTERNET, NetworkCapabilities.NET_CAPABILITY_VALIDATED);
            Page.call(tab, "applican.jcwlog", "trackEvent", "{\"name\":\"open\",\"options\":\"{\\\"page\\\":\\\"top\\\"}\"}", 2);
            // The success callback is already loaded when call returns, before the server has
            // received anything.
            assertEquals("javascript:applican.jcwlog._trackEventSuccess();", Page.last(tab));
            Page.until(() -> !log.received.isEmpty(), "no log event");
            // The options string is parsed and placed under the event name, giving
            // {"open":{"page":"top"}}.
            assertEquals("/log {\"open\":{\"page\":\"top\"}}", log.received.get(0));
        } finally {
            push.stop();
            log.stop();
        }
    }
}
