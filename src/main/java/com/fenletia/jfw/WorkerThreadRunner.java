/*
 * Runs a caller's WorkingListener.run on an AsyncTask background thread and returns nothing; the
 * caller starts it with execute.
 */
package com.fenletia.jfw;

import android.os.AsyncTask;

import androidx.annotation.NonNull;

public class WorkerThreadRunner extends AsyncTask<Void, Void, Void> {

    private static String TAG = "WorkerThreadRunner";

    private WorkingListener _worker;

    /**
     * Package-private, so only classes in this package can create one.
     */
    WorkerThreadRunner( @NonNull WorkingListener listener ) {
        _worker = listener;
    }

    public interface WorkingListener {
        void run();
    }

    @Override
    protected Void doInBackground(Void... params) {

        if(_worker == null) {
            log("workingListener is null");
        }

        _worker.run();
        return null;
    }

    /*
     * ログ出力(通常)
     */
    private void log(final String text) {
    }
}
