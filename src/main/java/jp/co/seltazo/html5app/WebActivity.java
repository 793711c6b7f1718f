package jp.co.seltazo.html5app;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.core.app.ActivityCompat;

import java.io.File;

import jp.co.seltazo.html5app.applican.api.APCJCWLog;
import jp.co.seltazo.html5app.common.Conf;
import jp.co.seltazo.html5app.common.SystemController;
import jp.co.seltazo.html5app.common.UrlUtils;
import jp.co.seltazo.html5app.common.Whitelist;

/**
 * タブの中身: コンテンツのページを表示する WebView と、ページへ結果を返す JavaScript の送信.
 */
@SuppressLint("SetJavaScriptEnabled")
public class WebActivity extends Activity {

	/** 位置情報ログ (MainActivity のパーミッション結果から register される) */
	public static APCJCWLog apcJcwLog;

	public boolean isCreate = false;

	Activity _self;
	SystemController _sys;
	WebView _webView;
	int _tabIndex;
	boolean _isLoad = false;
	boolean _isLoading = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		_self = this;
		_sys = SystemController.getInstance();
		_tabIndex = getIntent().getIntExtra("tab_index", 0);
		apcJcwLog = new APCJCWLog(getApplicationContext(), this);
		initView();
		isCreate = true;
	}

	/**
	 * WebView を作り直す (closeView の後、MainActivity.initMain から呼ばれる).
	 */
	public void initView() {
		if (_webView != null) {
			return;
		}
		_webView = new WebView(this);
		_webView.getSettings().setJavaScriptEnabled(true);
		_webView.getSettings().setDomStorageEnabled(true);
		_webView.getSettings().setAllowFileAccess(true);
		_webView.getSettings().setMediaPlaybackRequiresUserGesture(Conf.MEDIA_PLAYBACK_REQUIRES_USER_ACTION);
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
		setContentView(_webView);
	}

	public void closeView() {
		if (_webView != null) {
			_webView.stopLoading();
			_webView.destroy();
			_webView = null;
		}
	}

	public void clearWebView() {
		if (_webView != null) {
			_webView.clearCache(true);
			_webView.clearHistory();
		}
	}

	/**
	 * タブの URL (無ければ NATIVE_TAB_DEFAULT_URL)、どちらも無ければコンテンツの index.html を表示.
	 */
	public void loadTop() {
		String url = null;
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
			if (uri.getEncodedQuery() != null) {
				builder.encodedQuery(uri.getEncodedQuery());
			}
			if (uri.getEncodedFragment() != null) {
				builder.encodedFragment(uri.getEncodedFragment());
			}
			url = builder.build().toString();
		}
		_isLoad = true;
		final String loadUrl = url;
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (_webView != null) {
					_webView.loadUrl(loadUrl);
				}
			}
		});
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
		sendJS("applican.event._pause();");
	}

	public void sendResume() {
		if (_webView != null) {
			_webView.onResume();
		}
		sendJS("applican.event._resume();");
	}

	/**
	 * "javascript:..." をページで実行する. どのスレッドからでも呼べる.
	 */
	public void sendResponse(final String js) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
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
						ActivityCompat.requestPermissions(_sys.main, new String[] { Manifest.permission.ACCESS_BACKGROUND_LOCATION },
								Conf.REQUEST_BACKGROUND_LOCATION_PERMISSION);
					}
				})
				.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						sendResponse("javascript:applican.geolocation._requestBackgroundLocationPermissionError('PERMISSION_DENIED');");
					}
				})
				.show();
	}

	public void apcGetSimInfoExecute() {
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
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
	}

	public void wsOnMessage(String message) {
	}

	public void wsOnClose(int code, String reason, boolean remote) {
	}

	public void wsOnError(Exception ex) {
	}
}
