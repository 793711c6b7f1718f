/*
 * Receives messaging callbacks. It stores each new token and registers it with the push server
 * through FirebaseUtilities. It turns each incoming message into either a system notification or
 * an in-app dialog. Fields come from the notification part first, and from the data part when no
 * body was found there. Whether the app is in the foreground and whether a redirect URL is present
 * choose one of four display paths.
 */
package com.fenletia.jfw;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

import jp.co.seltazo.html5app.common.Conf;

public class MyFirebaseMessagingService extends FirebaseMessagingService {
    private static final String TAG = "MyFirebaseMessagingService";
    private final boolean DEBUG = false;

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        // Written to the same file and key that FirebaseUtilities.getToken reads. apply() writes
        // asynchronously; the token is then sent to the push server once that is known.
        SharedPreferences sharedPreferences = this.getSharedPreferences("FMS", Context.MODE_PRIVATE);
        sharedPreferences.edit().putString("token", token).apply();
        new FirebaseUtilities(this).registerToken();
    }

    @Override
    public void onMessageSent(String msgId) {
        log("onMessageSent:" + msgId);
    }

    @Override
    public void onSendError(String msgId, Exception exception) {
        log("onSendError:" + msgId + " : " + exception.toString());
    }

    @Override
    public void onDeletedMessages() {
        log("onDeletedMessages");
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        log("onMessageReceived");

        String messageBody = null;
        String title = null;
        String redirectUrl = null;
        // uniqueId starts empty rather than null, but either map lookup below can set it to null.
        String uniqueId = "";

        RemoteMessage.Notification notification = remoteMessage.getNotification();
        if(notification != null){
            messageBody = remoteMessage.getNotification().getBody();
            title = remoteMessage.getNotification().getTitle();
            // The notification's click action is used as the redirect URL.
            redirectUrl = remoteMessage.getNotification().getClickAction();
            Map<String, String> messageData = remoteMessage.getData();
            uniqueId = messageData.get(Conf.FCM_PAYLOAD_KEY_UNIQUE_ID);
            log("messageBody: " + messageBody);
            log("title: " + title);
            log("redirect_url: " + redirectUrl);
            log("unique_id: " + uniqueId);
        }

        // The data payload is read only when the notification part gave no body. Its title and URL
        // then overwrite the earlier values, even with null.
        if (messageBody == null && remoteMessage.getData() != null) {
            Map<String, String> data = remoteMessage.getData();
            messageBody = data.get("message");
            title = data.get("title");
            redirectUrl = data.get("redirect_url");
            uniqueId = data.get("unique_id");

            log("messageBody: " + messageBody);
            log("title: " + title);
            log("redirect_url: " + redirectUrl);
            log("unique_id: " + uniqueId);
        }

        // A message with no body in either part is dropped without any display.
        if (messageBody == null) return;

        if (title == null) {
            Context context = getApplicationContext();
            // With no title, the app name is used instead.
            title = context.getString(R.string.app_name);
        }

        // status is a two-bit code: 1 means foreground and 2 means a non-empty redirect URL. For
        // example, a background app with a URL gives 0 + 2 = 2.
        int status = 0;
        // The cast requires the application class to be MyApplication.
        MyApplication app = (MyApplication) getApplication();
        if (app != null && app.isForeground()) {
            status++;
        }
        if(redirectUrl != null && !redirectUrl.isEmpty()){
            status += 2;
        }

        FirebaseUtilities firebaseUtilities = new FirebaseUtilities(this);
        switch (status) {
            case 0:
                log("background-empty_redirectUrl");
                firebaseUtilities.pushNotification(messageBody, title);
                break;
            case 1:
                log("foreground-empty_redirectUrl");
                firebaseUtilities.showDialog(messageBody, title);
                break;
            case 2:
                log("background-found_redirectUrl");
                firebaseUtilities.pushNotification(messageBody, title, redirectUrl);
                break;
            case 3:
                log("foreground-found_redirectUrl");
                firebaseUtilities.showDialog(messageBody, title, redirectUrl, uniqueId);
                break;
            // status can only be 0 to 3, so this branch never runs.
            default:
                break;
        }
    }

    private void log(String msg) {
    }
}
