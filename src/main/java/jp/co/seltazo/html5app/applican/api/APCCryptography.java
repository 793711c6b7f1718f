/*
 * Exposes encryption and decryption of byte data and strings to the web page as the
 * applican.cryptography API. Each public entry point only fixes the direction and hands its JSON
 * arguments to a shared worker (cryptBytes, cryptString or cryptFile). That worker picks the
 * method name to report, reads algorithm, key1, iv and the payload as required fields and key2 as
 * optional, and calls Crypto. It answers through sendFailJS or sendSuccessJS under the
 * "cryptography" component, reporting a missing required field or a null result from Crypto as a
 * failure with an empty message.
 */
package jp.co.seltazo.html5app.applican.api;

import jp.co.seltazo.applican.module.Crypto;
import jp.co.seltazo.html5app.WebActivity;
import jp.co.seltazo.html5app.applican.api.annotation.ApplicanClass;
import jp.co.seltazo.html5app.applican.api.annotation.ApplicanMethod;

import org.json.JSONObject;

/**
 * applican.cryptographyクラス
 * Web側の暗号系処理をするための機能です。
 */
@ApplicanClass("applican.cryptography")
public class APCCryptography extends ApplicanAPI {

    /** クラス名 */
    private final String component = "cryptography";



    /**
     * コンストラクタ
     * @param activity Webアプリの画面となるアクティビティ
     */
    public APCCryptography(WebActivity activity) {
        super(activity);
    }

    /**
     * バイト列を暗号化する
     * API仕様
     * @param $arguments...(JSON) バイト列を暗号化(decryptメソッドで復号可)
     *          $cmd              : method命令
     *          key1(String)      : key1（鍵生成・復号化で使うキー1種目）
     *          key2(String)      : key2（鍵生成・復号化で使うキー2種目）
     *          algorithm(String) : algorithm（暗号方式）
     *          iv(String)        : iv（鍵生成・復号化で使う）
     *          data(String)      : data（暗号化・復号化される対象 バイト列）
     * @param context 実行コンテキスト
     */
    @ApplicanMethod("encryptBytes")
    public void encryptBytes_JSMethod(JSONObject $arguments, Integer $context) {

        // Passing true makes cryptBytes call Crypto.encryptBytes and report the reply under the
        // name "encryptBytes".
        cryptBytes($arguments, true);
    }


    /**
     * Decrypts the data field with the key1, key2, iv and algorithm that were used for
     * encryptBytes; it reads the same JSON fields and replies as "decryptBytes".
     */
    @ApplicanMethod("decryptBytes")
    public void decryptBytes_JSMethod(JSONObject $arguments, Integer $context) {

        cryptBytes($arguments, false);
    }

    /**
     * バイトデータの暗号化処理/復号処理を行う
     * API仕様    
     * @param arguments argumentの$cmdで指定するメソッド名と、その時必要となる引数を含む。
     *                  ・decript時：algorithm, iv, data
     *                  ・encript時：encryptBytesの第二引数の値
     * @param encrypt TRUEの場合暗号化処理として行う
     */
    private void cryptBytes(JSONObject arguments, boolean encrypt) {

        // The name chosen here goes back with both the success and the failure callback, so the
        // page can match each reply to the call that caused it.
        String methodName;

        if (encrypt) {
            methodName = "encryptBytes";
        }
        else {
            methodName = "decryptBytes";
        }

        WebActivity ac = getWebActivity();

        // フェーズ1、引数の取り出しと存在チェック
        String key2;

        try {
            // key2 is optional: when getString cannot read it, null is passed on to Crypto instead
            // of failing the call.
            key2 = arguments.getString("key2");
        }
        catch (Exception exception) {
            key2 = null;
        }

        String algorithm, key1, iv, data;

        // All four values are required; the first one getString cannot read ends the call with a
        // failure and an empty message before Crypto is reached.
        try {
            algorithm = arguments.getString("algorithm");
            key1 = arguments.getString("key1");
            iv = arguments.getString("iv");
            data = arguments.getString("data");
        }
        catch (Exception exception) {
            ac.sendFailJS(this.component, methodName, "");
            return;
        }

        String bytes;

        if (encrypt) {
            bytes = Crypto.encryptBytes(data, key1, iv, key2, algorithm);
        }
        else {
            bytes = Crypto.decryptBytes(data, key1, iv, key2, algorithm);
        }

        // Crypto signals an error by returning null, which is reported as a failure rather than
        // sent to the page as a value.
        if (bytes == null) {
            ac.sendFailJS(this.component, methodName, "");
            return;
        }

        // The result is wrapped in single quotes so the page receives a JavaScript string literal;
        // unlike cryptString, it is not passed through WebActivity.esc.
        ac.sendSuccessJS(this.component, methodName, "'" + bytes + "'");
    }

    /**
     * 文字列を暗号化する
     * API仕様
     * @param $arguments...(JSON) 文字列を暗号化 (decryptMetnodで復号可)
     *          $cmd              : method命令
     *          key1(String)      : key1（鍵生成・復号化で使うキー1種目）
     *          key2(String)      : key2（鍵生成・復号化で使うキー2種目）
     *          algorithm(String) : algorithm（暗号方式）
     *          iv(String)        : iv（鍵生成・復号化で使う）
     *          string(String)    : string（暗号化・復号化される対象 文字列）
     * @param context 実行コンテキスト
     */
    @ApplicanMethod("encryptString")
    public void encryptString_JSMethod(JSONObject $arguments, Integer $context) {

        // Passing true makes cryptString serialize the text and encrypt it, replying as
        // "encryptString".
        cryptString($arguments, true);
    }

    /**
     * 暗号化した文字列を復号する
     * API仕様
     * @param $arguments...(JSON) 暗号文を文字列に復号化 (encryptMetnodで暗号化済みである必要有り)
     *          $cmd              : method命令
     *          key1(String)      : key1（鍵生成・復号化で使うキー1種目）
     *          key2(String)      : key2（鍵生成・復号化で使うキー2種目）
     *          algorithm(String) : algorithm（暗号方式）
     *          iv(String)        : iv（鍵生成・復号化で使う）
     *          string(String)    : string（暗号化・復号化される対象 文字列）
     * @param context 実行コンテキスト
     */
    @ApplicanMethod("decryptString")
    public void decryptString_JSMethod(JSONObject $arguments, Integer $context) {

        // Passing false makes cryptString decrypt the string field and turn the recovered bytes
        // back into text, replying as "decryptString".
        cryptString($arguments, false);
    }

    /**
     * 文字列の暗号化・復号化を行う<br>
     * API仕様
     * @param arguments argumentの$cmdで指定するメソッド名と、その時必要となる引数を含む。
     *                  ・decript時：algorithm, iv, string
     *                  ・encript時：encryptStringの第二引数の値
     * @param encrypt true:暗号化実行 false:復号化実行
     */
    private void cryptString(JSONObject arguments, boolean encrypt) {

        // As in cryptBytes, this name is sent with every reply so the page can tell which call it
        // answers.
        String methodName;

        if (encrypt) {
            methodName = "encryptString";
        }
        else {
            methodName = "decryptString";
        }

        WebActivity ac = getWebActivity();

        // フェーズ1、引数の取り出しと存在チェック
        String key2;

        try {
            // key2 is optional here too; when it cannot be read it becomes null and goes to Crypto
            // unchanged.
            key2 = arguments.getString("key2");
        }
        catch (Exception exception) {
            key2 = null;
        }

        String algorithm, key1, iv, data;

        // The payload comes from the "string" field, not "data"; a missing field of the four fails
        // the call with an empty message.
        try {
            algorithm = arguments.getString("algorithm");     // 暗号方式
            key1 = arguments.getString("key1");       // 鍵生成・復号化で使うキー1種目
            iv = arguments.getString("iv");                  // 初期化ベクトル
            data = arguments.getString("string");           // 暗号化・復号化される対象文字列

        }
        catch (Exception exception) {
            ac.sendFailJS(this.component, methodName, "");
            return;
        }

        String s;

        // The text is turned into bytes with the platform default charset and serialized by
        // Crypto, so encryption works on the same serialized form that encryptBytes accepts; the
        // encryption branch below feeds this value in.
        s = Crypto.serializeByteStream(data.getBytes());

        // フェーズ2、暗号化処理 or 復号化処理実行

        if (encrypt) {
            s = Crypto.encryptBytes(s, key1, iv, key2, algorithm);
        }
        else {
            // For decryption the string field itself is treated as the ciphertext and handed to
            // decryptBytes; the output is a serialized byte stream that still has to become text.
            s = Crypto.decryptBytes(data, key1, iv, key2, algorithm);
            if (s != null) {
                // A null from deserializeByteStream is carried into s, so the shared null check
                // below reports it as a failure; new String uses the default charset, matching
                // getBytes above.
                byte[] value = Crypto.deserializeByteStream(s);
                s = (value != null) ? new String(value) : null;
            }
        }

        if (s == null) {
            ac.sendFailJS(this.component, methodName, "");
            return;
        }

        // esc is applied because recovered text may hold characters such as quotes that would
        // break the single-quoted literal sent to the page.
        ac.sendSuccessJS(this.component, methodName, "'" + WebActivity.esc(s) + "'");
        return;
    }

    /**
     * ファイルを暗号化する（未実装）
     * @param $arguments...(JSON) 引数
     * @param context 実行コンテキスト
     */
    @ApplicanMethod("encryptFile")
    public void encryptFile_JSMethod(JSONObject $arguments, Integer $context) {

        // 暗号化実行
        cryptFile($arguments, true);
    }

    /**
     * 暗号化されたファイルを復号する（未実装）
     * @param $arguments...(JSON) 引数
     * @param context 実行コンテキスト
     */
    @ApplicanMethod("decryptFile")
    public void decryptFile_JSMethod(JSONObject $arguments, Integer $context) {

        // 復号化実行
        cryptFile($arguments, false);
    }

    /**
     * ・ファイルの暗号化・復号化を行う<br>
     * ・未実装のため常に失敗を返す
     * @param arguments argumentの$cmdで指定するメソッド名と、その時必要となる引数を含む。
     * @param encrypt TRUEの場合暗号化処理として行う
     */
    private void cryptFile(JSONObject arguments, boolean encrypt) {

        // The method name picked here is the only thing that differs between the two file calls.
        String methodName;

        if (encrypt) {
            methodName = "encryptFile";
        }
        else {
            methodName = "decryptFile";
        }

        WebActivity ac = getWebActivity();
        // Whatever the arguments, the reply is a failure carrying the quoted message 'Not
        // implemented'.
        ac.sendFailJS(this.component, methodName, "'Not implemented'");
        return;
    }
}
