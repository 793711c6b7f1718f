package com.talrora;

import android.content.Context;

import java.io.IOException;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;

/**
 * 連番操作のためのクラス.
 * <p>
 * 該当クラスの初期化後、用途に応じてメソッドを呼び出してください。
 * 通信時の例外は呼び出し元まで上がってきます。
 * このクラスでは連番加算および連番取得が使用可能であり、両メソッドは呼び出し時の設定情報をもとに適切なHTTPリクエストを発行します。
 * {@link #initialize},{@link #addSequence},{@link #getSequenceValue}<br>
 * を参照してください。
 */
public class TalroraSequence extends TalroraAuthorityBase {

	/** 連番設定処理のベースURL */
	private static String mSequenceAPIBaseURL = "";

	/**
	 * 連番操作を行うための設定を行う
	 * <p>
	 * 連番加算メソッドや連番取得メソッドを呼び出す前に必ず実行してください。<br>
	 * このメソッドでは後ほど各Appiaries SDKのメソッドを実行するにあたって必要な設定を行います。<br>
	 * </p>
	 * @param organization Organization in the application settings.
	 * @param application Application in the application settings.
	 * @param apiKey APIキー
	 * @param applicationContext コンテキスト
	 */
	public static void initialize(String organization, String application, String apiKey, Context applicationContext) {
		
		// Base settings (API key, context) are set first. The URL below is what addSequence and
		// getSequenceValue build on.
		TalroraAuthorityBase.initialize(apiKey, applicationContext);
		
		// The URL is static, so a later initialize with another organization or application
		// replaces it for every caller, including TalroraSequenceTask.
		mSequenceAPIBaseURL = apiUrl(SERVER_URL) + "seq/" + organization + "/" + application;		
	}

	/**
	 * 連番を追加する
	 * <p>
	 * 指定した連番設定名の連番を加算し、新しい連番を発行する。<br>
	 * </p>
	 * @param inc 連番の増分
	 * @param seqConfigName 連番設定名
	 * @return 処理結果のAppiariesEntity
	 * @throws java.io.IOException HTTP通信に関連する例外が発生したときに通知される
	 */
	public static TalroraEntity addSequence(Long inc, String seqConfigName) throws IOException {

		// The increment is sent as the JSON body {"inc": n} on the _issue path with proc=patch.
		// The stored token header is attached.
		HttpPost httppost = new HttpPost(mSequenceAPIBaseURL + "/" + seqConfigName + "/_issue?proc=patch");
		addHttpHeaders4TalroraStoreToken(httppost);
		JsonMap jsonData = new JsonMap();
		jsonData.put("inc", inc);
		String data = jsonData.toJson();
		TalroraUtil.debug(data);
		StringEntity jsonEntity = new StringEntity(data, "UTF-8");
		httppost.setEntity(jsonEntity);
		TalroraEntity result = executeRequest(httppost);
		TalroraUtil.debug("code:" + result.getResponseCode() + ",res:" + result.getResponseMessage() + ",loc:" + result.getLocation());
		return result;
	}

	/**
	 * 連番を取得する
	 * <p>
	 * 指定した連番設定名の現在の連番を取得する。<br>
	 * </p>
	 * @param seqConfigName 連番設定名
	 * @return 処理結果のAppiariesEntity
	 * @throws java.io.IOException HTTP通信に関連する例外が発生したときに通知される
	 */
	public static TalroraEntity getSequenceValue(String seqConfigName) throws IOException {

		// Read only: there is no body and proc=get. The stored token header is still attached.
		HttpGet httpget = new HttpGet(mSequenceAPIBaseURL + "/" + seqConfigName + "?proc=get");
		addHttpHeaders4TalroraStoreToken(httpget);
		TalroraEntity result = executeRequest(httpget);
		TalroraUtil.debug("code:" + result.getResponseCode() + ",res:" + result.getResponseMessage() + ",loc:" + result.getLocation());
		return result;
	}

}
