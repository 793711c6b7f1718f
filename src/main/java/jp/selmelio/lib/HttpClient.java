/*
 * Fetches a URL's body with a plain GET and decodes it into a bitmap. Both getImage overloads
 * share getByteArrayFromURL and return null when it yields null or no bytes; the second passes
 * decode options such as sample size or pixel format.
 */
package jp.selmelio.lib;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.PasswordAuthentication;
import java.net.URL;

public class HttpClient {

	public static Bitmap getImage(String urlStr) {
		byte[] data = getByteArrayFromURL(urlStr);

		if (data == null || data.length <= 0) {
			return null;
		}

		return BitmapFactory.decodeByteArray(data, 0, data.length);
	}

	public static Bitmap getImage(String urlStr,BitmapFactory.Options options) {
		byte[] data = getByteArrayFromURL(urlStr);

		if (data == null || data.length <= 0) {
			return null;
		}

		return BitmapFactory.decodeByteArray(data, 0, data.length, options);
	}


	/**
	 * Returns the full response body, or null on any exception, including a failed connect or an
	 * error status when the input stream is opened.
	 */
	public static byte[] getByteArrayFromURL(String urlStr) {
		HttpURLConnection con = null;
		InputStream is = null;
		ByteArrayOutputStream baos = null;

		// ベーシック認証
		try {

			String AUTH_USER = "";
			String AUTH_PASSWORD = "";
			
			if (AUTH_USER.length()>0) {
				Authenticator.setDefault(new Authenticator() {
					@Override
					protected PasswordAuthentication getPasswordAuthentication() {
						return new PasswordAuthentication(AUTH_USER,
								AUTH_PASSWORD.toCharArray());
					}
				});
			}

			// Copies in 1024-byte chunks until read returns -1 at end of stream.
			byte[] buf = new byte[1024];
			con = (HttpURLConnection) new URL(urlStr).openConnection();
			con.setRequestMethod("GET");
			con.connect();

			is = con.getInputStream();
			baos = new ByteArrayOutputStream();
			for (;;) {
				int len = is.read(buf);
				if (len == -1)
					break;
				baos.write(buf, 0, len);
			}
			// The finally block still runs after this return, disconnecting and closing both
			// streams.
			return baos.toByteArray();
		} catch (Exception ex) {
			ex.printStackTrace();
			return null;
		} finally {
			if (con != null) {
				try {
					con.disconnect();
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
			if (is != null) {
				try {
					is.close();
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
			if (baos != null) {
				try {
					baos.close();
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		}
	}

}
