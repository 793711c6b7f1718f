/*
 * Keeps the logged-in user's ID and store token in static fields shared by every caller, and
 * mirrors them to the default SharedPreferences while auto-login is on. It also adds request
 * headers that prefer the store token over the app token. The preferences are set up by
 * initialize(token, context), which must run before setAutoLogin. At startup, saved values fill
 * only the fields that are still empty.
 */
package com.talrora;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.apache.http.client.methods.HttpUriRequest;

/**
 * TalroraSDK の認証・ログイン関連の API をまとめたベースクラスです。
 */
public class TalroraAuthorityBase extends TalroraBase {
	/**
	 * Set by the first initialize call that receives a context; later calls keep the existing
	 * instance.
	 */
	private static SharedPreferences mSharedPreferences = null;
	/**
	 * ストアトークンを保持します。
	 */
	private static String mStoreToken = "";
	/**
	 * ログインしているユーザの ID を保持します。
	 */
	private static String mUserId = "";

	/**
	 * ストアトークン付きの HttpHeader情報を生成します。<br>
	 * デフォルトのContent-Typeは “application/json”が設定されます。<br>
	 */
	protected static void addHttpHeaders4TalroraStoreToken(
			HttpUriRequest hurl) {
		addHttpHeaders4TalroraStoreToken(hurl, "application/json");
	}

	/**
	 * Content-Typeを指定してストアトークン付きの HttpHeader情報を生成します。
	 */
	protected static void addHttpHeaders4TalroraStoreToken(
			HttpUriRequest hurl, String contentType) {
		// With no store token, for example before login, the header falls back to the app token
		// mToken from TalroraBase.
		if (mStoreToken.length() > 0) {
			hurl.addHeader("X-TALRORA-TOKEN", mStoreToken);
		} else {
			hurl.addHeader("X-TALRORA-TOKEN", mToken);
		}
		// Passing "" leaves the Content-Type header out entirely.
		if (contentType.length() > 0)
			hurl.addHeader("Content-Type", contentType);
		hurl.addHeader("User-Agent", USER_AGENT);
	}

	/**
	 * アプリ登録後、アプリケーション初期化時に呼び出します。以下の処理を実行します。<br>
	 * <ul>
	 * <li>アプリID/キーの設定<li>
	 * <li>自動ログインが有効になっている場合、保持されている ユーザID・ストアトークンを読み込み<li>
	 * </ul>
	 */
	protected static void initialize(String token, Context context) {
		initialize(token);
		if (mSharedPreferences == null)
			mSharedPreferences = PreferenceManager
					.getDefaultSharedPreferences(context);
		// Stored values load only into empty fields, so an ID or token already set in this process
		// is not replaced.
		if (isAutoLogin()) {
			if (mUserId.equals("")) {
				mUserId = mSharedPreferences.getString("talrora_user_id", "");
			}
			if (mStoreToken.equals("")) {
				mStoreToken = mSharedPreferences.getString(
						"talrora_store_token", "");
			}
		}
	}

	/**
	 * ログインしているユーザのストアトークンを保持します。
	 * 
	 * @param storeToken
	 *            ストアトークン
	 */
	protected static void setStoreToken(String storeToken) {
		mStoreToken = storeToken;
		// While auto-login is off, or the preferences are not yet set up, the token stays in
		// memory only and is lost when the process ends.
		if (isAutoLogin()) {
			SharedPreferences.Editor editor = mSharedPreferences.edit();
			editor.putString("talrora_store_token", mStoreToken);
			editor.commit();
		}
	}

	/**
	 * ログインしているユーザのストアトークンを取得します。
	 * 
	 * @return ストアトークン
	 */
	protected static String getStoreToken() {
		return mStoreToken;
	}

	/**
	 * ユーザIDをセットします。
	 */
	protected static void setUserId(String userId) {
		mUserId = userId;
		if (isAutoLogin()) {
			SharedPreferences.Editor editor = mSharedPreferences.edit();
			editor.putString("talrora_user_id", mUserId);
			editor.commit();
		}
	}

	/**
	 * ユーザIDを取得します。
	 */
	protected static String getUserId() {
		return mUserId;
	}

	/**
	 * 自動ログインの有効化・無効化をセットします。
	 */
	protected static void setAutoLogin(boolean value) {
		// This does not check for null preferences, so initialize(token, context) must have run
		// first.
		SharedPreferences.Editor editor = mSharedPreferences.edit();
		editor.putBoolean("talrora_auto_login", value);
		editor.commit();
	}

	/**
	 * 自動APPIARIESログインが有効かどうかを返します。
	 */
	protected static boolean isAutoLogin() {
		// Before the preferences exist, auto-login counts as off, so the setters skip persisting.
		if (mSharedPreferences == null)
			return false;
		return mSharedPreferences.getBoolean("talrora_auto_login", false);
	}

	/**
	 * APPIARIESにログイン済みかどうかを返します。
	 */
	public static boolean isLogined() {
		// Both values must be non-empty; an ID without a store token still counts as logged out.
		return !mUserId.equals("") && !mStoreToken.equals("");
	}
}
