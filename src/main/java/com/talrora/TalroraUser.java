package com.talrora;

import android.content.Context;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;

/**
 * ユーザ操作のためのクラス.
 * <p>
 * 該当クラスの初期化後、用途に応じてメソッドを呼び出してください。
 * 通信時の例外は呼び出し元まで上がってきます。
 * このクラスではユーザの作成、認証、編集、取得、削除が利用可能であり、いずれも呼び出し時の設定情報をもとに適切なHTTPリクエストを発行します。
 * {@link #initialize},{@link #registUser} and {@link #login}
 * を参照してください。
 */
public class TalroraUser extends TalroraAuthorityBase {

	/** ユーザ操作のベースURL */
	private static String mUserAPIBaseURL = "";
	/** ユーザログインのベースURL */
	private static String mUserApiLoginBaseURL = "";

	/**
	 * ユーザ操作を行うための設定を行う
	 * <p>
	 * ユーザ登録、認証、削除のメソッドを呼び出す前に必ず実行してください。<br>
	 * このメソッドでは後ほど各Appiaries SDKのメソッドを実行するにあたって必要な設定を行います。<br>
	 * </p>
	 * @param organization Organization in the application settings.
	 * @param application Application in the application settings.
	 * @param apiKey APIキー
	 * @param applicationContext コンテキスト
	 * @see #registUser
	 */
	public static void initialize(String organization, String application, String apiKey, Context applicationContext) {

		// Both URLs below are static and shared by every caller and by TalroraUserTask.
		TalroraAuthorityBase.initialize(apiKey, applicationContext);

		// The usr path holds user records. The tkn path below issues and deletes store tokens.
		mUserAPIBaseURL = apiUrl(SERVER_URL) + "usr/" + organization + "/" + application;
		mUserApiLoginBaseURL = apiUrl(SERVER_URL) + "tkn/" + organization + "/" + application;
	}

	/**
	 * ユーザを登録する
	 * <p>
	 * ログインID、パスワード、Emailアドレス以外に登録したいユーザ属性があれば付加情報のMapに追加します。<br>
	 * <b>例)</b><br>
	 * <code>
	 * Map<String,Object> extra = new HashMap<String,Object>();<br>
	 * extra.put("nickname", "ニックネーム");
	 * </code><br>
	 * 登録に成功した場合(201)は、保持しているストアトークンとユーザIDがクリアされる。<br>
	 * </p>
	 * @param loginId ログインID
	 * @param password パスワード
	 * @param emailAddress Emailアドレス
	 * @param extraParameters 自由に登録したい属性があれば指定する
	 * @throws java.io.IOException HTTP通信に関連する例外が発生したときに通知される
	 * @see TalroraEntity
	 */
	public static TalroraEntity registUser(String loginId, String password, String emailAddress, Map<String, Object> extraParameters) throws IOException {
		
		HttpPost httppost = new HttpPost(mUserAPIBaseURL + "?proc=create&get=true");
		// Registration sends only the base headers, without the store token used by update, delete
		// and logout.
		addHttpHeaders4Talrora(httppost);

		// The extra parameters are copied first, so login_id, pw and email override same-named
		// keys. The HashMap copy constructor throws NullPointerException on a null map.
		JsonMap jsonData = new JsonMap(extraParameters);
		if (loginId != null)
			jsonData.put("login_id", loginId);
		if (password != null)
			jsonData.put("pw", password);
		// An empty email is omitted, but an empty login ID or password is still sent.
		if ((emailAddress != null) && (emailAddress.length() > 0))
			jsonData.put("email", emailAddress);

		String data = jsonData.toJson();
		TalroraUtil.debug(data);
		StringEntity jsonEntity = new StringEntity(data, "UTF-8");
		httppost.setEntity(jsonEntity);
		TalroraEntity entity = executeRequest(httppost);
		// After a 201 any previous session's token and user ID are cleared. This call does not log
		// the new user in.
		if ("201".equals(entity.getResponseCode())) {
			setStoreToken("");
			setUserId("");
		}
		TalroraUtil.debug("code:" + entity.getResponseCode() + ",res:" + entity.getResponseMessage() + ",loc:" + entity.getLocation());
		return entity;
	}

	/**
	 * ユーザを編集する
	 * <p>
	 * このメソッドでは自身のユーザ情報の編集が可能です。<br>
	 * パスワード、Emailアドレスにnullまたは空文字を指定した場合は変更無しとみなされます。<br>
	 * ログインしていない場合はレスポンスコード"1001"のAppiariesEntityを返します。<br>
	 * </p>
	 * <p>
	 * Emailアドレスのみ変更する場合は下記のようになります。<br>
	 * <code>
	 * TalroraUser.updateUser(null, "hoge@example.com", new HashMap&lt;String, Object&gt;());
	 * </code><br>
	 * </p>
	 * @param password パスワード
	 * @param emailAddress Emailアドレス
	 * @param extraParameters 自由に変更したい属性があれば指定する
	 * @throws java.io.IOException HTTP通信に関連する例外が発生したときに通知される
	 * @see TalroraEntity
	 */
	public static TalroraEntity updateUser(String password, String emailAddress, Map<String, Object> extraParameters) throws IOException {
		
		String myid = getUserId();
		// An empty user ID means not logged in. "1001" is a local code returned without sending
		// any request.
		if (myid.equals("")) {
			TalroraEntity responseEntity = new TalroraEntity();
			responseEntity.setResponseCode("1001");
			return responseEntity;
		}
		HttpPost httppost = new HttpPost(mUserAPIBaseURL + "/" + myid + "?proc=patch&get=true");
		addHttpHeaders4TalroraStoreToken(httppost);
		
		JsonMap jsonData = new JsonMap(extraParameters);
		// Unlike registUser, an empty password is omitted here too.
		if ((password != null) && (password.length() > 0))
			jsonData.put("pw", password);
		if ((emailAddress != null) && (emailAddress.length() > 0))
			jsonData.put("email", emailAddress);
		String data = jsonData.toJson();
		TalroraUtil.debug(data);
		StringEntity jsonEntity = new StringEntity(data, "UTF-8");
		httppost.setEntity(jsonEntity);
		TalroraEntity result = executeRequest(httppost);
		TalroraUtil.debug("code:" + result.getResponseCode() + ",res:" + result.getResponseMessage() + ",loc:" + result.getLocation());
		return result;
	}

	/**
	 * ユーザパラメータを削除する
	 * <p>
	 * 自身のユーザ情報から指定した属性を削除します。<br>
	 * 例えば、{"nickname"}を指定するとニックネーム属性が削除されます。<br>
	 * </p>
	 * @param parameters 削除したい属性名の配列
	 * @throws java.io.IOException HTTP通信に関連する例外が発生したときに通知される
	 * @see TalroraEntity
	 */
	public static TalroraEntity deleteUserParameter(String[] parameters) throws IOException {
		Map<String, Object> extraParameters = new HashMap<String, Object>();
		// "$unset" carries the attribute names inside the patch body. With null password and
		// email, it is the only key sent.
		extraParameters.put("$unset", parameters);
		return updateUser(null, null, extraParameters);
	}

	/**
	 * 自身のユーザ属性を取得する
	 * <p>
	 * このメソッドは自身のユーザ属性の取得を行います。<br>
	 * ログインしていない場合はレスポンスコード"1001"のAppiariesEntityを返します。<br>
	 * </p>
	 * @throws java.io.IOException HTTP通信に関連する例外が発生したときに通知される
	 * @see TalroraEntity
	 */
	public static TalroraEntity getOwnInformation() throws IOException {
		
		// The not-logged-in case is handled by getUserInformation, which returns "1001" for an
		// empty ID.
		String myid = getUserId();
		return getUserInformation(myid);
	}

	/**
	 * ユーザ属性を取得する
	 * <p>
	 * このメソッドは指定したユーザの属性取得を行います。<br>
	 * ユーザIDがnullまたは空の場合はレスポンスコード"1001"のAppiariesEntityを返します。<br>
	 * </p>
	 * @param userId 取得したい属性のユーザのID
	 * @throws java.io.IOException HTTP通信に関連する例外が発生したときに通知される
	 * @see TalroraEntity
	 */
	protected static TalroraEntity getUserInformation(String userId) throws IOException {

		// This checks for null as well as empty, because callers may pass any ID.
		if (userId == null || userId.equals("")) {
			TalroraEntity responseEntity = new TalroraEntity();
			responseEntity.setResponseCode("1001");
			return responseEntity;
		}
		
		HttpGet httpget = new HttpGet(mUserAPIBaseURL + "/" + userId + "?proc=get");
		addHttpHeaders4TalroraStoreToken(httpget);
		TalroraEntity responseEntity = executeRequest(httpget);
		TalroraUtil.debug("code:" + responseEntity.getResponseCode() + ",res:" + responseEntity.getResponseMessage() + ",loc:"
				+ responseEntity.getLocation());
		return responseEntity;
	}

	/**
	 * ユーザを削除する
	 * <p>
	 * ログイン済のユーザ情報の削除を行う。<br>
	 * 削除に成功した場合(204)は、ユーザIDとストアトークンが''に設定される。<br>
	 * ログインしていない場合はレスポンスコード"1001"のAppiariesEntityを返します。<br>
	 * </p>
	 * @throws java.io.IOException HTTP通信に関連する例外が発生したときに通知される
	 * @see TalroraEntity
	 */
	public static TalroraEntity deleteUser() throws IOException {
		
		String myid = getUserId();
		if (myid.equals("")) {
			TalroraEntity responseEntity = new TalroraEntity();
			responseEntity.setResponseCode("1001");
			return responseEntity;
		}
		
		// Deletion is a POST with proc=delete and no body.
		HttpPost httppost = new HttpPost(mUserAPIBaseURL + "/" + myid + "?proc=delete");
		addHttpHeaders4TalroraStoreToken(httppost);

		TalroraEntity result = executeRequest(httppost);
		// Only 204 clears the local token and ID. Any other code leaves them unchanged.
		if ("204".equals(result.getResponseCode())) {
			setStoreToken("");
			setUserId("");
		}
		TalroraUtil.debug("code:" + result.getResponseCode() + ",res:" + result.getResponseMessage() + ",loc:" + result.getLocation());
		return result;
	}

	/**
	 * ログインを実行する
	 * <p>
	 * ストアトークンとユーザIDの発行を行う。<br>
	 * リクエストボディには以下の項目を設定する。<br>
	 * </p>
	 * <li>login_id・・・ログインID</li>
	 * <li>pw・・・パスワード</li>
	 * <p>
	 * 認証に成功した場合(201)はレスポンスのストアトークンとユーザIDが保存される。<br>
	 * 認証に失敗した場合(401)は現在のストアトークンとユーザIDがクリアされ""が代入される。<br>
	 * またこのメソッドは自動ログイン(autoLogin)フラグを設定する。<br>
	 * </p>
	 * @param loginId ログインID
	 * @param password パスワード
	 * @param autoLogin 自動ログインフラグ
	 * @throws java.io.IOException HTTP通信に関連する例外が発生したときに通知される
	 * @see TalroraUser
	 */
	public static TalroraEntity login(String loginId, String password, boolean autoLogin) throws IOException {
		
		// The flag is set before the request, so it changes even when login fails or throws.
		setAutoLogin(autoLogin);

		HttpPost httppost = new HttpPost(mUserApiLoginBaseURL + "?proc=create");
		addHttpHeaders4Talrora(httppost);

		JsonMap jsonData = new JsonMap();
		if (loginId != null)
			jsonData.put("login_id", loginId);
		if (password != null)
			jsonData.put("pw", password);
		String data = jsonData.toJson();
		TalroraUtil.debug(data);
		StringEntity jsonEntity = new StringEntity(data, "UTF-8");
		httppost.setEntity(jsonEntity);
		TalroraEntity result = executeRequest(httppost);
		if ("201".equals(result.getResponseCode())) {
			// The token and user ID come from the response fields "_token" and "user_id".
			setStoreToken((String) result.getResponseData().get("_token"));
			setUserId((String) result.getResponseData().get("user_id"));
		} else if ("401".equals(result.getResponseCode())) {
			setStoreToken("");
			setUserId("");
		}
		TalroraUtil.debug("code:" + result.getResponseCode() + ",res:" + result.getResponseMessage() + ",loc:" + result.getLocation());
		return result;
	}

	/**
	 * ログアウトを実行する
	 * <p>
	 * このメソッドは現在のストアトークンをサーバ側で削除する。<br>
	 * 削除に成功した場合(204)はストアトークンとユーザIDに''が代入される。
	 * </p>
	 * @throws java.io.IOException HTTP通信に関連する例外が発生したときに通知される
	 * @see TalroraUser
	 */
	public static TalroraEntity logout() throws IOException {
		
		// This deletes the "_self" token, identified by the current store token header.
		HttpPost httppost = new HttpPost(mUserApiLoginBaseURL + "/" + "_self?proc=delete");
		addHttpHeaders4TalroraStoreToken(httppost);
		
		TalroraEntity result = executeRequest(httppost);
		if ("204".equals(result.getResponseCode())) {
			setStoreToken("");
			setUserId("");
		}
		TalroraUtil.debug("code:" + result.getResponseCode() + ",res:" + result.getResponseMessage() + ",loc:" + result.getLocation());
		return result;
	}

}
