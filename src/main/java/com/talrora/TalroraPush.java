package com.talrora;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.talrora.push.TalroraDialogActivty;

import java.io.IOException;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;

/**
 * This class provides APIs for push notification services.
 * 
 */

public class TalroraPush extends TalroraBase {

   //----------------------------------------------------------------------
   // Static fields
   //----------------------------------------------------------------------
	private static String mRegistWebURL;
	private static String mRemoveWebURL;
	private static String mSendOpenedWebURL;
	private static SharedPreferences mSharedPreferences;

   //----------------------------------------------------------------------
   // Methods
   //----------------------------------------------------------------------

	/**
	 * Initializes the Library
	 * This method must be called before using any other APIs.
	 * @param userName : The username of your app.
	 * @param appName : The app name of your app.
	 * @param appKey : The app key of your app.
	 * @param context
	 */
	public static void initialize(String userName, String appName, String appKey, Context context){
		// Push uses TalroraBase and only the app key, not the authority base used by the data
		// classes.
		TalroraBase.initialize(appKey);
		mRegistWebURL = apiUrl(SERVER_URL) + "push/gcm/" + userName + "/" + appName+ "/_target?proc=put";
		mRemoveWebURL = apiUrl(SERVER_URL) + "push/gcm/" + userName + "/" + appName+ "/_target?proc=delete";
		mSendOpenedWebURL = apiUrl(SERVER_URL) + "push/analytics/" + userName + "/" + appName+ "/_open?proc=put";
		// Every registration method reads these preferences, so they are unavailable until
		// initialize has run.
		mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
	}

	/**
	 * Sends a GCM Registration ID to Talrora servers.
	 * @param regId : A registration ID by Google GCM Service
	 * @param dataMap : The attributes of this GCM device
	 * @return TalroraEntity
	 * @throws IOException
	 */
	public static TalroraEntity sendRegistrationID(String regId, Map<String, Object> dataMap) throws IOException {
		// When the ID and attributes match the saved ones, no request is sent. A synthetic 204 is
		// returned so callers handle it like a real success. regId must not be null.
		if (isSameAsSaved(regId, dataMap)) {
			TalroraUtil.debug("skip sendDeviceToken.");
			TalroraEntity res = new TalroraEntity();
			res.setResponseCode("204");
			return res;
		}
		HttpPost httpPost = new HttpPost(mRegistWebURL);
		addHttpHeaders4Talrora(httpPost);
		JsonMap postData = new JsonMap();
		postData.put("regid", regId);
		// attr is omitted when the map is null or empty.
		if (dataMap != null && dataMap.size() > 0)
			postData.put("attr", dataMap);
		String postDataRaw = postData.toJson();
		TalroraUtil.debug(postDataRaw);
		StringEntity se = new StringEntity(postDataRaw,"UTF-8");
		httpPost.setEntity(se);
		TalroraEntity res = executeRequest(httpPost);
		// Registration is saved only on 204, so after a failed send the next call posts again.
		if ("204".equals(res.getResponseCode()))
			saveRegist(regId, dataMap);
		TalroraUtil.debug("code:" + res.getResponseCode()  + "," +
							"res:"  + res.getResponseMessage());
		return res;
	}

	/**
	 * Removes the registration ID of this GCM device.
	 * @return TalroraEntity
	 * @throws IOException
	 */
	public static TalroraEntity removeRegistrationID() throws IOException {
		HttpPost httpPost = new HttpPost(mRemoveWebURL);
		addHttpHeaders4Talrora(httpPost);
		JsonMap postData = new JsonMap();
		postData.put("regid", getRegistrationID());
		String postDataRaw = postData.toJson();
		TalroraUtil.debug(postDataRaw);
		StringEntity se = new StringEntity(postDataRaw);
		httpPost.setEntity(se);
		TalroraEntity res = executeRequest(httpPost);
		if ("204".equals(res.getResponseCode()))
			clearRegist();
		TalroraUtil.debug("code:" + res.getResponseCode()  + "," +
							"res:"  + res.getResponseMessage());
		return res;
	}

	/**
	 * Sends information when the user opens the app by launching it from the push notification.
	 * @param pushId : PushID
	 * @return TalroraEntity
	 * @throws IOException
	 */
	public static TalroraEntity sendOpened(int pushId) throws IOException {
		HttpPost httpPost = new HttpPost(mSendOpenedWebURL);
		addHttpHeaders4Talrora(httpPost);
		JsonMap postData = new JsonMap();
		postData.put("pushId", pushId);
		// Sends the stored registration ID, which is null if none was ever saved.
		postData.put("deviceId", getRegistrationID());
		postData.put("deviceType", "gcm");
		String postDataRaw = postData.toJson();
		TalroraUtil.debug(postDataRaw);
		StringEntity se = new StringEntity(postDataRaw);
		httpPost.setEntity(se);
		TalroraEntity res = executeRequest(httpPost);
		TalroraUtil.debug("code:" + res.getResponseCode()  + "," +
							"res:"  + res.getResponseMessage());
		return res;
	}

	/**
	 * Opens the push dialog display
	 * @param context
	 * @param pushIntent
	 */
	public static void showPushDialog(Context context, Intent pushIntent) {
		Intent intent = new Intent(context, TalroraDialogActivty.class);
		intent.setAction(Intent.ACTION_MAIN);
		// NEW_TASK lets this start from a context that is not an Activity, such as a receiver.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtras(pushIntent);
		context.startActivity(intent);
	}

	/**
	 * Gets a registered registration ID
	 * 
	 * e.g. 
	 * <pre>{@code
	 * <?xml version='1.0' standalone='yes' ?>
	 * <map> <string name="attr">{"str":"val"}</string> <string name="registrationID">APA......</string> </map>
	 * }</pre>
	 */
	protected static String getRegistrationID() {
		return mSharedPreferences.getString("registrationID", null);
	}

	protected static void saveRegist(String regID, Map<?, ?> map) throws IOException {
		SharedPreferences.Editor editor = mSharedPreferences.edit();
		editor.putString("registrationID", regID);
		editor.putString("attr", (map == null ? new JsonMap() : new JsonMap(map)).toJson());
		editor.commit();
	}

	protected static void clearRegist() {
		// Only the two keys that saveRegist writes are removed; the app's other settings stay.
		mSharedPreferences.edit().remove("registrationID").remove("attr").commit();
	}

	protected static boolean isSameAsSaved(String regID, Map<?, ?> map) throws IOException {
		if (! regID.equals(getRegistrationID()))
			return false;

        // The "{}" default makes a missing attr parse as an empty map.
        Map<Object, Object> saved = new JsonMap(mSharedPreferences.getString("attr", "{}"));

        // With a null map, a matching ID alone counts as unchanged.
        if (map == null)
        	return true;

        Iterator<?> iterator = map.entrySet().iterator();
        while(iterator.hasNext()){
			Map.Entry<?, ?> entry =(Map.Entry<?, ?>)iterator.next();
			// Only keys present in map are compared, so extra saved attributes are ignored.
			// Dropping an attribute therefore does not force a resend.
			if (! Objects.equals(entry.getValue(), saved.get(entry.getKey()))) return false;
		}
		return true;
	}

}
