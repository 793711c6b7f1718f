/*
 * Talks to a push server and shows incoming push messages to the user. registerToken reads the
 * stored messaging token and posts it as JSON with the device uuid, locale and fixed account
 * values. sendPostReceiveLog posts a unique id with a local timestamp. Both build their endpoint
 * with createURL from the base URL and access key saved in the push preferences, then hand the
 * body to FirebaseRequestTask, which does the POST off the main thread. pushNotification posts a
 * system notification, and showDialog shows a dialog on the main activity's UI thread.
 */
package com.fenletia.jfw;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.NetworkOnMainThreadException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import jp.co.seltazo.html5app.Utilities;
import jp.co.seltazo.html5app.common.Conf;
import jp.co.seltazo.html5app.common.SystemController;
import jp.selmelio.lib.CommonLib;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each instance wraps one Context and keeps no other state, so callers create a new one per use.
 */
public class FirebaseUtilities {
    private static final String TAG = "FirebaseUtilities";
    private static final boolean DEBUG = false;

    /**
     * Endpoint paths that createURL appends to the stored base URL.
     */
    private static final String METHOD_JCW_REGISTER_TOKEN = "/api/JcwRegistToken";
    private static final String METHOD_JCW_RECEIVED = "/api/JcwReceived";

    /**
     * Both pushNotification overloads pass this same id to Utilities.sendNotification.
     */
    private static final int NOTIFY_ID = 1;
    private static final String CHANNEL_NAME = "Push Notification";
    private static final String CHANNEL_ID = "channelId";

    /**
     * Preferences and PendingIntents go through its application context; the context itself goes
     * to Utilities.sendNotification.
     */
    private Context _context;

    public FirebaseUtilities(Context context) {
        _context = context;
    }

    /**
     * Joins base URL, method path and access key, e.g. base "B", method "/api/JcwReceived" and key
     * "K" give "B/api/JcwReceived?code=K". If either preference is missing or empty it returns an
     * empty string, so new URL fails in the task and the request ends with -1.
     */
    private String createURL(String method) {
        SharedPreferences spWP = _context.getApplicationContext()
                .getSharedPreferences(Conf.PREFERENCE_NAME_WIFI_PUSH, Context.MODE_PRIVATE);
        String url = spWP.getString(Conf.PREFERENCE_KEY_URL, "");
        String accessKey = spWP.getString(Conf.PREFERENCE_KEY_ACCESSKEY, "");
        if (!url.isEmpty() && !accessKey.isEmpty()) {
            return String.format("%s%s?code=%s", url, method, accessKey);
        } else {
            return "";
        }
    }

    /**
     * Sends nothing until a token is stored; MyFirebaseMessagingService.onNewToken stores the
     * token and then calls this.
     */
    public void registerToken() {
        String token = getToken();
        if (!token.isEmpty()) {
            sendRegistrationToServer(token);
        }
    }
    /**
     * Reads the token that onNewToken saves under "token" in the "FMS" preferences, or an empty
     * string if none is saved.
     */
    public String getToken() {
        SharedPreferences sp = _context.getApplicationContext()
                .getSharedPreferences("FMS", Context.MODE_PRIVATE);
        return sp.getString("token", "");
    }

    private void sendRegistrationToServer(String token) {
        SharedPreferences sp = _context.getApplicationContext()
                .getSharedPreferences("USER_SETTING", Context.MODE_PRIVATE);
        // If no uuid is stored it defaults to an empty string, and the registration is still sent.
        String uuid = sp.getString("uuid", "");

        Locale locale = Locale.getDefault();
        // Locale.toString joins language and country with an underscore, e.g. ja_JP.
        String language = locale.toString();
        try {
            JSONObject json = new JSONObject();
            json.put(Conf.FCM_PAYLOAD_KEY_UUID, uuid);
            json.put(Conf.FCM_PAYLOAD_KEY_ACCOUNT_ID, Conf.FCM_PAYLOAD_VALUE_ACCOUNT_ID);
            json.put(Conf.FCM_PAYLOAD_KEY_TOKEN, token);
            json.put(Conf.FCM_PAYLOAD_KEY_DEVICE_TYPE, Conf.FCM_PAYLOAD_VALUE_DEVICE_TYPE);
            json.put(Conf.FCM_PAYLOAD_KEY_LANGUAGE, language);
            json.put(Conf.FCM_PAYLOAD_KEY_PUSH_TYPE, Conf.FCM_PAYLOAD_VALUE_PUSH_TYPE);
            String request = json.toString();
            String url = createURL(METHOD_JCW_REGISTER_TOKEN);
            request(request, url);
        } catch (JSONException je) {
            log(je.getMessage());
        } catch (Exception e) {
            log(e.getMessage());
        }
    }

    private void request(String request, String url) {
        // The argument order matters, because doInBackground reads params[0] as the URL and
        // params[1] as the body.
        new FirebaseRequestTask().execute(url, request);
    }

    /**
     * POSTs a JSON body on a background thread and returns the HTTP status code, or -1 when any
     * exception is thrown.
     */
    @SuppressLint("StaticFieldLeak")
    class FirebaseRequestTask extends AsyncTask<String, Void, Integer> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        //非同期処理
        @Override
        protected Integer doInBackground(String... params) {
            try {
                String url = params[0];
                String request = params[1];
                URL obj = new URL(url);

                // Content-Length is set from the UTF-8 byte count, which differs from the
                // character count for multibyte text.
                byte[] requestData = request.getBytes("UTF-8");

                HttpURLConnection con = (HttpURLConnection)
                        obj.openConnection();
                con.setRequestProperty("Accept", "application/json");
                con.setRequestProperty("Content-Type", "application/json");
                con.setRequestProperty("Content-Length",
                        String.valueOf(requestData.length));
                con.setRequestMethod("POST");
                con.setDoInput(true);
                con.setDoOutput(true);

                OutputStream out = con.getOutputStream();
                PrintWriter pw = new PrintWriter(out);
                pw.print(request);
                // Closing the writer flushes the body, and getResponseCode then waits for the
                // server's reply.
                pw.close();
                int responseCode = con.getResponseCode();
                String responseMsg = con.getResponseMessage();

                String logstr = "Parameter:\n" + request +
                        "\nResponse Code:" + responseCode +
                        "\nResponse Message:" + responseMsg;

                log(logstr);

                // For status codes of 400 and above, getInputStream throws IOException, so the
                // method returns -1 from the catch even though the code was logged above.
                InputStream inputStream = con.getInputStream();
                StringBuilder sb = new StringBuilder();
                String line = null;
                BufferedReader bufferedReader = new BufferedReader(
                        new InputStreamReader(inputStream, "UTF-8"));

                // Lines are joined without separators, and the text is only logged.
                while ((line = bufferedReader.readLine()) != null) {
                    sb.append(line);
                }

                try {
                    inputStream.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                String responseData = sb.toString();

                log("Response Data:" + responseData);

                con.disconnect();
                return responseCode;
            } catch (MalformedURLException e) {
                errorLog(e.getMessage());
            } catch (IOException e) {
                errorLog(e.getMessage());
            } catch (NetworkOnMainThreadException e) {
                errorLog(e.getMessage());
            } catch (Exception e) {
                errorLog(e.getMessage());
            }
            // Reached only through one of the catches above, so -1 never collides with an HTTP
            // status.
            return -1;
        }

        @Override
        protected void onPostExecute(Integer responseCode) {
            super.onPostExecute(responseCode);
        }
    }

    public void pushNotification(String msg, String title, String redirectUrl) {
        // A tap opens redirectUrl through an ACTION_VIEW intent, so whatever app handles that URI
        // receives it.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(redirectUrl));
        PendingIntent pendingIntent = PendingIntent.getActivity(_context.getApplicationContext(), 0, intent, 0);
        Utilities.sendNotification(_context, NOTIFY_ID, CHANNEL_NAME,
                CHANNEL_ID, title, msg, pendingIntent, Utilities.NOTIFICATION_LEVEL_HIGH);
    }

    public void pushNotification(String msg, String title) {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.setClassName(_context.getApplicationContext().getPackageName(), MainActivity.class.getName());
        // With NEW_TASK and RESET_TASK_IF_NEEDED, a tap brings the app forward as the launcher
        // would, and FLAG_CANCEL_CURRENT replaces an earlier PendingIntent that has request code 0
        // and the same intent.
        intent.setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED | Intent.FLAG_ACTIVITY_NEW_TASK);

        PendingIntent pendingIntent = PendingIntent.getActivity(_context.getApplicationContext(), 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        Utilities.sendNotification(_context, NOTIFY_ID, CHANNEL_NAME,
                CHANNEL_ID, title, msg, pendingIntent, Utilities.NOTIFICATION_LEVEL_HIGH);
    }

    /**
     * Dialogs must be shown on the UI thread. The receipt log is sent right after the dialog is
     * shown, and only on this path, which MyFirebaseMessagingService takes for a foreground
     * message with a URL.
     */
    public void showDialog(String messageBody, final String title, final String redirectUrl, final String uniqueId) {
        final jp.co.seltazo.html5app.MainActivity main = SystemController.getInstance().main;
        main.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                CommonLib.showDialogFCM(main, title, messageBody, redirectUrl);
                sendPostReceiveLog(uniqueId);
            }
        });
    }

    /**
     * Unlike the four-argument overload, this one sends no receipt log.
     */
    public void showDialog(final String messageBody, final String title) {
        final jp.co.seltazo.html5app.MainActivity main = SystemController.getInstance().main;
        main.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                CommonLib.showDialog(main, title, messageBody);
            }
        });
    }

    private void sendPostReceiveLog(String uniqueId) {
        // The timestamp uses the device locale and time zone in the pattern yyyy/MM/dd HH:mm:ss.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.getDefault());
        String date = sdf.format(new Date());
        JSONObject json = new JSONObject();
        try {
            // uniqueId can be null when the message carried none; org.json's put removes the key
            // for a null value, so the body then holds only the date.
            json.put(Conf.FCM_PAYLOAD_KEY_UNIQUE_ID, uniqueId);
            json.put(Conf.FCM_PAYLOAD_KEY_RECEIVE_DATE_TIME, date);
            String data = json.toString();
            log("Request Parameter : " + data);
            String url = createURL(METHOD_JCW_RECEIVED);
            request(data, url);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void log(String msg) {
    }
    private void errorLog(String msg) {
    }
}
