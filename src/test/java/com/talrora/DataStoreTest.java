/*
 * Exercises the client classes for users, JSON records, files, sequences and push registration
 * against a local DataStoreServer, a fresh one for each test. The @Before hook starts that server
 * on a free port and publishes its root URL in a system property before any class is initialized;
 * @After stops it. Each test calls a static initialize with the same org, app and key, then checks
 * the response codes as strings and reads the parsed response maps. Work finished on other threads
 * is awaited either by pumping the main looper or by polling the server. The last test drives the
 * push dialog activity and checks its wake lock, its body gradient and the opening report.
 */
package com.talrora;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.talrora.push.TalroraDialogActivty;
import com.talrora.push.TalroraGradientDrawable;
import com.talrora.push.TalroraPushConfiguration;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import localserver.DataStoreServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith(RobolectricTestRunner.class)
public class DataStoreTest {
    /**
     * Replaced in every test, so records, sequences and push targets written by one test never
     * reach the next.
     */
    private DataStoreServer server;
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the server take any free port. "APPKEY" is the same key that every
        // initialize call below passes.
        server = new DataStoreServer(0, "APPKEY");
        // Must run before any client class is initialized or called, so that requests in this test
        // go to this server's root URL.
        System.setProperty("talrora.serverUrl", server.url(""));
    }

    @After
    public void stopServer() {
        // Runs even when the test fails, which frees the port and the server's threads.
        server.stop();
    }

    /**
     * Builds a mutable map from alternating keys and values, for example map("name", "Alpha",
     * "rank", 3) gives {name=Alpha, rank=3}. An odd count throws on the last key's missing value.
     * A non-String key fails the cast. Null values are kept, which the push test relies on.
     */
    private static Map<String, Object> map(Object... pairs) {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < pairs.length; i += 2) {
            map.put((String) pairs[i], pairs[i + 1]);
        }
        return map;
    }

    @Test
    public void usersRegisterLogInUpdateAndLogOut() throws Exception {
        TalroraUser.initialize("org", "app", "APPKEY", context);
        // Before any login the update is expected to answer "1001", a code outside the HTTP range,
        // rather than a server status.
        assertEquals("1001", TalroraUser.updateUser(null, null, map("nick", "T")).getResponseCode());
        assertEquals("201", TalroraUser.registUser("taro", "pw1", "taro@example.com", map("age", 20)).getResponseCode());
        // A second registration with a taken name is refused with 409, even though the password
        // and attributes differ.
        assertEquals("409", TalroraUser.registUser("taro", "pw2", null, map()).getResponseCode());
        assertEquals("401", TalroraUser.login("taro", "wrong", false).getResponseCode());
        // Only the correct password logs in; the third argument is true here and false in the
        // failed attempt.
        assertEquals("201", TalroraUser.login("taro", "pw1", true).getResponseCode());
        assertTrue(TalroraUser.isLogined());

        TalroraUser.updateUser(null, null, map("nick", "T"));
        // The own record merges both writes: "nick" from the update and "age" from registration.
        // The password never comes back.
        Map<?, ?> own = TalroraUser.getOwnInformation().getResponseData();
        assertEquals("T", own.get("nick"));
        assertEquals(20, own.get("age"));
        assertFalse(own.containsKey("pw"));
        // Keys to remove are passed as an array; afterwards the record no longer holds "nick" at
        // all, not even as an empty value.
        TalroraUser.deleteUserParameter(new String[] { "nick" });
        assertFalse(TalroraUser.getOwnInformation().getResponseData().containsKey("nick"));

        // Logout answers 204 with no body and also clears the local logged-in state.
        assertEquals("204", TalroraUser.logout().getResponseCode());
        assertFalse(TalroraUser.isLogined());
    }

    @Test
    public void jsonDataIsRegisteredQueriedUpdatedAndDeleted() throws Exception {
        TalroraJsonData.initialize("org", "app", "APPKEY", context);
        // A null id lets the server choose one. The response location is then used directly as the
        // record id.
        TalroraEntity first = TalroraJsonData.registJsonData("shops", null, map("name", "Alpha", "rank", 3));
        assertEquals("201", first.getResponseCode());
        String id = first.getLocation();
        // "_coord" is given as a two-number list, in the same order that withInCircle later takes
        // its first two arguments.
        assertEquals("201", TalroraJsonData.registJsonData("shops", "s2",
                map("name", "Beta", "rank", 5, "_coord", List.of(139.70, 35.68))).getResponseCode());
        // Reusing an explicit id is refused with 409, so a registration never overwrites a record.
        assertEquals("409", TalroraJsonData.registJsonData("shops", "s2", map("name", "Again")).getResponseCode());
        assertEquals("Alpha", TalroraJsonData.getJsonData("shops", id).getResponseData().get("name"));
        // A partial update answers 204 and changes only "rank": Alpha goes from 3 to 4 and keeps
        // its name.
        assertEquals("204", TalroraJsonData.updateJsonData("shops", id, map("rank", 4)).getResponseCode());

        // Both clauses must hold. Rank above 3 matches Alpha (now 4) and Beta (5), and the name
        // prefix "Al" leaves only Alpha, so exactly one row comes back.
        TalroraQueryCondition ranked = new TalroraQueryCondition();
        ranked.greaterThan("rank", 3);
        ranked.startWith("name", "Al");
        // Matching rows come back as a list under "_objs" in the response map.
        List<?> found = (List<?>) TalroraJsonData.selectJsonData("shops", ranked).getResponseData().get("_objs");
        assertEquals(1, found.size());
        assertEquals(4, ((Map<?, ?>) found.get(0)).get("rank"));
        TalroraQueryCondition near = new TalroraQueryCondition();
        // A circle of radius 1.0 centred on Beta's coordinate. Alpha has no "_coord", so only s2
        // can match.
        near.withInCircle(139.70f, 35.68f, 1.0f);
        found = (List<?>) TalroraJsonData.selectJsonData("shops", near).getResponseData().get("_objs");
        assertEquals("s2", ((Map<?, ?>) found.get(0)).get("_id"));
        assertEquals(1, found.size());

        assertEquals("204", TalroraJsonData.deleteJsonData("shops", "s2").getResponseCode());
        // After the delete, fetching the same id answers 404.
        assertEquals("404", TalroraJsonData.getJsonData("shops", "s2").getResponseCode());

        // A one-slot array lets the anonymous task store its result, because a local captured by
        // an inner class must be effectively final.
        TalroraEntity[] done = new TalroraEntity[1];
        TalroraJsonDataTask task = new TalroraJsonDataTask() {
            @Override
            protected void onPostExecute(TalroraEntity entity) {
                done[0] = entity;
            }
        };
        // The task variant needs its own initialize before any call.
        task.initialize("org", "app", "APPKEY", context);
        task.registJsonData("shops", "s3", map("name", "Gamma"));
        // onPostExecute is delivered through the main looper, so each pass sleeps and then idles
        // it. The wait gives up after 200 × 25 ms = 5 s, and the assert then fails with a null
        // result.
        for (int i = 0; i < 200 && done[0] == null; i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("201", done[0].getResponseCode());
    }

    @Test
    public void queryClausesEndWholeWhateverTheirValues() {
        TalroraQueryCondition listed = new TalroraQueryCondition();
        // A null entry in the in() list still ends the clause with ";". The expected text shows
        // how it is rendered next to the 4.
        listed.in("rank", Arrays.<Object>asList(4, null));
        // The two lists are paired by index. The pair holding nulls is dropped, which leaves the
        // points (1,1), (2,1) and (1,2) written as x,y pairs.
        listed.withInPolygon(Arrays.asList(null, 1f, 2f, 1f), Arrays.asList(null, 1f, 1f, 2f));
        assertEquals("-;rank.in.4n;_coord.wip.1.0,1.0,2.0,1.0,1.0,2.0;", listed.toString());

        TalroraQueryCondition empty = new TalroraQueryCondition();
        // An empty in() list still writes "rank.in." and its ";". An empty polygon adds nothing,
        // and both strings keep the leading "-;".
        empty.in("rank", new ArrayList<>());
        empty.withInPolygon(new ArrayList<>(), new ArrayList<>());
        assertEquals("-;rank.in.;", empty.toString());
    }

    @Test
    public void fileDataIsStoredAndFetched() throws Exception {
        TalroraFileData.initialize("org", "app", "APPKEY", context);
        byte[] bytes = "hello, file".getBytes("UTF-8");
        // A null id lets the server assign one. The arguments are file name, content, MIME type,
        // and "a,b" passed as given.
        TalroraEntity stored = TalroraFileData.registData("docs", null, "hello.txt", bytes, "text/plain", "a,b");
        assertEquals("201", stored.getResponseCode());
        // getData answers the file's metadata, with the name under "_filename". The bytes
        // themselves come from fetchData.
        assertEquals("hello.txt", TalroraFileData.getData("docs", stored.getLocation()).getResponseData().get("_filename"));

        TalroraEntity fetched = TalroraFileData.fetchData("docs", stored.getLocation());
        assertEquals("200", fetched.getResponseCode());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The fetched content is a stream. Copying it out must give back exactly the bytes that
        // were stored.
        fetched.getResponseContent().transferTo(out);
        assertArrayEquals(bytes, out.toByteArray());
    }

    @Test
    public void sequencesCountUp() throws Exception {
        TalroraSequence.initialize("org", "app", "APPKEY", context);
        // The first add with 5 yields 5. The expected values are boxed ints, so "_seq" must be
        // parsed as Integer, not Long, for assertEquals to pass.
        assertEquals(5, TalroraSequence.addSequence(5L, "ticket").getResponseData().get("_seq"));
        // A null start continues the existing sequence: 5 becomes 6.
        assertEquals(6, TalroraSequence.addSequence(null, "ticket").getResponseData().get("_seq"));
        // Reading the value does not advance it; it stays 6.
        assertEquals(6, TalroraSequence.getSequenceValue("ticket").getResponseData().get("_seq"));
        // An unknown sequence name answers 404.
        assertEquals("404", TalroraSequence.getSequenceValue("none").getResponseCode());
    }

    @Test
    public void pushRegistrationIsSentAndRemoved() throws Exception {
        TalroraPush.initialize("org", "app", "APPKEY", context);
        assertEquals("204", TalroraPush.sendRegistrationID("reg-1", map("lang", "ja")).getResponseCode());
        // The server keys each target by org, app and registration id, joined with "/".
        assertEquals(Map.of("lang", "ja"), server.pushTargets.get("org/app/reg-1"));
        // An unrelated default preference is set so the next asserts can show that removal leaves
        // other preferences alone.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("captive_check", true).commit();
        // Removing the registration empties the server's targets but keeps "captive_check".
        assertEquals("204", TalroraPush.removeRegistrationID().getResponseCode());
        assertTrue(server.pushTargets.isEmpty());
        assertTrue(PreferenceManager.getDefaultSharedPreferences(context).getBoolean("captive_check", false));
        // Registering the same id twice, with a null attribute value, is accepted both times.
        assertEquals("204", TalroraPush.sendRegistrationID("reg-1", map("nick", null)).getResponseCode());
        assertEquals("204", TalroraPush.sendRegistrationID("reg-1", map("nick", null)).getResponseCode());

        assertEquals("204", TalroraPush.sendRegistrationID("reg-2", null).getResponseCode());
        // The last registration id sent is kept in default preferences under "registrationID",
        // including when the attributes are null.
        assertEquals("reg-2", PreferenceManager.getDefaultSharedPreferences(context).getString("registrationID", null));
    }

    /**
     * Depth-first search for the first Button whose text equals the given one. Because the loop
     * condition also checks for ViewGroup, leaf views end the loop at once, and null means no
     * match.
     */
    private static Button button(View view, String text) {
        if (view instanceof Button && ((Button) view).getText().toString().equals(text)) {
            return (Button) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            Button found = button(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * Start and end colours of the configured body gradient. body() recognises the drawn view by
     * the first colour.
     */
    private static final String[] BODY = { "#336699", "#99CCFF" };

    /** The view drawn with the configured body gradient. */
    private static GradientDrawable body(View view) {
        // getColors() is null for a gradient made from a single colour, so the check guards
        // against that before indexing the array.
        if (view.getBackground() instanceof GradientDrawable && ((GradientDrawable) view.getBackground()).getColors() != null
                && ((GradientDrawable) view.getBackground()).getColors()[0] == Color.parseColor(BODY[0])) {
            return (GradientDrawable) view.getBackground();
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            GradientDrawable found = body(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * Robolectric only records the activities the code starts. The test therefore reads each
     * started intent and builds the screen itself.
     */
    @Test
    public void thePushDialogOpensTheNextScreenAndReportsTheOpening() throws Exception {
        TalroraPush.initialize("org", "app", "APPKEY", context);
        TalroraPushConfiguration configuration = new TalroraPushConfiguration();
        configuration.setOpenFlg(true);
        configuration.setImplicitIntent(false);
        configuration.setCustomFlg(true);
        // The gradient is given as an orientation plus colour strings. The dialog must render it
        // with the same orientation, checked later.
        configuration.setBodyGradientDrawable(new TalroraGradientDrawable(TalroraGradientDrawable.Orientation.LEFT_RIGHT, BODY));
        TalroraPush.showPushDialog(context, new Intent().putExtra("CONFIG", configuration)
                .putExtra("title", "Sale").putExtra("message", "Today only").putExtra("pushId", "7")
                .putExtra("url", "local://sale.html").putExtra("STARTACTIVITY", "com.fenletia.jfw.MainActivity"));
        // showPushDialog is expected to start the dialog activity, and the intent it recorded
        // carries the extras on to that activity.
        Intent dialogIntent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(TalroraDialogActivty.class.getName(), dialogIntent.getComponent().getClassName());

        ActivityController<TalroraDialogActivty> shown = Robolectric.buildActivity(TalroraDialogActivty.class, dialogIntent).setup();
        // The wake lock is held while the dialog is in front and released on pause, so it must be
        // re-acquired on every resume.
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        shown.pause();
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        shown.resume();
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        Activity dialog = shown.get();
        assertEquals(GradientDrawable.Orientation.LEFT_RIGHT, body(dialog.getWindow().getDecorView()).getOrientation());
        // Clicking the button with this label opens the screen named by "STARTACTIVITY" and passes
        // the "url" extra on as "PUSH_URL".
        button(dialog.getWindow().getDecorView(), "表示").performClick();
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("com.fenletia.jfw.MainActivity", next.getComponent().getClassName());
        assertEquals("local://sale.html", next.getStringExtra("PUSH_URL"));
        // The opening is reported on another thread. The test polls the server for up to 200 × 25
        // ms = 5 s, and the "7" string extra must arrive as the number 7.
        for (int i = 0; i < 200 && server.opened.isEmpty(); i++) {
            Thread.sleep(25);
        }
        assertEquals(7, server.opened.get(0).get("pushId"));
    }
}
