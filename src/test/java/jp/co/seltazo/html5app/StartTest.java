package jp.co.seltazo.html5app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;
import android.widget.TextView;

import com.fenletia.jfw.R;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity;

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
        MainActivity main = Page.start();
        ShadowActivity launcher = shadowOf((Activity) main);
        Menu menu = new RoboMenu(main);
        // Builds the options menu into a RoboMenu directly, so its items can be read.
        main.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        MenuItem item = menu.getItem(0);
        assertEquals("Version", item.getTitle());
        // Clicking the item records the activity it starts, and that intent is used to build the
        // version screen.
        launcher.clickMenuItem(item.getItemId());
        VersionActivity version = Robolectric.buildActivity(VersionActivity.class, launcher.getNextStartedActivity()).setup().get();
        assertEquals("1.12.3.70", ((TextView) version.findViewById(R.id.version_text)).getText().toString());
        assertTrue(((TextView) version.findViewById(R.id.copyright_text)).getText().toString().startsWith("Copyright"));
    }
}
