package com.talrora;

import android.content.Context;
import android.os.AsyncTask;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * 非同期モードで連番追加および連番取得を行うためのクラス.
 *
 * <p>
 * 非同期でAppiariesの連番処理を行う場合はこのクラスを使用してください。<br>
 * 各種説明は{@link TalroraEntity}を参照してください。<br>
 * </p>
 */
public class TalroraSequenceTask extends AsyncTask<Object, Object, TalroraEntity> {

	/** バックグラウンドで動かすメソッドのオブジェクト */
	private Method mMethodOnDoInBackground;

	/**
	 * 連番処理を実行するための設定を行う
	 * <p>
	 * 連番加算メソッドや連番取得メソッドを呼び出す前に必ず実行してください。<br>
	 * このメソッドでは後ほど各Appiaries SDKのメソッドを実行するにあたって必要な設定を行います。<br>
	 * </p>
	 * @param organization 組織名
	 * @param application アプリケーション名
	 * @param apiKey APIキー
	 * @param applicationContext コンテキスト
	 */
	public void initialize(String organization, String application, String apiKey, Context applicationContext) {
		// The settings are static, so this affects every task instance and direct
		// TalroraSequence calls.
		TalroraSequence.initialize(organization, application, apiKey, applicationContext);
	}

	/**
	 * 連番加算の実行
	 * <p>
	 * このメソッドは通信とレスポンスの取得作業を非同期で行います。<br>
	 * </p>
	 * @param inc 連番の増分
	 * @param seqConfigName 連番設定名
	 */
	public void addSequence(Long inc, String seqConfigName) {

		// AsyncTask allows execute only once per instance. One task object serves a single
		// addSequence or getSequenceValue call, and a second call throws IllegalStateException.
		setMethodOnDoInBackground(_addSequenceOnDoInBackground);
		execute(inc, seqConfigName);
	}

	/**
	 * 連番取得の実行
	 * <p>
	 * このメソッドは通信とレスポンスの取得作業を非同期で行います。<br>
	 * </p>
	 * @param seqConfigName 連番設定名
	 */
	public void getSequenceValue(String seqConfigName) {

		setMethodOnDoInBackground(_getSequenceValueOnDoInBackground);
		execute(seqConfigName);
	}

	@Override
	protected TalroraEntity doInBackground(Object... params) {

		TalroraEntity responseEntity = new TalroraEntity();
		try {
			// params is wrapped in a new Object[] so invoke passes it as the single Object[]
			// argument instead of spreading it. The receiver is null because the targets are
			// static. An IOException arrives as InvocationTargetException, and the empty
			// TalroraEntity is then returned.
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
			// Only methods declared in this class with exactly one Object[] parameter match. The
			// name constants must equal those method names. On failure the field keeps its earlier
			// value.
			mMethodOnDoInBackground = TalroraSequenceTask.class.getDeclaredMethod(methodName, Object[].class);
		} catch (NoSuchMethodException e) {
			TalroraUtil.error(e);
		}
	}

	private static final String _addSequenceOnDoInBackground = "addSequenceOnDoInBackground";

	/**
	 * 連番加算処理をバックグランドで行うためのメソッド
	 * @param params 実行メソッドへの引数(可変長)
	 * @return 処理結果のAppiariesEntity
	 * @see TalroraSequence#addSequence
	 */
	static TalroraEntity addSequenceOnDoInBackground(Object[] params) throws IOException {
		// The indices follow execute(inc, seqConfigName) in addSequence.
		return TalroraSequence.addSequence((Long) params[0], (String) params[1]);
	}

	private static final String _getSequenceValueOnDoInBackground = "getSequenceValueOnDoInBackground";

	/**
	 * 連番取得処理をバックグランドで行うためのメソッド
	 * @param params 実行メソッドへの引数(可変長)
	 * @return 処理結果のAppiariesEntity
	 * @see TalroraSequence#getSequenceValue
	 */
	static TalroraEntity getSequenceValueOnDoInBackground(Object[] params) throws IOException {
		return TalroraSequence.getSequenceValue((String) params[0]);
	}
}
