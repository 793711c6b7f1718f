/*
 * Checks that the page's bridge APIs answer through javascript: callback URLs, one area per test.
 * The areas are download, unzip and whitelist blocking, game sound, purchase, permission flows,
 * advertising id, the list, barcode and capture screens, console messages and websocket events.
 * Started screens are built by hand from the recorded intents, and their results are handed to the
 * tab's onActivityResult. Page.call returns the immediate answer, while Page.await and Page.last
 * read answers that arrive later.
 */
package jp.co.seltazo.html5app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Camera;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.widget.ListView;
import android.widget.TextView;

import com.fenletia.jfw.APCJCWLogService;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import jp.co.seltazo.html5app.common.Whitelist;
import jp.selmelio.lib.CommonLib;
import localserver.RecordingServer;

@RunWith(RobolectricTestRunner.class)
public class BridgeTest {

    @Test
    public void apiClassesAnswerThroughTheirAnnotationName() throws Exception {
        WebActivity tab = Page.tab();
        // The archive holds one entry, x.txt, which the unzip call must extract.
        File zip = new File(tab.getFilesDir(), "a.zip");
        ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip));
        out.putNextEntry(new ZipEntry("x.txt"));
        out.write("x".getBytes());
        out.close();
        // Port 0 lets the server take any free port. It is stopped in the finally block even when
        // an assert fails.
        RecordingServer server = new RecordingServer(0, null);
        try {
            // The file is saved under the files dir with the URL's last segment as its name.
            Page.call(tab, "applican.utilities", "download", "{\"url\":\"" + server.url("/data.json") + "\"}", 5);
            // The path is written JSON-escaped with "\/", and the checksum is the MD5 of the body
            // the test expects the server to serve.
            Page.await(tab, "javascript:applican.utilities._downloadSuccess({\"path\":\"" + (tab.getFilesDir() + "/data.json").replace("/", "\\/") + "\","
                    + "\"checksum\":\"" + CommonLib.md5("{\"result\":\"ok\"}") + "\"});");
            new File(tab.getFilesDir(), "taken.json/x").mkdirs(); // a folder stands where the file would go
            Page.call(tab, "applican.utilities", "download", "{\"url\":\"" + server.url("/taken.json") + "\"}", 6);
            Page.await(tab, "javascript:applican.utilities._downloadError();");
        } finally {
            server.stop();
        }
        File target = new File(tab.getFilesDir(), "out");
        // Paths are inserted without escaping. That works here because they contain no quote or
        // backslash.
        String params = "{\"source\":\"" + zip + "\",\"target\":\"" + target + "\"}";

        // Unzip answers the target path quoted and extracts x.txt under it.
        assertEquals("javascript:applican.utilities._unzipSuccess('" + target + "');",
                Page.call(tab, "applican.utilities", "unzip", params, 1));
        assertTrue(new File(target, "x.txt").exists());
        // Without source and target, unzip answers code 1.
        assertEquals("javascript:applican.utilities._unzipError({code:1});",
                Page.call(tab, "applican.utilities", "unzip", "{}", 2));

        FileOutputStream rules = new FileOutputStream(new File(tab.getFilesDir(), "contents/web/whitelist.xml"));
        rules.write(("<applican-whitelist><rules scope=\"api\" api=\"applican.utilities.unzip\">"
                + "<allowed>app-cache://*</allowed></rules></applican-whitelist>").getBytes());
        rules.close();
        Whitelist.getSharedInstance().load(tab, tab.getFilesDir());
        assertEquals("javascript:applican.utilities._unzipError('WHITELIST_BLOCKED');",
                Page.call(tab, "applican.utilities", "unzip", params, 3));
        // An unknown API name answers the general fail callback with code 0 and the name as its
        // message.
        assertEquals("javascript:applican._failCallback(4,{\"code\":0,\"message\":'applican.nothing'});",
                Page.call(tab, "applican.nothing", "x", "{}", 4));
    }

    @Test
    public void gameSoundLoadsAndPlaysTracks() throws Exception {
        WebActivity tab = Page.tab();
        // An empty file is enough, because the media info provider below decides what the player
        // sees.
        new FileOutputStream(new File(tab.getFilesDir(), "contents/web/bgm.mp3")).close();
        // Every source is reported with a 1000 ms duration and no preparation delay, so loading
        // prepares at once.
        ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> new ShadowMediaPlayer.MediaInfo(1000, 0));

        Page.call(tab, "applican.gamesound", "loadBGM", "{\"src\":[{\"track\":0,\"src\":\"bgm.mp3\"}]}", 7);
        Page.await(tab, "javascript:applican._successCallback(7);");
        Page.call(tab, "applican.gamesound", "playBGM", "{\"track\":0,\"loop\":true}", 8);
        // Loaded players are kept under "track" plus the track number.
        assertTrue(tab._sys.main._bgmTrack.get("track0").isPlaying());
        Page.call(tab, "applican.gamesound", "loadBGM", "{\"src\":[{\"track\":4,\"src\":\"bgm.mp3\"}]}", 9);
        // Track 4 is refused with code 2, while track 0 was accepted.
        Page.await(tab, "javascript:applican._failCallback(9,{\"code\":2});");
    }

    @Test
    public void purchaseAnswersUnpaid() {
        WebActivity tab = Page.tab();
        // No products are expected to be found, so each purchase step answers a fixed result.
        Page.call(tab, "applican.purchase", "getProducts", "{\"productIds\":[\"p1\"],\"productType\":\"inapp\"}", 1);
        Page.await(tab, "javascript:applican.purchase._getProductsSuccess([]);");
        Page.call(tab, "applican.purchase", "makePurchase", "{\"productId\":\"p1\",\"productType\":\"inapp\"}", 2);
        Page.await(tab, "javascript:applican.purchase._makePurchaseError({code:0,message:'UNAVAILABLE'});");
        Page.call(tab, "applican.purchase", "finishPurchase", "{\"purchaseId\":\"o1\"}", 3);
        Page.await(tab, "javascript:applican.purchase._finishPurchaseError({code:6,message:'NOT_OWNED'});");
        Page.call(tab, "applican.purchase", "restorePurchase", "{\"productType\":\"inapp\"}", 4);
        Page.await(tab, "javascript:applican.purchase._restorePurchaseSuccess([]);");
        Page.call(tab, "applican.purchase", "restorePurchase", "{}", 5);
        // Without a productType, restore fails; only the prefix is checked, so the code number is
        // not fixed here.
        Page.await(tab, "javascript:applican.purchase._restorePurchaseError({code:");
    }

    @Test
    public void permissionRequestsAnswerThePage() {
        MainActivity main = Page.start();
        WebActivity tab = main.getTabActivity(0);
        int[] granted = { PackageManager.PERMISSION_GRANTED };

        // Asks with request code 10. The test hands the grant back itself, because nothing
        // delivers it automatically.
        Page.call(tab, "applican.geolocation", "requestLocationPermission", "{}", 1);
        assertEquals(10, shadowOf((Activity) main).getLastRequestedPermission().requestCode);
        main.onRequestPermissionsResult(10, new String[] { Manifest.permission.ACCESS_FINE_LOCATION }, granted);
        Page.await(tab, "javascript:applican.geolocation._requestLocationPermissionSuccess()");

        // With a rationale due, the background request first asks for fine location under code 12.
        shadowOf(main.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.ACCESS_BACKGROUND_LOCATION, true);
        Page.call(tab, "applican.geolocation", "requestBackgroundLocationPermission", "{}", 2);
        assertEquals(12, shadowOf((Activity) main).getLastRequestedPermission().requestCode);
        main.onRequestPermissionsResult(12, new String[] { Manifest.permission.ACCESS_FINE_LOCATION }, granted);
        // The dialog shown after that grant leads, once confirmed, to the background request under
        // code 11.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Page.idle(0);
        assertEquals(11, shadowOf((Activity) main).getLastRequestedPermission().requestCode);
        // The permissions are also granted on the shadow application, so later permission checks
        // see them.
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        main.onRequestPermissionsResult(11, new String[] { Manifest.permission.ACCESS_BACKGROUND_LOCATION }, granted);
        Page.await(tab, "javascript:applican.geolocation._requestBackgroundLocationPermissionSuccess();");
        List<Intent> services = shadowOf(main.getApplication()).getAllStartedServices();
        // Once background location is granted, the last service started is the log service.
        assertEquals(new ComponentName(main, APCJCWLogService.class), services.get(services.size() - 1).getComponent());

        Page.call(tab, "applican.siminfo", "getPhoneInfos", "{}", 3);
        // A denial with code 1 answers the error callback, under the name getSIMInfo.
        main.onRequestPermissionsResult(1, new String[] { Manifest.permission.READ_PHONE_STATE }, new int[] { PackageManager.PERMISSION_DENIED });
        Page.idle(0);
        assertEquals("javascript:applican.getSIMInfo._getPhoneInfosError('not enough uses-permission.');", Page.last(tab));
        // Calling again asks again with code 1, and the success answer carries "PhoneType".
        Page.call(tab, "applican.siminfo", "getPhoneInfos", "{}", 3);
        assertEquals(1, shadowOf((Activity) main).getLastRequestedPermission().requestCode);
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        main.onRequestPermissionsResult(1, new String[] { Manifest.permission.READ_PHONE_STATE }, granted);
        assertTrue(Page.await(tab, "javascript:applican.getSIMInfo._getPhoneInfosSuccess({").contains("\"PhoneType\""));
    }

    @Test
    public void advertisingIdAnswersDisabled() {
        WebActivity tab = Page.tab();
        Page.call(tab, "applican.device", "getAdvertisingId", "{}", 5);
        Page.await(tab, "javascript:applican._failCallback(5, {code:1});");
    }

    /**
     * Resolves one /proc/self/fd entry to its target. It returns null for entries that cannot be
     * read as a link, for example one that closed meanwhile.
     */
    private static Path link(Path fd) {
        try {
            return Files.readSymbolicLink(fd);
        } catch (IOException e) {
            return null;
        }
    }

    @Test
    public void screensAnswerWithTheirResults() throws Exception {
        MainActivity main = Page.start();
        WebActivity tab = main.getTabActivity(0);

        Page.call(tab, "applican.list", "show", "{\"title\":\"T\",\"data\":[{\"title\":\"a\",\"value\":\"1\"},{\"title\":\"b\",\"value\":\"2\"}]}", 3);
        Intent started = shadowOf(main.getApplication()).getNextStartedActivity();
        MyListActivity list = Robolectric.buildActivity(MyListActivity.class, started).setup().get();
        ListView rows = list.getListView();
        // Tapping the second row must answer its "value", '2', on callback 3.
        rows.performItemClick(rows.getChildAt(1), 1, 1);
        tab.onActivityResult(WebActivity.REQUEST_CODE_LIST, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
        assertEquals("javascript:applican._successCallback(3,'2');", Page.last(tab));

        File picture = new File(tab.getFilesDir(), "contents/web/p.png");
        FileOutputStream png = new FileOutputStream(picture);
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        png.close();
        Page.call(tab, "applican.list", "show", "{\"type\":5,\"data\":[{\"title\":\"a\",\"picture\":\"p.png\"}]}", 9);
        list = Robolectric.buildActivity(MyListActivity.class, shadowOf(main.getApplication()).getNextStartedActivity()).setup().get();
        // Building the row loads p.png. The /proc/self/fd scan, which is Linux-only, then checks
        // that no open descriptor still points at that file.
        list.getListView().getAdapter().getView(0, null, list.getListView());
        try (Stream<Path> open = Files.list(Paths.get("/proc/self/fd"))) {
            assertFalse(open.anyMatch(fd -> picture.toPath().equals(link(fd)))); // the row's picture file is closed again
        }

        Page.call(tab, "applican.barcode", "capture", "{}", 4);
        assertEquals(ZXingActivity.class.getName(), shadowOf(main.getApplication()).getNextStartedActivity().getComponent().getClassName());
        // A cancelled scan answers the fail callback with no data.
        tab.onActivityResult(WebActivity.REQUEST_CODE_BARCODE, Activity.RESULT_CANCELED, null);
        assertEquals("javascript:applican._failCallback(4);", Page.last(tab));

        Page.call(tab, "applican.camera", "captureOverlay",
                "{\"OverlayImage\":\"o.png\",\"FillOverlay\":\"true\",\"KeepAspectRatio\":\"no\",\"CaptureMode\":\"base64\"}", 5);
        CaptureOverlay capture = Robolectric.buildActivity(CaptureOverlay.class,
                shadowOf(main.getApplication()).getNextStartedActivity()).setup().get();
        // Leaving with back answers success with method 0 and empty data.
        capture.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        tab.onActivityResult(WebActivity.REQUEST_CODE_CAPTURE, shadowOf(capture).getResultCode(), shadowOf(capture).getResultIntent());
        assertEquals("javascript:applican._successCallback(5,{method:0,data:''});", Page.last(tab));
    }

    /**
     * Opens the capture screen in the given mode, with aspect ratio kept, and builds it from the
     * recorded intent.
     */
    private static ActivityController<CaptureOverlay> captureScreen(MainActivity main, String mode, int callbackId) {
        Page.call(main.getTabActivity(0), "applican.camera", "captureOverlay",
                "{\"OverlayImage\":\"o.png\",\"FillOverlay\":\"true\",\"KeepAspectRatio\":\"yes\",\"CaptureMode\":\"" + mode + "\"}", callbackId);
        return Robolectric.buildActivity(CaptureOverlay.class, shadowOf(main.getApplication()).getNextStartedActivity()).setup();
    }

    /**
     * The screen keeps its camera in a private field, which is read through reflection.
     */
    private static Camera camera(CaptureOverlay capture) throws Exception {
        Field field = CaptureOverlay.class.getDeclaredField("camera");
        field.setAccessible(true);
        return (Camera) field.get(capture);
    }

    @Test
    public void theCaptureScreenHoldsTheCameraOnlyWhileInFrontAndTakesOnePicture() throws Exception {
        MainActivity main = Page.start();
        ActivityController<CaptureOverlay> shown = captureScreen(main, "base64", 8);
        CaptureOverlay capture = shown.get();
        Camera first = camera(capture);
        shown.pause();
        // Pausing releases the camera, and resume opens a new one, which is why the field is read
        // again.
        assertTrue(shadowOf(first).isReleased());
        shown.resume();

        Camera camera = camera(capture);
        Camera.Parameters parameters = camera.getParameters();
        parameters.setPreviewSize(1280, 720); // no picture size has this shape
        camera.setParameters(parameters);
        SurfaceHolder holder = ((SurfaceView) capture.findViewById(com.fenletia.jfw.R.id.surface)).getHolder();
        // Width 720 and height 1280 describe a portrait surface; afterwards the preview must run.
        capture.surfaceCallback.surfaceChanged(holder, 0, 720, 1280);
        assertTrue(shadowOf(camera).isPreviewing());

        View shutter = capture.findViewById(com.fenletia.jfw.R.id.imageShutter);
        shutter.performClick();
        shutter.performClick();
        // Two clicks show a single dialog, so only one picture is taken.
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        Page.until(capture::isFinishing, "the capture screen did not finish");
    }

    @Test
    public void aCaptureThatCannotBeSavedAnswersTheFailCallback() throws Exception {
        MainActivity main = Page.start();
        File dcim = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
        dcim.mkdirs();
        // The Camera folder cannot be created, so saving a "url" capture fails.
        new FileOutputStream(new File(dcim, "Camera")).close(); // a file stands where the folder would go
        CaptureOverlay capture = captureScreen(main, "url", 9).get();
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        capture.photoCallback.onPictureTaken(jpeg.toByteArray(), camera(capture));
        Page.until(capture::isFinishing, "the capture screen did not finish");
        main.getTabActivity(0).onActivityResult(WebActivity.REQUEST_CODE_CAPTURE, shadowOf(capture).getResultCode(), shadowOf(capture).getResultIntent());
        // The failure answers the fail callback with the screen's id, 9.
        assertEquals("javascript:applican._failCallback(9);", Page.last(main.getTabActivity(0)));
    }

    @Test
    public void consoleMessagesReachTheConsoleScreen() {
        WebActivity tab = Page.tab();
        // An error message goes through the web view's chrome client.
        shadowOf(tab._webView).getWebChromeClient().onConsoleMessage(
                new ConsoleMessage("window.onerror boom", "index.html", 3, ConsoleMessage.MessageLevel.ERROR));
        Page.call(tab, "applican.console", "show", "{}", 6);
        Intent started = shadowOf(tab.getApplication()).getNextStartedActivity();
        ConsoleActivity console = Robolectric.buildActivity(ConsoleActivity.class, started).setup().get();
        TextView row = console._list.getAdapter().getView(0, null, console._list).findViewById(com.fenletia.jfw.R.id.cell_txt_log);
        // A row reads "source:line message", and errors use the colour rgb(0xe5,0x39,0x52).
        assertEquals("index.html:3 window.onerror boom", row.getText().toString());
        assertEquals(Color.rgb(0xe5, 0x39, 0x52), row.getCurrentTextColor());
    }

    @Test
    public void webSocketEventsReachThePage() throws Exception {
        // Sends "hello" on connect and echoes each message with "echo:" in front.
        WebSocketServer server = new WebSocketServer(new InetSocketAddress("127.0.0.1", 0)) {
            public void onOpen(WebSocket conn, ClientHandshake handshake) {
                conn.send("hello");
            }

            public void onMessage(WebSocket conn, String message) {
                conn.send("echo:" + message);
            }

            public void onClose(WebSocket conn, int code, String reason, boolean remote) {
            }

            public void onError(WebSocket conn, Exception ex) {
            }

            public void onStart() {
            }
        };
        // start() binds on its own thread, so the port stays 0 until binding ends; the loop waits
        // up to 100 × 20 ms = 2 s.
        server.start();
        for (int i = 0; i < 100 && server.getPort() == 0; i++) {
            Thread.sleep(20);
        }
        try {
            WebActivity tab = Page.tab();
            Page.call(tab, "applican.websocket", "open", "{\"url\":\"ws://127.0.0.1:" + server.getPort() + "\"}", 1);
            Page.await(tab, "javascript:applican.websocket._onMessage('hello');");
            Page.call(tab, "applican.websocket", "send", "{\"data\":\"it's\"}", 2);
            // The apostrophe comes back escaped as \' inside the page's JavaScript string.
            Page.await(tab, "javascript:applican.websocket._onMessage('echo:it\\'s');");
            Page.call(tab, "applican.websocket", "close", "{}", 3);
            // Whether the library reports the close as remote depends on which side's close frame wins.
            Page.await(tab, "javascript:applican.websocket._onClose(1000,'',");
        } finally {
            // Stopped in the finally block even when an await fails.
            server.stop();
        }
    }
}
