package com.fenletia.jfw;

import android.app.Service;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import jp.co.seltazo.html5app.DatabaseHelper;

/**
 * カスタマイズポイント
 * 位置情報を記録する条件を定義する。
 * 定義した内容で位置情報を記録する
 *
 * ex ) 初回は3分間隔で40回（2時間）、以降 １時間間隔で記録する
 */
public class LocationTrackingService extends Service implements LocationListener {
    private static final String TAG = "LocationTrackingService";
    private static final boolean DEBUG = false;
    /** ロケーション要求のHandler用MSG what値 */
    private static final int MSG_WHAT_REQUEST_LOCATION = 100;
    /** 位置情報 初回保存間隔(ミリ秒) 3分 */
    private static final long FIRST_INTERVAL_MSEC = 3 * 60 * 1000L;
    /** 位置情報 次回保存間隔(ミリ秒) 1時間 */
    private static final long SECOND_INTERVAL_MSEC = 60 * 60 * 1000L;
    /** 次回保存間隔適用 40 回を超えてから */
    private static final int NEXT_COUNT = 40;
    /** 位置情報記録 時刻フォーマット */
    private static final SimpleDateFormat SDF = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z", Locale.getDefault());
    /** 位置情報マネージャー */
    private LocationManager locationManager;
    /** 位置情報 検索条件 */
    private Criteria criteria = new Criteria();
    /** ハンドラ */
    private final MyHandler handler = new MyHandler(this);
    /** 位置情報取得 回数 */
    private int count;

    /**
     * onCreate
     */
    @Override
    public void onCreate() {
        // Bearing, speed and altitude are not required, so any provider that gives a position can
        // match the criteria.
        locationManager = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
        criteria.setBearingRequired(false); // 方角不要
        criteria.setSpeedRequired(false);   // 速度不要
        criteria.setAltitudeRequired(false);// 高度不要
    }

    /**
     * onDestroy
     */
    @Override
    public void onDestroy() {
        // Removing the queued request and the pending single update ends the polling loop.
        handler.removeMessages(MSG_WHAT_REQUEST_LOCATION);
        locationManager.removeUpdates(this);
    }

    /**
     * startService()で呼ばれる
     *
     * @param intent to start
     * @param flags flags
     * @param startId start id
     * @return super.onStartCommand の戻り値
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Every start resets the counter and clears any queued request, so only one loop runs and
        // it begins again at 3-minute intervals.
        count = 0;
        handler.removeMessages(MSG_WHAT_REQUEST_LOCATION);
        // The first request is made at once, without a delay.
        handler.sendEmptyMessage(MSG_WHAT_REQUEST_LOCATION);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * ここに来たら動作しない状態
     * 対応しない
     *
     * @param provider name of the provider
     * @param status provider status
     * @param extras an optional Bundle which will contain provider specific
     *            status variables
     */
    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    /**
     * プロバイダー有効化
     *
     * @param provider プロバイダー
     */
    @Override
    public void onProviderEnabled(String provider) {
    }

    /**
     * プロバイダー無効化
     *
     * @param provider プロバイダー
     */
    @Override
    public void onProviderDisabled(String provider) {
    }

    /**
     * 位置情報取得 アクセス許可制御されるが最初に許可画面表示確認済みのため
     * 必ず許可状態で発生するはずrequestSingleUpdateのみコーディング
     * 初回と40回目以降の間隔制御実装
     *
     * 位置情報が変更された場合のコールバック
     * １回のみ実行
     *
     * @param location 位置情報
     */
    @Override
    public void onLocationChanged(Location location) {
        // The table is created on each fix if missing. An SQLException rolls the insert back, but
        // the next request is still scheduled below.
        DatabaseHelper helper = new DatabaseHelper(this, "ANALYZER", 1);
        SQLiteDatabase db = helper.getWritableDatabase();
        if (db != null) {
            try {
                db.beginTransaction();
                String sql = "CREATE TABLE IF NOT EXISTS TMP_LOCATION (" +
                        "id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                        "lat TEXT, lng TEXT, timestamp TEXT)";
                db.execSQL(sql);
                ContentValues values = new ContentValues();
                values.put("lat", String.valueOf(location.getLatitude()));
                values.put("lng", String.valueOf(location.getLongitude()));
                // The time comes from the fix itself, not from the moment of saving, and carries
                // the zone offset, such as "+0900".
                values.put("timestamp", SDF.format(new Date(location.getTime())));
                db.insert("TMP_LOCATION", null, values);
                db.setTransactionSuccessful();
            } catch (SQLException e) {
            } finally {
                db.endTransaction();
            }
            db.close();
        }
        //位置情報取得制御カスタマイズ部分
        count++;
        // Fixes 1 to 40 wait 3 minutes (40 × 3 = 120 minutes, 2 hours). From fix 41 on, the wait
        // is 1 hour.
        if (NEXT_COUNT >= count) {
            handler.sendEmptyMessageDelayed(MSG_WHAT_REQUEST_LOCATION, FIRST_INTERVAL_MSEC);
        } else {
            handler.sendEmptyMessageDelayed(MSG_WHAT_REQUEST_LOCATION, SECOND_INTERVAL_MSEC);
        }

    }

    /**
     * 位置情報取得 アクセス許可確認するが最初に許可画面表示確認済みのため
     * 必ず許可状態のrequestSingleUpdateのみコーディングする
     */
    private void handleRequestLocation() {
        try {
            // If this request throws, the exception is swallowed and nothing schedules another
            // request. The loop then stays stopped until onStartCommand runs again.
            locationManager.requestSingleUpdate(criteria, this, handler.getLooper());
        } catch (IllegalArgumentException ignore) {
        } catch (SecurityException ignore) {
        }
    }

    /**
     * Handler 弱参照
     */
    private static final class MyHandler extends Handler {
        /** 弱参照 */
        private final WeakReference<LocationTrackingService> weak;

        /**
         * コンストラクター
         * ハンドラの処理
         *
         * @param activity 弱参照するService
         */
        MyHandler(LocationTrackingService service) {
            // The weak reference lets the service be collected while messages are still queued.
            weak = new WeakReference<>(service);
        }

        /**
         * 処理が回ってきたMSG_WHATを判定し、必要な処理を実行する
         *
         * @param msg MSG_WHAT
         */
        @Override
        public void dispatchMessage(Message msg) {
            // Messages that arrive after the service has been collected are dropped.
            LocationTrackingService service = weak.get();
            if (service == null) return;
            if (msg.what == MSG_WHAT_REQUEST_LOCATION) {
                service.handleRequestLocation();
            }
        }
    }
}
