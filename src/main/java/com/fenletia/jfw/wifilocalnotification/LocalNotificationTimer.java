/*
 * A process-wide singleton around java.util.Timer that drives the kick below API 21. setTimer adds
 * a fixed-rate task that broadcasts the kick action to WifiReceiver right away and then every 10
 * s. cancelTimer stops and drops the Timer, so the next setTimer creates a new one.
 */
package com.fenletia.jfw.wifilocalnotification;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.fenletia.jfw.WifiReceiver;

import java.util.Timer;
import java.util.TimerTask;

public class LocalNotificationTimer {

    private static LocalNotificationTimer _instance;
    private Timer _timer;

    private LocalNotificationTimer() {}

    public void setTimer(Context context) {
        if (_timer == null) {
            // timer生成
            _timer = new Timer();
        }
        // Each call adds another task if the Timer was not cancelled, which is why callers cancel
        // first. A delay of 0 sends the first kick at once.
        _timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                Log.d("test", "run TimerTask");
                Intent intent = new Intent(context.getApplicationContext(), WifiReceiver.class);
                intent.setAction(LocalNotificationService.NOTIFICATION_KICK_ACTION);
                context.getApplicationContext().sendBroadcast(intent);
            }
        }, 0, LocalNotificationService.NOTIFICATION_KICK_INTERVAL);
    }

    public void cancelTimer() {
        if (_timer == null) {
            return;
        }
        // A cancelled Timer cannot take new tasks, so the field is cleared for setTimer to replace
        // it.
        _timer.cancel();
        _timer = null;
    }

    public static LocalNotificationTimer getInstance() {
        if (_instance == null) {
            _instance = new LocalNotificationTimer();
        }
        return _instance;
    }
}
