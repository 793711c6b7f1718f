/*
 * Feeds made-up NV21 preview frames to the scanner activity. A frame without a code must leave the
 * scanner waiting for the next frame, and a frame that holds a QR code must finish it with the
 * decoded text under "barcode_result". Decoding is waited for in real time while the main looper
 * is pumped.
 */
package jp.co.seltazo.html5app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.hardware.Camera;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.lang.reflect.Field;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class BarcodeTest {
    /**
     * Used both to build frames and as the camera's preview size, so the scanner reads each frame
     * with the size it was built for.
     */
    private static final int W = 640, H = 480;

    /** An NV21 preview frame: white, with the QR code in the middle of its grey (Y) plane. */
    private static byte[] frame(String text) throws Exception {
        // NV21 holds W*H grey bytes followed by W*H/2 colour bytes: 640*480*3/2 = 460800.
        byte[] frame = new byte[W * H * 3 / 2];
        Arrays.fill(frame, (byte) 0xff);
        if (text != null) {
            BitMatrix qr = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 200, 200);
            for (int y = 0; y < 200; y++) {
                for (int x = 0; x < 200; x++) {
                    if (qr.get(x, y)) {
                        // Row 140+y times 640, plus column 220+x, centres the 200×200 code in the
                        // 640×480 grey plane. A value of 0 makes a module black.
                        frame[(H / 2 - 100 + y) * W + W / 2 - 100 + x] = 0;
                    }
                }
            }
        }
        return frame;
    }

    /**
     * Sleeps in wall-clock time so that work on other threads can progress, and calls
     * Page.idle(10) between the sleeps.
     */
    private static void waitRealTime(long millis) throws InterruptedException {
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; ) {
            Thread.sleep(50);
            Page.idle(10);
        }
    }

    @Test
    public void aFrameWithACodeReturnsItAndABlankOneAsksForTheNext() throws Exception {
        ActivityController<ZXingActivity> shown = Robolectric.buildActivity(ZXingActivity.class).setup();
        ZXingActivity scanner = shown.get();
        // Called directly with a null holder, because the test never creates a real surface.
        scanner.surfaceCreated(null);
        shown.pause().resume(); // partly covered: the surface stays
        // The camera is held in a private field, so reflection reads it.
        Field field = ZXingActivity.class.getDeclaredField("myCamera");
        field.setAccessible(true);
        Camera camera = (Camera) field.get(scanner);
        assertTrue(shadowOf(camera).isPreviewing());
        Camera.Parameters parameters = camera.getParameters();
        parameters.setPreviewSize(W, H);
        camera.setParameters(parameters);

        // The blank frame has no code: after 2.5 s no result is set, and the scanner must have
        // asked for another frame.
        scanner.onPreviewFrame(frame(null), camera);
        waitRealTime(2500);
        assertNull(shadowOf(scanner).getResultIntent());

        // Goes through the shadow's registered callback, so it only reaches the scanner if the
        // scanner registered for another frame after the blank one.
        shadowOf(camera).invokePreviewCallback(frame("JFW-0123"));
        waitRealTime(2500);
        assertEquals(Activity.RESULT_OK, shadowOf(scanner).getResultCode());
        assertEquals("JFW-0123", shadowOf(scanner).getResultIntent().getStringExtra("barcode_result"));
    }
}
