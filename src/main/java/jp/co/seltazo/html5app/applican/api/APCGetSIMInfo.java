/*
 * Reads telephony and SIM details from Android's TelephonyManager and returns them to the web page
 * as a JSON object through the applican.siminfo API. getPhoneInfos_JSMethod stores its name in the
 * shared method field used by the debug log helpers. It then checks that the activity and
 * TelephonyManager exist and that at least one phone-related permission is granted. Each property
 * is read in its own try block, so a failing getter drops only its own key. Replies go to the page
 * under the "getSIMInfo" component, and an object with no keys is reported as a failure.
 */
package jp.co.seltazo.html5app.applican.api;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.telephony.TelephonyManager;
import android.util.Log;

import androidx.core.app.ActivityCompat;

import jp.co.seltazo.html5app.WebActivity;
import jp.co.seltazo.html5app.applican.api.annotation.ApplicanClass;
import jp.co.seltazo.html5app.applican.api.annotation.ApplicanMethod;

import org.json.JSONObject;

@ApplicanClass("applican.siminfo")
public class APCGetSIMInfo extends ApplicanAPI {
    /**
     * Switches both log helpers; while it is false they return without writing anything.
     */
    private final boolean DEBUG = false;

    private static final String TAG = "APCGetSIMInfo";

    /**
     * Name of the JS method last entered, embedded in every log line; it reads "undefined" until
     * getPhoneInfos sets it.
     */
    private String method;

    /**
     *  コンストラクタ
     * @param activity Webアプリの画面となるアクティビティ
     */
    public APCGetSIMInfo(WebActivity activity) {
        super(activity);
        method = "undefined";
    }

    /**
     * log出力
     */
    public void log(){
        // The no-argument form logs an empty message and serves as an entry marker after method
        // has been set.
        log("");
    }

    /**
     * log出力
     */
    private void log(String output){
        if (!DEBUG){
            return;
        }

        // Each line carries the method name and SDK_INT, so entries from different Android
        // versions can be told apart.
        Log.d(TAG, method + "() / " + output + " / version=" + android.os.Build.VERSION.SDK_INT);
    }

    /**
     * エラー用log出力
     */
    private void errorLog(String output){
        if (DEBUG){
            Log.d("", TAG + "::" + method + "() / " + output);
        }
    }

    /**
     * 電話番号などSIMカードに格納されている情報を取得する
     * API仕様
     * 
     * @param $arguments...(JSON) デバイス情報を取得する
     * {
     *   getPhoneInfos({},context_id)
     *   ・$cmd: method命令
     * }
     * @param context 実行コンテキスト
     */
    @ApplicanMethod("getPhoneInfos")
    public void getPhoneInfos_JSMethod(JSONObject $arguments, Integer $context){
        method = "getPhoneInfos";
        log();

        WebActivity context = getWebActivity();
        // Without an activity there is nowhere to send a callback, so the call ends with no reply
        // at all.
        if (context == null){
            return;
        }

        TelephonyManager manager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
        if (manager == null){
            // A missing telephony service is reported at once, since none of the reads below could
            // run.
            context.sendFailJS("getSIMInfo", "getPhoneInfos", "'CANNOT GET TELEPHONE INFO.'");
            return;
        }

        // 返却する端末情報
        JSONObject info = new JSONObject();

        try {
            // The check fails only when READ_SMS, READ_PHONE_NUMBERS and READ_PHONE_STATE are all
            // denied; for example, with only READ_PHONE_STATE granted the reads go ahead, and any
            // getter that still throws is caught by its own try block.
            if (ActivityCompat.checkSelfPermission(context.getApplicationContext(), Manifest.permission.READ_SMS) != PackageManager.PERMISSION_GRANTED
                    && ActivityCompat.checkSelfPermission(context.getApplicationContext(), Manifest.permission.READ_PHONE_NUMBERS) != PackageManager.PERMISSION_GRANTED
                    && ActivityCompat.checkSelfPermission(context.getApplicationContext(), Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED
            ) {
                log("not enough uses-permission.");
                context.sendFailJS("getSIMInfo", "getPhoneInfos", "'not enough uses-permission.'");
                return;
            }
            // This read shares its try block with the permission check, so an exception thrown by
            // the check is only logged and the method goes on to the remaining properties.
            info.put("PhoneNumber", manager.getLine1Number());
        }catch(Exception e){
            errorLog("getLine1Number error: " + e.getMessage());
        }

        try {
            // Each getter has its own try block: if for instance getDeviceId throws, only DeviceId
            // is missing and the other keys are still returned. A getter that returns null also
            // leaves its key out, because put with a null value stores nothing.
            info.put("PhoneType", manager.getPhoneType());
        }catch(Exception e){
            errorLog("getPhoneType error: " + e.getMessage());
        }

        try {
            info.put("DeviceId", manager.getDeviceId());
        }catch(Exception e){
            errorLog("getDeviceId error: " + e.getMessage());
        }

        try {
            info.put("CallState", manager.getCallState());
        }catch(Exception e){
            errorLog("getCallState error: " + e.getMessage());
        }

        try {
            info.put("SimSerialNumber", manager.getSimSerialNumber());
        }catch(Exception e){
            errorLog("getSimSerialNumber error: " + e.getMessage());
        }

        try {
            info.put("SimCountryIso", manager.getSimCountryIso());
        }catch(Exception e){
            errorLog("getSimCountryIso error: " + e.getMessage());
        }

        try {
            info.put("SimOperatorCode", manager.getSimOperator());
        }catch(Exception e){
            errorLog("getSimOperator error: " + e.getMessage());
        }

        try {
            info.put("SimOperatorName", manager.getSimOperatorName());
        }catch(Exception e){
            errorLog("getSimOperatorName error: " + e.getMessage());
        }

        try {
            info.put("SimState", manager.getSimState());
        }catch(Exception e){
            errorLog("getSimState error: " + e.getMessage());
        }

        try {
            info.put("VoiceMailID", manager.getVoiceMailAlphaTag());
        }catch(Exception e){
            errorLog("getVoiceMailAlphaTag error: " + e.getMessage());
        }

        try {
            info.put("VoiceMailNumber", manager.getVoiceMailNumber());
        }catch(Exception e){
            errorLog("getVoiceMailNumber error: " + e.getMessage());
        }

        try {
            info.put("NetworkCountryIso", manager.getNetworkCountryIso());
        }catch(Exception e){
            errorLog("getNetworkCountryIso error: " + e.getMessage());
        }

        try {
            info.put("NetworkOperatorCode", manager.getNetworkOperator());
        }catch(Exception e){
            errorLog("getNetworkOperator error: " + e.getMessage());
        }

        try {
            info.put("NetworkOperatorName", manager.getNetworkOperatorName());
        }catch(Exception e){
            errorLog("getNetworkOperatorName error: " + e.getMessage());
        }

        try {
            info.put("NetworkType", manager.getNetworkType());
        }catch(Exception e){
            errorLog("getNetworkType error: " + e.getMessage());
        }

        // The object is empty only when every getter threw or returned null; that case is reported
        // as a failure instead of sending {}.
        if(info.length() == 0){
            log("can not get any phone infos.");
            context.sendFailJS("getSIMInfo", "getPhoneInfos", "'can not get any phone infos.'");
        }else{
            String data = info.toString();
            log(data);
            // The JSON text is sent without quotes, so the page receives an object rather than a
            // string.
            context.sendSuccessJS("getSIMInfo", "getPhoneInfos", data);
        }
    }
}
