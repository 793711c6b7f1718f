package com.talrora;

import java.io.IOException;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.ParseException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

/**
 * TalroraSDK の基本的な API をまとめたベースクラスです。
 */
class TalroraBase {
	/**
	 * TalroraStore REST API の接続先 URL を表します。
	 */
	protected static final String SERVER_URL = "https://api-datastore.talrora.com";
	protected static final String DATA_SERVER_URL = "https://api-datastore.talrora.com";
	protected static final String TALRORA_VERSION = "v1";

	/**
	 * 接続先を変えるシステムプロパティの名前です (例: http://127.0.0.1:18090)。
	 */
	public static final String SERVER_URL_PROPERTY = "talrora.serverUrl";

	/**
	 * 接続先 (SERVER_URL_PROPERTY が無ければ base) と API バージョンからなる URL を返します。
	 */
	protected static String apiUrl(String base) {
		return System.getProperty(SERVER_URL_PROPERTY, base) + "/" + TALRORA_VERSION + "/";
	}

	/**
	 * 利用アプリのトークンを表します。
	 */
	protected static String mToken;

	/**
	 * ユーザエージェントを表します。
	 */
	static final String USER_AGENT = "talrora SDK 1.0";

	/**
	 * デバッグモードのフラグです。
	 */
	static final boolean DEBUG = false;

	/**
	 * TALRORA アプリケーショントークンを設定します。
	 * 
	 * @param token
	 *            アプリケーショントークン
	 */
	protected static void initialize(String token) {
		mToken = token;
	}

	/**
	 * Index [X-TALRORA-TOKEN, Content-type, User-Agent]に用いる トークンの値、Content-Type、User-Agen
	 * をセットします。<br>
	 * Content-Type には “application/json”が設定されます。
	 */
	protected static void addHttpHeaders4Talrora(HttpUriRequest hurl) {
		addHttpHeaders4Talrora(hurl, "application/json");
	}

	/**
	 * Content-Type、User-Agen をセットします。
	 */
	protected static void addHttpHeaders4Talrora(HttpUriRequest hurl,
			String contentType) {
		// Always sends the application token and a Content-Type, even an empty one.
		hurl.addHeader("X-TALRORA-TOKEN", mToken);
		hurl.addHeader("Content-Type", contentType);
		hurl.addHeader("User-Agent", USER_AGENT);
	}

	/**
	 * コネクションを生成し通信します。
	 */
	protected static TalroraEntity executeRequest(HttpUriRequest httpRequest)
			throws ParseException, IOException {
		// A new client is made for every request, so no connection is reused between calls.
		HttpClient httpClient = new DefaultHttpClient();
		HttpResponse httpResponse = httpClient.execute(httpRequest);
		TalroraEntity talroraEntity = new TalroraEntity();
		// The status is stored as decimal text, e.g. 201 becomes "201", so it can be compared with
		// the TalroraEntity constants.
		talroraEntity.setResponseCode(Integer.valueOf(httpResponse
				.getStatusLine().getStatusCode()).toString());
		Header locationValue = httpResponse.getFirstHeader("Location");
		if (locationValue != null) {
		    talroraEntity.setLocation(locationValue.getValue());
		}
		if (httpResponse.getEntity() != null) {
			HttpEntity httpEntity = httpResponse.getEntity();
			Header contentTypeValue = httpResponse.getFirstHeader("Content-Type");
			// Only an exact "application/json" value is parsed. For example, "application/json;
			// charset=UTF-8" takes the stream branch.
			if(contentTypeValue != null && "application/json".equals(contentTypeValue.getValue())){
				// The body is read fully as UTF-8 before parsing, and the raw text is kept
				// alongside the parsed map.
				String responseMessage = EntityUtils.toString(httpResponse.getEntity(),
						"UTF-8");
				// JSONオブジェクトに変換
				JsonMap response = new JsonMap(responseMessage);
				talroraEntity.setResponseMessage(responseMessage);
				talroraEntity.setResponseData(response);
			} else {
				// The stream is handed to the caller unread and unclosed.
				talroraEntity.setResponseContent(httpEntity.getContent());
			}
		}

		// With no body, the message stays "" and the data and content stay null.
		return talroraEntity;
	}
}
