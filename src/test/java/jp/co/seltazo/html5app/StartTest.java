package jp.co.seltazo.html5app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void launcherUnpacksContentsAndShowsIndex() {
        MainActivity main = Page.start();

        File index = new File(main.getFilesDir(), "contents/web/index.html");
        assertTrue(index.exists());
        assertEquals("demo", jp.co.seltazo.html5app.common.Conf.APP_MODE);
        assertEquals("file://" + index.getPath(), Page.last(main.getTabActivity(0)));
    }
}
