/*
 * Shows a full-screen camera preview and decodes a barcode from the square marked by the on-screen
 * frame, then returns the barcode text to the calling activity. The layout is built in code on a
 * 320-unit-wide design grid that v2r and createParam scale to the screen width. The camera is
 * opened once the preview surface exists and configured in surfaceChanged. After that, Timer
 * callbacks that hop to the UI thread drive it: autofocus repeats every one to three seconds, and
 * a single preview frame is requested each second until onPreviewFrame decodes one. Two seconds
 * after a successful read, the text goes back as the "barcode_result" extra and the activity
 * finishes.
 */
package jp.co.seltazo.html5app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Point;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fenletia.jfw.R;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.io.IOException;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import jp.co.seltazo.html5app.common.SystemController;
import jp.selmelio.lib.CommonLib;

public class ZXingActivity extends Activity
        implements SurfaceHolder.Callback, Camera.PreviewCallback, Camera.AutoFocusCallback {

    private static final String TAG = "ZXingTest";
    private Camera myCamera;
    private Boolean hasSurface;
    private Boolean initialized;
    private String barcodeResult;

    /**
     * Bounds on width times height, 76,800 and 384,000, used only by findPreviewPoint to skip
     * preview sizes that are too small or too large.
     */
    private static final int MIN_PREVIEW_PIXCELS = 320 * 240;
    private static final int MAX_PREVIEW_PIXCELS = 800 * 480;

    private Point screenPoint;
    private Point previewPoint;
    private SurfaceView surfaceView;
    private View centerView;

    Handler _handler = new Handler();
    SystemController _sys;
    ZXingActivity _self;

    LinearLayout _rootLayout;
    RelativeLayout _baseLayout;
    RelativeLayout _overlayLayout;

    /**
     * DW and DH are the layout area in pixels; baseW and baseH are the same area in design units,
     * and baseW stays 320.
     */
    int DW;
    int DH;
    boolean _isSurfaceInit = false;
    float baseW = 320;
    float baseH = 480;

    /**
     * Scales design units to pixels by DW/baseW, e.g. with DW 1080, v2r(240) = 240*1080/320 = 810.
     */
    private int v2r(int n) {
        return (int) ((n * DW) / baseW);
    }

    private float v2r(float n) {
        return (n * DW) / baseW;
    }

    private LinearLayout.LayoutParams createParam(int w, int h) {
        LinearLayout.LayoutParams pm = new LinearLayout.LayoutParams(v2r(w), v2r(h));
        return pm;
    }

    private LinearLayout.LayoutParams createParam(float w, float h) {
        LinearLayout.LayoutParams pm = new LinearLayout.LayoutParams((int) v2r(w), (int) v2r(h));
        return pm;
    }

    /**
     * Width and height are scaled, and l and t become the left and top margins, so children of
     * _baseLayout are placed absolutely from its top-left corner.
     */
    private RelativeLayout.LayoutParams createParam(int l, int t, int w, int h) {
        RelativeLayout.LayoutParams pm = new RelativeLayout.LayoutParams(v2r(w), v2r(h));
        pm.setMargins(v2r(l), v2r(t), 0, 0);

        return pm;
    }

    public RelativeLayout.LayoutParams createParam(float l, float t, float w, float h) {
        RelativeLayout.LayoutParams pm = new RelativeLayout.LayoutParams((int) v2r(w), (int) v2r(h));
        pm.setMargins((int) (v2r(l)), (int) (v2r(t)), 0, 0);
        return pm;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        _sys = SystemController.getInstance();
        _self = this;

        _rootLayout = new LinearLayout(this);
        _rootLayout.setOrientation(LinearLayout.VERTICAL);
        _rootLayout.setBackgroundColor(Color.BLACK);
        _rootLayout.setGravity(Gravity.CENTER);
        setContentView(_rootLayout, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

        _baseLayout = new RelativeLayout(this);
        _baseLayout.setBackgroundColor(Color.WHITE);
        _rootLayout.addView(_baseLayout, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        final int REAL_WIDTH = metrics.widthPixels;
        final int REAL_HEIGHT = metrics.heightPixels;

        DW = REAL_WIDTH;
        // A negative statusBarH keeps the 320x480 design ratio and derives DH from the width (1080
        // wide gives 1620). Otherwise DH is the screen height minus the status bar and baseH is
        // recomputed in design units, e.g. 1920 - 63 = 1857 gives baseH 1857*320/1080 = 550.
        if (_sys.statusBarH < 0) {
            DH = (int) ((baseH * REAL_WIDTH) / baseW);
        } else {
            DH = (int) ((REAL_HEIGHT - _sys.statusBarH));
            baseH = (int) (((DH * baseW) / DW));
        }

        _isSurfaceInit = false;

        surfaceView = new SurfaceView(this);
        _baseLayout.addView(surfaceView, createParam(0.f, 0.f, baseW, baseH));

        // centerView is an empty view with the same bounds as the qr_frame image below it;
        // onPreviewFrame reads its position and size to choose the part of each frame that is
        // decoded, so moving the frame image alone would not change what is scanned.
        centerView = new View(this);
        // Centred horizontally: (320 - 240) / 2 = 40 units from the left and 100 from the top, 240
        // units square.
        _baseLayout.addView(centerView, createParam((baseW - 240.f) / 2.f, 100, 240, 240));

        ImageView imgView = new ImageView(this);
        imgView.setImageResource(R.drawable.qr_frame);
        imgView.setScaleType(ScaleType.FIT_XY);
        _baseLayout.addView(imgView, createParam((baseW - 240.f) / 2.f, 100, 240, 240));

        imgView = new ImageView(this);
        imgView.setImageResource(R.drawable.qr_top);
        imgView.setScaleType(ScaleType.FIT_XY);
        _baseLayout.addView(imgView, createParam(0, 0, 320, 49));

        TextView tv = CommonLib.makeTextView(this, getResources().getString(R.string.LabelQRTitle), 20, Color.WHITE, Gravity.CENTER);
        _baseLayout.addView(tv, _sys.createParam(0, 0, 320, 49));

        imgView = new ImageView(this);
        imgView.setImageResource(R.drawable.qr_bottom);
        imgView.setScaleType(ScaleType.FIT_XY);
        // Anchored to the bottom of the design area, so it follows baseH: with baseH 480 the
        // 169-unit panel starts at 480 - 169 + 1 = 312.
        _baseLayout.addView(imgView, createParam(0, (baseH - 169.f) + 1.f, 320, 169));

        tv = CommonLib.makeTextView(this, getResources().getString(R.string.LabelQRExplanation), 15, Color.WHITE, Gravity.CENTER);
        _baseLayout.addView(tv, _sys.createParam(0.f, (baseH - 169.f) + 1.f + 30.f, 320.f, 60.f));

        Button bt = new Button(this);
        bt.setText(getResources().getString(R.string.LabelButtonCancel));
        bt.setTextColor(Color.WHITE);
        bt.setBackgroundDrawable(getResources().getDrawable(R.drawable.qr_button));

        // The button's top is 20 units above the bottom, e.g. 480 - 47 - 20 = 413. Finishing
        // without setResult leaves the caller with RESULT_CANCELED.
        _baseLayout.addView(bt, createParam(21, (baseH - 47.f) - 20.f, 278, 47));
        bt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ZXingActivity.this.finish();
            }
        });

        hasSurface = false;
        initialized = false;
    }

    @Override
    protected void onResume() {
        super.onResume();

        SurfaceHolder holder = surfaceView.getHolder();
        // A surface that outlived the pause gets no new surfaceCreated or surfaceChanged call, so
        // the camera is opened and its preview started here directly. Otherwise opening waits for
        // the callback.
        if (hasSurface == true) {
            initCamera(holder);
            surfaceChanged(holder, 0, surfaceView.getWidth(), surfaceView.getHeight());
        } else {
            holder.addCallback(this);
            holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        }
    }

    @Override
    protected void onPause() {
        // The camera is released on every pause. The callback stays registered while the surface
        // is alive, because onResume does not add it again in that case and surfaceDestroyed still
        // has to clear hasSurface.
        closeCamera();

        if (hasSurface == false) {
            surfaceView.getHolder().removeCallback(this);
        }
        super.onPause();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // Camera is not supported.
        if (myCamera == null) {
            // myCamera is still null when opening failed or no camera was found, so the user gets
            // a non-cancelable alert whose OK button finishes the activity.
            AlertDialog.Builder builder = new AlertDialog.Builder(_self);
            builder.setCancelable(false);
            builder.setTitle("エラー");
            builder.setMessage("背面カメラがないため起動できません。");
            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    finish();
                }
            });
            builder.show();
            return;
        }

        Camera.Parameters parameters = myCamera.getParameters();
        List<Camera.Size> list;

        // In portrait the preview is shown rotated 90 degrees, so the frame's height runs across
        // the screen width; that is why the limit px is DW in portrait and DH in landscape.
        boolean isportrait = isPortrait();
        if (isportrait) {
            myCamera.setDisplayOrientation(90);
        } else {
            myCamera.setDisplayOrientation(0);
        }

        list = parameters.getSupportedPreviewSizes();

        Camera.Size targetSize = null;
        int max = list.size();
        int px = DH;

        if (isportrait) {
            px = DW;
        }

        // Keeps the supported size with the largest height not exceeding px, e.g. heights 480, 720
        // and 1080 with px 1000 pick 720. When none fits, the first listed size is used.
        for (int i = 0; i < max; i++) {
            if (list.get(i).height <= px) {
                if (targetSize != null) {
                    if (targetSize.height < list.get(i).height) {
                        targetSize = list.get(i);
                    }
                } else {
                    targetSize = list.get(i);
                }
            }
        }

        if (targetSize == null) {
            targetSize = list.get(0);
        }

        parameters.setPreviewSize(targetSize.width, targetSize.height);

        surfaceView.getLayoutParams();

        // The preview must be running before focus or frame requests are made; the timers start
        // the focus loop after 0.5 s and the first decode attempt after 1 s.
        myCamera.setParameters(parameters);
        myCamera.startPreview();
        callAutoFocus(500);
        callOnPreviewFrame(1000);
    }

    private void callOnPreviewFrame(long millisecond) {
        // Each call makes its own Timer for one delayed run and posts the work to the UI thread.
        // setOneShotPreviewCallback delivers a single frame, so scanning continues only because
        // onPreviewFrame calls this again. An exception here, for example when the camera was
        // released before the delay ran out, is printed, and no further frame is requested.
        new Timer().schedule(new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            myCamera.setOneShotPreviewCallback(_self);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        }, millisecond);
    }

    /**
     * Same delayed UI-thread pattern for autofocus; onAutoFocus calls it again, which forms a loop
     * that ends when autoFocus throws.
     */
    private void callAutoFocus(long millisecond) {
        new Timer().schedule(new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            myCamera.autoFocus(_self);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        }, millisecond);
    }

    private void callBackBarcodeResult() {
        // Waits 2 s before returning barcodeResult; no frame is requested after a successful
        // decode, so scanning has stopped by then.
        new Timer().schedule(new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        Intent intent = new Intent();
                        intent.putExtra("barcode_result", barcodeResult);
                        setResult(Activity.RESULT_OK, intent);
                        finish();
                    }
                });
            }
        }, 2000);
    }

    protected boolean isPortrait() {
        return (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // The guard keeps a repeated surfaceCreated from opening the camera twice; surfaceChanged
        // follows and starts the preview.
        if (hasSurface == false) {
            hasSurface = true;
            initCamera(holder);
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        hasSurface = false;
    }

    @Override
    public void onAutoFocus(boolean success, Camera camera) {

        // A successful focus waits 3 s before the next one, and a failed focus retries after 1 s.
        if (success) {
            callAutoFocus(3000);
        } else {
            callAutoFocus(1000);
        }
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        try {
            Camera.Size size = camera.getParameters().getPreviewSize();

            // 中央に移動したシリアル番号のビューの位置をプレビュー画像へマッピングします。
            int cropLeft = 0;
            int cropTop = 0;
            int cropWidth = 0;
            int cropHeight = 0;
            // Preview frames keep the sensor's landscape layout, so in portrait the view's top
            // maps to the frame's x and its left to the frame's y, each scaled by frame size over
            // surface size. Example: a 1920x1080 frame on a 1080x1620 surface, with the view at
            // left 135, top 337 and 810 square, gives cropLeft 337*1920/1620 = 399, cropTop 135,
            // cropWidth 960 and cropHeight 810.
            if (isPortrait()) {
                cropLeft = centerView.getTop() * size.width / surfaceView.getHeight();
                cropTop = centerView.getLeft() * size.height / surfaceView.getWidth();
                cropWidth = centerView.getHeight() * size.width / surfaceView.getHeight();
                cropHeight = centerView.getWidth() * size.height / surfaceView.getWidth();
            } else {
                cropLeft = centerView.getLeft() * size.width / surfaceView.getWidth();
                cropTop = centerView.getTop() * size.height / surfaceView.getHeight();
                cropWidth = centerView.getWidth() * size.width / surfaceView.getWidth();
                cropHeight = centerView.getHeight() * size.height / surfaceView.getHeight();
            }

            // その範囲を ZXing で読み取ります。
            Result result = new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(
                    new PlanarYUVLuminanceSource(data, size.width, size.height, cropLeft, cropTop, cropWidth, cropHeight, false))));
            // decode throws when no barcode is found in the crop, so reaching this line means a
            // read succeeded; the return skips the request for another frame.
            barcodeResult = result.getText();
            callBackBarcodeResult();
            return;
        } catch (Exception e) {
            // Any failure, including an empty frame, is only logged, and control falls through to
            // request the next frame.
            _sys.log(e.getMessage());
        }
        // 読み取れなければ次のフレームを要求します。
        callOnPreviewFrame(1000);
    }

    /**
     * Exceptions from openCamera are logged rather than rethrown; if opening failed, myCamera
     * stays null, which surfaceChanged reports to the user.
     */
    private void initCamera(SurfaceHolder surfaceHolder) {
        try {
            openCamera(surfaceHolder);

        } catch (Exception e) {
            _sys.log(e.getMessage());
        }
    }

    private void openCamera(SurfaceHolder surfaceHolder) throws IOException {
        // An already open camera is reused and only rebound to the surface; Camera.open returns
        // null when there is no back-facing camera.
        if (myCamera == null) {
            myCamera = Camera.open();
            if (myCamera == null) {
                throw new IOException();
            }
        }
        myCamera.setPreviewDisplay(surfaceHolder);

        if (!initialized) {
            initialized = true;
        }

        if (isPortrait()) {
            myCamera.setDisplayOrientation(90);
        } else {
            myCamera.setDisplayOrientation(0);
        }
    }


    private void closeCamera() {
        if (myCamera != null) {
            myCamera.stopPreview();
            myCamera.release();
            myCamera = null;
        }
    }

    private void setCameraParameters(Camera camera) {
        Camera.Parameters parameters = camera.getParameters();
        // previewPoint must already have been set by initFromCameraParameters.
        parameters.setPreviewSize(previewPoint.x, previewPoint.y);
        camera.setParameters(parameters);
    }

    private void initFromCameraParameters(Camera camera) {
        Camera.Parameters parameters = camera.getParameters();
        WindowManager manager = (WindowManager) getApplication().getSystemService(Context.WINDOW_SERVICE);
        Display display = manager.getDefaultDisplay();
        int width = display.getWidth();
        int height = display.getHeight();

        // 縦画面対応
        if (width < height) {
            int temp = width;
            width = height;
            height = temp;
        }

        screenPoint = new Point(width, height);
        previewPoint = findPreviewPoint(parameters, screenPoint, false);
    }

    private Point findPreviewPoint(Camera.Parameters parameters, Point screenPoint, boolean portrait) {
        Point previewPoint = null;
        int diffPercent = Integer.MAX_VALUE;

        for (Camera.Size supportedPreviewSize : parameters.getSupportedPreviewSizes()) {
            int pixels = supportedPreviewSize.width * supportedPreviewSize.height;
            if (pixels < MIN_PREVIEW_PIXCELS || pixels > MAX_PREVIEW_PIXCELS) {
                continue;
            }
            int supportedWidth = portrait ? supportedPreviewSize.height : supportedPreviewSize.width;
            int supportedHeight = portrait ? supportedPreviewSize.width : supportedPreviewSize.height;

            // Compares aspect ratios by cross-multiplying instead of dividing, and 0 means an
            // exact match that ends the search. E.g. for an 800x480 screen, 640x480 gives |800*480
            // - 640*480| = 76,800, while 800x480 gives 0.
            int percent = Math.abs(screenPoint.x * supportedHeight - supportedWidth * screenPoint.y);
            if (percent == 0) {
                previewPoint = new Point(supportedWidth, supportedHeight);
                break;
            }
            if (percent < diffPercent) {
                diffPercent = percent;
                previewPoint = new Point(supportedWidth, supportedHeight);
            }
        }

        // When every supported size falls outside the pixel bounds, the camera's current preview
        // size is used.
        if (previewPoint == null) {
            Camera.Size defaultSize = parameters.getPreviewSize();
            previewPoint = new Point(defaultSize.width, defaultSize.height);
        }
        return previewPoint;
    }

}
