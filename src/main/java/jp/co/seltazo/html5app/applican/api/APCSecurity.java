/*
 * Gives the web page cryptographically strong random bytes through the applican.security API:
 * generateSecureRandom_JSMethod fills a buffer of the requested length from SecureRandom,
 * serializes it with Crypto and returns it as a quoted string under the "security" component, or
 * reports failure with an empty message.
 */
package jp.co.seltazo.html5app.applican.api;

import java.security.SecureRandom;

import jp.co.seltazo.applican.module.Crypto;
import jp.co.seltazo.html5app.WebActivity;
import jp.co.seltazo.html5app.applican.api.annotation.ApplicanClass;
import jp.co.seltazo.html5app.applican.api.annotation.ApplicanMethod;

import org.json.JSONObject;

@ApplicanClass("applican.security")
public class APCSecurity extends ApplicanAPI {

    public APCSecurity(WebActivity activity) {
        super(activity);
    }

    /**
     * 暗号的に強力な擬似乱数を生成
     * API仕様
     * @param $arguments...(JSON) 暗号的に強力なバイト列を生成し、シリアライズした文字列を返す
     *        "bytes": 生成するバイト数
     * @param context 実行コンテキスト
     */
    @ApplicanMethod("generateSecureRandom")
    public void generateSecureRandom_JSMethod(JSONObject $arguments, Integer $context)
    {
        WebActivity context = getWebActivity();
        // Starting at 0 means a missing or non-numeric "bytes" argument falls into the check below
        // and fails instead of throwing.
        Integer bytes = 0;
        try {
            bytes = $arguments.getInt("bytes");
        } catch (Exception e){
            e.printStackTrace();
        }
        // A size of zero or less fails, and without an activity nothing is sent at all.
        if (bytes <= 0){
            if (context != null){
                context.sendFailJS("security", "generateSecureRandom", "");
            }
            return;
        }
        String result;
        try {
            SecureRandom ran = new SecureRandom();
            byte[] buf = new byte[bytes];
            ran.nextBytes(buf);

            result = Crypto.serializeByteStream(buf);
        } catch (OutOfMemoryError e) {
            if (context != null){
                context.sendFailJS("security", "generateSecureRandom", "");
            }
            return;
        }


        if (context != null){
            context.sendSuccessJS("security", "generateSecureRandom", "'" + result + "'");
        }
    }
}
