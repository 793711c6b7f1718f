/*
 * Sets up a web contents folder on disk whose config turns on native tab mode with two tabs,
 * writes a blank PNG for every tab image in two image folders, then starts the main activity and
 * checks the tab bar end to end. Page calls play the web page invoking the native applican.tab
 * methods. Each step builds on the state the previous one left: the badge, the selected tab, the
 * URL loaded in the second tab and the stored image folder.
 */
package jp.co.seltazo.html5app;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.MotionEvent;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import jp.co.seltazo.html5app.common.Conf;
import jp.selmelio.lib.CommonLib;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TabTest {

    /**
     * Missing parent folders are created first, so nested paths under a fresh files dir can be
     * written; the text uses the platform default charset.
     */
    private static void write(File file, String text) throws Exception {
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        out.write(text.getBytes());
        out.close();
    }

    /**
     * A blank 64 by 20 PNG is enough for the tab bar to decode an image for each tab state.
     */
    private static void image(File file) throws Exception {
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        Bitmap.createBitmap(64, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
    }

    @Test
    public void tabModeBuildsTabsFromTheConfigAndThePageDrivesThem() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        File web = new File(app.getFilesDir(), "contents/web");
        write(new File(web, "index.html"), "<html></html>");
        // Only the second tab's URL is configured; the first tab is expected to open index.html.
        write(new File(web, "applican-config.xml"), "<applican-config>"
                + "<property name=\"NATIVE_TAB_BAR\">true</property>"
                + "<property name=\"NATIVE_TAB_COUNT\">2</property>"
                + "<property name=\"NATIVE_TAB_URL2\">tab2.html</property>"
                + "<property name=\"NATIVE_TAB_TAP_RELOAD\">true</property>"
                + "</applican-config>");
        for (String folder : new String[] { "tab", "tab2" }) {
            for (String name : new String[] { "tab_btn_1_off", "tab_btn_1_on", "tab_btn_2_off", "tab_btn_2_on", "tab_badge_bg" }) {
                image(new File(web, folder + "/" + name + ".png"));
            }
        }
        CommonLib.savePreferences(app, "contents_version", "1");

        MainActivity main = Page.start();
        assertEquals("tab", Conf.APP_MODE);
        assertEquals(2, main._tabHost.getTabWidget().getChildCount());
        WebActivity first = main.getTabActivity(0);
        assertEquals("file://" + web + "/index.html", Page.last(first));

        // Page index 2 is the second tab, at position 1 of the zero-based badge list; a count of
        // 120 is shown as 99.
        Page.call(first, "applican.tab", "setBadge", "{\"index\":2,\"num\":120}", 1);
        assertEquals(View.VISIBLE, main._tabBadgeNumArr.get(1).getVisibility());
        assertEquals("99", main._tabBadgeNumArr.get(1).getText().toString());

        main.tabSelect(1);
        assertEquals("file://" + web + "/tab2.html", Page.last(main.getTabActivity(1)));

        Page.call(first, "applican.tab", "openTab", "{\"index\":2,\"url\":\"tab2.html?x=1\"}", 2);
        assertEquals(1, main._tabHost.getCurrentTab());
        assertEquals("file://" + web + "/tab2.html?x=1", Page.last(main.getTabActivity(1)));

        // With tap reload on, a touch-up on the tab already shown reloads its configured URL,
        // dropping the ?x=1 query.
        main._tabHost.getTabWidget().getChildAt(1).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        assertEquals("file://" + web + "/tab2.html", Page.last(main.getTabActivity(1)));

        assertEquals("javascript:applican._successCallback(3);",
                Page.call(first, "applican.tab", "changeTabImage", "{\"folder\":\"tab2\"}", 3));
        assertEquals("tab2", CommonLib.loadPreferences(app, "tab_folder_name"));
        assertEquals(1, main._tabArr.get(0).getChildCount());
    }
}
