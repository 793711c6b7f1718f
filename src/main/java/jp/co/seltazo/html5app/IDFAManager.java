/*
 * Answers a web page's request for the advertising ID by running an AsyncTask and writing a
 * JavaScript callback back into the requesting WebActivity. getAdvertisingId cancels any task
 * still held and starts a new one, holding the activity only weakly. onPostExecute then builds
 * either a success call or a failure call keyed by callbackId. As written, proc always fills the
 * result with no ID and error code Device_IDFA_IDFA_API_DISABLED, so every request ends in the
 * failure callback.
 */
package jp.co.seltazo.html5app;

import android.content.Context;
import android.os.AsyncTask;

import java.lang.ref.WeakReference;

public class IDFAManager {
	public static IDFAManager getInstance() {
		return IDFAManagerHolder.INSTANCE;
	}

	private AdvertisingIdCheckTask task = null;
	public void getAdvertisingId(WebActivity activity, int callbackId) {
		// Cancelling with false does not interrupt a running background step, but a cancelled
		// AsyncTask gets onCancelled instead of onPostExecute, so a superseded request sends no
		// reply.
		if (this.task != null){
			this.task.cancel(false);
			this.task = null;
		}

		// The application context is passed so the task does not keep the activity alive; the
		// activity itself goes in only as a WeakReference.
		this.task = new AdvertisingIdCheckTask(activity.getApplicationContext());
		AdvertisingIdCheckTask.Params params = this.task.new Params();

		params.activity = new WeakReference<WebActivity>(activity);
		params.callbackId = callbackId;
		this.task.execute(params);
	}

	private class AdvertisingIdCheckTask extends AsyncTask<AdvertisingIdCheckTask.Params, Void, AdvertisingIdCheckTask.Result> {
		private final Context context;

		AdvertisingIdCheckTask(Context context){
			this.context = context;
		}

		@Override
		protected Result doInBackground(AdvertisingIdCheckTask.Params... params) {
			AdvertisingIdCheckTask.Result result = this.new Result();

			for( AdvertisingIdCheckTask.Params param : params )
			{
				proc(param, result);
			}

			return result;
		}

		private void proc(AdvertisingIdCheckTask.Params params, AdvertisingIdCheckTask.Result result){
			result.activity = params.activity;
			result.callbackId = params.callbackId;
			result.errorCode = IDFAManager.Device_IDFA_IDFA_API_DISABLED;
			result.advertisingId = null;
			return;
		}
		@Override
		protected void onPostExecute(AdvertisingIdCheckTask.Result result)
		{
			WebActivity activity = result.activity.get();
			// If the activity was collected while the task ran, no response is sent.
			if (activity == null){
				return;
			}

			String javaScript = "";
			if( result.advertisingId != null ){
	            javaScript = "javascript:applican._successCallback(" + result.callbackId + ", \"" + result.advertisingId + "\");" ;
			}else{
	            // For example, callbackId 7 with errorCode 1 yields
	            // javascript:applican._failCallback(7, {code:1});.
	            javaScript = "javascript:applican._failCallback(" + result.callbackId + ", {code:" + result.errorCode + "});" ;
			}
	        activity.sendResponse(javaScript);
		}


		class Params {
			WeakReference<WebActivity> activity;
			int callbackId;
		}

		class Result {
			WeakReference<WebActivity> activity;
			int callbackId;
			int errorCode;
			String advertisingId;
		}
	}

	/** IDFA(大項目) 
	 * ID不明エラー
	 */
	public static final int Device_IDFA_UNKNOWN_ERROR = 0;
	
	 /** IDFA(大項目) 
	 * API無効エラー
	 */
	public static final int Device_IDFA_IDFA_API_DISABLED = 1;
	
	 /** IDFA(大項目) 
	 * 広告ID追跡拒否エラーに該当
	 */
	public static final int Device_IDFA_IDFA_NOT_ALLOWED = 2;
	
	 /** IDFA(大項目) 
	 * Google Play ServicesのAPKがインストールされていない（またはユーザーが無効にした）に対応
	 */
	public static final int Device_IDFA_IDFA_GOOGLE_PLAY_NOT_INSTALLED = 3;
	
	 /** IDFA(大項目) 
	 * Google Play Servicesに接続できなかった場合に対応
	 */
	public static final int Device_IDFA_IDFA_CANNOT_CONNECT_GOOGLE_PLAY_SERVICES = 4;
	
	 /** IDFA(大項目) 
	 * Google Play Servicesにおける、エラーに対応
	 */
	public static final int Device_IDFA_IDFA_GOOGLE_PLAY_RECOVERABLE_ERROR = 5;

	    
	private IDFAManager () {}

	/**
	 * The holder class is initialised on the first call to getInstance, and JVM class
	 * initialisation makes the single instance get created exactly once.
	 */
	private static class IDFAManagerHolder {
		private static final IDFAManager INSTANCE = new IDFAManager();
	}
}
