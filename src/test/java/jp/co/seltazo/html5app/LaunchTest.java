package jp.co.seltazo.html5app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;

import jp.co.seltazo.html5app.common.Whitelist;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    /**
     * Builds the intent a tapped notification sends: start_param marks the source and url names
     * the target.
     */
    private static Intent fromNotification(String url) {
        return new Intent(RuntimeEnvironment.getApplication(), com.fenletia.jfw.MainActivity.class)
                .putExtra("start_param", "FromNotification").putExtra("url", url);
    }

    @Test
    public void aNotificationStartOpensItsUrlOrTheBrowser() throws Exception {
        MainActivity main = Page.start(fromNotification("local://news.html?id=3"));
        String web = "file://" + main.getFilesDir() + "/contents/web/";
        assertEquals(web + "news.html?id=3", Page.last(main.getTabActivity(0)));

        main.onNewIntent(fromNotification("https://example.com/?launch_browser=yes"));
        // The launch_browser parameter makes the app start an ACTION_VIEW intent with the full url
        // instead of loading it in the tab.
        Intent browser = shadowOf(main.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://example.com/?launch_browser=yes", browser.getDataString());

        FileOutputStream rules = new FileOutputStream(new File(main.getFilesDir(), "contents/web/whitelist.xml"));
        rules.write("<applican-whitelist><rules scope=\"launch_url\"><allowed>local://*</allowed></rules></applican-whitelist>".getBytes());
        rules.close();
        // Rules are read by load, so it must run after the file is written for the new rule to
        // apply.
        Whitelist.getSharedInstance().load(main, main.getFilesDir());
        main.onNewIntent(fromNotification("https://example.com/news"));
        assertEquals(web + "news.html?id=3", Page.last(main.getTabActivity(0)));
        main.onNewIntent(fromNotification("local://sale.html"));
        assertEquals(web + "sale.html", Page.last(main.getTabActivity(0)));
    }

    @Test
    public void aDeepLinkOpensItsUrlInTabZero() {
        MainActivity started = Page.start(new Intent(Intent.ACTION_VIEW, Uri.parse("jfw://open?url=local://page.html")));
        assertEquals("file://" + started.getFilesDir() + "/contents/web/page.html", Page.last(started.getTabActivity(0)));

        MainActivity main = Page.start();
        main.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("jfw://open?url=local%3A%2F%2Fpage2.html%23top")));
        assertEquals("file://" + main.getFilesDir() + "/contents/web/page2.html#top", Page.last(main.getTabActivity(0)));
    }
}
