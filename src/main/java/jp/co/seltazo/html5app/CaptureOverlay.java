/*
 * Shows a live camera preview in portrait with a translucent overlay image on top, takes a picture
 * on a shutter tap, draws the overlay onto it and hands the result back to the calling activity.
 * onCreate reads the intent extras and registers surfaceCallback, onResume opens the camera, and
 * surfaceChanged sizes the preview view, lays out the overlay and starts the preview. A tap calls
 * takePicture, and photoCallback then runs onPictureTake on a worker thread; it decodes, rotates
 * and composes the image, saves or encodes it according to CaptureMode, sets the result and
 * finishes. inPreview, camera, AdjustedPreviewSize and dialog are shared across these steps, so
 * surfaceChanged must run before a capture.
 */
package jp.co.seltazo.html5app;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.fenletia.jfw.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

@SuppressWarnings("deprecation")
@SuppressLint("NewApi")
public class CaptureOverlay extends WebActivity implements View.OnClickListener {
    private SurfaceView preview = null;
    private SurfaceHolder previewHolder = null;
    private Camera camera = null;
    /**
     * True only between startPreview in surfaceChanged and either a shutter tap or onPause; it
     * gates both the shutter and the stopPreview calls.
     */
    private boolean inPreview = false;

    /**
     * Created in photoCallback and dismissed at the end of onPictureTake, which assumes it has
     * already been set.
     */
    ProgressDialog dialog;
    /**
     * File path of the overlay image, taken from the intent and loaded again for the preview and
     * for the capture.
     */
    String OverlayImage;
    String FillOverlay;
    String KeepAspectRatio;
    ImageView image;
    /**
     * Lowercased in onCreate: "url" saves a file, "base64" returns encoded JPEG data, and any
     * other value inserts into the media library.
     */
    String CaptureMode;
    /**
     * Both flags are parsed once from the lowercased extras by getStringBoolean.
     */
    boolean Fill;
    boolean KeepAR;

    Camera.Size mPreviewSize;
    /**
     * Set in surfaceChanged to the same object as the camera's preview size, then overwritten with
     * on-screen dimensions; its height is later read by onPictureTake to scale the overlay.
     */
    private Camera.Size AdjustedPreviewSize;

    private static final String TAG = "CaptureOverlay";

    /**
     * While false, errorLog discards every message.
     */
    private final boolean DEBUG = false;

    /**
     * Only the exact strings "true" and "yes" give true, so callers lowercase first; a null
     * argument throws NullPointerException.
     */
    boolean getStringBoolean(String str) {
        if (str.equals("true") || str.equals("yes"))
            return true;
        else
            return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before setContentView adds content.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.preview);
        OverlayImage = getIntent().getStringExtra("OverlayImage");
        FillOverlay = getIntent().getStringExtra("FillOverlay");
        // toLowerCase is called on this extra and on the next two, so FillOverlay, KeepAspectRatio
        // and CaptureMode must all be present in the intent or onCreate throws.
        FillOverlay = FillOverlay.toLowerCase();
        KeepAspectRatio = getIntent().getStringExtra("KeepAspectRatio");
        KeepAspectRatio = KeepAspectRatio.toLowerCase();
        CaptureMode = getIntent().getStringExtra("CaptureMode");
        CaptureMode = CaptureMode.toLowerCase();

        Fill = getStringBoolean(FillOverlay);
        KeepAR = getStringBoolean(KeepAspectRatio);

        preview = (SurfaceView) findViewById(R.id.surface);
        previewHolder = preview.getHolder();
        // The surface callbacks, not onCreate, attach the camera and start the preview.
        previewHolder.addCallback(surfaceCallback);
        // Push buffers are what camera preview surfaces needed on older Android; newer versions
        // set this automatically and ignore the call.
        previewHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

        ImageView imgView = (ImageView) findViewById(R.id.imageShutter);
        imgView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A picture is taken only from a running preview; taking one stops the preview,
                // so a second tap before the result is ignored.
                if (camera != null && inPreview) {
                    inPreview = false;
                    camera.takePicture(null, null, photoCallback);
                }
            }
        });
    }

    /**
     * Overridden to do nothing in this activity.
     */
    @Override
    public void closeView() {

    }

    /**
     * Draws overlayBitmap onto baseBitmap in place, so baseBitmap must be mutable. With fill and
     * keepAspectRatio, CENTER scales uniformly to fit and centers: a 300x300 overlay on 480x640
     * becomes 480x480 at y offset 80. With fill alone, FILL stretches it to 480x640. Any failure,
     * such as a null bitmap, is only passed to errorLog and leaves the base unchanged.
     */
    public void putOverlay(Bitmap baseBitmap, Bitmap overlayBitmap, boolean fill, boolean keepAspectRatio) {
        try {
            int srcHeight = baseBitmap.getHeight();
            int srcWidth = baseBitmap.getWidth();
            int aspectHeight = overlayBitmap.getHeight();
            int aspectWidth = overlayBitmap.getWidth();

            Canvas cv = new Canvas(baseBitmap);
            Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
            Matrix matrix = new Matrix();
            RectF src = new RectF(0, 0, aspectWidth, aspectHeight);
            RectF dst = new RectF(0, 0, srcWidth, srcHeight);
            if (fill) {
                if (keepAspectRatio)
                    matrix.setRectToRect(src, dst, Matrix.ScaleToFit.CENTER);
                else
                    matrix.setRectToRect(src, dst, Matrix.ScaleToFit.FILL);
            } else {
                // Without fill there is no scaling; the overlay's center is moved onto the base's
                // center, e.g. 300x300 on 480x640 is drawn at (90, 170).
                matrix.postTranslate(dst.centerX() - src.centerX(), dst.centerY() - src.centerY());
            }
            cv.drawBitmap(overlayBitmap, matrix, paint);
        } catch (Exception e) {
            errorLog("Cannot put overlay onto a static image: " + e.toString());
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Opened on every resume because onPause releases it; the surface callbacks use this
        // instance.
        camera = Camera.open();
    }

    @Override
    public void onPause() {
        // Clearing the preview callback before release stops frame callbacks from reaching a
        // released camera. The camera is released even when no preview ran.
        if (inPreview) {
            camera.stopPreview();
            camera.setPreviewCallback(null);
            inPreview = false;
        }
        if (camera != null) {
            camera.release();
            camera = null;
        }
        super.onPause();
    }

    /**
     * Returns the supported preview size with the largest area that fits within width x height, or
     * null if none fits. With limits 800x600 and sizes 640x480, 800x600 and 1280x720, the result
     * is 800x600.
     */
    private Camera.Size getBestPreviewSize(int width, int height, Camera.Parameters parameters) {
        Camera.Size result = null;

        for (Camera.Size size : parameters.getSupportedPreviewSizes()) {
            if (size.width <= width && size.height <= height) {
                if (result == null) {
                    result = size;
                } else {
                    int resultArea = result.width * result.height;
                    int newArea = size.width * size.height;

                    if (newArea > resultArea) result = size;
                }
            }
        }

        return (result);
    }

    Camera.PictureCallback photoCallback = new Camera.PictureCallback() {
        public void onPictureTaken(final byte[] data, final Camera camera) {
            // The dialog stays up until onPictureTake dismisses it.
            dialog = ProgressDialog.show(CaptureOverlay.this, "", getResources().getString(R.string.LabelSavingAfterCapture));
            // Decoding and composing run on a new thread after a one-second sleep; an interrupted
            // sleep is only printed, and the work still proceeds.
            Thread thread = new Thread() {
                @Override
                public void run() {
                    try {
                        sleep(1000);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    onPictureTake(data, camera);
                }
            };
            thread.start();
        }
    };
    SurfaceHolder.Callback surfaceCallback = new SurfaceHolder.Callback() {
        // Attaches the camera to the new surface and installs an empty preview callback; errors
        // are only printed, and the preview itself starts in surfaceChanged.
        public void surfaceCreated(SurfaceHolder holder) {
            try {
                camera.setPreviewDisplay(holder);
                camera.setPreviewCallback(new Camera.PreviewCallback() {
                    public void onPreviewFrame(byte[] data, Camera camera) {
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Returns the first picture size whose width/height ratio equals the preview's as a float,
        // or null if none does (surfaceChanged then keeps the camera's current picture size). For
        // example, 1280x720 and 1920x1080 both give 1.7777778f and match.
        private Camera.Size getBestPictureSize(Camera.Size size, Camera.Parameters parameters) {
            float ratioPreview = ((float) size.width / (float) size.height);

            Camera.Size size_ = null;
            List<Camera.Size> picSizes = parameters.getSupportedPictureSizes();
            for (int counter = 0; counter < picSizes.size(); counter++) {
                size_ = picSizes.get(counter);
                float currentRatio = (float) size_.width / (float) size_.height;
                // The ratios are compared for exact float equality; size_ is reset after every
                // mismatch, so the loop ends with either a match or null.
                if (ratioPreview == currentRatio) break;
                size_ = null;
            }

            return size_;

        }

        // Loads the overlay from OverlayImage, sizes it to the surface's width x height according
        // to Fill and KeepAR, and shows it in imageOverlay at 80% opacity. Without Fill, the
        // drawable's bitmap is shown unscaled.
        private void PreviewOverlay(int width, int height) {
            Drawable drawable = Drawable.createFromPath(OverlayImage);
            image = (ImageView) findViewById(R.id.imageOverlay);
            Bitmap bm = null;
            if (Fill && KeepAR) {
                Bitmap overlayBm = null;
                if (drawable != null) {
                    BitmapDrawable bmpDrawable = ((BitmapDrawable) drawable);
                    overlayBm = bmpDrawable.getBitmap();
                }
                float width_ = 0, height_ = 0;
                if (overlayBm != null)
                    width_ = overlayBm.getWidth();
                if (overlayBm != null)
                    height_ = overlayBm.getHeight();
                // With no overlay both sizes stay 0, and float 0/0 gives NaN instead of throwing;
                // bm then stays null.
                float ratioOverlay = height_ / width_;

                float h, w;

                // This fits the overlay inside the area while keeping its ratio. On a 720x1280
                // surface with a 300x400 overlay, the ratio is 1.333 and 1280/720 = 1.778 is
                // larger, so the result is 720 wide by 960 high.
                if (((float) height / (float) width) > ratioOverlay) {
                    h = ((float) width) * ratioOverlay;
                    w = (float) width;
                } else {
                    h = (float) height;
                    w = ((float) height) / ratioOverlay;
                }
                if (overlayBm != null)
                    bm = Bitmap.createScaledBitmap(overlayBm, (int) w, (int) h, true);

                // The drawable's own bitmap is freed once the scaled copy exists; the drawable is
                // not used again.
                if (overlayBm != null)
                    overlayBm.recycle();
            } else if (Fill && !KeepAR) {
                Bitmap overlayBm = null;
                if (drawable != null) {
                    BitmapDrawable bmpDrawable = ((BitmapDrawable) drawable);
                    overlayBm = bmpDrawable.getBitmap();
                }

                if (overlayBm != null) {
                    bm = Bitmap.createScaledBitmap(overlayBm, width, height, true);
                    overlayBm.recycle();
                }
            } else {
                bm = drawableToBitmap(drawable);
            }
            if (Fill)
                image.setImageBitmap(bm);
            else
                image.setImageBitmap(bm);
            // setAlpha(float) exists only from API 11 on; the older ImageView.setAlpha(int) takes
            // 0–255, so 204 is the same 80% opacity.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
                image.setAlpha(0.8f);
            else
                image.setAlpha(204);
        }

        // The top of the visible display frame, which is the status bar height when the window
        // sits below it.
        private int GetStatusBarHeight() {
            Rect rectgle = new Rect();
            Window window = getWindow();
            window.getDecorView().getWindowVisibleDisplayFrame(rectgle);
            return rectgle.top;
        }

        private DisplayMetrics GetScreenSize() {
            DisplayMetrics outMetrics = new DisplayMetrics();
            CaptureOverlay.this.getWindowManager().getDefaultDisplay().getMetrics(outMetrics);

            return outMetrics;
        }

        // The available height is the screen height minus the bottom row and the status bar. A
        // taller preview is scaled down uniformly to fit it, then centered in that area. With a
        // 1080x1860 screen, a 200-pixel row and a 60-pixel bar, 1600 is available; a 1000x2000
        // size becomes 800x1600 with a left margin of 140.
        private void SetPreviewSize(int w, int h) {
            float scalingFactor;
            DisplayMetrics screenProp = GetScreenSize();
            RelativeLayout row = (RelativeLayout) findViewById(R.id.BottomRow);

            if (h > screenProp.heightPixels - row.getHeight() - GetStatusBarHeight()) {
                scalingFactor = ((float) (screenProp.heightPixels - row.getHeight() - GetStatusBarHeight()) / (float) h);
            } else
                scalingFactor = 1;
            int w_ = ((int) ((float) w * scalingFactor));
            int h_ = ((int) ((float) h * scalingFactor));

            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(w_, h_);
            lp.leftMargin = (screenProp.widthPixels - w_) / 2;
            lp.topMargin = (screenProp.heightPixels - row.getHeight() - GetStatusBarHeight() - h_) / 2;

            // This replaces the height set in surfaceChanged with the available height, which
            // onPictureTake uses as the screen-to-picture scale base.
            AdjustedPreviewSize.height = screenProp.heightPixels - row.getHeight() - GetStatusBarHeight();
            preview.setLayoutParams(lp);
        }

        // Requests portrait only when another orientation is requested.
        protected void setOrientation() {
            if (getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        // A running preview is stopped before the parameters change. A picture size with the
        // preview's aspect ratio is chosen, falling back to the current one, and its rotated size
        // is scaled to the screen.
        public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
            if (inPreview) {
                camera.stopPreview();
                camera.setPreviewCallback(null);
                inPreview = false;
            }
            setOrientation();
            Camera.Parameters parameters = camera.getParameters();
            Camera.Size previewSize = parameters.getPreviewSize();

            Camera.Size bestSize = getBestPictureSize(previewSize, parameters);
            if (bestSize == null) bestSize = parameters.getPictureSize();
            DisplayMetrics screenProp = GetScreenSize();
            // The picture is shown rotated, so its height/width is compared with the screen's
            // width/height. On a 1080x1920 screen, a 1600x1200 picture (0.75 > 0.5625) is scaled
            // by 1920/1600 = 1.2 to 1920x1440, matching the screen height; a 1920x1080 picture
            // matches the screen width with factor 1.
            float ratioPreview = (float) screenProp.widthPixels / screenProp.heightPixels;
            float ratioPic = (float) bestSize.height / bestSize.width;
            float scalingFactor;
            if (ratioPreview < ratioPic)
                scalingFactor = (float) (screenProp.heightPixels) / (float) (bestSize.width);
            else
                scalingFactor = (float) (screenProp.widthPixels) / (float) (bestSize.height);
            float w_ = ((float) bestSize.width * scalingFactor);
            float h_ = ((float) bestSize.height * scalingFactor);

            // Camera.Size is a mutable object, so the next two lines also change previewSize and
            // what mPreviewSize refers to.
            AdjustedPreviewSize = previewSize;
            // Width and height swap because the display is rotated 90 degrees, which turns the
            // picture's width into the on-screen height.
            AdjustedPreviewSize.width = (int) h_;
            AdjustedPreviewSize.height = (int) w_;
            SetPreviewSize(AdjustedPreviewSize.width, AdjustedPreviewSize.height);
            mPreviewSize = previewSize;
            // The overlay is sized to the surface's own w and h, not to the adjusted view size.
            PreviewOverlay(w, h);

            if (previewSize != null) {
                parameters.setPictureSize(bestSize.width, bestSize.height);
                // Display orientation rotates only the preview, not the JPEG data, which is why
                // onPictureTake rotates the captured bitmap itself.
                camera.setDisplayOrientation(90);
                camera.setParameters(parameters);
                try {
                    camera.setPreviewDisplay(previewHolder);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                camera.startPreview();
                // This re-enables the shutter, which needs both a camera and a running preview.
                inPreview = true;
            }

            if (holder.getSurface() == null) {
                // No valid surface, return immediately
                return;
            }
        }

        // Camera cleanup happens in onPause instead.
        public void surfaceDestroyed(SurfaceHolder holder) {
            // intentionally blank
        }
    };

    @Override
    public void onClick(View v) {

    }

    /**
     * A BitmapDrawable returns its own bitmap rather than a copy, so recycling the result also
     * recycles the drawable's bitmap. Other drawables are drawn into an ARGB_8888 bitmap of their
     * intrinsic size. A null drawable or one without an intrinsic size throws inside the try, and
     * null is returned.
     */
    public static Bitmap drawableToBitmap(Drawable drawable) {
        // A BitmapDrawable already holds a bitmap
        if (drawable instanceof BitmapDrawable) {
            BitmapDrawable bmpDrawable = ((BitmapDrawable) drawable);
            return bmpDrawable.getBitmap();
        }

        Bitmap bitmap = null;
        try {
            bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(),
                    drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            drawable.draw(canvas);
        } catch (Exception e) {
        }

        return bitmap;
    }

    /**
     * Runs on the worker thread from photoCallback. It decodes the JPEG at reduced size, rotates
     * it to portrait, scales the overlay from screen pixels to picture pixels, draws it, then
     * delivers the image according to CaptureMode.
     */
    public void onPictureTake(final byte[] data, final Camera camera) {
        Bitmap baseBitmap = null, overlayBitmap = null, capturedImage = null;

        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inJustDecodeBounds = true;

        BitmapFactory.decodeByteArray(data, 0, data.length, o);

        int scale = 1;
        // Images over 640x640 pixels are subsampled. For 3264x2448, 7990272 / 409600 = 19.5, and
        // sqrt gives 4.42 + 1 = 5; the decoder rounds inSampleSize down to a power of two, so this
        // decodes at 1/4 as 816x612.
        if (o.outWidth * o.outHeight > 640 * 640) {
            scale = (int) (Math.sqrt(o.outWidth * o.outHeight / (640.0 * 640.0)) + 1.0);
        }

        o.inJustDecodeBounds = false;
        o.inSampleSize = scale;
        Bitmap tempbm = BitmapFactory.decodeByteArray(data, 0, data.length, o);

        try {
            overlayBitmap = drawableToBitmap(Drawable.createFromPath(OverlayImage));

            int overlayw, overlayh, w, h;
            if (tempbm != null) {
                w = tempbm.getWidth();
                h = tempbm.getHeight();
                Matrix matrix = new Matrix();
                // Rotating 90 degrees turns the landscape sensor image into the portrait layout
                // seen in the preview.
                matrix.postRotate(90);

                baseBitmap = null;
                baseBitmap = Bitmap.createBitmap(tempbm, 0, 0, w, h, matrix, true);
                tempbm.recycle();
            }
            Matrix matrix = new Matrix();
            float scale_ = 0;
            if (baseBitmap != null)
                scale_ = (float) baseBitmap.getHeight() / (float) AdjustedPreviewSize.height;
            matrix.postScale(scale_, scale_);
            overlayw = overlayBitmap.getWidth();
            overlayh = overlayBitmap.getHeight();
            // On any failure, capturedImage stays null, and putOverlay then logs and draws
            // nothing.
            capturedImage = Bitmap.createBitmap(overlayBitmap, 0, 0, overlayw, overlayh, matrix, true);
        } catch (Exception e) {
            errorLog("Cannot stick image and overlay together: " + e.toString());
        }

        putOverlay(baseBitmap, capturedImage, getStringBoolean(FillOverlay), getStringBoolean(KeepAspectRatio));

        // When the file held a plain bitmap, this is the drawable's own bitmap, freed after use.
        if (overlayBitmap != null)
            overlayBitmap.recycle();

        if (baseBitmap != null) {
            if (CaptureMode.toLowerCase().equals("url")) {
                long dateTaken = System.currentTimeMillis();
                // In url mode, a quality-90 JPEG is written to DCIM/Camera, with a file name built
                // from the capture time down to milliseconds.
                String path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getAbsolutePath() + "/Camera";
                File cameraPath = new File(path);

                if (!cameraPath.exists()) {
                    if (!cameraPath.mkdirs()) {
                        errorLog("Failed to make directory.");
                    }
                }

                Date date = new Date(dateTaken);
                SimpleDateFormat dateFormat =
                        new SimpleDateFormat("yyyyMMdd_HHmmss_S", Locale.getDefault());
                String filename = dateFormat.format(date) + ".jpg";
                File pictureFile = new File(path + "/" + filename);
                FileOutputStream fos = null;
                // Only a fully written file goes back to the page.
                boolean written = false;
                // Opening, writing, flushing and closing are separate steps. A write sets written,
                // and a failed flush or close clears it; if the open fails, nothing is written and
                // written stays false.
                try {
                    fos = new FileOutputStream(pictureFile);
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }
                if (fos != null) {
                    try {
                        ByteArrayOutputStream stream = new ByteArrayOutputStream();
                        baseBitmap.compress(Bitmap.CompressFormat.JPEG, 90, stream);
                        fos.write(stream.toByteArray());
                        written = true;
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

                if (fos != null) {
                    try {
                        fos.flush();
                    } catch (IOException e) {
                        e.printStackTrace();
                        written = false;
                    }
                }

                if (fos != null) {
                    try {
                        fos.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                        written = false;
                    }
                }
                String filePath = pictureFile.getAbsolutePath();

                // Without setResult the caller gets the activity's default RESULT_CANCELED with no
                // data.
                if (written) {
                    Intent in1 = new Intent(_self, WebActivity.class);
                    // CaptureMethod tells the caller how to read CaptureJSON: 0 for back, 1 for
                    // the media library with empty data, 2 for a file path and 3 for base64 data.
                    in1.putExtra("CaptureMethod", 2);
                    in1.putExtra("CaptureJSON", filePath);
                    setResult(Activity.RESULT_OK, in1);
                }
            } else if (CaptureMode.toLowerCase().equals("base64")) {
                try {
                    ByteArrayOutputStream stream = new ByteArrayOutputStream();
                    baseBitmap.compress(Bitmap.CompressFormat.JPEG, 90, stream);
                    byte[] byte_arr = stream.toByteArray();
                    // NO_WRAP keeps the encoded text on one line with no line breaks.
                    String base64 = Base64.encodeToString(byte_arr, Base64.NO_WRAP);

                    Intent in1 = new Intent(_self, WebActivity.class);
                    in1.putExtra("CaptureMethod", 3);
                    in1.putExtra("CaptureJSON", base64);
                    setResult(Activity.RESULT_OK, in1);
                } catch (Exception e) {
                    errorLog("Cannot create image base64 representation: " + e.toString());
                }
            } else {
                try {
                    // Inserts into the media store with an empty title and description; the caller
                    // receives no path.
                    MediaStore.Images.Media.insertImage(getContentResolver(), baseBitmap, "", "");
                    Intent in1 = new Intent(_self, WebActivity.class);
                    in1.putExtra("CaptureMethod", 1);
                    in1.putExtra("CaptureJSON", "");
                    setResult(Activity.RESULT_OK, in1);
                } catch (Exception e) {
                    errorLog("Cannot save image to the library: " + e.toString());
                }
            }
        }
        // Every path that reaches here closes the dialog and the activity, including when no image
        // could be decoded.
        System.gc();
        dialog.dismiss();
        finish();
    }

    /**
     * The key action is not checked, so any Back key event reports CaptureMethod 0 with RESULT_OK
     * and finishes; returning false marks the event as not consumed.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        switch (event.getKeyCode()) {
            case KeyEvent.KEYCODE_BACK:
                Intent in1 = new Intent(_self, WebActivity.class);
                in1.putExtra("CaptureMethod", 0);
                in1.putExtra("CaptureJSON", "");
                setResult(Activity.RESULT_OK, in1);
                System.gc();
                finish();
                return false;
            default:
                return super.dispatchKeyEvent(event);
        }
    }

    /**
     * Messages reach the log only when DEBUG is true.
     */
    private void errorLog(String str) {
        if (DEBUG)
            Log.d(TAG, str);
    }
}
