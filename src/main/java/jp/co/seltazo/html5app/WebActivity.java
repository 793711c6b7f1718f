/*
 * Hosts one tab's WebView and connects page JavaScript to native code. The page calls exec on the
 * bridge object. The call moves to the UI thread, and execute sends it to an ApplicanAPI looked up
 * by its ApplicanClass value, or handles it in one of its built-in cases. Results return as
 * applican._successCallback or _failCallback calls that carry the page's callbackId. Screens
 * started for a result keep their callbackId under the request code until onActivityResult
 * answers. Everything sent to the page passes through sendResponse, which loads the text into the
 * WebView on the UI thread.
 */
package jp.co.seltazo.html5app;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Window;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.core.app.ActivityCompat;

import com.fenletia.jfw.APCWifiPush;
import com.fenletia.jfw.MyApplication;
import com.fenletia.jfw.wifilocalnotification.APCWifiLocalNotification;

import java.io.File;
import java.net.URI;
import java.net.URL;
import java.util.HashMap;

import jp.co.seltazo.html5app.applican.api.APCCryptography;
import jp.co.seltazo.html5app.applican.api.APCGetSIMInfo;
import jp.co.seltazo.html5app.applican.api.APCJCWLog;
import jp.co.seltazo.html5app.applican.api.APCLocalNotification;
import jp.co.seltazo.html5app.applican.api.APCSecurity;
import jp.co.seltazo.html5app.applican.api.APCUtilities;
import jp.co.seltazo.html5app.applican.api.ApplicanAPI;
import jp.co.seltazo.html5app.applican.api.Contents;
import jp.co.seltazo.html5app.applican.api.annotation.ApplicanClass;
import jp.co.seltazo.html5app.common.Conf;
import jp.co.seltazo.html5app.common.SystemController;
import jp.co.seltazo.html5app.common.UrlUtils;
import jp.co.seltazo.html5app.common.Whitelist;

import org.json.JSONObject;

/**
 * タブの中身: コンテンツのページを表示する WebView と、ページへ結果を返す JavaScript の送信.
 */
@SuppressLint("SetJavaScriptEnabled")
public class WebActivity extends Activity {

	/** 位置情報ログ (MainActivity のパーミッション結果から register される) */
	public static APCJCWLog apcJcwLog;

	/** ページから見えるブリッジの名前 */
	public static final String BRIDGE_NAME = "applicanBridge";

	/**
	 * These codes are also the keys of _resultCallbacks, so they must differ. Starting the same
	 * screen again before it returns replaces the stored callbackId.
	 */
	static final int REQUEST_CODE_BARCODE = 1;
	static final int REQUEST_CODE_CAPTURE = 2;
	static final int REQUEST_CODE_LIST = 3;

	/**
	 * Becomes true only at the end of onCreate, after the API map and the WebView exist.
	 */
	public boolean isCreate = false;

	Activity _self;
	SystemController _sys;
	WebView _webView;
	int _tabIndex;
	/**
	 * The gamesound loads resolve relative src paths against this value. A value that java.net.URL
	 * cannot parse makes the call fail.
	 */
	String _pageUrl;
	boolean _isLoad = false;
	boolean _isLoading = false;
	/** ApplicanClass の名前 → API */
	HashMap<String, ApplicanAPI> _apis = new HashMap<String, ApplicanAPI>();
	/** 画面の requestCode → 呼び出しの callbackId */
	HashMap<Integer, Integer> _resultCallbacks = new HashMap<Integer, Integer>();
	/**
	 * Holds the siminfo call while the READ_PHONE_STATE request is pending. A second call made
	 * before the result arrives overwrites the first.
	 */
	JSONObject _simInfoParams;
	int _simInfoCallbackId;
	MyWebSocketClient _webSocket;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		_self = this;
		_sys = SystemController.getInstance();
		_tabIndex = getIntent().getIntExtra("tab_index", 0);
		apcJcwLog = new APCJCWLog(getApplicationContext(), this);
		for (ApplicanAPI api : new ApplicanAPI[] { new APCCryptography(this), new APCGetSIMInfo(this),
				new APCLocalNotification(this), new APCSecurity(this), new APCUtilities(this), new APCWifiPush(this),
				new APCWifiLocalNotification((MyApplication) getApplication(), this), apcJcwLog }) {
			// An API class without the annotation makes getAnnotation return null, and onCreate
			// throws. If two APIs share a value, the later one replaces the earlier one.
			_apis.put(api.getClass().getAnnotation(ApplicanClass.class).value(), api);
		}
		initView();
		isCreate = true;
		// 通知から起動されたタブ 0 は、その URL を表示する (MainActivity.initLoad はトップを読み込まない). 他のタブは作られた時にトップを表示する
		Intent start = _sys.main != null ? _sys.main.getIntent() : null;
		String url = start != null && "FromNotification".equals(start.getStringExtra("start_param")) ? start.getStringExtra("url") : null;
		// The exact class check means subclasses load nothing here. A notification URL with the
		// "update" scheme is not opened as a page.
		if (getClass() == WebActivity.class && _tabIndex == 0 && url != null && !"update".equalsIgnoreCase(Uri.parse(url).getScheme())) {
			openUrl(url);
		} else if (getClass() == WebActivity.class && _tabIndex > 0) {
			loadTop();
		}
	}

	/**
	 * WebView を作り直す (closeView の後、MainActivity.initMain から呼ばれる).
	 */
	public void initView() {
		// Returns early while a WebView exists, so a repeated call keeps the current page;
		// closeView clears the field so that the view can be rebuilt.
		if (_webView != null) {
			return;
		}
		_webView = new WebView(this);
		_webView.getSettings().setJavaScriptEnabled(true);
		_webView.getSettings().setDomStorageEnabled(true);
		_webView.getSettings().setAllowFileAccess(true);
		_webView.getSettings().setMediaPlaybackRequiresUserGesture(Conf.MEDIA_PLAYBACK_REQUIRES_USER_ACTION);
		// When Conf.WEBVIEW_USER_AGENT is set it replaces the default agent; UA_ADD_PARAM is
		// appended in both cases.
		String ua = Conf.WEBVIEW_USER_AGENT != null ? Conf.WEBVIEW_USER_AGENT : _webView.getSettings().getUserAgentString();
		_webView.getSettings().setUserAgentString(ua + Conf.UA_ADD_PARAM);
		_webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageStarted(WebView view, String url, android.graphics.Bitmap favicon) {
				_isLoading = true;
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				_isLoading = false;
			}
		});
		_webView.setWebChromeClient(new WebChromeClient() {
			@Override
			public boolean onConsoleMessage(ConsoleMessage message) {
				_sys.consoleArray.add(message.sourceId() + ":" + message.lineNumber() + " " + message.message());
				// Returning false lets the WebView also do its default console logging.
				return false;
			}
		});
		// Pages loaded after this call can see the bridge, which is why it is added before any URL
		// is loaded.
		_webView.addJavascriptInterface(new Bridge(), BRIDGE_NAME);
		setContentView(_webView);
	}

	public void closeView() {
		if (_webView != null) {
			_webView.stopLoading();
			_webView.destroy();
			// Clearing the field turns sendResponse and the other guarded calls into no-ops and
			// lets initView create a new view.
			_webView = null;
		}
	}

	public void clearWebView() {
		if (_webView != null) {
			// Passing true also removes the cached files on disk.
			_webView.clearCache(true);
			_webView.clearHistory();
		}
	}

	/**
	 * タブの URL (無ければ NATIVE_TAB_DEFAULT_URL)、どちらも無ければコンテンツの index.html を表示.
	 */
	public void loadTop() {
		String url = null;
		// Example: tab 2 with an empty tabUrl[2] falls back to tabDefaultUrl; if that is empty
		// too, "index.html" is opened. An index past the end of tabUrl skips straight to that
		// fallback.
		if (Conf.APP_MODE.equals("tab") && _tabIndex < Conf.tabUrl.length) {
			url = Conf.tabUrl[_tabIndex];
			if (url == null || url.length() == 0) {
				url = Conf.tabDefaultUrl;
			}
		}
		openUrl(url == null || url.length() == 0 ? "index.html" : url);
	}

	/**
	 * http(s) と file の URL はそのまま、local:// とスキーム無しはコンテンツ (contents/web) 内として表示.
	 */
	public void openUrl(String url) {
		Uri uri = Uri.parse(url);
		String scheme = uri.getScheme();
		if (scheme == null || "local".equalsIgnoreCase(scheme)) {
			File file = new File(getFilesDir(), "/contents/web/" + (scheme == null ? uri.getPath() : UrlUtils.getLocalPath(uri)));
			Uri.Builder builder = Uri.fromFile(file).buildUpon();
			// Only the path went into the File, so the original query and fragment are copied back
			// in their encoded form and are not encoded twice.
			if (uri.getEncodedQuery() != null) {
				builder.encodedQuery(uri.getEncodedQuery());
			}
			if (uri.getEncodedFragment() != null) {
				builder.encodedFragment(uri.getEncodedFragment());
			}
			url = builder.build().toString();
		}
		_isLoad = true;
		_pageUrl = url;
		sendResponse(url);
	}

	public boolean isLoad() {
		return _isLoad;
	}

	public boolean isLoading() {
		return _isLoading;
	}

	public void sendPause() {
		if (_webView != null) {
			_webView.onPause();
		}
		// The event is posted to the UI thread, so it runs after this method returns.
		sendJS("applican.event._pause();");
	}

	/**
	 * 再開時に、オフラインの間に溜まったログも送る.
	 */
	public void sendResume() {
		if (_webView != null) {
			_webView.onResume();
		}
		// apcJcwLog is static and is replaced by each onCreate, so this flushes through the
		// instance built by whichever tab was created last.
		apcJcwLog.flush();
		sendJS("applican.event._resume();");
	}

	/**
	 * URL ("javascript:..." ならページでの実行) を WebView で読み込む. どのスレッドからでも呼べる.
	 */
	public void sendResponse(final String js) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Covers a view that was closed between posting this runnable and running it.
				if (_webView != null) {
					_webView.loadUrl(js);
				}
			}
		});
	}

	public void sendJS(String js) {
		sendResponse("javascript:" + js);
	}

	/**
	 * applican.&lt;component&gt;._&lt;method&gt;Success(value); value はそのまま JavaScript の値として渡す.
	 */
	public void sendSuccessJS(String component, String method, String value) {
		// Example: sendSuccessJS("tab", "open", "'x'") sends applican.tab._openSuccess('x'); the
		// two-argument form sends _openSuccess().
		sendJS("applican." + component + "._" + method + "Success(" + value + ");");
	}

	public void sendSuccessJS(String component, String method) {
		sendSuccessJS(component, method, "");
	}

	public void sendFailJS(String component, String method, String value) {
		sendJS("applican." + component + "._" + method + "Error(" + value + ");");
	}

	/**
	 * シングルクォートで囲む JavaScript 文字列用のエスケープ.
	 */
	public static String esc(String s) {
		if (s == null) {
			return "";
		}
		// Backslashes are replaced first so that the escapes added by later steps are not doubled.
		// Example: a'b\ becomes a\'b\\. A null string becomes an empty one.
		return s.replace("\\", "\\\\").replace("'", "\\'").replace("\r", "\\r").replace("\n", "\\n");
	}

	public boolean validateApi(String url, String api, String param) {
		return Whitelist.getSharedInstance().isAllowedApiUrl(url, api, param);
	}

	/**
	 * 常時の位置情報の許可が要ることを説明してから、MainActivity で許可を求める.
	 */
	public void backgroundLocationAlert() {
		new AlertDialog.Builder(this)
				.setMessage("アプリを使用していない時も位置情報を利用します。位置情報の設定で「常に許可」を選択してください。")
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The request is made through _sys.main, so its result goes to that
						// activity and not to this one.
						ActivityCompat.requestPermissions(_sys.main, new String[] { Manifest.permission.ACCESS_BACKGROUND_LOCATION },
								Conf.REQUEST_BACKGROUND_LOCATION_PERMISSION);
					}
				})
				.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Cancel reports PERMISSION_DENIED straight to the page's geolocation
						// error handler.
						sendResponse("javascript:applican.geolocation._requestBackgroundLocationPermissionError('PERMISSION_DENIED');");
					}
				})
				.show();
	}

	/**
	 * READ_PHONE_STATE の許可の結果を受けて getPhoneInfos を実行する.
	 */
	public void apcGetSimInfoExecute() {
		// Must follow a siminfo call that execute held back; otherwise the params are null and the
		// id is 0.
		_apis.get("applican.siminfo").execute("getPhoneInfos", _simInfoParams, _simInfoCallbackId);
	}

	/**
	 * ページの呼び出し口: exec(クラス名, アクション, JSON の引数, callbackId).
	 */
	public class Bridge {
		@JavascriptInterface
		public void exec(final String className, final String action, final String params, final int callbackId) {
			// JavascriptInterface methods run on a WebView background thread. Posting to the UI
			// thread keeps execute, the WebView and this activity's fields on one thread.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					execute(className, action, params, callbackId);
				}
			});
		}
	}

	void execute(String className, final String action, String params, final int callbackId) {
		try {
			// Null or empty params become {}. Malformed JSON throws, and the catch below turns
			// that into a fail callback.
			final JSONObject p = params == null || params.length() == 0 ? new JSONObject() : new JSONObject(params);
			ApplicanAPI api = _apis.get(className);
			// The permission request comes first and apcGetSimInfoExecute runs the call later, so
			// no callback is sent now.
			if (api instanceof APCGetSIMInfo) {
				_simInfoParams = p;
				_simInfoCallbackId = callbackId;
				ActivityCompat.requestPermissions(_sys.main, new String[] { Manifest.permission.READ_PHONE_STATE },
						Conf.REQUEST_PERMISSION_READ_PHONE_STATE);
				return;
			} else if (api != null) {
				// Registered APIs answer the page themselves, so the generic callback at the end
				// is skipped.
				api.execute(action, p, callbackId);
				return;
			}
			switch (className) {
				case "applican.contents":
					Contents.exec(this, _sys, action, p, callbackId);
					return;
				case "applican.purchase":
					_sys.main.purchaseExec(action, p, callbackId, this);
					return;
				case "applican.device":
					IDFAManager.getInstance().getAdvertisingId(this, callbackId);
					return;
				case "applican.gamesound":
					if (action.equals("loadBGM") || action.equals("loadSE")) {
						// The base URL is parsed on the UI thread, and the loading runs on a new
						// thread. Code 0 means success; for example, code 3 sends
						// applican._failCallback(id,{"code":3}).
						final URL baseUrl = new URL(_pageUrl);
						new Thread() {
							@Override
							public void run() {
								int code = action.equals("loadBGM") ? _sys.main.loadBGM(p.optJSONArray("src"), baseUrl)
										: _sys.main.loadSE(p.optJSONArray("src"), baseUrl);
								sendCallback(code == 0, callbackId, code == 0 ? null : "{\"code\":" + code + "}");
							}
						}.start();
						return;
					}
					_sys.main.gameSoundFunc(action, p);
					// A break, unlike a return, reaches the generic success callback after the
					// switch.
					break;
				case "applican.tab":
					if (action.equals("openTab")) {
						_sys.main.openTab(p.getInt("index"), p.getString("url"));
					} else if (action.equals("setBadge")) {
						_sys.main.setBadge(p.getInt("index"), p.getInt("num"));
					} else {
						// Any tab action other than openTab and setBadge is treated as
						// changeTabImage.
						_sys.main.changeTabImage(p.getString("folder"));
					}
					break;
				case "applican.geolocation":
					if (action.equals("requestLocationPermission")) {
						ActivityCompat.requestPermissions(_sys.main, new String[] { Manifest.permission.ACCESS_FINE_LOCATION,
								Manifest.permission.ACCESS_COARSE_LOCATION }, Conf.REQUEST_PERMISSION);
					} else {
						// 常時の位置情報ログ (APCJCWLogService) を使う
						getSharedPreferences(Conf.PREFERENCE_NAME_APC_JCW_LOCATION_LOG, MODE_PRIVATE).edit()
								.putBoolean("isBackgroundLocationService", true).apply();
						// From Android 11, background location cannot be requested together with
						// foreground location, so only fine location is requested here.
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
							ActivityCompat.requestPermissions(_sys.main, new String[] { Manifest.permission.ACCESS_FINE_LOCATION },
									Conf.REQUEST_ANDROID_R_FINE_LOCATION_PERMISSION);
						} else {
							ActivityCompat.requestPermissions(_sys.main, new String[] { Manifest.permission.ACCESS_FINE_LOCATION,
									Manifest.permission.ACCESS_BACKGROUND_LOCATION }, Conf.REQUEST_BACKGROUND_LOCATION_PERMISSION);
						}
					}
					return;
				case "applican.barcode":
					startScreen(new Intent(this, ZXingActivity.class), REQUEST_CODE_BARCODE, callbackId);
					return;
				case "applican.camera":
					Intent capture = new Intent(this, CaptureOverlay.class);
					// All four keys are required: getString throws when one is missing, and the
					// call ends in a fail callback.
					for (String extra : new String[] { "OverlayImage", "FillOverlay", "KeepAspectRatio", "CaptureMode" }) {
						capture.putExtra(extra, p.getString(extra));
					}
					startScreen(capture, REQUEST_CODE_CAPTURE, callbackId);
					return;
				case "applican.list":
					// The list screen reads these values from shared SystemController fields.
					// Defaults are type 1 and 50×50 images.
					_sys.listTitle = p.optString("title");
					_sys.listType = p.optInt("type", 1);
					_sys.listData = p.optJSONArray("data");
					_sys.listImgW = p.optInt("imgW", 50);
					_sys.listImgH = p.optInt("imgH", 50);
					startScreen(new Intent(this, MyListActivity.class), REQUEST_CODE_LIST, callbackId);
					return;
				case "applican.console":
					startActivity(new Intent(this, ConsoleActivity.class));
					break;
				case "applican.websocket":
					if (action.equals("open")) {
						// Opening again closes the earlier socket first, so each activity holds
						// one socket at most. Calling "send" or any other action with no socket
						// open throws a NullPointerException, which is reported as a failure.
						if (_webSocket != null) {
							_webSocket.close();
						}
						_webSocket = new MyWebSocketClient(new URI(p.getString("url")));
						_webSocket.setWebActivity(this);
						_webSocket.connect();
					} else if (action.equals("send")) {
						_webSocket.send(p.getString("data"));
					} else {
						_webSocket.close();
					}
					break;
				default:
					// Example: "applican.foo" with id 7 sends
					// applican._failCallback(7,{"code":0,"message":'applican.foo'}). The single
					// quotes make this a JavaScript object literal, not JSON.
					sendCallback(false, callbackId, "{\"code\":0,\"message\":'" + esc(className) + "'}");
					return;
			}
			sendCallback(true, callbackId, null);
		} catch (Exception e) {
			sendCallback(false, callbackId, "{\"code\":0,\"message\":'" + esc(e.toString()) + "'}");
		}
	}

	private void startScreen(Intent intent, int requestCode, int callbackId) {
		// Stored before the screen starts so that onActivityResult can find it.
		_resultCallbacks.put(requestCode, callbackId);
		startActivityForResult(intent, requestCode);
	}

	/**
	 * applican._successCallback(id[,value]) / applican._failCallback(id[,value]).
	 */
	void sendCallback(boolean success, int callbackId, String value) {
		// Example: success with id 5 and a null value sends applican._successCallback(5); a
		// failure with a value sends applican._failCallback(5,value).
		sendJS("applican._" + (success ? "success" : "fail") + "Callback(" + callbackId + (value != null ? "," + value : "") + ");");
	}

	/**
	 * バーコード・撮影・リストの画面の結果を、その呼び出しの callbackId でページへ返す.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Removed here so each request is answered once; request codes that were never stored are
		// ignored.
		Integer callbackId = _resultCallbacks.remove(requestCode);
		if (callbackId == null) {
			return;
		}
		// A cancelled screen or missing data gives a fail callback with no value.
		if (resultCode != RESULT_OK || data == null) {
			sendCallback(false, callbackId, null);
		} else if (requestCode == REQUEST_CODE_CAPTURE) {
			// CaptureMethod defaults to 0 when the extra is absent.
			sendCallback(true, callbackId, "{method:" + data.getIntExtra("CaptureMethod", 0)
					+ ",data:'" + esc(data.getStringExtra("CaptureJSON")) + "'}");
		} else {
			// The barcode screen returns "barcode_result"; the list screen returns "value".
			String value = data.getStringExtra(requestCode == REQUEST_CODE_BARCODE ? "barcode_result" : "value");
			sendCallback(true, callbackId, "'" + esc(value) + "'");
		}
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Both the key-down and key-up events are consumed, and goBack runs only on key-up, so one
		// press moves back one page.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && Conf.isHardwareBack
				&& _webView != null && _webView.canGoBack()) {
			if (event.getAction() == KeyEvent.ACTION_UP) {
				_webView.goBack();
			}
			return true;
		}
		return super.dispatchKeyEvent(event);
	}

	public void wsOnOpen() {
		sendJS("applican.websocket._onOpen();");
	}

	public void wsOnMessage(String message) {
		// The message is escaped because it is placed inside a single-quoted JavaScript string.
		sendJS("applican.websocket._onMessage('" + esc(message) + "');");
	}

	public void wsOnClose(int code, String reason, boolean remote) {
		sendJS("applican.websocket._onClose(" + code + ",'" + esc(reason) + "'," + remote + ");");
	}

	public void wsOnError(Exception ex) {
		sendJS("applican.websocket._onError('" + esc(ex.toString()) + "');");
	}
}
