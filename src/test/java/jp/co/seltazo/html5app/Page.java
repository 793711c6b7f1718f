package jp.co.seltazo.html5app;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;

import java.time.Duration;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkCapabilities;

/** Starts the app as its launcher does and calls the page bridge as the page would. */
final class Page {
    private Page() {
    }

    /** The last started launcher, to move it to the background. */
    static ActivityController<com.fenletia.jfw.MainActivity> launcher;

    static MainActivity start() {
        return start(new Intent(RuntimeEnvironment.getApplication(), com.fenletia.jfw.MainActivity.class));
    }

    static MainActivity start(Intent intent) {
        launcher = Robolectric.buildActivity(com.fenletia.jfw.MainActivity.class, intent).setup();
        idle(3000);
        return launcher.get();
    }

    static WebActivity tab() {
        return start().getTabActivity(0);
    }

    static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    static String last(WebActivity tab) {
        return shadowOf(tab._webView).getLastLoadedUrl();
    }

    static String call(WebActivity tab, String className, String action, String params, int callbackId) {
        tab.new Bridge().exec(className, action, params, callbackId);
        return last(tab);
    }

    /** Waits, letting the UI thread run, until the page is sent JavaScript starting with js. */
    static String await(WebActivity tab, String js) {
        until(() -> last(tab) != null && last(tab).startsWith(js), () -> "page never got " + js + ", last: " + last(tab));
        return last(tab);
    }

    /** Waits up to 10 s, letting the UI thread run, until done holds. */
    static void until(BooleanSupplier done, String what) {
        until(done, () -> what);
    }

    static void until(BooleanSupplier done, Supplier<String> what) {
        for (int i = 0; i < 400; i++) {
            idle(10);
            if (done.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(25);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        fail(what.get());
    }

    /** The active network now has these capabilities (NetworkCapabilities.NET_CAPABILITY_*) and this transport. */
    static void network(Context context, int transport, int... capabilities) {
        ConnectivityManager connectivity = context.getSystemService(ConnectivityManager.class);
        NetworkCapabilities network = ShadowNetworkCapabilities.newInstance();
        shadowOf(network).addTransportType(transport);
        for (int capability : capabilities) {
            shadowOf(network).addCapability(capability);
        }
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), network);
    }
}
