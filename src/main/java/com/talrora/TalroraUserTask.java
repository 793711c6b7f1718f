package com.talrora;

import android.content.Context;
import android.os.AsyncTask;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;

/**
 * 非同期モードでユーザ操作を行うためのクラス.
 *
 * <p>
 * 非同期でAppiariesのユーザ操作を行う場合はこのクラスを使用してください。<br>
 * 各種説明は{@link TalroraEntity}を参照してください。<br>
 * </p>
 * @see TalroraEntity
 */
public class TalroraUserTask extends AsyncTask<Object, Object, TalroraEntity> {

	/** バックグラウンドで動かすメソッドのオブジェクト */
	private Method mMethodOnDoInBackground;

	/**
	 * ユーザ操作用のライブラリを初期化する。
	 * 本クラスのインスタンスを生成した後、その他のインスタンスメソッドの使用前に呼び出すこと。
	 * 
	 * @param organization Organization in the application settings.
	 * @param application Application in the application settings.
	 * @param apiKey APIキー
	 * @param applicationContext アプリケーションのContextオブジェクト
	 * @see #registUser
	 */
	public void initialize(String organization, String application, String apiKey, Context applicationContext) {
		// This delegates to the static initialize, so the settings are shared by all tasks.
		TalroraUser.initialize(organization, application, apiKey, applicationContext);
	}

	/**
	 * ユーザを登録する.
	 * <p>
	 * 通信は別スレッドで非同期に実行される。<br>
	 * パラメータについては{@link TalroraUser#registUser}の説明を参照。
	 * </p>
	 * @param loginId ログインID
	 * @param password パスワード
	 * @param emailAddress Emailアドレス
	 * @param extraParameters 自由に登録したい属性があれば指定する
	 * @see TalroraEntity
	 */
	public void registUser(String loginId, String password, String emailAddress, Map<String, Object> extraParameters) {

		// The method must be chosen before execute, because doInBackground reads it on the worker
		// thread. execute runs once per instance, so one task serves one call.
		setMethodOnDoInBackground(_registUserOnDoInBackground);
		// The argument order must match the indices read in registUserOnDoInBackground: 0 loginId,
		// 1 password, 2 email, 3 extras.
		execute(loginId, password, emailAddress, extraParameters);
	}

	/**
	 * ユーザを編集する.
	 * <p>
	 * 通信は別スレッドで非同期に実行される。<br>
	 * パラメータについては{@link TalroraUser#updateUser}の説明を参照。
	 * </p>
	 * @param password パスワード
	 * @param emailAddress Emailアドレス
	 * @param extraParameters 自由に変更したい属性があれば指定する
	 * @see TalroraEntity
	 */
	public void updateUser(String password, String emailAddress, Map<String, Object> extraParameters) {

		setMethodOnDoInBackground(_updateUserOnDoInBackground);
		execute(password, emailAddress, extraParameters);
	}

	/**
	 * ユーザパラメータを削除する.
	 * <p>
	 * 自身のユーザ情報から指定した属性を削除します。<br>
	 * 通信は別スレッドで非同期に実行される。<br>
	 * </p>
	 * @param parameters 削除したい属性名の配列
	 * @see TalroraEntity
	 */
	public void deleteUserParameter(String[] parameters) {

		// This reuses the update method with null password and email, so it behaves like
		// TalroraUser.deleteUserParameter.
		setMethodOnDoInBackground(_updateUserOnDoInBackground);
		Map<String, Object> extraParameters = new HashMap<String, Object>();
		extraParameters.put("$unset", parameters);
		execute(null, null, extraParameters);
	}

	/**
	 * 自身のユーザ属性を取得する.
	 * <p>
	 * 通信は別スレッドで非同期に実行される。<br>
	 * </p>
	 * @see TalroraEntity
	 */
	public void getOwnInformation() {

		setMethodOnDoInBackground(_getOwnInformationOnDoInBackground);
		// No arguments are passed. The background method ignores params.
		execute();
	}

	/**
	 * ユーザ属性を取得する.
	 * <p>
	 * 通信は別スレッドで非同期に実行される。<br>
	 * </p>
	 * @param uid 取得したい属性のユーザのID
	 * @see TalroraEntity
	 */
	protected void getUserInformation(String uid) {

		setMethodOnDoInBackground(_getUserInformationOnDoInBackground);
		execute(uid);
	}

	/**
	 * ユーザを削除する.
	 * <p>
	 * 通信は別スレッドで非同期に実行される。<br>
	 * </p>
	 * @see TalroraEntity
	 */
	public void deleteUser() {

		setMethodOnDoInBackground(_deleteUserOnDoInBackground);
		execute();
	}

	/**
	 * ログインを実行する.
	 * <p>
	 * 通信は別スレッドで非同期に実行される。<br>
	 * 詳細は{@link TalroraUser#login}の説明を参照。
	 * </p>
	 * @param loginId ログインID
	 * @param password パスワード
	 * @param autoLogin 自動ログインフラグ
	 * @see TalroraUser
	 */
	public void login(String loginId, String password, boolean autoLogin) {

		setMethodOnDoInBackground(_loginOnDoInBackground);
		// autoLogin is boxed here and unboxed from index 2 in loginOnDoInBackground.
		execute(loginId, password, autoLogin);
	}

	/**
	 * ログアウトを実行する.
	 * <p>
	 * 通信は別スレッドで非同期に実行される。<br>
	 * </p>
	 * @see TalroraUser
	 */
	public void logout() {

		setMethodOnDoInBackground(_logoutOnDoInBackground);
		execute();
	}

	@Override
	protected TalroraEntity doInBackground(Object... params) {

		TalroraEntity responseEntity = new TalroraEntity();

		try {
			// params is wrapped so invoke passes it as one Object[] argument. On an exception the
			// empty TalroraEntity is returned.
			responseEntity = (TalroraEntity) mMethodOnDoInBackground.invoke(null, new Object[] { params });
		} catch (IllegalAccessException e1) {
			TalroraUtil.error(e1);
		} catch (InvocationTargetException e2) {
			TalroraUtil.error(e2);
		}

		return responseEntity;
	}

	/**
	 * バックグラウンド処理を行うメソッドを設定する
	 * <p>
	 * doInBackgroundメソッドでは、ここで設定したメソッドをリフレクションで呼び出す。<br>
	 * </p>
	 * @param methodName バックグラウンドで実行したいメソッドの名前
	 */
	void setMethodOnDoInBackground(String methodName) {

		try {
			// The name must match a static method in this class that takes exactly one Object[].
			mMethodOnDoInBackground = TalroraUserTask.class.getDeclaredMethod(methodName, Object[].class);
		} catch (NoSuchMethodException e) {
			TalroraUtil.error(e);
		}
	}

	private static final String _registUserOnDoInBackground = "registUserOnDoInBackground";

	/**
	 * ユーザ登録処理をバックグランドで行うためのメソッド
	 * @param params 実行メソッドへの引数(可変長)
	 * @return 処理結果のAppiariesEntity
	 * @see TalroraUser#registUser
	 */
	static TalroraEntity registUserOnDoInBackground(Object[] params) throws IOException {

		String loginId = (String) params[0];
		String password = (String) params[1];
		String emailAddress = (String) params[2];
		Map<String, Object> extraParameters = new HashMap<String, Object>();

		// The extras are copied on the worker thread. A null map becomes an empty one, so
		// registUser never receives null. Keys are cast to String, so a non-String key throws
		// ClassCastException.
		if (params[3] != null) {
			Iterator<?> it = (((Map<?, ?>) params[3]).entrySet()).iterator();
			while (it.hasNext()) {
				@SuppressWarnings("rawtypes")
				Entry entry = (Entry) it.next();
				extraParameters.put((String) entry.getKey(), entry.getValue());
			}
		}

		return TalroraUser.registUser(loginId, password, emailAddress, extraParameters);
	}

	private static final String _updateUserOnDoInBackground = "updateUserOnDoInBackground";

	/**
	 * ユーザ編集処理をバックグランドで行うためのメソッド
	 * @param params 実行メソッドへの引数(可変長)
	 * @return 処理結果のAppiariesEntity
	 * @see TalroraUser#updateUser
	 */
	static TalroraEntity updateUserOnDoInBackground(Object[] params) throws IOException {

		String password = (String) params[0];
		String emailAddress = (String) params[1];
		Map<String, Object> extraParameters = new HashMap<String, Object>();

		// The same copy as in registration: a null map becomes empty, and keys must be Strings.
		if (params[2] != null) {
			Iterator<?> it = (((Map<?, ?>) params[2]).entrySet()).iterator();
			while (it.hasNext()) {
				@SuppressWarnings("rawtypes")
				Entry entry = (Entry) it.next();
				extraParameters.put((String) entry.getKey(), entry.getValue());
			}
		}

		return TalroraUser.updateUser(password, emailAddress, extraParameters);
	}

	private static final String _getUserInformationOnDoInBackground = "getUserInformationOnDoInBackground";

	/**
	 * ユーザ属性取得処理をバックグランドで行うためのメソッド
	 * @param params 実行メソッドへの引数(可変長)
	 * @return 処理結果のAppiariesEntity
	 * @see TalroraUser#getUserInformation
	 */
	static TalroraEntity getUserInformationOnDoInBackground(Object[] params) throws IOException {

		String uid = (String) params[0];

		return TalroraUser.getUserInformation(uid);
	}

	private static final String _getOwnInformationOnDoInBackground = "getOwnInformationOnDoInBackground";

	/**
	 * 自身のユーザ属性取得処理をバックグランドで行うためのメソッド
	 * @param params 実行メソッドへの引数(可変長)
	 * @return 処理結果のAppiariesEntity
	 * @see TalroraUser#getOwnInformation
	 */
	static TalroraEntity getOwnInformationOnDoInBackground(Object[] params) throws IOException {

		return TalroraUser.getOwnInformation();
	}

	private static final String _deleteUserOnDoInBackground = "deleteUserOnDoInBackground";

	/**
	 * ユーザ削除処理をバックグランドで行うためのメソッド
	 * @param params 実行メソッドへの引数(可変長)
	 * @return 処理結果のAppiariesEntity
	 * @see TalroraUser#deleteUser
	 */
	static TalroraEntity deleteUserOnDoInBackground(Object[] params) throws IOException {

		return TalroraUser.deleteUser();
	}

	private static final String _loginOnDoInBackground = "loginOnDoInBackground";

	/**
	 * ログイン処理をバックグランドで行うためのメソッド
	 * @param params 実行メソッドへの引数(可変長)
	 * @return 処理結果のAppiariesEntity
	 * @see TalroraUser#login
	 */
	static TalroraEntity loginOnDoInBackground(Object[] params) throws IOException {

		String loginId = (String) params[0];
		String password = (String) params[1];
		// This is never null here, because login passes a primitive boolean that execute boxes.
		boolean autoLoginFlag = (Boolean) params[2];

		return TalroraUser.login(loginId, password, autoLoginFlag);
	}

	private static final String _logoutOnDoInBackground = "logoutOnDoInBackground";

	/**
	 * ログアウト処理をバックグランドで行うためのメソッド
	 * @param params 実行メソッドへの引数(可変長)
	 * @return 処理結果のAppiariesEntity
	 * @see TalroraUser#logout
	 */
	static TalroraEntity logoutOnDoInBackground(Object[] params) throws IOException {

		return TalroraUser.logout();
	}

}
