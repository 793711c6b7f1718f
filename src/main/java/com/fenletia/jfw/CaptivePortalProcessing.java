/*
 * Lets the app suppress the system's captive-portal sign-in for Wi-Fi networks whose SSID appears
 * in an ignore list stored as XML under the app's files directory. checkCaptivePortal does nothing
 * below API 23. Otherwise it requests a Wi-Fi scan and starts the check when the scan ends,
 * whether it succeeded or not. startCheckCaptive goes on only if the captive-check preference is
 * on, the broadcast carries a CONNECTED NetworkInfo and Wi-Fi is enabled. It then loads the SSID
 * list and walks every network the ConnectivityManager knows. For each connected captive network
 * while the current SSID is listed, it reports the portal dismissed through the intent's
 * CaptivePortal extra and binds the process to that network.
 */
package com.fenletia.jfw;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.CaptivePortal;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.Xml;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import jp.co.seltazo.html5app.common.Conf;
import jp.selmelio.lib.CommonLib;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class CaptivePortalProcessing {

    private static final String TAG = "CaptivePortalProcessing";

    public static void checkCaptivePortal(final Context context, final Intent intent) {

        // Captive Portal検知処理対応OSかチェック
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return;
        }

        // WiFiスキャン完了後 ( 失敗時も ) に Captive Portal チェックを開始
        WifiScan.requestScan(context, new WifiScan.OnCompleteListener() {
            // The NewApi suppression rests on the SDK check above: this listener is only built on
            // API 23 or higher, which startCheckCaptive requires.
            @SuppressLint("NewApi")
            @Override
            public void onSuccess(List<ScanResult> scanResults) {
                startCheckCaptive(context, intent);
            }
            @Override
            public void onFailure(WifiScan.WifiScanError err, List<ScanResult> scanResults) {
                // A failed scan falls through to the same path, so the check runs either way; the
                // scan list itself is not passed on.
                onSuccess(null);
            }
        });
    }

    /**
     * Filled with the files directory and the file name, giving
     * <filesDir>/contents/web/captive_ignore_ssid.xml.
     */
    private static final String XML_FILE_PATH = "%s/contents/web/%s";
    private static final String NO_CAPTIVE_SSID_XML = "captive_ignore_ssid.xml";
    private static final String XML_TAG_SSID = "ssid";

    @RequiresApi(api = Build.VERSION_CODES.M)
    private static void startCheckCaptive(final Context startContext, Intent intent) {

        log("checkCaptivePortal: " + "fromAction: " + intent.getAction());
        // Captive Portal 検出処理 Preferenceチェック
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(startContext);
        // The check is opt-in. When the key is absent, the default false ends it here.
        boolean captiveCheckPref = sharedPreferences.getBoolean(Conf.PREFERENCE_KEY_CAPTIVE_CHECK, false);
        if(!captiveCheckPref) return;

        // Only a broadcast whose network info is in the CONNECTED state proceeds. An intent
        // without this extra stops here.
        NetworkInfo extraNetworkInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
        if(extraNetworkInfo == null || !extraNetworkInfo.getState().equals(NetworkInfo.State.CONNECTED)){
            return;
        }
        // WiFi機能判定
        WifiManager wifiManager = (WifiManager) startContext.getApplicationContext().getSystemService(Context.WIFI_SERVICE);

        if (wifiManager == null) {
            return;
        }
        if (wifiManager.getWifiState() != WifiManager.WIFI_STATE_ENABLED) {
            return;
        }
        ConnectivityManager cm = (ConnectivityManager)startContext.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);

        if (cm == null) {
            return;
        }

        log("checkCaptivePortal: " + "startCheck");

        // 除外SSIDを読み込み
        List<String> ignoreSSIDList = readSSIDXML(startContext);

        // getAllNetworks returns every network the system tracks, not only the default one, so
        // several captive networks can be handled in one pass.
        Network[] activeNetworks = cm.getAllNetworks();

        // Read once before the loop, so every network is checked against the SSID of the current
        // Wi-Fi connection, not an SSID of its own.
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();

        for(Network activeNetwork:activeNetworks){

            // The second test runs only for networks that isCaptiveNetwork accepted, whose
            // NetworkInfo it has already found non-null and connected.
            if (!isCaptiveNetwork(cm, activeNetwork) || !cm.getNetworkInfo(activeNetwork).isConnected()) {
                log("checkCaptivePortal: " + "No. Network [" + activeNetwork.toString() + "] does not have a captive portal.");
                continue;
            } else {
                log("checkCaptivePortal: " + "Yes. this network has a Captive portal.");
            }

            // SSID 取得
            String ssid = wifiInfo.getSSID();
            if (ssid == null) {
                log("checkCaptivePortal: " + "result is null.");
                continue;
            }
            // getSSID wraps names it can decode as UTF-8 in double quotes. Stripping them turns
            // "Lobby" into Lobby, so the name matches the plain entries in the XML; unquoted
            // values are compared as they are.
            if (ssid.startsWith("\"") && ssid.endsWith("\"")) {
                ssid = ssid.substring(1, ssid.length() - 1);
            }
            // An empty SSID, or one not in the list, leaves the portal for the system to handle.
            if (ssid.length() <= 0 || !ignoreSSIDList.contains(ssid)) {
                log("checkCaptivePortal: " + "[" + ssid + "] is not suppression target.");
                continue;
            }
            // The same intent is used for every network in the loop, so the dismissal always
            // targets the portal object carried by the broadcast.
            if (dismissCaptivePortal(intent)) {
                log("checkCaptivePortal: " + "[" + ssid + "] Captive portal was dismissed.");

                // Binding makes this process's later network traffic use the dismissed network
                // even when it is not the system default.
                cm.bindProcessToNetwork(activeNetwork);
            } else {
                log("checkCaptivePortal: " + "[" + ssid + "] is not captive portal.");
            }
        }
        log("checkCaptivePortal: " + "finishCheck");
    }

    /**
     * Android OSが Captive Portal の可能性がある通信が発生した事を検知する
     * ※Android Os 6 以降 SDK 23 以降対応
     * ＜パラメータ＞
     * ConnectivityManager cm
     * 　Android OSの接続状態に関する情報を保持
     * Network activeNetwork
     * 　Android OSネットワークの接続状態に関する情報を保持
     *
     * @return
     * true  : Captive Portal の可能性がある通信が発生する
     * false : Captive Portal の可能性がある通信は発生しない
     */
    @RequiresApi(api = Build.VERSION_CODES.M)
    private static boolean isCaptiveNetwork(@NonNull ConnectivityManager cm, Network activeNetwork) {

        if (activeNetwork == null) {
            log("checkCaptivePortal: " + "activeNetwork is null");
            return false;
        }
        log("checkCaptivePortal: " + "Is this network [" + activeNetwork.toString() + "] " + "has Captive Portal?");

        // Captive Portal のチェック対象となるか ( ネットワーク接続しているか )
        NetworkInfo networkInfo = cm.getNetworkInfo(activeNetwork);
        if (networkInfo == null || !networkInfo.isConnected()) {
            log("checkCaptivePortal: " + "No. this network is disconnected.");
            return false;
        }

        // Captive Portal の可能性がある通信接続か判別
        NetworkCapabilities capabilities = cm.getNetworkCapabilities(activeNetwork);

        // 接続先判断:null チェック
        if (capabilities == null) {
            return false;
        }
        // Only NET_CAPABILITY_CAPTIVE_PORTAL decides the result; a connected network without it
        // gives false.
        if (capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_CAPTIVE_PORTAL)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Captive Portal の認証処理を却下する ( 認証処理を行なわない )
     * @param intent : Android OSのネットワーク接続の状態を保持
     *
     * @return
     * true  : Captive Portalを却下処理( Webの認証処理を行わない )成功
     * false : Captive Portalを却下処理( Webの認証処理を行わない )失敗
     */
    @RequiresApi(api = Build.VERSION_CODES.M)
    private static boolean dismissCaptivePortal(Intent intent) {

        // Android OSの接続情報にCaptive Portal情報を保持されているかチェック
        if (intent != null && intent.hasExtra(ConnectivityManager.EXTRA_CAPTIVE_PORTAL)) {

            CaptivePortal captivePortal = intent.getParcelableExtra(ConnectivityManager.EXTRA_CAPTIVE_PORTAL);

            // Reports the portal as dismissed, after which the framework re-evaluates the network
            // instead of waiting for the sign-in page.
            captivePortal.reportCaptivePortalDismissed();

            return true;
        } else {
            return false;
        }
    }

    /**
     * Always returns a list, possibly empty. It is empty when the file is missing, when the stored
     * contents_version is null or empty, or when parsing fails before any entry. A parse error
     * midway keeps the SSIDs read so far.
     */
    private static List<String> readSSIDXML(Context startContext) {
        XmlPullParser parser;
        List<String> resultList = new ArrayList<>();
        parser = Xml.newPullParser();
        String path = String.format(XML_FILE_PATH, startContext.getFilesDir().toString(), NO_CAPTIVE_SSID_XML);
        String ver = CommonLib.loadPreferences(startContext, "contents_version");
        File file = new File(path);
        if (file.exists() && ver != null && ver.length() > 0) { // XMLがあるなら対象
            try (FileReader reader = new FileReader(file)) {
                parser.setInput(reader);
                int eventType = parser.getEventType();
                String nameTag = "";
                while (eventType != XmlPullParser.END_DOCUMENT) {
                    String text;
                    switch (eventType) {
                        case XmlPullParser.START_DOCUMENT:
                            break;
                        case XmlPullParser.START_TAG:
                            // The most recent start tag is kept lowercased and trimmed, so <SSID>
                            // Lobby </SSID> yields Lobby. nameTag is not reset at end tags, so
                            // whitespace between elements is dropped only by the trim and length
                            // check.
                            nameTag = parser.getName().trim().toLowerCase();
                            break;
                        case XmlPullParser.TEXT:
                            text = parser.getText().trim();
                            if (text.length() != 0 && nameTag.equals(XML_TAG_SSID)) {
                                resultList.add(text);
                            }
                            break;
                    }
                    eventType = parser.next(); //次へ
                }
            } catch (XmlPullParserException | IOException e) {
                e.printStackTrace();
            }
        }

        return resultList;
    }

    /**
     * With DEBUG false, log writes nothing.
     */
    private static final boolean DEBUG = false;
    private static void log(String msg) {
        if (DEBUG) {
            Log.d(TAG, msg);
        }
    }
}
