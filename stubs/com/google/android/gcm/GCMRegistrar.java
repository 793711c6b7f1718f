// Stand-in for the legacy GCM client library's GCMRegistrar (not served here): MainActivity
// calls only onDestroy, and no GCM receiver is registered here, so there is nothing to release.
package com.google.android.gcm;

import android.content.Context;

public final class GCMRegistrar {
    private GCMRegistrar() {
    }

    public static void onDestroy(Context context) {
    }
}
