/*
 * Runs a single Wi-Fi scan and reports to the caller's listener. It first checks that the Wi-Fi
 * manager exists and that Wi-Fi is enabled, failing at once otherwise. Then it registers a
 * temporary receiver for scan results and starts the scan. The receiver unregisters itself after
 * its first broadcast. Failures carry the cached results when the manager exists, so a caller can
 * still use older data.
 */
package com.fenletia.jfw;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Build;

import androidx.annotation.NonNull;

import java.util.List;

public class WifiScan {

    private static final String TAG = "WifiScan";

    public enum WifiScanError {
        INVALID_WIFI_MANAGER,   // Wifiマネージャが取得できていない
        DISABLE_WIFI_SETTING,   // Wifiが無効な状態
        SCAN_NOT_STARTED,       // スキャンを開始できなかった
        FAILED_SCAN             // スキャン失敗
    }

    public interface OnCompleteListener {
        /**
         * Run on success Scan was Success ( And Result Any )
         *
         * @param scanResults WifiScanの結果
         */
        void onSuccess(List<ScanResult> scanResults);

        /**
         * Run on failure Scan was Failure OR WifiScanner state disable.
         *
         * @param error       エラー種別
         * @param scanResults WifiScanの結果
         */
        void onFailure(WifiScanError error, List<ScanResult> scanResults);
    }

    /**
     * WifiScan実行
     *
     * @param context          Context
     * @param onCompleteListener WifiScanの結果通知Listener
     * @throws SecurityException ACCESS_FINE_LOCATION or ACCESS_COARSE_LOCATION 権限なし
     */
    public static void requestScan(@NonNull Context context, @NonNull OnCompleteListener onCompleteListener) throws SecurityException {
        // WifiManagerの取得
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);

        // 取得結果確認
        if (wifiManager == null) {
            log("WifiManager is null");
            // No manager, so no cached results can be given and the list is null.
            onCompleteListener.onFailure(WifiScanError.INVALID_WIFI_MANAGER, null);
            return;
        }

        // WiFiが有効かを確認
        if (wifiManager.getWifiState() != WifiManager.WIFI_STATE_ENABLED) {
            log("Wifi disabled");
            // The cached results from an earlier scan are passed along.
            onCompleteListener.onFailure(WifiScanError.DISABLE_WIFI_SETTING, wifiManager.getScanResults());
            return;
        }

        // 実行後のReceiverの定義
        final BroadcastReceiver wifiReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Below API 23 every results broadcast counts as success; from API 23,
                // EXTRA_RESULTS_UPDATED false means the scan failed and the results are old.
                boolean isSuccess = Build.VERSION.SDK_INT < Build.VERSION_CODES.M
                        || intent.getBooleanExtra(WifiManager.EXTRA_RESULTS_UPDATED, false);
                log("isSuccess = " + (isSuccess ? "true" : "false"));

                if (!isSuccess) {
                    // スキャン失敗
                    onCompleteListener.onFailure(WifiScanError.FAILED_SCAN, wifiManager.getScanResults());
                    // Unregistered after one delivery, so each request produces at most one
                    // callback from this receiver.
                    context.getApplicationContext().unregisterReceiver(this);
                    return;
                }

                // スキャン成功
                onCompleteListener.onSuccess(wifiManager.getScanResults());
                context.getApplicationContext().unregisterReceiver(this);
            }
        };

        // ReceiverをRegistする
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
        // Registered before startScan so that a quick results broadcast cannot be missed.
        context.getApplicationContext().registerReceiver(wifiReceiver, intentFilter);

        // WifiScan開始を行う
        if (!wifiManager.startScan()) {
            log("startScan returned false");
            // startScan returned false, so no results broadcast is expected for this request; the
            // receiver is removed at once and the listener gets the cached results.
            onCompleteListener.onFailure(WifiScanError.SCAN_NOT_STARTED, wifiManager.getScanResults());
            context.getApplicationContext().unregisterReceiver(wifiReceiver);
        } else {
            log("startScan returned true");
        }
    }

    /**
     * Log out.
     *
     * @param text log text
     */
    private static void log(final String text) {
    }
}
