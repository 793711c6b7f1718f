/*
 * Holds the outcome of one HTTP request as filled in by TalroraBase.executeRequest. It stores the
 * status as a decimal string, the Location header, and either the raw JSON text with its parsed
 * map or an InputStream for non-JSON bodies. Callers compare the status against the string
 * constants. Several constants share a value (200, 201, 204), so the code alone does not show
 * which operation produced a response.
 */
package com.talrora;

import java.io.InputStream;
import java.util.Map;

/**
 * リクエストのレスポンス情報を格納したエンティティです。
 */
public final class TalroraEntity {

	/*******************************
         * 特殊フラグ
         ******************************/
    public static final String PUSH_URL = "PUSH_URL";

	/*******************************
	 * レスポンス判定用
	 ******************************/
	/**
	 * 成功...データ選択
	 */
	public static final String RESPONSE_CODE_SUCCESS_SELECT_DATA = "200";
	/**
	 * 成功...データ登録
	 */
	public static final String RESPONSE_CODE_SUCCESS_REGIST_DATA = "201";
	/**
	 * 成功...データ編集
	 */
	public static final String RESPONSE_CODE_SUCCESS_UPDATE_DATA = "204";
	/**
	 * 成功...データ削除
	 */
	public static final String RESPONSE_CODE_SUCCESS_DELETE_DATA = "204";
	/**
	 * 成功...一括データ削除
	 */
	public static final String RESPONSE_CODE_SUCCESS_DELETE_BATCH_DATA = "200";
	/**
	 * 成功...データ登録
	 */
	public static final String RESPONSE_CODE_SUCCESS_PUT_DATA = "201";

	/**
	 * 成功...プッシュ送信
	 */
	public static final String RESPONSE_CODE_SUCCESS_PUSH = "204";

	/**
	 * エラー...不正フォーマット
	 */
	public static final String RESPONSE_CODE_INVALID_FORMAT = "400";
	/**
	 * エラー...中身のない
	 */
	public static final String RESPONSE_CODE_NO_OBJECT = "404";
	/**
	 * エラー...認証エラー
	 */
	public static final String RESPONSE_CODE_AUTH_ERROR = "401";
	/**
	 * エラー...権限エラー
	 */
	public static final String RESPONSE_CODE_PERMISSION_ERROR = "403";
	/**
	 * エラー...同じデータの登録
	 */
	public static final String RESPONSE_CODE_DUPLICATE_OBJECT = "409";
	/**
	 * エラー...容量オーバー
	 */
	public static final String RESPONSE_CODE_STORAGE_OVER = "507";
	/**
	 * エラー...指定値が適正でない
	 */
	public static final String RESPONSE_CODE_INVALID_VALUE = "422";
	/**
	 * エラー...データサイズ過大
	 */
	public static final String RESPONSE_CODE_OVERSIZE_OBJECT = "413";
	/**
	 * エラー...予期せぬエラー
	 */
	public static final String RESPONSE_CODE_UNEXPECTED_ERROR = "500";

	/*******************************
	 * 共通エラー
	 ******************************/
	/**
	 * 取得情報...ログイン必要
	 */
	public static final String ERROR_NOT_LOGIN = "1001";

	/**
	 * Stays "" unless the body had Content-Type exactly "application/json"; a value with a charset
	 * suffix counts as non-JSON.
	 */
	private String mResponseMessage = "";
	/**
	 * Remains "0" until setResponseCode runs; no real HTTP status equals it.
	 */
	private String mResponseCode = "0";
	/**
	 * Stays "" when the response carried no Location header.
	 */
	private String mLocation = "";
	/**
	 * Null unless the body was JSON; it then holds the JsonMap parsed from mResponseMessage.
	 */
	private Map<?, ?> mResponseData = null;
	/**
	 * Null when there was no body or it was JSON; otherwise it is the body stream, which is not
	 * read by this class.
	 */
	private InputStream mResponseContent = null;

	/**
	 * レスポンスメッセージを取得します。
	 * 
	 * @return レスポンスメッセージ
	 */
	public String getResponseMessage() {
		return mResponseMessage;
	}

	/**
	 * レスポンスメッセージをセットします。
	 */
	void setResponseMessage(String responseMessage) {
		this.mResponseMessage = responseMessage;
	}

	/**
	 * レスポンスコードを取得します。
	 * 
	 * @return レスポンスコード
	 */
	public String getResponseCode() {
		// Compare the result with equals, not ==. For example, "201".equals(getResponseCode()) is
		// true for a successful registration.
		return mResponseCode;
	}

	/**
	 * レスポンスコードをセットします。
	 */
	void setResponseCode(String responseCode) {
		this.mResponseCode = responseCode;
	}

	/**
	 * ロケーションを取得します.
	 * @return ロケーション
	 */
	public String getLocation(){
	    return mLocation;
	}

	/**
	 * ロケーションをセットします.
	 */
	void setLocation(String location){
	    this.mLocation = location;
	}

	/**
	 * レスポンスデータを取得します。
	 * 
	 * @return レスポンスデータ
	 */
	public Map<?, ?> getResponseData() {
		// May be null, so check before reading keys; the map's key and value types are not
		// declared.
		return mResponseData;
	}

	/**
	 * レスポンスデータをセットします。
	 */
	void setResponseData(Map<?, ?> responseData) {
		this.mResponseData = responseData;
	}

	/**
	 * レスポンス InputStream を取得します。
	 * @return レスポンス InputStream
	 */
	public InputStream getResponseContent() {
		return mResponseContent;
	}

	/**
	 * レスポンス InputStream をセットします。
	 * @param responseContent
	 */
	void setResponseContent(InputStream responseContent) {
		this.mResponseContent = responseContent;
	}

}
