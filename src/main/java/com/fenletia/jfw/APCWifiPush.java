/*
 * A plugin that web content calls under the name applican.wifipush. Its init method reads a push
 * server url and access key from the options object and stores both in the Wi-Fi push preferences.
 * It then asks FirebaseUtilities to register the token. The preferences handle is opened on first
 * use and cached in a field. The success callback is sent whatever the options held.
 */
package com.fenletia.jfw;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import jp.co.seltazo.html5app.WebActivity;
import jp.co.seltazo.html5app.applican.api.ApplicanAPI;
import jp.co.seltazo.html5app.applican.api.annotation.ApplicanClass;
import jp.co.seltazo.html5app.applican.api.annotation.ApplicanMethod;
import jp.co.seltazo.html5app.common.Conf;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Wifi Push プラグイン
 */
@ApplicanClass(value="applican.wifipush")
public class APCWifiPush extends ApplicanAPI {
    private static final String TAG = "APCWifiPush";
    private static final boolean DEBUG = false;
    private SharedPreferences sharedPreferences;
	private static final String OPTIONS_KEY_URL = "url";
	private static final String OPTIONS_KEY_ACCESSKEY = "accesskey";

    public APCWifiPush(WebActivity act) {
	    super(act);
    }

	@ApplicanMethod(value="init")
	public void init(JSONObject options, Integer callback) {
	    String url = null;
	    String accessKey = null;
	    if (options != null) {
			// Both keys must be present. If only one is given, nothing is stored and no
			// registration happens, but the caller still gets success.
			if (options.has(OPTIONS_KEY_URL) && options.has(OPTIONS_KEY_ACCESSKEY)) {
				try {
					url = options.getString(OPTIONS_KEY_URL);
					accessKey = options.getString(OPTIONS_KEY_ACCESSKEY);
				} catch (JSONException e) {
					// A present key whose value cannot be read as a string clears both values. The
					// nulls are still written, and putString with null removes the key, so any
					// pair stored earlier is erased.
					url = null;
					accessKey = null;
				}
				SharedPreferences preferences = getSharedPreferences();
				// apply updates the in-memory preferences at once and writes to disk in the
				// background.
				preferences.edit()
						.putString(Conf.PREFERENCE_KEY_URL, url)
						.putString(Conf.PREFERENCE_KEY_ACCESSKEY, accessKey)
						.apply();
				// The push server is known now, so the kept token is registered with it.
				new FirebaseUtilities(getWebActivity()).registerToken();
			}
		}
	    sendSuccessCallback(callback);

	}

    private SharedPreferences getSharedPreferences(){
		// Lazily opened on the first call and reused by every later call on this plugin instance.
		if(sharedPreferences == null){
			sharedPreferences = getWebActivity().getSharedPreferences(Conf.PREFERENCE_NAME_WIFI_PUSH, Context.MODE_PRIVATE);
		}
        return sharedPreferences;
    }

    private void log(String msg) {
        if (DEBUG) {
            Log.d(TAG, "---- ---- "+msg);
        }
    }

    private void errorLog(String msg) {
        if (DEBUG) {
            Log.e(TAG, "---- ---- "+msg);
        }
    }

    public void LocationCallBack(JSONArray args) {
    }

    public void statusCallBack(JSONObject args){
    }
}
