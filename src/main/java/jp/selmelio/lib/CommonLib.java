/*
 * Groups independent static helpers; none keeps state except through the "USER_SETTING"
 * preferences file. The network and digest helpers share readAll and toHex. The HTTP helpers turn
 * every failure into null, so callers must check for null instead of catching exceptions.
 */
package jp.selmelio.lib;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import com.fenletia.jfw.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

/**
 * Shared helpers. Preferences live in "USER_SETTING", the file that FirebaseUtilities reads the
 * uuid from. The HTTP helpers block, so call them off the UI thread.
 */
public class CommonLib {

	private static final String PREFERENCES_NAME = "USER_SETTING";

	public static String loadPreferences(Context context, String key) {
		// A missing key gives "", never null, so callers test the length.
		return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE).getString(key, "");
	}

	public static void savePreferences(Context context, String key, String value) {
		// commit writes to disk before it returns, unlike apply.
		context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE).edit().putString(key, value).commit();
	}

	public static TextView makeTextView(Context context, String text, int size, int color, int gravity) {
		TextView textView = new TextView(context);
		textView.setText(text);
		// The int is widened to the float overload, which reads the size in sp.
		textView.setTextSize(size);
		textView.setTextColor(color);
		textView.setGravity(gravity);
		return textView;
	}

	public static void showDialog(Context context, String title, String message) {
		new AlertDialog.Builder(context)
				.setTitle(title)
				.setMessage(message)
				.setPositiveButton("OK", null)
				.show();
	}

	/**
	 * Yes opens redirectUrl in the browser; Cancel only closes the dialog.
	 */
	public static void showDialogFCM(final Activity activity, String title, String message, final String redirectUrl) {
		new AlertDialog.Builder(activity)
				.setTitle(title)
				.setMessage(message)
				.setPositiveButton(activity.getString(R.string.LabelButtonYes), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						openBrowser(activity, redirectUrl);
					}
				})
				.setNegativeButton(activity.getString(R.string.LabelButtonCancel), null)
				.show();
	}

	public static void openBrowser(Context context, String url) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		// NEW_TASK allows a start from a context that is not an activity.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	/**
	 * Posts params form-encoded in charset; returns the body, or null on any failure.
	 */
	public static String httpPostRequest(String url, HashMap<String, String> params, String charset) {
		try {
			StringBuilder body = new StringBuilder();
			// Pairs are joined with '&', and a null value becomes empty: {a:"x y", b:null} in
			// UTF-8 gives a=x+y&b=, in HashMap iteration order.
			for (Map.Entry<String, String> param : params.entrySet()) {
				if (body.length() > 0) body.append('&');
				body.append(URLEncoder.encode(param.getKey(), charset)).append('=')
						.append(URLEncoder.encode(param.getValue() == null ? "" : param.getValue(), charset));
			}
			HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
			con.setRequestMethod("POST");
			con.setDoOutput(true);
			con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=" + charset);
			OutputStream out = con.getOutputStream();
			out.write(body.toString().getBytes(charset));
			out.close();
			// getInputStream throws for HTTP error statuses such as 404, so those also return
			// null.
			return new String(readAll(con.getInputStream()), charset);
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * GETs url; returns the body, or null on any failure.
	 */
	public static byte[] http2data(String url) {
		try {
			// openStream sends a GET; any exception returns null, as in httpPostRequest.
			return readAll(new URL(url).openStream());
		} catch (Exception e) {
			return null;
		}
	}

	private static byte[] readAll(InputStream in) throws java.io.IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		int len;
		while ((len = in.read(buf)) != -1) {
			out.write(buf, 0, len);
		}
		// Closes the stream it was given, so callers need not close it.
		in.close();
		return out.toByteArray();
	}

	public static String md5(String s) {
		try {
			// Returns "" on failure, so an empty result means an error.
			return toHex(MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8")));
		} catch (Exception e) {
			return "";
		}
	}

	public static String getMd5OfFile(String path) throws Exception {
		MessageDigest digest = MessageDigest.getInstance("MD5");
		InputStream in = new FileInputStream(path);
		byte[] buf = new byte[4096];
		int len;
		while ((len = in.read(buf)) != -1) {
			digest.update(buf, 0, len);
		}
		in.close();
		// Uses the same lowercase hex as md5, so file digests and string digests can be compared
		// directly.
		return toHex(digest.digest());
	}

	private static String toHex(byte[] bytes) {
		StringBuilder sb = new StringBuilder();
		for (byte b : bytes) {
			// A negative byte is printed as its unsigned value, so -1 becomes "ff" and every byte
			// gives exactly two digits.
			sb.append(String.format("%02x", b));
		}
		return sb.toString();
	}

	/**
	 * Deletes a file, or a directory with everything in it.
	 */
	public static void deleteFile(File file) {
		// listFiles returns null for a plain file, so only the delete below runs. Children are
		// deleted first so that each directory is empty before its own delete. Failed deletes are
		// ignored.
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				deleteFile(child);
			}
		}
		file.delete();
	}

	/**
	 * Next time, in epoch seconds after now, that an alarm first set for fireDate (epoch seconds)
	 * repeats at repeatInterval ("minute", "hour", "day", "week", "month" or "year"); 0 for any
	 * other interval.
	 */
	public static long getRepeatTime(String repeatInterval, int fireDate) {
		int field;
		// A null interval throws a NullPointerException in the switch; "" falls to the default
		// case and returns 0.
		switch (repeatInterval) {
			case "minute": field = Calendar.MINUTE; break;
			case "hour": field = Calendar.HOUR_OF_DAY; break;
			case "day": field = Calendar.DAY_OF_MONTH; break;
			case "week": field = Calendar.WEEK_OF_YEAR; break;
			case "month": field = Calendar.MONTH; break;
			case "year": field = Calendar.YEAR; break;
			default: return 0;
		}
		Calendar next = Calendar.getInstance();
		next.setTimeInMillis((long) fireDate * 1000);
		long now = System.currentTimeMillis();
		// Steps until the time is strictly after now. With "minute" and a fireDate 90 s in the
		// past, the first step leaves it 30 s in the past and the second puts it 30 s ahead, which
		// is returned. A future fireDate is returned unchanged.
		while (next.getTimeInMillis() <= now) {
			next.add(field, 1);
		}
		// Dividing by 1000 drops the millisecond part.
		return next.getTimeInMillis() / 1000;
	}
}
