/*
 * Loads a bitmap for a URL on a background thread and shows it in the given ImageView, then hides
 * the progress bar. doInBackground checks ImageCache first (except in large mode), falls back to
 * HttpClient, and caches any result except in large mode. onPostExecute runs on the UI thread and,
 * in large and scale modes, picks a scale type from the image's aspect ratio.
 */
package jp.selmelio.lib;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

public class DownloadTask extends AsyncTask<String,Void,Bitmap> {

	private static final String TAG = "DownloadTask";
	private final boolean DEBUG = false;
	private ImageView imageView;
	private ProgressBar waitBar;
	/**
	 * Stays normal unless the three-argument constructor sets another mode.
	 */
	private int _mode = MODE_NORMAL;

	public static final int MODE_NORMAL = 1;
	public static final int MODE_LARGE = 2;
	public static final int MODE_SCALE = 3;
	public static final int MODE_LOW = 4;

	public DownloadTask(ImageView imageView, ProgressBar waitBar) {
		this.imageView = imageView;
		this.waitBar = waitBar;
	}

	public DownloadTask(ImageView imageView, ProgressBar waitBar,int mode) {
		_mode = mode;
		this.imageView = imageView;
		this.waitBar = waitBar;
	}

	@Override
	protected Bitmap doInBackground(String... params) {
		Bitmap image = null;

		try {
			if (_mode != MODE_LARGE) {
				image = ImageCache.getImage(params[0]);
			}

			if (image == null) {
				if (_mode == MODE_LARGE || _mode == MODE_SCALE || _mode == MODE_LOW) {

					BitmapFactory.Options options = new BitmapFactory.Options();
					// RGB_565 stores 2 bytes per pixel with no alpha, half of ARGB_8888.
					options.inPreferredConfig = Bitmap.Config.RGB_565;

					if (_mode == MODE_LOW) {
						// A sample size of 2 halves each dimension, so a 1000x800 image decodes to
						// 500x400.
						options.inSampleSize = 2;
					}

					image = HttpClient.getImage(params[0],options);
				}else {
					image = HttpClient.getImage(params[0]);
				}
				
				if (image != null && _mode != MODE_LARGE) {
					ImageCache.setImage(params[0], image);
				}
			}
					
		} catch (Exception e) {
			errorLog("[Exception] :DownloadTask doInBackground:"+e.toString());
		}

		return image;
	}

	@Override
	protected void onPostExecute(Bitmap image) {
		try {
			if (imageView != null) {
				if (image != null) {
					
					imageView.setImageBitmap(image);

					//縦長すぎる画像は全体を表示し、それ以外は切り出して表示する
					if (_mode == MODE_LARGE || _mode == MODE_SCALE) {

						float ratioLimit = 0.6985294f;
						
						float w = image.getWidth();
						float h = image.getHeight();
						
						float ratio = w / h;

						// A 400x800 image gives 0.5, which is below the limit by 0.1985, so it
						// fits whole; 650x1000 gives 0.65, only 0.0485 below, so it is cropped.
						if (ratio < ratioLimit && Math.abs(ratio - ratioLimit) >= 0.07) {
							imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
						}else {
							imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
						}
					}
				}
				// Runs even when the image is null, so waitBar must be non-null whenever imageView
				// is, or the exception is only logged.
				waitBar.setVisibility(View.GONE);
				imageView.setVisibility(View.VISIBLE);
			}
		} catch (Exception e) {
			errorLog("[Exception] :DownloadTask onPostExecute:"+e.toString());
		}
	}

    private void errorLog(String msg) {
    }
}
