/*
 * Sends the periodic kick on API 21 and above through JobScheduler. schedule builds a persisted
 * job under the fixed JOB_ID_LOCAL_NOTIFICATION, which requires network and has a 10-second
 * timing. onStartJob broadcasts the kick action to WifiReceiver. Below API 24 the job is periodic
 * and repeats on its own. From API 24 on it is a one-shot job that reschedules itself from
 * onStartJob, which forms a chain. cancel removes only this job id.
 */
package com.fenletia.jfw.wifilocalnotification;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.PersistableBundle;

import androidx.annotation.RequiresApi;

import com.fenletia.jfw.WifiReceiver;

import jp.co.seltazo.html5app.common.Conf;

@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
public class LocalNotificationJobService extends JobService {

    private static final String TAG = LocalNotificationJobService.class.getSimpleName();
    private static final String KEY_INTERVAL = "interval";

    public static void schedule(Context context) {
        log("schedule");
        // A run-time guard for callers; the class itself is marked as requiring API 21.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            log("JobService is not Supported.");
            return;
        }
        // The job id is shared with cancel(). Scheduling again with the same id replaces any
        // pending job.
        JobInfo.Builder jobInfoBuilder = new JobInfo.Builder(Conf.JOB_ID_LOCAL_NOTIFICATION, new ComponentName(context, LocalNotificationJobService.class))
                .setBackoffCriteria(LocalNotificationService.NOTIFICATION_KICK_INTERVAL, JobInfo.BACKOFF_POLICY_LINEAR)
                .setPersisted(true)
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY);
        // Before N, a periodic job repeats itself. From N on, the job runs once at least 10 s
        // after scheduling, and reschedule() starts the next run.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            jobInfoBuilder.setPeriodic(LocalNotificationService.NOTIFICATION_KICK_INTERVAL);
        } else {
            jobInfoBuilder.setMinimumLatency(LocalNotificationService.NOTIFICATION_KICK_INTERVAL);
        }
        PersistableBundle jobBundle = new PersistableBundle();
        jobBundle.putLong(KEY_INTERVAL, LocalNotificationService.NOTIFICATION_KICK_INTERVAL);
        JobInfo jobInfo = jobInfoBuilder.build();
        // If the scheduler service is unavailable, nothing is scheduled and no error is reported.
        JobScheduler scheduler = (JobScheduler) context.getApplicationContext().getSystemService(Context.JOB_SCHEDULER_SERVICE);
        if (scheduler != null) {
            scheduler.schedule(jobInfo);
        }
    }

    public static void cancel(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            log("JobService is not Supported.");
            return;
        }
        JobScheduler scheduler = (JobScheduler) context.getApplicationContext().getSystemService(Context.JOB_SCHEDULER_SERVICE);
        if (scheduler != null) {
            scheduler.cancel(Conf.JOB_ID_LOCAL_NOTIFICATION);
        }
    }

    /**
     * Removes every job of this app, not only JOB_ID_LOCAL_NOTIFICATION.
     */
    public static void cancelAll(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            log("JobService is not Supported.");
            return;
        }
        JobScheduler scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        if (scheduler != null) {
            scheduler.cancelAll();
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public boolean onStartJob(JobParameters params) {
        log("onStartJob");
        // An explicit intent, so only WifiReceiver gets the kick action.
        Intent intent = new Intent(this , WifiReceiver.class);
        intent.setAction(LocalNotificationService.NOTIFICATION_KICK_ACTION);
        getApplicationContext().sendBroadcast(intent);
        // The kick is sent before reschedule cancels this job id, so the broadcast always goes out
        // first.
        reschedule();
        // false tells the scheduler the work finished on this thread and the job is done.
        return false;
    }

    private void reschedule() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            log("schedule skipped.");
            return;
        }
        // Cancel then schedule replaces this job with a fresh one-shot job under the same id.
        cancel(this);
        schedule(this);
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        log("onStopJob");
        // true asks the scheduler to retry the stopped job, using the linear backoff set in
        // schedule.
        return true;
    }

    private static void log(String message) {
    }
}
