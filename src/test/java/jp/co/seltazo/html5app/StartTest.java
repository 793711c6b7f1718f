package jp.co.seltazo.html5app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.File;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void launcherUnpacksContentsAndShowsIndex() {
        MainActivity main = Robolectric.buildActivity(com.fenletia.jfw.MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));

        File index = new File(main.getFilesDir(), "contents/web/index.html");
        assertTrue(index.exists());
        WebActivity tab = main.getTabActivity(0);
        assertEquals("file://" + index.getPath(), shadowOf(tab._webView).getLastLoadedUrl());
    }
}
