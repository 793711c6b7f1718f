package jp.co.seltazo.html5app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.Menu;
import android.widget.TextView;

import com.fenletia.jfw.R;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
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

    @Test
    public void versionScreenShowsTheVersionAndCopyright() {
        Page.start();
        DebugActivity debug = Robolectric.buildActivity(DebugActivity.class).setup().get();
        shadowOf(debug).clickMenuItem(Menu.FIRST + 1);
        VersionActivity version = Robolectric.buildActivity(VersionActivity.class, shadowOf(debug).getNextStartedActivity()).setup().get();
        assertEquals("1.12.3.70", ((TextView) version.findViewById(R.id.version_text)).getText().toString());
        assertTrue(((TextView) version.findViewById(R.id.copyright_text)).getText().toString().startsWith("Copyright"));
    }
}
