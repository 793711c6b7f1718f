/*
 * Collects log events from the web page and sends them by HTTP POST to a server URL kept in the
 * "jcwlog" shared preferences. When the device is offline or a send does not return 200, the event
 * goes into the local SQLite table t_log instead. trackEvent_JSMethod sends at once when
 * enableConnectToNetwork reports a usable network and otherwise stores a row; flush later reads
 * every stored row, resends it (batching location entries) and empties the table. Each send runs
 * in an AsyncTask whose onPostExecute writes the payload back into t_log on failure. register and
 * stopLocationLogService start and stop APCJCWLogService.
 */
package jp.co.seltazo.html5app.applican.api;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.NetworkOnMainThreadException;
import android.util.Log;

import com.fenletia.jfw.APCJCWLogService;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Iterator;

import jp.co.seltazo.html5app.DatabaseHelper;
import jp.co.seltazo.html5app.WebActivity;
import jp.co.seltazo.html5app.applican.api.annotation.ApplicanClass;
import jp.co.seltazo.html5app.applican.api.annotation.ApplicanMethod;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * JavaScriptとPhoriaアプリ共通のAPIクラス
 * Class for javascript API
 */
@ApplicanClass("applican.jcwlog")
public class APCJCWLog extends ApplicanAPI {

    private static final String TAG = "APCJCWLog";

    // this class component.
    private static final String component = "jcwlog";

    // logging switch
    private final boolean logging = false;

    // sqlite
    public static final String CREATE_TABLE_QUERY_STATEMENT = "create table if not exists t_log (log TEXT);";
    /**
     * The %s is filled with log text whose single quotes the callers have doubled, because the
     * text sits inside a quoted SQL literal.
     */
    public static final String INSERT_QUERY_STATEMENT = "insert into t_log values ('%s');";
    private static final String SELECT_QUERY_STATEMENT = "select count(*) from t_log;";
    /**
     * Removes every row; flush runs it only after every row has been read and handed to request.
     */
    private static final String TRUNCATE_QUERY_STATEMENT = "delete from t_log;";

    // activity
    private WebActivity activity;
    /**
     * Used for shared preferences and the connectivity service, while activity is used for
     * callbacks, the database helper and starting or stopping the service.
     */
    private Context context;

    // db 
    private DatabaseHelper dbHelper;

    // log server url
    private String serverURL = "";

    /**
     * コンストラクタ
     * Constractor.
     */
    public APCJCWLog(Context $context, WebActivity $activity) {
        super($activity);

        activity = $activity;
        context  = $context;
        // The constructor opens the database once to create t_log, so later inserts and the query
        // in flush can rely on the table existing.
        dbHelper = new DatabaseHelper(activity, "jwclog", 1);

        // DB
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.execSQL(CREATE_TABLE_QUERY_STATEMENT);
        db.close();
    }

    /**
     * Log記録関数
     *
     * @param $arguments ログ名(name)とログ内容(options)
     * @param $context 実行コンテキスト
     */
    @ApplicanMethod("trackEvent")
    public void trackEvent_JSMethod(JSONObject $arguments, Integer $context)
    {
        try {
            String name = $arguments.getString("name");
            String options = $arguments.getString("options");

            // Both fields must be non-empty; a missing field makes getString throw, and that is
            // reported by the JSONException handler below.
            if (name.isEmpty() || options.isEmpty()) {
                log("invalid log parameter.");
                activity.sendFailJS(component, "trackEvent", "'invalid log parameter.'");
                return;
            }

            // org.json オブジェクト生成
            JSONObject jsonObj = new JSONObject();
            jsonObj.put(name, options);

            String log = jsonObj.toString();
            // Removes the escaping that put adds around a JSON string value so options is embedded
            // as an object: name "location" with options {"lat":1} becomes
            // {"location":"{\"lat\":1}"}, then {"location":"{"lat":1}"}, then
            // {"location":"{"lat":1}}, and finally {"location":{"lat":1}}.
            log = log.replace("\\", "")
                    .replace("}\"}", "}}")
                    .replace("\"{", "{");

            if (true == enableConnectToNetwork()) {
                // network connected. send log to server.
                request(log);
                // Success is reported as soon as the request is queued; the HTTP outcome is not
                // awaited, and a failed send is stored by request's onPostExecute.
                log("send log to server in trackEvent.");

                activity.sendSuccessJS(component, "trackEvent");
            } else {

                // SQL文で使う用に log の中の「'」はエスケープ処理を入れておく。
                // build sql statement.
                String sql = String.format(INSERT_QUERY_STATEMENT, log.replace("'", "''"));

                // execute sql statement.
                SQLiteDatabase db = dbHelper.getWritableDatabase();
                // Offline events are kept in t_log until a later flush finds a network.
                db.execSQL(sql);
                db.close();

                activity.sendSuccessJS(component, "trackEvent");
                log(String.format("send log to sqlite in trackEvent::%s", log));
            }
        }catch(org.json.JSONException e){
            // The parser's message is escaped so it can sit inside the single-quoted literal sent
            // to the page.
            activity.sendFailJS(component, "trackEvent", "'" + WebActivity.esc(e.getMessage()) + "'");
            log(e.getMessage());
        }
    }

    /**
     * サービス登録関数
     */
    public void register(){
        // Stopping first means register always ends with a freshly started service, whether or not
        // one was already running.
        stopLocationLogService();

        // START
        Intent intent = new Intent(activity, APCJCWLogService.class);
        activity.startService(intent);
    }

    /**
     * サービス終了関数
     */
    public void stopLocationLogService() {
        // get activity manager
        ActivityManager manager = (ActivityManager)activity.getSystemService(Context.ACTIVITY_SERVICE);

        // get running services
        Iterator<ActivityManager.RunningServiceInfo> iterator = manager.getRunningServices(Integer.MAX_VALUE).iterator();

        // loop
        while(iterator.hasNext()) {
            // get a service info
            ActivityManager.RunningServiceInfo serviceInfo = iterator.next();

            // filtering
            if (APCJCWLogService.class.getName().equals(serviceInfo.service.getClassName())) {
                // stop this service
                Intent intent = new Intent(activity, APCJCWLogService.class);
                // Every running service record whose class matches APCJCWLogService leads to a
                // stop request.
                activity.stopService(intent);
            }
        }
    }

    /**
     * flush
     */
    public void flush(){

        // With no network, flush returns and every row stays in t_log for a later call.
        if (!enableConnectToNetwork()) {
            log("faild jcw log flush.");
            // ネットワークが未接続の時は何もしない。
            return;
        }

        // select query
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        Cursor c = db.query("t_log", new String[] {"log"}, null, null, null, null, null);

        // loop
        boolean isEof = !c.moveToFirst();

        // Location entries are gathered into arrays of at most 100 objects, each sent as one
        // request; for example, 250 location rows give requests of 100 and 100 inside the loop and
        // 50 after it.
        JSONArray location_log_array = new JSONArray();
        int cnt = 0;
        while(!isEof) {
            // get current log string
            String log = c.getString(0);

            try {
                // org.json オブジェクト生成
                JSONObject jsonObj = new JSONObject(log);
                // Only rows whose object has a "location" key are batched; any other row that
                // parses is sent alone as its stored text.
                if (jsonObj.has("location")) {
                    location_log_array.put(jsonObj);
                    cnt++;

                    if (cnt == 100) {
                        // request
                        request(location_log_array.toString());
                        
                        // reset
                        cnt = 0;
                        location_log_array = new JSONArray();
                    }
                } else {
                    // request
                    request(log);
                    log(String.format("jcwlog flush::%s", log));
                }
            } catch (JSONException e) {
                // A row that is not a JSON object but starts with "[" is a batch array stored by
                // onPostExecute after a failed send; it is resent as it is rather than split up
                // again, while other rows that cannot be parsed are only printed and are then
                // removed by the truncate.
                if (log.startsWith("[")) {
                    // a batch of location logs, saved back after its send failed
                    request(log);
                } else {
                    e.printStackTrace();
                }
            }            

            // gonext
            isEof = !c.moveToNext();
        }

        // send remaining location logs
        if(location_log_array.length() > 0) {
            // request
            request(location_log_array.toString());
        }

        // delete sql statement.
        db.execSQL(TRUNCATE_QUERY_STATEMENT);
        // The table is cleared after every row has gone to request; a row comes back only if its
        // send fails and onPostExecute inserts it again.
        db.close();

        c.close();
    }

    /**
     * リクエスト実行関数
     */
    private void request(final String parameter) {

        // open shared data.    
        SharedPreferences pref = context.getSharedPreferences("jcwlog", Context.MODE_PRIVATE);
        // The URL is read again on every request; when it is empty the method returns before any
        // task starts, so the payload is neither sent nor stored.
        serverURL = pref.getString("serverURL", "");
        
        if(serverURL.equals(""))
        {
            log("server url error");
            return;
        }

        // HTTP request async task.
        AsyncTask<Void, Void, APCJCWLogResponse> asyncTask = new AsyncTask<Void, Void, APCJCWLogResponse>(){
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
            }

            @Override
            protected APCJCWLogResponse doInBackground(Void... params) {
                // response.log keeps the payload so onPostExecute can store it again, and
                // responseCode stays 0 if any exception happens before getResponseCode, which
                // counts as a failure.
                APCJCWLogResponse response = new APCJCWLogResponse();
                response.log = parameter;

                try{
                    // URLオブジェクト作成
                    URL url = new URL(serverURL);

                    // http connection
                    byte[] jsonpBytes = parameter.getBytes("UTF-8");

                    HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                    connection.setRequestProperty("Accept", "application/json");
                    connection.setRequestProperty("Content-Type", "application/json");
                    // Content-Length is the UTF-8 byte count of the body, not its character count.
                    connection.setRequestProperty("Content-Length", String.valueOf(jsonpBytes.length));
                    connection.setRequestMethod("POST");
                    connection.setDoInput(true);
                    connection.setDoOutput(true);

                    // 送信ボディ書き込み
                    OutputStream outputStream = connection.getOutputStream();
                    PrintWriter pr = new PrintWriter(outputStream);

                    pr.print(parameter);
                    // Closing the writer flushes the body before the response code is read.
                    pr.close();

                    // レスポンス受信
                    response.responseCode = connection.getResponseCode();
                    String message = connection.getResponseMessage();
                    String info = String.format("%s,%d,%s", response.log, response.responseCode, message);
                    log(info);

                    // disconnect
                    connection.disconnect();
                }
                catch(MalformedURLException e) {
                    log(e.getMessage());
                }
                catch(IOException e) {
                    log(e.getMessage());
                }
                catch(NetworkOnMainThreadException e) {
                    log(e.getMessage());
                }
                catch(Exception e){
                    log(e.getMessage());
                }

                return response;
            }

            @Override
            protected void onPostExecute(APCJCWLogResponse response) {
                // Any code other than 200, including the 0 left by an exception, writes the
                // payload back into t_log so the next flush retries it; a location batch is stored
                // as one row holding the whole JSON array.
                if (200 != response.responseCode) {
                    // 送信が失敗したのでローカルストレージへ送る
                    // SQL文で使う用に log の中の「'」はエスケープ処理を入れておく。
                    // build sql statement.
                    String sql = String.format(INSERT_QUERY_STATEMENT, response.log.replace("'", "''"));

                    // execute sql statement.
                    SQLiteDatabase db = dbHelper.getWritableDatabase();
                    db.execSQL(sql);
                    db.close();
                }

                super.onPostExecute(response);
            }
        };

        // The three null arguments are ignored, because doInBackground reads nothing from params.
        asyncTask.execute((Void) null, (Void) null, (Void) null);
    }

    /**
     * On API 29 and later a network counts only when it has both the INTERNET and VALIDATED
     * capabilities; earlier versions accept any connected active network. A null capabilities
     * object, as when no network is active, gives false.
     */
    private boolean enableConnectToNetwork() {
        // get ConnectivityManager
        ConnectivityManager connectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager == null) {
            return false;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            Network network = connectivityManager.getActiveNetwork();
            NetworkCapabilities capabilities = connectivityManager.getNetworkCapabilities(network);
            if (capabilities == null) {
                return false;
            }
            return (capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                    && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED));
        } else {
            @SuppressLint("MissingPermission") NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
            return (networkInfo != null && networkInfo.isConnected());
        }
    }

    /**
     * ログメソッド
     * @param contents ログ内容
     */
    private void log(String contents){
        // Logging is switched by the final logging field; while it is false nothing is written.
        if (!logging){
            return;
        }

        Log.d(TAG, "/function/ApplicanAPI3 : SYSTEM LOG: " + contents);
    }

    /**
     * 非同期処理に渡す引数をまとめるクラス
     */
    private class APCJCWLogResponse {
        /**
         * Payload of the request, copied from parameter so a failed send can be stored again.
         */
        public String log;
        /**
         * Stays 0 unless the server answered, so 0 always takes the failure path in onPostExecute.
         */
        public int responseCode;     // responseCode

        APCJCWLogResponse() {
            this.log = "";
            this.responseCode = 0;

        }
    }
}
