package com.talrora;

import android.content.Context;
import android.os.AsyncTask;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/** 
 *  Use this class to handle data in JSON format on the BaaS.<br>
 *  Methods provided in this class perform HTTP requests asynchronously, which does not block the UI thread (Main thread).<br>
 *  The onProgressUpdate method and onCancelled method are not supported and should not be overridden.
 *  <p>[Usage example]</p>
 *  <pre><code>
 *  public class SetDataTask extends TalroraJsonDataTask
 *  {
 *  	private MainActivity mActivity;
 *  
 *  	public SetDataTask(MainActivity activity)
 *  	{
 *  		mActivity = activity;
 *  	}
 *  
 *  	@Override
 *  	protected void onPostExecute(TalroraEntity entity)
 *  	{
 *  		String statusCode = entity.getResponseCode();
 *  		if (statusCode.equals(TalroraEntity.CODE_RESPONSE_CREATED))
 *  		{
 *  			mActivity.textDataID.setText(entity.getLocation());
 *  		}
 *  		else
 *  		{
 *  			// Perform error handling
 *  		}
 *  	}
 *  }
 *  </code></pre>
 */
public class TalroraJsonDataTask extends AsyncTask<Object, Object, TalroraEntity> {
	//----------------------------------------------------------------------
	// Instance fields
	//----------------------------------------------------------------------
	private Method mMethodOnDoInBackground;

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
	public void initialize(String userName, String appName, String appKey, Context context) {
		// Although this is an instance method, it sets static state in TalroraJsonData that is
		// shared by every task and by direct synchronous calls.
		TalroraJsonData.initialize(userName, appName, appKey, context);
	}

	/**
	 * The registJsonData method asynchronously registers JSON data on the BaaS.<br>
	 * DataStore ID, data ID, data information are specified and information is registered.<br>
	 * When data ID is unspecified, an ID unique within the datastore is automatically assigned on the app website.
	 * @param datastoreID : datastore ID
	 * @param dataID : Data ID ("URL Safe Base64" characters that are of no more than 32 bytes in length)
	 * @param data : Data (JsonMap)
	 */
	public void registJsonData(String datastoreID, String dataID, Map<String, Object> data) {
		// The handler must be chosen before execute, because doInBackground reads the field on the
		// worker thread. An AsyncTask runs only once, so a second call on the same instance throws
		// IllegalStateException.
		setMethodOnDoInBackground("registJsonDataOnDoInBackground");
		execute(datastoreID, dataID, data);
	}

	/**
	 * The putJsonData method asynchronously registers JSON data by specifying the data ID on the BaaS (when the corresponding data exists in the server, the data information is updated).
	 * @param datastoreID : datastore ID
	 * @param dataID : Data ID ("URL Safe Base64" characters that are of no more than 32 bytes in length)
	 * @param data : Data (JsonMap)
	 */
	public void putJsonData(String datastoreID, String dataID, Map<String, Object> data) {
		setMethodOnDoInBackground("putJsonDataOnDoInBackground");
		execute(datastoreID, dataID, data);
	}

	/**
	 * The updateJsonData method asynchronously partial update data by specifying the data ID on the BaaS.
	 * @param datastoreID : datastore ID
	 * @param dataID : Data ID ("URL Safe Base64" characters that are of no more than 32 bytes in length)
	 * @param data : Data (JsonMap)
	 */
	public void updateJsonData(String datastoreID, String dataID, Map<String, Object> data) {
		setMethodOnDoInBackground("updateJsonDataOnDoInBackground");
		execute(datastoreID, dataID, data);
	}

	/**
	 * The deleteJsonData method asynchronously deletes data by specifying the data ID on the BaaS.
	 * @param datastoreID : datastore ID
	 * @param dataID : Data ID ("URL Safe Base64" characters that are of no more than 32 bytes in length)
	 */
	public void deleteJsonData(String datastoreID, String dataID) {
		// All three deleteJsonData overloads share one handler, which chooses the target from the
		// number and types of the arguments.
		setMethodOnDoInBackground("deleteJsonDataOnDoInBackground");
		execute(datastoreID, dataID);
	}

	/**
	 * The deleteJsonData method asynchronously deletes data by specifying the data ID on the BaaS.
	 * @param datastoreID : datastore ID
	 * @param dataID : Data ID ("URL Safe Base64" characters that are of no more than 32 bytes in length)
	 * @param dataXPath : X Path
	 */
	public void deleteJsonData(String datastoreID, String dataID, String dataXPath) {
		setMethodOnDoInBackground("deleteJsonDataOnDoInBackground");
		execute(datastoreID, dataID, dataXPath);
	}

	/**
	 * The deleteJsonData method asynchronously deletes data by specifying the query condition on the BaaS.
	 * @param datastoreID : datastore ID
	 * @param queryCond : Query condition
	 */
	public void deleteJsonData(String datastoreID, TalroraQueryCondition queryCond) {
		setMethodOnDoInBackground("deleteJsonDataOnDoInBackground");
		execute(datastoreID, queryCond);
	}

	/**
	 * The getJsonData method asynchronously gets registered data by specifying the data ID.<br>
	 * The registered data ID, data information, and metadata information are returned.
	 * @param datastoreID : datastore ID
	 * @param dataID : Data ID ("URL Safe Base64" characters that are of no more than 32 bytes in length)
	 */
	public void getJsonData(String datastoreID, String dataID) {
		setMethodOnDoInBackground("getJsonDataOnDoInBackground");
		execute(datastoreID, dataID);
	}

	/**
	 * The selectJsonData method asynchronously perform a query searching by specifying query conditions on the BaaS.<br>
	 * The search results are returned.
	 * @param datastoreID : datastore ID
	 * @param queryCond : Query condition
	 */
	public void selectJsonData(String datastoreID, TalroraQueryCondition queryCond) {
		setMethodOnDoInBackground("selectJsonDataOnDoInBackground");
		execute(datastoreID, queryCond);
	}

	/**
	 * Final so subclasses cannot replace the reflective dispatch to the static handlers.
	 */
	@Override
	protected final TalroraEntity doInBackground(Object... args) {
		TalroraEntity result = new TalroraEntity();
		// The handlers are static, so the receiver is null. args is wrapped in a one-element array
		// so the whole varargs array becomes the single Object[] parameter instead of being
		// spread. An IOException from the request arrives as InvocationTargetException, is logged,
		// and the empty entity is returned.
		try { result = (TalroraEntity) mMethodOnDoInBackground.invoke(null, new Object[] { args }); }
		catch (IllegalAccessException e) { TalroraUtil.error(e); }
		catch (InvocationTargetException e) { TalroraUtil.error(e); }
		return result;
	}

	// Looks up the static *OnDoInBackground method by name for the next doInBackground call.
	void setMethodOnDoInBackground(String methodName) {
		// getDeclaredMethod also finds the package-private handlers. The parameter type is
		// Object[] because varargs compile to an array.
		try { mMethodOnDoInBackground = TalroraJsonDataTask.class.getDeclaredMethod(methodName, Object[].class); }
		catch (NoSuchMethodException e) { TalroraUtil.error(e); }
	}

	static TalroraEntity registJsonDataOnDoInBackground(Object... args) throws IOException {
		String dsID = (String) args[0];
		String dID  = (String) args[1];
        // The caller's map is copied on the worker thread, so it must not change until the task
        // runs. A non-String key throws ClassCastException.
        Map<String, Object> data = new HashMap<String, Object>();
        Iterator<?> iterator  = ((Map<?, ?>) args[2]).entrySet().iterator();
        while(iterator.hasNext()) {
			Map.Entry<?, ?> entry =(Map.Entry<?, ?>)iterator.next();
			data.put((String)entry.getKey(), entry.getValue());
		}
		return TalroraJsonData.registJsonData(dsID, dID, data);
	}

	static TalroraEntity putJsonDataOnDoInBackground(Object... args) throws IOException {
		String dsID = (String) args[0];
		String dID  = (String) args[1];
        Map<String, Object> data = new HashMap<String, Object>();
        Iterator<?> iterator  = ((Map<?, ?>) args[2]).entrySet().iterator();
        while(iterator.hasNext()) {
			Map.Entry<?, ?> entry =(Map.Entry<?, ?>)iterator.next();
			data.put((String)entry.getKey(), entry.getValue());
		}
		return TalroraJsonData.putJsonData(dsID, dID, data);
	}

	static TalroraEntity updateJsonDataOnDoInBackground(Object... args) throws IOException {
		String dsID = (String) args[0];
		String dID  = (String) args[1];
        Map<String, Object> data = new HashMap<String, Object>();
        Iterator<?> iterator  = ((Map<?, ?>) args[2]).entrySet().iterator();
        while(iterator.hasNext()) {
			Map.Entry<?, ?> entry =(Map.Entry<?, ?>)iterator.next();
			data.put((String)entry.getKey(), entry.getValue());
		}
		return TalroraJsonData.updateJsonData(dsID, dID, data);
	}

	static TalroraEntity deleteJsonDataOnDoInBackground(Object... args) throws IOException {
		String dsID = (String) args[0];
		// args[1] is either a String ID or a query condition. A third argument is present only for
		// the XPath overload.
		String sID  = (args[1] instanceof String)? (String) args[1] : null;
        TalroraQueryCondition queryCond  = (args[1] instanceof TalroraQueryCondition)? (TalroraQueryCondition) args[1] : null;
        String sPath= (args.length > 2)? (String) args[2] : null;

        // Precedence is XPath, then query, then plain ID.
        if (sPath != null)
        	return TalroraJsonData.deleteJsonData(dsID, sID, sPath);
        else if (queryCond != null)
        	return TalroraJsonData.deleteJsonData(dsID, queryCond);
        else
        	return TalroraJsonData.deleteJsonData(dsID, sID);
	}

	static TalroraEntity getJsonDataOnDoInBackground(Object... args) throws IOException {
		String dsID = (String) args[0];
		String dID  = (String) args[1];
		return TalroraJsonData.getJsonData(dsID, dID);
	}

	static TalroraEntity selectJsonDataOnDoInBackground(Object... args) throws IOException {
		String dsID = (String) args[0];
        TalroraQueryCondition queryCond  = (TalroraQueryCondition) args[1];
		return TalroraJsonData.selectJsonData(dsID, queryCond);
	}

}
