/*
 * Exercises the push messaging service in two settings. In the first, the service is created on
 * its own: a new token is saved to the FMS preferences and a data message becomes a system
 * notification. In the second, a tab is open and the wifipush bridge points at a local recording
 * server. There a notification message is shown as a dialog, its receipt is posted with the
 * message's unique_id, and a later token is sent for registration. Posts arrive off the UI thread,
 * so Page.until polls for them.
 */
package jp.co.seltazo.html5app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.fenletia.jfw.MyFirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

import localserver.RecordingServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class FirebaseMessagingTest {

    @Test
    public void inTheBackgroundATokenIsKeptAndAMessageIsNotified() {
        // No launcher is started in this test, so no page is open when the message arrives.
        MyFirebaseMessagingService service = Robolectric.setupService(MyFirebaseMessagingService.class);
        service.onNewToken("tok-9");
        assertEquals("tok-9", service.getSharedPreferences("FMS", Context.MODE_PRIVATE).getString("token", ""));

        // Only a data map is given and the notification part is null; its title and message keys
        // become the notification's title and text, posted under id 1.
        service.onMessageReceived(new RemoteMessage(Map.of("message", "Sale today", "title", "Shop"), null));
        NotificationManager manager = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        Notification notification = shadowOf(manager).getNotification(1);
        assertEquals("Shop", shadowOf(notification).getContentTitle().toString());
        assertEquals("Sale today", shadowOf(notification).getContentText().toString());
    }

    @Test
    public void inTheForegroundAMessageWithAUrlIsADialogItsReceiptIsPostedAndANewTokenRegistered() throws Exception {
        WebActivity tab = Page.tab();
        // Port 0 takes a free port; the server records each request as its path, a space and its
        // body, and is given the same access key that init sends.
        RecordingServer push = new RecordingServer(0, "KEY");
        try {
            Page.call(tab, "applican.wifipush", "init", "{\"url\":\"" + push.url("") + "\",\"accesskey\":\"KEY\"}", 1);
            MyFirebaseMessagingService service = Robolectric.setupService(MyFirebaseMessagingService.class);
            // The notification part carries a title, a body and a link, and the data map holds the
            // unique_id that the receipt must report.
            service.onMessageReceived(new RemoteMessage(Map.of("unique_id", "u-1"),
                    new RemoteMessage.Notification("News", "Read more", "https://example.com/news")));
            Page.idle(0);
            // The dialog shows the notification body.
            assertEquals("Read more", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
            Page.until(() -> !push.received.isEmpty(), "no receipt");
            // Only the presence of receive_datetime is checked, since its value depends on the
            // clock.
            assertTrue(push.received.get(0), push.received.get(0).startsWith("/api/JcwReceived {\"unique_id\":\"u-1\",\"receive_datetime\":"));

            service.onNewToken("tok-2");
            // Waiting for exactly two records means the token change caused one more request after
            // the receipt.
            Page.until(() -> push.received.size() == 2, "the new token was not registered");
            assertTrue(push.received.get(1), push.received.get(1).startsWith("/api/JcwRegistToken {") && push.received.get(1).contains("\"token\":\"tok-2\""));
        } finally {
            push.stop();
        }
    }
}
