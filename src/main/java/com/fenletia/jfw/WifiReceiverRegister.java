/*
 * Keeps one process-wide WifiReceiver and registers it on the application context with a filter
 * built from a list of actions. Both register methods unregister first, so the receiver is never
 * registered twice, and switching between background and foreground just changes the filter. The
 * listener set here stays on that one instance.
 */
package com.fenletia.jfw;

import android.content.Context;
import android.content.IntentFilter;

import java.util.List;

public class WifiReceiverRegister {

    static final private String TAG = "WifiReceiverRegister";

    private static WifiReceiverRegister _instance = null;
    private WifiReceiver _receiver = null;

    public static WifiReceiverRegister getInstance() {
        // Created on first use and kept for the life of the process.
        if( _instance == null ) {
            _instance = new WifiReceiverRegister();
        }
        return _instance;
    }

    public void setApplication( MyApplication application ) {
        // Creates the shared receiver if none exists yet.
        if( _receiver == null ) {
            _receiver = new WifiReceiver();
        }
    }

    public void setWifiReceiverListener( WifiReceiver.WifiReceiverListener listener ) {
        if( _receiver == null ) {
            _receiver = new WifiReceiver();
        }

        // The listener is stored on the shared receiver, so it is used by whichever registration
        // is active.
        _receiver.setListener( listener );
    }

    public void registerBackgroundReceiver( Context context, List<String> filters ) {

        // 重複チェックのため、背景、表示それぞれの判定時には、すでに登録があれば解除を行う
        unregisterReceiver( context );

        IntentFilter intentFilter = createFilter( filters );

        log("registerBackgroundReceiver");
        // The application context keeps the receiver registered after the calling activity or
        // service ends.
        context.getApplicationContext().registerReceiver( _receiver, intentFilter );
    }

    public void registerForegroundReceiver( Context context, List<String> filters ) {

        // 重複チェックのため、背景、表示それぞれの判定時には、すでに登録があれば解除を行う
        unregisterReceiver( context );

        IntentFilter intentFilter = createFilter( filters );

        log("registerForegroundReceiver");
        context.getApplicationContext().registerReceiver( _receiver, intentFilter );
    }

    public void unregisterReceiver( Context context ) {

        log("unregisterReceiver");

        // 消えている可能性があるので確認
        if( _receiver == null ) {
            // Ensures unregisterReceiver has an object to pass.
            _receiver = new WifiReceiver();
        }

        try {
            // Unregistering a receiver that is not registered throws IllegalArgumentException,
            // which is caught and logged here.
            context.getApplicationContext().unregisterReceiver(_receiver);
        } catch( IllegalArgumentException e ) {
            log("receiver not registered.");
        }

    }

    private IntentFilter createFilter( List<String> filters ) {
        IntentFilter filter = new IntentFilter();
        for( String filterStr : filters ) {
            filter.addAction( filterStr );
        }

        return filter;
    }

    /*
     * ログ出力(通常)
     */
    private void log(final String text) {
    }

}
