/*
 * Exposes a set of operations to the web page under the "applican.utilities" name: Base64 encoding
 * and decoding, downloading a remote file into the app's cache or files directory, and extracting
 * a zip archive. Each handler pulls its arguments from the JSON params and checks URLs and file
 * paths against the activity's whitelist wherever files are touched. It then reports back through
 * the activity's success or fail JavaScript calls under the "utilities" component. Downloads run
 * on a background task whose listener sends the result once the copy finishes, so the download
 * handler returns before the file exists.
 */
package jp.co.seltazo.html5app.applican.api;

import android.net.Uri;
import android.util.Base64;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.net.URLConnection;

import jp.co.seltazo.applican.module.Crypto;
import jp.co.seltazo.html5app.Utilities;
import jp.co.seltazo.html5app.WebActivity;
import jp.co.seltazo.html5app.applican.api.annotation.ApplicanClass;
import jp.co.seltazo.html5app.applican.api.annotation.ApplicanMethod;
import jp.co.seltazo.html5app.common.FileUtility;
import jp.selmelio.lib.CommonLib;

import org.json.JSONObject;

@ApplicanClass("applican.utilities")
public class APCUtilities extends ApplicanAPI {
	private static final boolean DEBUG = false;
	private final static String TAG = APCUtilities.class.getSimpleName();
	private final String component = "utilities";

	public APCUtilities(WebActivity web) {
		super(web);
	}

	/**
	 * Numeric codes sent to the page inside a "{code:N}" object literal when unzip fails: 1 when
	 * source or target is missing from params, 2 when clearing or extracting throws IOException.
	 */
	private enum APCUtilitiesUnzipErrorCode {
		ERROR_UNZIP_NO_ERROR(0), ERROR_UNZIP_INVALID_PATHS(1), ERROR_UNZIP_UNZIP_ERROR(2);
		private int code;

		private APCUtilitiesUnzipErrorCode(int code) {
			this.code = code;
		}
	}

	@ApplicanMethod("encodeBase64")
	public void encodeBase64_JSMethod(final JSONObject params, final Integer callbackId) {
		final WebActivity web = getWebActivity();
		String str = "";
		try {
			str = params.getString("string");
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		// A missing "string" param leaves str empty and still reaches this conversion; a null byte
		// result is reported as a failure rather than encoded.
		byte[] bytes = Crypto.deserializeByteStream(str);
		// NO_WRAP keeps the output on one line, so it can sit inside the single-quoted JavaScript
		// literal sent below.
		String ret = bytes == null ? null : Base64.encodeToString(bytes, Base64.NO_WRAP);
		if (ret == null) {
			web.sendFailJS(component, "encodeBase64", "");
		} else {
			web.sendSuccessJS(component, "encodeBase64", "'" + ret + "'");
		}
	}

	@ApplicanMethod("decodeBase64")
	public void decodeBase64_JSMethod(final JSONObject params, final Integer callbackId) {
		final WebActivity web = getWebActivity();
		String str = "";
		try {
			str = params.getString("string");
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		byte[] val;
		try {
			// Android's decoder throws IllegalArgumentException on malformed input such as bad
			// padding, which becomes a fail callback instead of propagating.
			val = Base64.decode(str, Base64.DEFAULT);
		} catch (IllegalArgumentException ex) {
			web.sendFailJS(component, "decodeBase64", "");
			return;
		}
		String ret = Crypto.serializeByteStream(val);
		web.sendSuccessJS(component, "decodeBase64", "'" + ret + "'");
	}

	public interface DownloadCompleteListener {
		public void onComplete(String path);
	}

	/**
	 * Copies a URL to a local path in doInBackground, which returns the absolute path on success
	 * or "" on any exception; onPostExecute hands that string to the listener.
	 */
	class UtilityDownloadRemoteFile extends Utilities.DownloadRemoteFile {
		/**
		 * Held weakly so a pending download does not keep the activity reachable.
		 */
		private WeakReference<WebActivity> web;
		/**
		 * Last progress value sent to the page; -1 means no chunk has been counted yet.
		 */
		long percentagePrevious = -1;

		DownloadCompleteListener mListener = null;

		public UtilityDownloadRemoteFile(WebActivity web, DownloadCompleteListener listener) {
			this.web = new WeakReference<WebActivity>(web);
			mListener = listener;
		}

		@Override
		protected String doInBackground(String... params) {
			WebActivity web = this.web.get();
			File file = null;
			try {
				URL url = new URL(params[0]);
				String filePath = params[1];
				// The connection is opened only to read the content length; the bytes themselves
				// come from a separate url.openStream() below. The length is -1 when the server
				// does not report it, which turns off progress reporting.
				URLConnection connection = url.openConnection();
				connection.connect();
				int lengthOfFile = connection.getContentLength();
				// input stream to read file - with 10k buffer
				InputStream input = new BufferedInputStream(url.openStream(), 10240);
				// Output stream to write file
				file = new File(filePath);
				// Any existing file at the path is deleted and recreated so the download starts
				// from an empty file.
				if (file.exists()) {
					if (!file.delete()) {
						log("Failed to delete file.");
					}
				}
				if (!file.createNewFile()) {
					log("New file creation failed.");
				}
				FileOutputStream output = new FileOutputStream(file);

				byte[] data = new byte[5*1024];
				long total = 0;
                int count = 0;
				while ((count = input.read(data)) != -1) {
					// Checked once per chunk; a cancelled task closes the input and returns null
					// instead of a path.
					if (isCancelled()) {
						input.close();
						return null;
					}
					total += count;
					// publishing the progress to the page
					if (lengthOfFile > 0) {
						// Integer percentage of bytes read so far, e.g. 500 of 2000 bytes gives
						// 25.
						long percentage = 100 * total / lengthOfFile;
						// The first chunk only seeds the baseline, so 25 is stored but not sent; a
						// later chunk reaching 50 is sent as '50', and repeats of the same value
						// are skipped.
						if (percentagePrevious == -1) {
							percentagePrevious = percentage;
						}
						if (percentagePrevious < percentage) {
							percentagePrevious = percentage;
							web.sendJS("applican.utilities._downloadProgress('"
									+ percentage + "');");
						}
					}

					// writing data to file
					output.write(data, 0, count);
				}

				// flushing output
				output.flush();

				// closing streams
				output.close();
				input.close();
			} catch (Exception e) {
				errorLog(e.getMessage());
				return "";
			}
			return file != null ? file.getAbsolutePath() : "";
		}

		@Override
		protected void onPostExecute(String filePath) {
			if (mListener != null) {
				mListener.onComplete(filePath);
			}
		}
	}

	@ApplicanMethod("download")
	public void download_JSMethod(final JSONObject params, final Integer callbackId) {
		final WebActivity web = getWebActivity();
		String url = "";
		try {
			url = params.getString("url");
		} catch (Exception ex) {
			errorLog(ex.getLocalizedMessage());
			web.sendFailJS(component, "download", "");
			return;
		}
		Integer timeout = 60;
		try {
			timeout = params.getInt("timeout");
		} catch (Exception ex) {}
		String destination = "documents";
		try {
			destination = params.getString("destination");
		} catch (Exception ex) {}
		int index = url.lastIndexOf("/");
		String fileName = url.substring(index);
		String filePath = "";
		// Only "cache" or "caches" selects the cache directory; any other value, including the
		// default "documents", writes to the files directory.
		if (destination.equals("cache") || destination.equals("caches")) {
			filePath = web.getCacheDir()+ fileName;
		} else {
			filePath = web.getFilesDir() + fileName;
		}
		Uri uri = Uri.fromFile(new File(filePath));

		// Both the remote URL and the local file URI must pass the whitelist; either failing sends
		// the 'WHITELIST_BLOCKED' string without starting a download.
		if (!web.validateApi(url, "applican.utilities.download", "url")
				|| !web.validateApi(uri.toString(), "applican.utilities.download", "destination")) {
			web.sendFailJS(component, "download", "'WHITELIST_BLOCKED'");
			return;
		}

		new UtilityDownloadRemoteFile(web, new DownloadCompleteListener() {
			@Override
			public void onComplete(String path) {
				// An empty path is what doInBackground returns after an exception, so it maps to a
				// fail callback.
				if (path.isEmpty()) {
					web.sendFailJS(component, "download", "");
				} else {
					String result = "";
					try {
						JSONObject value = new JSONObject();
						value.put("path", path);
						// The success value is a JSON object with the saved path and the file's
						// MD5 from CommonLib; if building it throws, an empty string is sent as
						// the success value.
						value.put("checksum", CommonLib.getMd5OfFile(path));
						result = value.toString();
					} catch (Exception e) {
						e.printStackTrace();
					}
					web.sendSuccessJS(component, "download", result);
				}
			}
		}).execute(url, filePath);
	}

	@ApplicanMethod("unzip")
	public void unzip_JSMethod(final JSONObject params, final Integer callbackId) {
		final WebActivity web = getWebActivity();
		File source = null;
		File target = null;
		try {
			String sourcePath = params.getString("source");
			String targetPath = params.getString("target");
			source = new File(sourcePath);
			target = new File(targetPath);
		} catch (Exception ex) {
			errorLog(ex.getLocalizedMessage());
			web.sendFailJS(
					component,
					"unzip",
					"{code:" + APCUtilitiesUnzipErrorCode.ERROR_UNZIP_INVALID_PATHS.code
							+ "}");
			return;
		}
		// Both paths are checked in file URI form; either being rejected sends 'WHITELIST_BLOCKED'
		// before anything on disk is touched.
		if (!web.validateApi(Uri.fromFile(source).toString(), "applican.utilities.unzip", "source")
				|| !web.validateApi(Uri.fromFile(target).toString(), "applican.utilities.unzip", "target")) {
			web.sendFailJS(component, "unzip", "'WHITELIST_BLOCKED'");
			return;
		}
		try {
			// The target is passed to FileUtility.removeDirectory before extraction; an
			// IOException from either call yields error code 2.
			FileUtility.removeDirectory(target, false);
			Utilities.unzip(source, target);
		} catch (IOException e) {
			e.printStackTrace();
			web.sendFailJS(component, "unzip",
					"{code:"+APCUtilitiesUnzipErrorCode.ERROR_UNZIP_UNZIP_ERROR.code+"}");
			return;
		}
		// Success returns the absolute target path as a single-quoted string.
		web.sendSuccessJS(component, "unzip", "'" + target.getAbsolutePath() + "'");
	}

	private void log(final String msg) {
	}

	private void errorLog(final String msg) {
	}
}
