/*
 * Records GPS fixes while running as a started service. onStartCommand may promote the service to
 * the foreground with a minimal-importance notification, then registers it for GPS updates with a
 * 60-second minimum interval. onLocationChanged writes each fix as a JSON string into the t_log
 * table. onDestroy removes the listener that onStartCommand registered, so the two calls must stay
 * paired. Each fix opens, writes and closes its own database connection, so no connection is held
 * between callbacks.
 */
package com.fenletia.jfw;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import jp.co.seltazo.html5app.DatabaseHelper;
import jp.co.seltazo.html5app.applican.api.APCJCWLog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Logs each location fix as a {"location":{...}} row of the jcwlog table, which APCJCWLog.flush
 * sends to the log server in batches.
 */
public class APCJCWLogService extends Service implements LocationListener {

    /** 位置情報 取得間隔(ミリ秒) 1分 */
    private static final long INTERVAL_MSEC = 60 * 1000L;

    /**
     * Assigned in onStartCommand and null until the first start, which is why onDestroy checks it
     * before removing updates.
     */
    private LocationManager locationManager;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Started with startForegroundService from the boot receiver.
        if (MyApplication.locationLogBackground && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelId = getPackageName() + "_service_locationLog";
            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            // Creating a channel whose id already exists does not fail, so every restart can run
            // this line again.
            notificationManager.createNotificationChannel(new NotificationChannel(channelId, getString(R.string.app_name), NotificationManager.IMPORTANCE_MIN));
            Notification notification = new Notification.Builder(this, channelId)
                    .setContentTitle(getString(R.string.app_name))
                    .setSmallIcon(R.drawable.ic_push)
                    .build();
            // Id 2 names this service's ongoing notification; startForeground needs a non-zero id.
            startForeground(2, notification);
        }
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        try {
            // A minimum distance of 0 means updates are limited by time only, so a device that
            // does not move is still logged. If the location permission is missing
            // (SecurityException) or the GPS provider is absent (IllegalArgumentException), the
            // service keeps running but logs nothing.
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, INTERVAL_MSEC, 0, this);
        } catch (SecurityException | IllegalArgumentException ignore) {
        }
        // START_STICKY has the system recreate a killed service and call onStartCommand again with
        // a null intent; the intent is never read, so that restart registers the listener again.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        if (locationManager != null) {
            locationManager.removeUpdates(this);
        }
        super.onDestroy();
    }

    @Override
    public void onLocationChanged(Location location) {
        try {
            JSONObject fix = new JSONObject();
            fix.put("lat", location.getLatitude());
            fix.put("lng", location.getLongitude());
            // Uses the time stored in the fix, not the time of the callback, formatted in the
            // device's default time zone.
            fix.put("date", new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.getDefault()).format(new Date(location.getTime())));
            ContentValues values = new ContentValues();
            // The stored text looks like {"location":{"lat":35.0,"lng":139.0,"date":"..."}}.
            values.put("log", new JSONObject().put("location", fix).toString());
            SQLiteDatabase db = new DatabaseHelper(this, "jwclog", 1).getWritableDatabase();
            // The helper's onCreate makes no tables, so the table statement from APCJCWLog runs
            // before every insert.
            db.execSQL(APCJCWLog.CREATE_TABLE_QUERY_STATEMENT);
            // A failed insert returns -1 instead of throwing, and that fix is lost.
            db.insert("t_log", null, values);
            db.close();
        } catch (JSONException ignore) {
        }
    }

    /**
     * These three callbacks are required by LocationListener; nothing here reacts to provider or
     * status changes.
     */
    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The service is only started and never bound.
        return null;
    }
}
