package com.talrora;

import android.content.Context;

import java.io.IOException;
import java.util.Map;

import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.StringEntity;

/** 
 *  Use this class to handle data in JSON format on the BaaS.<br>
 *  Methods provided in this class perform HTTP requests synchronously, which should not be called on the UI thread (Main thread) to avoid being blocked or introduce a possibility of ANR (Application not responding).
 */
public class TalroraJsonData extends TalroraAuthorityBase {

	//----------------------------------------------------------------------
	// Static fields
	//----------------------------------------------------------------------
    private static String mJsonAPIBaseURL = "";

	//----------------------------------------------------------------------
	// Methods
	//----------------------------------------------------------------------

	/**
	 * Initializes the Talrora community library. Call this method before using any other library APIs, preferably at the first line of the onCreate method.
	 * @param userName	: Application user name
	 * @param appName	: Application name
	 * @param appKey	: Application access key
	 * @param context	: 
	 */
	public static void initialize(String userName, String appName, String appKey, Context context){
		TalroraAuthorityBase.initialize(appKey,context);
		// Each data class keeps its own base URL, so file and JSON APIs must each be initialized,
		// even though both pass the same key to TalroraAuthorityBase.
		mJsonAPIBaseURL = apiUrl(DATA_SERVER_URL) + "dat/" + userName + "/" + appName+ "/";
	}

	/**
	 * The registJsonData method registers JSON data on the BaaS.<br>
	 * DataStore ID, data ID, data information are specified and information is registered.<br>
	 * When data ID is unspecified, an ID unique within the datastore is automatically assigned on the app website.
	 * @param datastoreID : datastore ID
	 * @param dataID : Data ID ("URL Safe Base64" characters that are of no more than 32 bytes in length) 
	 * @param data : Data (JsonMap)
	 * @return TalroraEntity : The registered data ID is included in the Location header field.
	 * @throws IOException
	 */
	public static TalroraEntity registJsonData(String datastoreID, String dataID, Map<String, Object> data) throws IOException {
		// The POST targets the datastore path, not a document path, so the ID can only be given
		// through the _id field in the body.
		HttpPost httpPost = new HttpPost(mJsonAPIBaseURL  + datastoreID);
		addHttpHeaders4TalroraStoreToken(httpPost);
		JsonMap postData = new JsonMap(data);
		// When dataID is null, no _id is added and the server picks the ID, which comes back in
		// the Location header.
		if(dataID != null)
			postData.put("_id", dataID);
		String postDataRaw = postData.toJson();
		// Logs the full request body, including every value in data.
		TalroraUtil.debug(postDataRaw);
		// UTF-8 is given explicitly because StringEntity otherwise encodes with ISO-8859-1 and
		// would mangle non-Latin characters.
		StringEntity se = new StringEntity(postDataRaw,"UTF-8");
		httpPost.setEntity(se);
		TalroraEntity res = executeRequest(httpPost);
		TalroraUtil.debug("code:" + res.getResponseCode()  + "," +
							"res:"  + res.getResponseMessage() + "," +
							"loc:"  + res.getLocation());
		return res;
	}

	/**
	 * The putJsonData method registers JSON data by specifying the data ID on the BaaS (when the corresponding data exists in the server, the data information is updated).
	 * @param datastoreID : datastore ID
	 * @param dataID : Data ID ("URL Safe Base64" characters that are of no more than 32 bytes in length)
	 * @param data : Data (JsonMap)
	 * @return TalroraEntity : The registered data ID is included in the Location header field.
	 * @throws IOException
	 */
	public static TalroraEntity putJsonData(String datastoreID, String dataID, Map<String, Object> data) throws IOException {
		// Unlike registJsonData, the ID is taken only from the path and is not written into the
		// body.
		HttpPut httpPut = new HttpPut(mJsonAPIBaseURL  + datastoreID + "/" + dataID);
		addHttpHeaders4TalroraStoreToken(httpPut);
		String postDataRaw = (new JsonMap(data)).toJson();
		TalroraUtil.debug(postDataRaw);
		StringEntity se = new StringEntity(postDataRaw,"UTF-8");
		httpPut.setEntity(se);
		TalroraEntity res = executeRequest(httpPut);
		TalroraUtil.debug("code:" + res.getResponseCode()  + "," +
							"res:"  + res.getResponseMessage() + "," +
							"loc:"  + res.getLocation());
		return res;
	}

	/**
	 * The updateJsonData method partial update data by specifying the data ID on the BaaS.
	 * @param datastoreID : datastore ID
	 * @param dataID : Data ID ("URL Safe Base64" characters that are of no more than 32 bytes in length) 
	 * @param data : Data (JsonMap)
	 * @return TalroraEntity : The registered data ID is included in the Location header field.
	 * @throws IOException
	 */
	public static TalroraEntity updateJsonData(String datastoreID, String dataID, Map<String, Object> data) throws IOException {
		// Partial update is sent as a POST with proc=patch rather than an HTTP PATCH.
		HttpPost httpPost = new HttpPost(mJsonAPIBaseURL  + datastoreID + "/" + dataID + "?proc=patch");
		addHttpHeaders4TalroraStoreToken(httpPost);
		String postDataRaw = (new JsonMap(data)).toJson();
		TalroraUtil.debug(postDataRaw);
		StringEntity se = new StringEntity(postDataRaw,"UTF-8");
		httpPost.setEntity(se);
		TalroraEntity res = executeRequest(httpPost);
		TalroraUtil.debug("code:" + res.getResponseCode()  + "," +
							"res:"  + res.getResponseMessage() + "," +
							"loc:"  + res.getLocation());
		return res;
	}

	/**
	 * The deleteJsonData method deletes data by specifying the data ID on the BaaS.
	 * @param datastoreID : datastore ID
	 * @param dataID : Data ID ("URL Safe Base64" characters that are of no more than 32 bytes in length)
	 * @return TalroraEntity
	 * @throws IOException
	 */
	public static TalroraEntity deleteJsonData(String datastoreID, String dataID) throws IOException {
		// IDs and paths are concatenated without escaping. A character that is illegal in a URI,
		// such as a space, makes the request constructor throw IllegalArgumentException.
		HttpDelete httpDelete = new HttpDelete(mJsonAPIBaseURL  + datastoreID + "/" + dataID);
		addHttpHeaders4TalroraStoreToken(httpDelete);
		TalroraUtil.debug(httpDelete.getURI().toString());
		TalroraEntity res = executeRequest(httpDelete);
		TalroraUtil.debug("code:" + res.getResponseCode());
		return res;
	}

	/**
	 * The deleteJsonData method deletes data by specifying the key set and data ID on the BaaS.
	 * @param datastoreID : datastore ID
	 * @param dataID : Data ID ("URL Safe Base64" characters that are of no more than 32 bytes in length)
	 * @param dataXPath : X Path
	 * @return TalroraEntity
	 * @throws IOException
	 */
	public static TalroraEntity deleteJsonData(String datastoreID, String dataID, String dataXPath) throws IOException {
		// dataXPath is appended as further path segments, e.g. "a/b" gives datastore/id/a/b.
		HttpDelete httpDelete = new HttpDelete(mJsonAPIBaseURL  + datastoreID+ "/" + dataID+"/" + dataXPath);
		addHttpHeaders4TalroraStoreToken(httpDelete);
		TalroraUtil.debug(httpDelete.getURI().toString());
		TalroraEntity res = executeRequest(httpDelete);
		TalroraUtil.debug("code:" + res.getResponseCode());
		return res;
	}

	/**
	 * deleteJsonData
	 * @param datastoreID : datastore ID
	 * @param queryCond : Query condition
	 * @return TalroraEntity
	 * @throws IOException
	 */
	public static TalroraEntity deleteJsonData(String datastoreID, TalroraQueryCondition queryCond) throws IOException {
		// Uses the same query-to-path form as selectJsonData, but with DELETE.
		HttpDelete httpDelete = new HttpDelete(mJsonAPIBaseURL+datastoreID+"/"+queryCond.toString());
		addHttpHeaders4TalroraStoreToken(httpDelete);
		TalroraUtil.debug(httpDelete.getURI().toString());
		TalroraEntity res = executeRequest(httpDelete);
		TalroraUtil.debug("code:" + res.getResponseCode()  + "," +
							"res:"  + res.getResponseMessage());
		return res;
	}

	/**
	 * The getJsonData method gets registered data by specifying the data ID.<br>
	 * The registered data ID, data information, and metadata information are returned.
	 * @param datastoreID : datastore ID
	 * @param dataID : Data ID ("URL Safe Base64" characters that are of no more than 32 bytes in length)
	 * @return TalroraEntity
	 * @throws IOException
	 */
	public static TalroraEntity getJsonData(String datastoreID, String dataID) throws IOException {
		HttpGet httpGet = new HttpGet(mJsonAPIBaseURL  + datastoreID+"/"+dataID);
		addHttpHeaders4TalroraStoreToken(httpGet);
		TalroraUtil.debug(httpGet.getURI().toString());
		TalroraEntity res = executeRequest(httpGet);
		TalroraUtil.debug("code:" + res.getResponseCode()  + "," +
							"res:"  + res.getResponseMessage());
		return res;
	}

	/**
	 * The selectJsonData method perform a query searching by specifying query conditions on the BaaS.<br>
	 * The search results are returned.
	 * @param datastoreID 	 : datastore ID
	 * @param queryCond 	 : Query conditions
	 * @return TalroraEntity
	 * @throws IOException
	 */
	public static TalroraEntity selectJsonData(String datastoreID, TalroraQueryCondition queryCond) throws IOException {
		// queryCond must render the complete suffix after the datastore ID. A null condition
		// throws NullPointerException.
		HttpGet httpGet = new HttpGet(mJsonAPIBaseURL  + datastoreID+"/"+queryCond.toString());
		addHttpHeaders4TalroraStoreToken(httpGet);
		TalroraUtil.debug(httpGet.getURI().toString());
		TalroraEntity res = executeRequest(httpGet);
		TalroraUtil.debug("code:" + res.getResponseCode()  + "," +
							"res:"  + res.getResponseMessage());
		return res;
	}
}
