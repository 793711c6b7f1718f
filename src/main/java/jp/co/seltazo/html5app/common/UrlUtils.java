package jp.co.seltazo.html5app.common;

import android.net.Uri;
import android.text.TextUtils;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * URL操作関連のユーティリティクラス.
 */
public class UrlUtils {

	/** URIクエリパラメータ正規表現. */
	private static final String REGEXP_URI_QUERY_PARAMETERS = "([^?=&]+)(=([^&]*))?";

	/**
	 * 指定したスキームがHTTPクラスのURIスキームを表すかを判断する.<br>
	 * <p>
	 * Retrieve the scheme for the specify URI scheme whether representing<br>
	 * HTTP Class or not.<br>
	 * </p>
	 *
	 * @param scheme
	 *            スキーム情報を含むパラメータ<br>
	 *            Parameters containing schematic information.
	 *
	 * @return true: HTTPクラスのURIスキームを指定した場合(If you specify the URI scheme of the HTTP
	 *         Class),false: HTTPクラスのURIスキーム以外を指定した場合(If you specify any other than the
	 *         URI schemes of the HTTP Class)
	 */
	public static boolean isHttpScheme(final String scheme) {

		// Case-insensitive; a null scheme gives false.
		if (("http".equalsIgnoreCase(scheme)) || ("https".equalsIgnoreCase(scheme))) {
			return true;
		}

		return false;
	}

	/**
	 * 指定されたURIオブジェクトが HTTP or HTTPSスキームを持つか否かを判定する.
	 *
	 * @param uri 判定対象の URI インスタンス
	 *
	 * @return true: パラメータがnull以外かつ(パラメータのスキームがHTTPまたはHTTPS)
	 *         false: 上記以外
	 */
	public static boolean isHttpUri(final Uri uri) {
		if (null != uri) {
			return isHttpScheme(uri.getScheme());
		}
		return false;
	}

	/**
	 * 指定されたURLが HTTP or HTTPS スキームを持つか否かを判定する.
	 *
	 * @param url
	 *            URL文字列を含むパラメータ.<br>
	 *            (A parameter containing a URL value).
	 *
	 * @return true: パラメータがnull以外かつ(パラメータのスキームがHTTPまたはHTTPS)
	 *         false: 上記以外
	 */
	public static boolean isHttpUrl(final String url) {
		if (null != url) {
			return isHttpUri(Uri.parse(url));
		}
		return false;
	}

	/**
	 * URL(URI)で表現されたファイル保存用のフォルダを取得します.<br>
	 *
	 * <pre>
	 * http://example.com/index.html -> example.com/index.html
	 * http://example.com/sub/index.html -> example.com/sub/index.html
	 * http://example.com/sub -> example.com/sub
	 * http://example.com/ -> example.com
	 * http://example.com -> example.com
	 * </pre>
	 *
	 * @param uri
	 *            URIインスタンスを格納したオブジェクト
	 * @return URLディレクトリ情報文字列
	 */
	public static String getLocalPath(final Uri uri) {
		final StringBuilder localPath = new StringBuilder();

		if (null != uri) {
			final String host = uri.getHost();
			final String path = uri.getPath();
			// Port, query and fragment are dropped, so URLs differing only in those map to the
			// same path.
			if (!TextUtils.isEmpty(host)) {
				localPath.append(host);
			}

			if (!TextUtils.isEmpty(path)) {
				localPath.append(path);
			}
		}
		return flattenRelativePath(localPath.toString());
	}

	/**
	 * URL(URI)で表現されたファイル保存用のフォルダを取得します.<br>
	 * (指定されたパラメーターがnullだった場合は、空文字列を返します。)<br>
	 *
	 * <pre>
	 * http://example.com/index.html -> example.com/index.html
	 * http://example.com/sub/index.html -> example.com/sub/index.html
	 * http://example.com/sub -> example.com/sub
	 * http://example.com/ -> example.com
	 * http://example.com -> example.com
	 * </pre>
	 *
	 * @param url
	 *            URL文字列を含むパラメーターオブジェクト
	 * @return URLディレクトリ情報文字列
	 */
	public static String getLocalPath(final String url) {
		if (null != url) {
			return getLocalPath(Uri.parse(url));
		}

		return "";
	}

	/**
	 * 相対パスに含まれる'.'や'..'による中間ディレクトリを剪定する.
	 *
	 * @param path
	 *            中間ディレクトリを含む相対パス
	 * @return 中間ディレクトリを削除した相対パス
	 */
	public static String flattenRelativePath(final String path) {
		// URIクラスを使用して正規化する
		URI uri = null;
		try {
			// Characters URI.create rejects, such as spaces, leave uri null and the result "".
			uri = URI.create(path).normalize();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		}

		// ".."を除いて新しいパスを生成する
		final List<String> flatten = new ArrayList<String>();
		if (null != uri) {
			// Uri クラスでデコード済みのパスセグメントを取得する
			List<String> segmentList = Uri.parse(uri.getPath()).getPathSegments();
			// Segments come back decoded; ".." that normalize could not resolve is dropped, e.g.
			// "../x" becomes "x".
			for (final String segment : segmentList) {
				if (!"..".equals(segment)) {
					flatten.add(segment);
				}
			}
		}
		return TextUtils.join("/", flatten);
	}

	/**
	 * url に含まれるクエリ文字列から指定のキーに対するパラメータを削除します.
	 *
	 * @param url
	 *            クエリ文字列を含む URI 文字列
	 * @param key
	 *            削除対象のキー文字列
	 * @return 処理済みの URI 文字列
	 */
	public static String removeQueryParameter(final String url, final String key) {

		// A null url is returned as null.
		return url != null ? removeQueryParameter(Uri.parse(url), key).toString() : url;
	}

	/**
	 * url に含まれるクエリ文字列から指定のキーに対するパラメータを削除します.
	 *
	 * @param uri
	 *            クエリ文字列を含む URI
	 * @param key
	 *            削除対象のキー文字列
	 * @return 処理済みの URI
	 */
	public static Uri removeQueryParameter(final Uri uri, final String key) {

		// 入力パラメータが null の場合は何もせず返す
		if (uri == null) {
			return uri;
		}

		// Uri のクエリパラメータからキーに対する値を削除する
		final Uri.Builder builder = uri.buildUpon();
		final String encodedQuery = uri.getEncodedQuery();
		if (encodedQuery != null) {
			// クエリパラメーターを正規表現にて分割して新たに再構築
			final Matcher parameterMatcher = Pattern.compile(REGEXP_URI_QUERY_PARAMETERS)
					.matcher(encodedQuery);
			Vector<String> parameters = new Vector<String>();
			while (parameterMatcher.find()) {
				// The pattern fixes groupCount at 3, so a pair is dropped exactly when its encoded
				// name equals key; example: "a=1&b&c=3" with key "b" gives "a=1&c=3".
				if (((1 == parameterMatcher.groupCount()) || (3 == parameterMatcher.groupCount()))
						&& parameterMatcher.group(1).equals(key)) {
					// なにもしない(パラメータが無い場合とある場合のそれぞれを対象としている)
				} else {
					parameters.add(parameterMatcher.group(0));
				}
			}

			// Kept pairs are rejoined in their original order and encoding.
			builder.encodedQuery(TextUtils.join("&", parameters));
			return builder.build();
		}

		return uri;
	}

	/**
	 * URI のフラグメントを削除します.
	 *
	 * @param uri
	 *            フラグメントを含む URI
	 * @return 処理済みの URI
	 */
	public static Uri removeFragment(final Uri uri) {

		if (uri != null) {
			final Uri.Builder builder = uri.buildUpon();
			builder.fragment(null);
			return builder.build();
		}

		return uri;
	}
}
