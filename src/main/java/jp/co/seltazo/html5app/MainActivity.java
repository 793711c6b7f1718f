/*
 * Hosts a web-content app inside a TabHost. It reads applican-config.xml from the app's files
 * directory into static Conf fields, then builds either a single hidden-tab "demo" layout or a row
 * of image tabs with badge overlays, and has tab 0 load. Startup runs in this order: onCreate,
 * then the splash fade or a 100 ms timer, then initView, which calls loadConfig, initMain and
 * initLoad. Each tab is a WebActivity. This activity forwards lifecycle events to them, routes
 * incoming URIs to tab 0 after a whitelist check, plays background music and sound effects, and
 * runs in-app billing requests on worker threads. Results reach the page as javascript: strings
 * passed to WebActivity.sendResponse.
 */
package jp.co.seltazo.html5app;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.TabActivity;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.media.SoundPool.OnLoadCompleteListener;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.util.DisplayMetrics;
import android.util.Xml;
import android.view.Display;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;

import com.android.vending.billing.IInAppBillingService;
import com.google.android.gcm.GCMRegistrar;
import com.fenletia.jfw.CustomTabContentView;
import com.fenletia.jfw.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import jp.co.seltazo.html5app.common.Conf;
import jp.co.seltazo.html5app.common.SystemController;
import jp.co.seltazo.html5app.common.UrlUtils;
import jp.co.seltazo.html5app.common.Whitelist;
import jp.selmelio.lib.CommonLib;
import jp.selmelio.lib.MaskView;
import jp.selmelio.lib.MyImageButton;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;

@SuppressLint("DefaultLocale")
@SuppressWarnings("deprecation")
@TargetApi(21)
public class MainActivity extends TabActivity {

	/**
	 * Fetched and set up once, in initMain. Tabs are tagged with their decimal index ("0", "1",
	 * …), and getTabActivity and tabSelect depend on that tagging.
	 */
	public TabHost _tabHost;
	/**
	 * Tag of the selected tab, kept current by the tab-change listener. The tab touch handler
	 * compares it with the touched tab's tag to choose between reloading the current tab and
	 * auto-reloading another one.
	 */
	String			_currentTab;
	/**
	 * Label on the dimmed progress overlay. startProgress sets its text on the UI thread.
	 */
	protected TextView _progressText;
	Activity	_self;
	/**
	 * Set from the "projectId" extra when the debug picker returns RESULT_OK.
	 */
	public String	_debugSelectId;
	private String	_debugSelectName;
	/**
	 * Count of SoundPool loads still pending. loadSE sets it to the number of entries, and the
	 * load-complete listener decrements it once per sample.
	 */
	private int		_seLoadCount;
	/**
	 * Number of samples whose load-complete status was non-zero during the current loadSE call;
	 * loadSE resets it to 0 at the start.
	 */
	private int		_seLoadError;
	/**
	 * Keyed "track0" to "track3"; loadBGM rejects any other track number. Each value is a prepared
	 * MediaPlayer.
	 */
	HashMap<String, MediaPlayer> _bgmTrack;
	/**
	 * Keyed "track0" to "track11". Each value is the sample ID that SoundPool.load returned for
	 * that track.
	 */
	HashMap<String, Integer> _seTrack;
	/**
	 * Created lazily by loadSE with 12 simultaneous streams. releaseAllSE releases it and sets it
	 * to null, so the next loadSE builds a new pool.
	 */
	SoundPool		_seSoundPool;
	SystemController _sys;
	/**
	 * Set to true only when initLoad goes ahead with the initial load.
	 */
	boolean			_isInit = false;
	RelativeLayout _backProjectsBase, _progressBase;
	RelativeLayout _baseLayout;
	LinearLayout _downloadErrorBase;
	MyImageButton	_btnLog, _btnLog2;
	MyImageButton	_btnBackProjects, _btnBackProjects2;
	MyImageButton	_btnBackProjectsMoveLeft, _btnBackProjectsMoveRight;
	FrameLayout	_rootLayout;
	ImageView _imgSplash, _imgPfSplash;
	ArrayList<CustomTabContentView> _tabArr;
	private static final int MENU_ID_VERSION = 2;
	/**
	 * Request codes matched in onActivityResult. Of these, only WEB_VIEW, DEBUG and PURCHASE are
	 * examined there.
	 */
	int				REQUEST_CODE_WEB_VIEW = 1;
	int				REQUEST_CODE_DEBUG    = 2;
	int				REQUEST_CODE_CONSOLE  = 3;
	int				REQUEST_CODE_AR  	  = 4;
	int				REQUEST_CODE_PURCHASE = 5;
	int				POS_Y_BACK_PROJECTS	  = 150;
	String			session_id = null;
	boolean			_isBtnBackProjectsLeft;
	RelativeLayout _badgeBase;
	ArrayList<ImageView> _tabBadgeBgArr;
	ArrayList<TextView> _tabBadgeNumArr;
	/**
	 * One flag per BGM track. onPause sets a flag only for a track it actually paused, so onResume
	 * restarts just those tracks and leaves tracks the page had stopped alone.
	 */
	boolean[]		_bgmPaused = new boolean[4];
	/**
	 * Volume (0.0 to 1.0) per sound-effect track, indexed by track number. It is reset to 1.0 when
	 * the track is loaded and applied to every later playSE.
	 */
	float[]			_seVolume = new float[12];
	/**
	 * Stream ID of the most recent play per effect track. It is -1 after loading, and stopSE and
	 * setSEVolume act on this ID.
	 */
	int[]			_seStreamId = new int[12];
	/**
	 * Proxy for the billing service. It stays null until the asynchronous bind started in onCreate
	 * connects, and it returns to null on disconnect. PurchaseThread calls it without a null
	 * check, so a request made before connection ends in its catch block.
	 */
	IInAppBillingService mService;
	
	/**
	 * Bound in onCreate and unbound in onDestroy.
	 */
	ServiceConnection mServiceConn = new ServiceConnection() {
		@Override
		public void onServiceDisconnected(ComponentName name) {
			mService = null;
		}
		
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			mService = IInAppBillingService.Stub.asInterface(service);
		}
	};
	
	private boolean _isMainActive = false;
	
	/**
	 * Created while the activity object is constructed on the main thread, so it is tied to the
	 * main Looper. Posting through it lets the progress and error helpers be called from any
	 * thread.
	 */
	Handler _handler = new Handler();
	
	ProgressBar _progressBar;
	
	/**
	 * The page that started the pending makePurchase. onActivityResult sends that page the outcome
	 * and clears this field, so only one purchase at a time is tracked.
	 */
	WebActivity _purchaseCallWeb = null;
	/**
	 * Maps orderId to purchaseToken. It is filled by successful purchases and by restorePurchase;
	 * finishPurchase reads an entry and removes it once the purchase is consumed.
	 */
	HashMap<String, String> _purchaseTokenMap = new HashMap<String, String>();
	
	@SuppressLint("NewApi")
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    // File-scheme cookies must be enabled before any CookieManager or WebView instance exists,
	    // so this runs before super.onCreate and before the temporary WebView created further
	    // down.
	    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
	        CookieManager.setAcceptFileSchemeCookies(true);
	    }
		super.onCreate(savedInstanceState);
		
		// Window features must be requested before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// When a notification launch carries a url whose query has launch_browser=yes, the link
		// opens in an external browser. The url and start_param extras are removed and the intent
		// re-set first, so initLoad later treats this launch as a normal one and still loads tab
		// 0.
		try {
			Intent intent = getIntent();
			String start_param = intent.getStringExtra("start_param");
			if ("FromNotification".equals(start_param)) {
				String url = intent.getStringExtra("url");
				if (url != null) {
					Uri uri = Uri.parse(url);
					String launch_browser = uri.getQueryParameter("launch_browser");
					if ("yes".equalsIgnoreCase(launch_browser)) {
						intent.removeExtra("url");
						intent.removeExtra("start_param");
						setIntent(intent);
						Intent in = new Intent(Intent.ACTION_VIEW, uri);
						in.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						startActivity(in);
					}
				}
			}
		} catch (Exception ignore) {}
		// Returns "" when no downloaded content is recorded, so a first launch never gets the
		// overlay theme. Values come back lowercased, so "TRUE" also matches. The theme must be
		// applied before setContentView.
		String status_bar_overlay = ReadConfigXMLEntry("STATUS_BAR_OVERLAY");
		if(status_bar_overlay.equals("true") || status_bar_overlay.equals("yes")) {
			setTheme(android.R.style.Theme_DeviceDefault_NoActionBar_TranslucentDecor);
		}

		setContentView(R.layout.main);
		
		// The bind completes asynchronously: mService is set only once onServiceConnected runs.
		Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		serviceIntent.setPackage("com.android.vending");
		bindService(serviceIntent, mServiceConn, BIND_AUTO_CREATE);
		
		// A throwaway WebView captures the platform's default user agent. The configured override
		// is cleared here and may be set again when loadConfig parses WEBVIEW_USER_AGENT.
		Conf.WEBVIEW_USER_AGENT_ORG = new WebView(this).getSettings().getUserAgentString();
		Conf.WEBVIEW_USER_AGENT = null;
		
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		
		_sys = SystemController.getInstance();
	
		_self = this;
		
		// Publishes this activity on the shared SystemController before its init methods run.
		_sys.main = this;
		
		_sys.initUUID();
		
		_sys.initApplican();
		
		_sys.log(">> Main onCreate scheme");
		
		// The launch URI is only stored here. loadData replays it through onNewIntent after tab 0
		// has started loading its top page.
		try {
			Intent intent = this.getIntent();
			
			String scheme = intent.getDataString();
			if (_sys != null) {
				_sys.log("onCreate scheme >> "+scheme);
			}
			if (scheme != null) {
				_sys.scheme = scheme;
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
		
		DisplayMetrics outMetrics = new DisplayMetrics();
	    getWindowManager().getDefaultDisplay().getMetrics(outMetrics);

	    _sys.initDisplayMetrics(outMetrics);
		
		_rootLayout = (FrameLayout)findViewById(R.id.root_layout);
		_rootLayout.setBackgroundColor(Color.BLACK);
		
		// With a positive wait, the splash image is shown and initView runs when its fade ends.
		// Otherwise initView runs after 100 ms.
		if(Conf.LOADING_SPLASH_WAIT > 0) {
			_imgSplash = new ImageView(this);
			_imgSplash.setImageResource(R.drawable.splash);
			_imgSplash.setScaleType(ScaleType.FIT_CENTER);
		
			_rootLayout.addView(_imgSplash, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
		
			splashAnimation();
		} else {
			// The TimerTask runs on the Timer's own thread, so it cancels the one-shot timer and
			// hands initView to the UI thread.
			final Timer timer = new Timer();
			timer.schedule(new TimerTask() {
				@Override
				public void run() {
					timer.cancel();
					MainActivity.this.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							initView();
						}
					});
				}
			}, 100);
		}
	}
	
	@Override
    public void onDestroy() {
        super.onDestroy();

        // mServiceConn is assigned at construction, so this unbind always runs and pairs with the
        // bind in onCreate.
        if (mServiceConn != null) {
            unbindService(mServiceConn);
        }
        
        GCMRegistrar.onDestroy(this);
        // If no BGM was ever loaded, _bgmTrack is null; the exception this causes is caught and
        // logged inside gameSoundFunc. The sound-effect release is guarded by the pool's null
        // check instead.
        gameSoundFunc("releaseAllBGM", null);
        if (_seSoundPool != null) {
            gameSoundFunc("releaseAllSE", null);
        }
    }

	/**
	 * Looks up a tab's child activity by its tag string ("" + index). It returns null when that
	 * activity has not been created, is not a WebActivity, or the lookup throws.
	 */
	public WebActivity getTabActivity(int index) {
		WebActivity webActivity = null;
		
		try {
			Activity activity = getLocalActivityManager().getActivity("" + index);
	        if (activity != null && activity instanceof WebActivity) {
	        	webActivity = (WebActivity)activity;
	        }
		}catch(Exception e) {
			e.printStackTrace();
		}
	    return webActivity;
	}

	/**
	 * Tags are decimal indexes, so tabSelect(0) selects the first tab.
	 */
	public void tabSelect(int index) {
		_tabHost.setCurrentTabByTag(""+ index);
	}
	
	
	/**
	 * Pull-parses the config file and returns the trimmed, lowercased text of the <property> whose
	 * first attribute, uppercased, equals tag. For example, <property name="status_bar_overlay">
	 * TRUE </property> gives "true" for "STATUS_BAR_OVERLAY". tag must therefore be passed in
	 * upper case, and when it appears twice the later value wins. It returns "" when the file or
	 * the contents_version preference is missing, or when nothing matches; on a parse error it
	 * returns whatever it found before the error.
	 */
	private String ReadConfigXMLEntry(String tag) {
		String result = "";
		
		XmlPullParser xml = Xml.newPullParser();
		File confFile = new File(getFilesDir().toString()+"/contents/web/applican-config.xml");
		
		String contents_version = CommonLib.loadPreferences(this, "contents_version");

		// contents_version is a non-empty preference only while downloaded content is recorded.
		// Clearing it, as the debug flow does, makes config reads fall back to defaults.
		if(confFile.exists() && contents_version != null && contents_version.length() > 0) {
			FileReader reader = null;
			try {
				reader = new FileReader(confFile);
				xml.setInput(reader);
				
				int eventType = xml.getEventType();
				String startTag = "";
				String propertyName = "";
				while(eventType != XmlPullParser.END_DOCUMENT) {
					switch (eventType) {
					case XmlPullParser.START_TAG:
						// Only the latest start tag and its first attribute are remembered; nested
						// or closing tags are not tracked.
						startTag = xml.getName().trim().toLowerCase();
						propertyName = "";
						if(xml.getAttributeCount() > 0) {
							propertyName = xml.getAttributeValue(0).trim().toUpperCase();
						}
						break;
	
					case XmlPullParser.TEXT:
						// Whitespace-only text, such as the indentation between elements, is
						// skipped by the empty check below.
						String value = xml.getText().trim().toLowerCase();
						if(value.length() == 0) break;
						if(startTag.equals("property")) {
							if(propertyName.equals(tag)) {
								result = value;
							}
						} else if(startTag.equals("service")) {
							// Side effect: each non-empty text under a <service> element,
							// lowercased, is stored in USER_SETTING under "service".
							getSharedPreferences("USER_SETTING", MODE_PRIVATE).edit().putString("service", value).apply();
						}
						break;
					}
					eventType = xml.next();
				}
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (XmlPullParserException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				if (reader != null) try { reader.close(); } catch (IOException ignore) {}
			}
		}
		
		return result;
	}
	
	/**
	 * Fades the splash from opaque to transparent over 500 ms, starting after LOADING_SPLASH_WAIT
	 * ms. With a wait of 2000, initView runs about 2500 ms after the animation starts.
	 */
	private void splashAnimation() {
		
		AlphaAnimation alphatime = new AlphaAnimation(1.0f, 0.0f);
		_sys.log(">>>>" + Conf.LOADING_SPLASH_WAIT);
        alphatime.setStartOffset(Conf.LOADING_SPLASH_WAIT); 
        alphatime.setDuration(500);
        // Fill-after keeps the splash transparent for the moment between the animation's end and
        // the view's removal.
        alphatime.setFillAfter(true);
        alphatime.setAnimationListener(new AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				_rootLayout.removeView(_imgSplash);
				_imgSplash = null;
				initView();
			}
		});
        
        _imgSplash.startAnimation(alphatime);
	}
	
	/**
	 * Builds the overlays shared by all tabs: a dimmed progress layer with a label and a
	 * horizontal bar, and a hidden network-error panel. It then loads the config and builds the
	 * tabs.
	 */
	private void initView() {   
		// statusbar
		_sys.statusBarHSave = _sys.getStatusBarHeight(getWindow());
		// statusBarHSave keeps the real height. statusBarH is set to 0 in full-screen mode and
		// restored from the saved value otherwise.
		_sys.statusBarH = _sys.statusBarHSave;

		DisplayMetrics outMetrics = new DisplayMetrics();
	    getWindowManager().getDefaultDisplay().getMetrics(outMetrics);

	    _sys.initDisplayMetrics(outMetrics);

		_progressBase = new RelativeLayout(this);
		_rootLayout.addView(_progressBase, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));

		MaskView maskView = new MaskView(this);
		// Alpha 0x80 (128 of 255) gives a roughly half-transparent black mask.
		maskView.setBackgroundColor(Color.argb(0x80, 0, 0, 0));
		_progressBase.addView(maskView, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
		
		_progressText = CommonLib.makeTextView(this, this.getResources().getString(R.string.LabelDownloading), 20, Color.WHITE, Gravity.CENTER);
		_progressBase.addView(_progressText, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
		
		_progressBase.setVisibility(View.GONE);

		_progressBar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
		// A 260 x 15 bar centered horizontally and 20 units below vertical center in base
		// coordinates. With a base of 320 x 480 it lands at x = 30, y = 232.5 + 20 = 252.5.
		_progressBase.addView(_progressBar, _sys.createParam(
				(_sys.baseW - 260.0f) / 2.0f,
				((_sys.baseH - 15.0f) / 2.0f) + 20.0f, 260.0f, 15.0f));
		
		_downloadErrorBase = new LinearLayout(this);
		_rootLayout.addView(_downloadErrorBase, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
		_downloadErrorBase.setVisibility(View.GONE);
		_downloadErrorBase.setOrientation(LinearLayout.VERTICAL);
		_downloadErrorBase.setGravity(Gravity.CENTER);
		
		RelativeLayout downloadError = new RelativeLayout(this);
		_downloadErrorBase.addView(downloadError, _sys.v2r(280), _sys.v2r(245));

		ImageView errorBG = new ImageView(this);
		errorBG.setImageResource(R.drawable.download_error_base);
		errorBG.setScaleType(ScaleType.FIT_XY);
		downloadError.addView(errorBG, _sys.createParam(0, 0, 280, 245));
		
		TextView textView=CommonLib.makeTextView(this, this.getResources().getString(R.string.LabelNetworkErrorEx), 17, Color.DKGRAY, Gravity.CENTER);
		downloadError.addView(textView, _sys.createParam(20, 30, 240, 100));
		
		Button retryButton = new Button(this);
		retryButton.setText(this.getResources().getString(R.string.LabelRetry));
		retryButton.setTextColor(Color.WHITE);
		retryButton.setBackgroundDrawable(this.getResources().getDrawable(R.drawable.btn_download_retry_set));
		downloadError.addView(retryButton, _sys.createParam(70, 141, 139, 44));
		
		// Retry only hides the panel; it does not restart any download.
		retryButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				_downloadErrorBase.setVisibility(View.GONE);
			}
		});
		
		// config読込＆初期化
		loadConfig();
			
		// Order matters here: loadConfig sets Conf.APP_MODE, tabCount and tabPosition, which
		// initMain reads, and initLoad needs the tab 0 activity that initMain creates.
		initMain();
		initLoad();
		
	}
	
	/**
	 * Shows one of each button pair according to _isBtnBackProjectsLeft. On the left it shows the
	 * "2" variants and the move-right button; otherwise it shows the primary buttons and the
	 * move-left button. It does nothing until _backProjectsBase exists.
	 */
	private void updateBackProjects() {
		if(_backProjectsBase != null) {
			_backProjectsBase.bringToFront();
			if(_isBtnBackProjectsLeft) {
				_btnBackProjects.setVisibility(View.GONE);
				_btnBackProjects2.setVisibility(View.VISIBLE);
				_btnLog.setVisibility(View.GONE);
				_btnLog2.setVisibility(View.VISIBLE);
				_btnBackProjectsMoveLeft.setVisibility(View.GONE);
				_btnBackProjectsMoveRight.setVisibility(View.VISIBLE);
			} else {
				_btnBackProjects.setVisibility(View.VISIBLE);
				_btnBackProjects2.setVisibility(View.GONE);
				_btnLog.setVisibility(View.VISIBLE);
				_btnLog2.setVisibility(View.GONE);
				_btnBackProjectsMoveLeft.setVisibility(View.VISIBLE);
				_btnBackProjectsMoveRight.setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * Decides whether to start the initial load. It skips the load only for a notification launch
	 * whose url has a scheme other than "update" (compared case-insensitively). A url with scheme
	 * "update", a notification without a url, or any other launch still loads.
	 */
	private void initLoad() {
		boolean isLoad = true;
		try {
			Intent intent = getIntent();
			String start_param = intent.getStringExtra("start_param");
			if ("FromNotification".equals(start_param)) {
				String url = intent.getStringExtra("url");
				if (url != null) {
					Uri uri = Uri.parse(url);
					String scheme = uri.getScheme();
					if ("update".equalsIgnoreCase(scheme) == false) {
						isLoad = false;
					}
				}
			}
		} catch (Exception ignore) {
			ignore.printStackTrace();
		}
		// _isInit is set only on this path, so it stays false when a notification launch skips
		// loading.
		if (isLoad) {
			_isInit = true;
			loadData();
		}
	}
	
	/**
	 * Starts tab 0's top page, then replays any launch URI saved in onCreate. Its open request is
	 * therefore issued after loadTop.
	 */
	private void loadData() {
		WebActivity activity = getTabActivity(0);
		activity.loadTop();
		if (_sys.scheme != null) {
			// onNewIntent clears _sys.scheme once tab 0 exists, so the replay happens at most
			// once.
			onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(_sys.scheme)));
		}
	}
	
	/**
	 * Uses Display.getSize from Ice Cream Sandwich on, and the deprecated width and height getters
	 * before that.
	 */
	@SuppressLint("NewApi")
	@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
	private static Point getDisplaySize(final Display display) {
	    final Point point = new Point();
	    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
	        display.getSize(point);
	    } else {
	        point.x = display.getWidth();
	        point.y = display.getHeight();
	    }
	    return point;
	}

	/**
	 * Rebuilds all tabs from Conf. Any existing tab activities are closed and the tabs cleared
	 * first, which lets this run again after the debug project switch. Demo mode adds one
	 * zero-size tab "0". Tab mode adds Conf.tabCount image tabs, tap-reload handlers and a badge
	 * layer. Finally, tabs whose activity is already created get initView, and the badge and
	 * progress layers are raised above them.
	 */
	@SuppressLint("NewApi")
	public void initMain() {
		WebActivity webActivity;
		
		if(_tabHost == null) {
			_tabHost = getTabHost();
			_tabHost.setup();
		}
		
		// Each tab is closed in its own try block, so a missing activity (null) does not stop the
		// others from closing.
		int count = _tabHost.getTabWidget().getChildCount();
		int i;
		if(count > 0) {
			for(i=0;i<count;i++) {
				try {
					webActivity = getTabActivity(i);
					webActivity.closeView();
				}catch(Exception e) {
					e.printStackTrace();
				}
			}
		}
		_tabHost.getTabWidget().removeAllViews();
		_tabHost.clearAllTabs();

		
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			_tabHost.getTabWidget().setDividerDrawable(R.drawable.clear_color);
			_tabHost.getTabWidget().setShowDividers(TabWidget.SHOW_DIVIDER_MIDDLE);
		}

		int height,width;
		String folder = "tab";
		
		// APP_MODE is "tab" only when the config enabled NATIVE_TAB_BAR; otherwise loadConfig sets
		// "demo".
		if(Conf.APP_MODE.equals("demo")) {
			CustomTabContentView tab_1 = new CustomTabContentView(this, "0", R.drawable.ic_launcher, CustomTabContentView.LEFT);
			tab_1.setTag("0");
			tab_1.setSize(0, 0);
			Intent  intent = new Intent().setClass(this, WebActivity.class);
			TabHost.TabSpec spec = _tabHost.
							newTabSpec("0").
							setIndicator(tab_1).
							setContent(intent);
			_tabHost.addTab(spec);
			_currentTab = "0";
		} else if(Conf.APP_MODE.equals("tab")) {
			// Fallback size for tabs whose images cannot be read; the image-based size computed
			// per tab replaces it.
			height = _sys.v2r(Conf.tabHeight);
			width  = _sys.v2r(320/Conf.tabCount);
			//load
			String nf = CommonLib.loadPreferences(this, "tab_folder_name");
			if(nf != null && nf.length() >= 1) {
				File f = new File(_self.getFilesDir().toString() + "/contents/web/" + nf + "/tab_btn_1_off.png");
				if(f.exists()) {
					folder = nf;
				}
			}
			
			try {
				LinearLayout base = (LinearLayout)findViewById(R.id.tab_base_layout);
				FrameLayout fl = (FrameLayout)findViewById(android.R.id.tabcontent);
				TabWidget tw = (TabWidget)findViewById(android.R.id.tabs);
				
				// Moving tabcontent to the end of the vertical base puts the tabs on top; moving
				// the tab widget to the end puts it at the bottom.
				if(Conf.tabPosition.equals("top")) {
					base.removeView(fl);
					base.addView(fl);
				} else {
					base.removeView(tw);
					base.addView(tw);
				}
			}catch (Exception e) {
				e.printStackTrace();
			}
			if(_tabArr != null) {
				_tabArr.clear();
			}
			_tabArr = new ArrayList<CustomTabContentView>();
			String tabTag;
			for(i=0;i<Conf.tabCount;i++) {
				tabTag = ""+i;
				
				Bitmap bitmap_drawable = null;
				Bitmap bitmap_drawable_second = null;

				//tabサイズを自動で変更
				try {
					// The tab width is the display width divided by the tab count, and the height
					// keeps the on-image's aspect ratio. With 3 tabs on a 1080-pixel display and a
					// 180 x 100 image: width 360, height 360 * 100 / 180 = 200.
					File f = new File(_self.getFilesDir().toString() + "/contents/web/" + folder + "/tab_btn_"+(i+1)+"_off.png");
					FileInputStream in = new FileInputStream(f);
					bitmap_drawable = BitmapFactory.decodeStream(in);
					in.close();
					f = new File(_self.getFilesDir().toString() + "/contents/web/" + folder + "/tab_btn_"+(i+1)+"_on.png");
					in = new FileInputStream(f);
					bitmap_drawable_second = BitmapFactory.decodeStream(in);
					in.close();
					
					Point displaySize = getDisplaySize(getWindowManager().getDefaultDisplay());
					// width and height carry over between loop iterations. A tab whose images fail
					// to load keeps the previous tab's size, or the Conf-based fallback if it is
					// the first tab.
					width = displaySize.x / Conf.tabCount;
					height = (width * bitmap_drawable_second.getHeight()) / bitmap_drawable_second.getWidth();
				} catch (Exception e) {
					e.getLocalizedMessage();
				}				
				
				CustomTabContentView tab = new CustomTabContentView(this, tabTag, bitmap_drawable, bitmap_drawable_second, CustomTabContentView.LEFT);
				tab.setTag(tabTag);
				tab.setSize(width, height);
				
				// The config stores the color without '#'. Color.parseColor accepts only 6 or 8
				// hex digits, so a 3-digit value such as "F00" throws, and the tab keeps its
				// default background.
				String hexColor = "#" + Conf.NATIVE_TAB_BACKGROUND_COLOR;
				try {
					tab.setBackgroundColor(Color.parseColor(hexColor));
				} catch (Exception e) {
					e.getLocalizedMessage();
				}
				
				Intent  intent = new Intent().setClass(this, WebActivity.class);
				// Each tab's WebActivity receives its 0-based position as "tab_index".
				intent.putExtra("tab_index",i);
				TabHost.TabSpec tabSpec = _tabHost.
								newTabSpec(tabTag).
								setIndicator(tab).
								setContent(intent);
				if(tabSpec == null) {
					_sys.log(">>>>>>>  spec is null");
				}
				_tabHost.addTab(tabSpec);
				_tabArr.add(tab);
			}
			
			_currentTab = "0";
			// Keeps _currentTab in step with the selection.
			_tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
				@Override
				public void onTabChanged(String tabId) {
					_currentTab = tabId;
					_sys.log(">>>>>>>  OnTabChanged " + tabId);
				}
			});
			
			int tabCount = _tabHost.getTabWidget().getChildCount();
			for(i=0;i<tabCount;i++) {
				// Returns false so the TabHost still handles the tap. The listener runs before the
				// tab switch, so _currentTab still names the previously selected tab when it is
				// compared.
				_tabHost.getTabWidget().getChildAt(i).setOnTouchListener(new OnTouchListener() {
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						if(event.getAction() == MotionEvent.ACTION_UP) {
							_sys.log(">>>>>>>  onTouch " + v.getTag());
						}
						if(Conf.isTabTapReload && event.getAction() == MotionEvent.ACTION_UP) {
							WebActivity wactivity;
							String tag = (String)v.getTag();
							// Tapping the tab already shown calls loadTop on it.
							if(_currentTab.equals(tag)) {
								Activity current = getCurrentActivity();
								if(current instanceof WebActivity) {
									wactivity = (WebActivity)current;
									wactivity.loadTop();
								}
							} else {
								// Tapping another tab calls loadTop on that tab first, but only if
								// its auto-reload flag is set and isLoad() is true. Example:
								// tabReload[2] is true and the user on "0" taps "2", so tab 2
								// reloads and then becomes current.
								try {
									int no = Integer.parseInt(tag);
									if(Conf.tabReload[no] == true) {
										wactivity = MainActivity.this.getTabActivity(no);
										if(wactivity.isLoad()) {
											_sys.log(">>>>>>>  auto reload " + tag);
											wactivity.loadTop();
										}
									}
								} catch(Exception e) {
									_sys.log(e.toString());
								}
							}
						}
						return false;
					}
				});
			}
			
			//バッジ作成（タブごとに一個）
			try {
				// Removes the previous badge layer and resets both lists so that a repeated
				// initMain does not stack duplicate badges.
				if(_badgeBase != null) {
					_rootLayout.removeView(_badgeBase);
					_badgeBase.removeAllViews();
				}
				if(_tabBadgeBgArr != null) {
					_tabBadgeBgArr.clear();
				}
				if(_tabBadgeNumArr != null) {
					_tabBadgeNumArr.clear();
				}
			} catch(Exception e) {
				e.printStackTrace();
			}
			_tabBadgeBgArr = new ArrayList<ImageView>();
			_tabBadgeNumArr = new ArrayList<TextView>();
			// Badges live on their own full-screen layer in _rootLayout, above the tab widget, and
			// are positioned in the 320-wide base coordinates.
			_badgeBase = new RelativeLayout(this);
			_rootLayout.addView(_badgeBase, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));

			ImageView imageView;
			TextView  textView;
			
			for(i=0;i<tabCount;i++) {
				imageView = new ImageView(this);
				imageView.setScaleType(ScaleType.CENTER_CROP);
				//badge bg 画像ロード
				Bitmap bitmap = null;
				try
				{
					File f = new File(_self.getFilesDir().toString() + "/contents/web/" + folder + "/"+ "tab_badge_bg.png");
					FileInputStream in = new FileInputStream(f);
					bitmap = BitmapFactory.decodeStream(in);
					in.close();
					imageView.setImageBitmap(bitmap);
				}
				catch (Exception e)
				{
					_sys.log(">>>>>>>>>>>>>>>" + e.toString());
				}
				// Places a 20-unit badge 4 units in from the right edge of tab i. With 4 tabs: tab
				// 0 at 80 - 24 = 56, tab 3 at 320 - 24 = 296. Integer division applies, so 3 tabs
				// give a width of 106 and tab 0 at 82.
				final float base_x = ((320/Conf.tabCount) * (i+1) - 20 - 4);
				final float base_y = 2;
				if(Conf.tabPosition.equals("top")) {
					_badgeBase.addView(imageView, _sys.createParam(base_x, base_y, 20, 20));
				} else {
					// For bottom tabs the badge moves down by baseH - tabHeight, so it sits 2
					// units below the top of the tab bar.
					_badgeBase.addView(imageView, _sys.createParam(base_x, base_y + (_sys.baseH - Conf.tabHeight), 20, 20));
				}
				imageView.setVisibility(View.GONE);
				_tabBadgeBgArr.add(imageView);

				//数字
				textView = CommonLib.makeTextView(this, "88", _sys.f(12), Color.WHITE, Gravity.CENTER);
				textView.setGravity(Gravity.CENTER);
				if(Conf.tabPosition.equals("top")) {
					_badgeBase.addView(textView, _sys.createParam(base_x, base_y, 20, 20));
				} else {
					_badgeBase.addView(textView, _sys.createParam(base_x, base_y + (_sys.baseH - Conf.tabHeight), 20, 20));
				}
				textView.setVisibility(View.GONE);
				
				_tabBadgeNumArr.add(textView);
			}
		}

		// Only activities whose isCreate is true are re-initialised; tabs not yet created are
		// skipped.
		int tabWidgetCount = _tabHost.getTabWidget().getChildCount();
		
		_sys.log(">>>getChildCount : " + tabWidgetCount);
		
		if(tabWidgetCount > 0) {
			for(i=0;i<tabWidgetCount;i++) {
				try {
					webActivity = getTabActivity(i);
					if(webActivity.isCreate) {
						webActivity.initView();
					}
				}catch(Exception e) {
					_sys.log(">>>>>>>>>>>>>>>" + e.toString());
				}
			}
		}
		
		if(_badgeBase != null) {
	  	    _badgeBase.bringToFront();
		}
		
		// Raised last so the progress overlay covers both the tabs and the badges.
		_progressBase.bringToFront();
		
		
		return;
	}
	
	
	/**
	 * Notifies every tab through sendPause, then pauses each playing BGM track and records which
	 * ones it paused.
	 */
	@Override
	public void onPause() {
		_isMainActive = false;
		super.onPause();
		
		if(_sys != null) {
			_sys.log("Main onPause ");
		}
		
		int i;
		
		if(_tabHost != null) {
			int count = _tabHost.getTabWidget().getChildCount();
			if(count > 0) {
				for(i=0;i<count;i++) {
					try {
						WebActivity Activity = getTabActivity(i);
						Activity.sendPause();
					}catch(Exception e) {
						e.printStackTrace();
					}
				}
			}
		}

		// Each flag is cleared first, so only tracks playing at this moment are marked for
		// onResume to restart.
		for (i=0; i<4; i++) {
			_bgmPaused[i] = false;
			
			try {
				String trackKey = "track" + i;
				if (_bgmTrack != null) {
					MediaPlayer mediaPlayer = _bgmTrack.get(trackKey);
					if (mediaPlayer != null && mediaPlayer.isPlaying()) {
						mediaPlayer.pause();
						_bgmPaused[i] = true;
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Reapplies the system UI flags, restarts the BGM tracks paused by onPause, and notifies every
	 * tab through sendResume.
	 */
	@Override
	public void onResume() {
		_isMainActive = true;
		super.onResume();
		if(_sys != null) {
			_sys.log("Main onResume ");
		}

		// The system UI flags are reapplied on every resume, not only at startup.
		setupSystemUiVisibility();
		
		// A flag can be true only if _bgmTrack existed when onPause ran. All flags are cleared
		// afterwards, so each pause is resumed once.
		for (int i=0; i<4; i++) {
			if (_bgmPaused[i]) {
				try {
					String trackKey = "track" + i;
					MediaPlayer mediaPlayer = _bgmTrack.get(trackKey);
					if (mediaPlayer != null) {
						mediaPlayer.start();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			_bgmPaused[i] = false;
		}
		
		if(_tabHost != null) {
			int count = _tabHost.getTabWidget().getChildCount();
			if(count > 0) {
				for(int i=0;i<count;i++) {
					try {
						WebActivity Activity = getTabActivity(i);
						Activity.sendResume();
					}catch(Exception e) {
						e.printStackTrace();
					}
				}
			}
		}
	}
	
	/**
	 * Handles two independent parts of the same intent. The data URI's "url" query parameter opens
	 * in tab 0. A notification url either opens externally (launch_browser=yes) or in tab 0. Both
	 * paths require the whitelist to allow the target at launch-URL scope.
	 */
	@Override
	public void onNewIntent(Intent intent) {
		if(_sys != null) {
			_sys.log("Main onNewIntent");
		}
		
		// The URI is stored first. If tab 0 does not exist yet, it stays in _sys.scheme for
		// loadData to replay.
		try {
			String scheme = intent.getDataString();
			if (_sys != null) {
				_sys.log("onNewIntent scheme >> "+scheme);
			}
			if (scheme != null) {
				_sys.scheme = scheme;
				
				WebActivity wactivity = getTabActivity(0);
				if (wactivity != null) {
					if (_sys != null) {
						_sys.log("onNewIntent scheme open !!!");
					}
					Uri schemeUri = null;
					Uri uri = Uri.parse(scheme);
					String url = null;
					// Uri.getQueryParameter throws UnsupportedOperationException for opaque URIs
					// such as "mailto:x", which leaves url null.
					try{
						url = uri.getQueryParameter("url");
					} catch(UnsupportedOperationException e) {
						e.printStackTrace();
					} catch(NullPointerException e) {
						e.printStackTrace();
					}
					// A "local" url is mapped to a file under files/contents/web and keeps its
					// original query and fragment. An http(s) url is used as is. Any other scheme
					// leaves schemeUri null and nothing opens.
					if(url != null) {
						Uri openUri = Uri.parse(url);
						String openScheme = openUri.getScheme();
						if ("local".equalsIgnoreCase(openScheme)) {
					    	File yourFile = new File(_self.getFilesDir(), "/contents/web/" + UrlUtils.getLocalPath(openUri));
					    	String openQuery = openUri.getQuery();
					    	String openFragment = openUri.getFragment();
			    			Uri.Builder builder = Uri.fromFile(yourFile).buildUpon();
			    			if (openQuery != null) {
			    				builder.encodedQuery(openQuery);
			    			}
			    			if (openFragment != null) {
			    				builder.encodedFragment(openFragment);
			    			}
							schemeUri = builder.build();
						} else if (UrlUtils.isHttpScheme(openScheme)) {
					    	schemeUri = openUri;
						}
						if(schemeUri != null) {
							Whitelist whitelist = Whitelist.getSharedInstance();
							String urlString = schemeUri.toString();
							if (whitelist.isAllowedUrl(urlString, Whitelist.WhitelistScope.SCOPE_LAUNCH_URL)) {
								tabSelect(0);
								wactivity.openUrl(schemeUri.toString());
							}
						}
					}
					// Cleared even when no url was found or the whitelist refused it, so the same
					// URI is not replayed later.
					_sys.scheme = null;
				}
			}
		} catch(Exception e) {
			e.printStackTrace();
		}

		// A url without launch_browser=yes opens in tab 0 only when the whitelist allows it.
		try {
			String start_param = intent.getStringExtra("start_param");
			if ("FromNotification".equals(start_param)) {
				String url = intent.getStringExtra("url");
				if (url != null) {
					Uri uri = Uri.parse(url);
					String launch_browser = uri.getQueryParameter("launch_browser");
					if ("yes".equalsIgnoreCase(launch_browser)) {
						intent.removeExtra("url");
						intent.removeExtra("start_param");
						setIntent(intent);
						Intent in = new Intent(Intent.ACTION_VIEW, uri);
						in.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						startActivity(in);
					} else {
						WebActivity wactivity = getTabActivity(0);
						if (wactivity != null && Whitelist.getSharedInstance().isAllowedUrl(url, Whitelist.WhitelistScope.SCOPE_LAUNCH_URL)) {
							tabSelect(0);
							wactivity.openUrl(url);
						}
					}
				}
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
	}



	/**
	 * Refreshes the status-bar height and display metrics, forwards the change to the current
	 * tab's WebActivity, and re-centres the progress bar. A current activity that is not a
	 * WebActivity causes a ClassCastException, which is caught.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
	    super.onConfigurationChanged(newConfig);
	    		
		// statusbar
		_sys.statusBarHSave = _sys.getStatusBarHeight(getWindow());
		_sys.statusBarH = _sys.statusBarHSave;

		DisplayMetrics outMetrics = new DisplayMetrics();
	    getWindowManager().getDefaultDisplay().getMetrics(outMetrics);
	    _sys.initDisplayMetrics(outMetrics);

		try {
			WebActivity wactivity = (WebActivity)getCurrentActivity();
			wactivity.onConfigurationChanged(newConfig);
		}catch(Exception e) {
			e.printStackTrace();
		}
		

		try {
			// Uses the same placement formula as initView, so the bar stays centred after
			// rotation.
			_progressBase.updateViewLayout(_progressBar,
					_sys.createParam((_sys.baseW - 260.0f) / 2.0f,
							((_sys.baseH - 15.0f) / 2.0f) + 20.0f, 260.0f, 15.0f));
		} catch(Exception e) {
			e.printStackTrace();
		}
    }
	
	/**
	 * Callable from any thread: the view changes are posted to the main-thread handler. A null or
	 * empty text clears the label.
	 */
	public void startProgress(final String text) {
		_handler.post(new Runnable() {
			@Override
			public void run() {
				if (text != null && text.length() > 0) {
					_progressText.setText(text);
				} else {
					_progressText.setText("");
				}
				_progressBase.setVisibility(View.VISIBLE);
			}
		});
	}

	public void stopProgress() {
		_handler.post(new Runnable() {
			@Override
			public void run() {
				_progressBase.setVisibility(View.GONE);
			}
		});
	}
	
	/**
	 * Progress value and maximum are applied on the UI thread through the handler, like
	 * startProgress.
	 */
	public void setProgressValue(final int value) {
		_handler.post(new Runnable() {
			@Override
			public void run() {
				_progressBar.setProgress(value);
			}
		});
	}
	
	public void setProgressMax(final int value) {
		_handler.post(new Runnable() {
			@Override
			public void run() {
				_progressBar.setMax(value);
			}
		});
	}
	
	/**
	 * Builds the decor-view flags from Conf. For example, full screen, a hidden navigation bar and
	 * keep-immersive give FULLSCREEN | HIDE_NAVIGATION | IMMERSIVE_STICKY. Below Jelly Bean it
	 * does nothing; loadConfig sets the window's full-screen flag for those versions.
	 */
	@TargetApi(Build.VERSION_CODES.KITKAT)
	private void setupSystemUiVisibility() {
	    // UI Visibility
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
		    View decorView = this.getWindow().getDecorView();
			int uiVisibility = 0;
		    
	        // statusBarH is 0 while full screen and the saved height otherwise.
	        if (Conf.IS_FULL_SCREEN) {
	        	uiVisibility |= View.SYSTEM_UI_FLAG_FULLSCREEN;
	        	_sys.statusBarH = 0;
	        } else {
	        	_sys.statusBarH = _sys.statusBarHSave;
	        }

	        if (Conf.IS_HIDE_SYSTEM_UI_NAVIGATION_BAR) {
            	uiVisibility |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
	        }
	        
	        // From KitKat on, one of the immersive modes is always added: sticky when the config
	        // asks to keep immersive, plain otherwise.
	        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
	            if (Conf.IS_SYSTEM_UI_KEEP_IMMERSIVE) {
		        	uiVisibility |= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
	            } else {
		        	uiVisibility |= View.SYSTEM_UI_FLAG_IMMERSIVE;
	            }
			}
	        decorView.setSystemUiVisibility(uiVisibility);
		}
	}

	
	/**
	 * Resets Conf defaults, loads the whitelist and parses applican-config.xml into Conf. It then
	 * derives APP_MODE, prepares the slide-menu list, applies the full-screen setting, refreshes
	 * metrics and starts analytics. The file is parsed only when it exists and the
	 * contents_version preference is non-empty; otherwise the defaults set here remain.
	 */
	public void loadConfig() {


		// 事前ローカルフィールド初期化
		Conf.IS_FULL_SCREEN = false;
		Conf.IS_ORIENTATION_PORTRAIT = true;		// 縦向き
		Conf.IS_ORIENTATION_LANDSCAPE = false;		// 横向き
    	Conf.IS_HIDE_SYSTEM_UI_NAVIGATION_BAR = false;
    	Conf.IS_SYSTEM_UI_KEEP_IMMERSIVE = false;
    	Whitelist.getSharedInstance().load(this, _self.getFilesDir());
		
		// 追加関連

		_sys.clearGA();
		boolean isGA = false;
		String GACode = "";
		// Default analytics dispatch period. Only a positive integer from the config replaces it.
		int dispatchPeriod = 1800;

		XmlPullParser xml = Xml.newPullParser();
		String startTag = "";
		String propertyName = "";

		String NATIVE_SLIDE_MENU_DEFAULT_IMAGES_STR = "";
		String NATIVE_SLIDE_MENU_DEFAULT_URLS_STR = "";
		int DEFNATIVE_SLIDE_MENU_DEFAULT_COUNT = 0;
		
		Conf.WEBVIEW_USER_AGENT = null;
		Conf.isHardwareBack = true;
		Conf.MEDIA_PLAYBACK_REQUIRES_USER_ACTION = true;
		
		File confFile = new File(_self.getFilesDir().toString()+"/contents/web/applican-config.xml");
		
		String contents_version = CommonLib.loadPreferences(_self, "contents_version");
		
		// The tab and slide-menu defaults below are reset only when a config file will be parsed.
		if(confFile.exists() && contents_version != null && contents_version.length() > 0) {
			FileReader reader = null;
			try {
				// Auto-reload flags are cleared here; the NATIVE_TAB_AUTO_RELOADn properties can
				// only set them back to true.
				Conf.isTabBar = false;
				Conf.tabHeight  = 50;
				Conf.isTabTapReload = true;
				for(int tab = 0;tab<Conf.tabReload.length;tab++) {
					Conf.tabReload[tab] = false;
				}
				Conf.tabDefaultUrl   = null;
				Conf.isSlideMenu = false;
				Conf.slideMenuPosition = "top";
				Conf.slideMenuWidth = 80;
				Conf.slideMenuHeight  = 40;
				Conf.slideMenuInfo = new JSONArray();
				Conf.slideMenuInfoOrg = new JSONArray();
				Conf.isSlideMenuDefaultReset = false;

				reader = new FileReader(confFile);
				xml.setInput(reader);
				
				int eventType = xml.getEventType();
				// The same parsing model as ReadConfigXMLEntry, but values keep their case, and
				// boolean properties are compared case-insensitively.
				while(eventType != XmlPullParser.END_DOCUMENT) {
					switch (eventType) {
					case XmlPullParser.START_TAG:
						startTag = xml.getName().trim().toLowerCase();
						propertyName = "";
						if(xml.getAttributeCount() > 0) {
							propertyName = xml.getAttributeValue(0).trim().toUpperCase();
						}
						break;
	
					case XmlPullParser.TEXT:
						// Whitespace-only text nodes end up empty here and are skipped.
						String value = xml.getText().trim();
						if(value.length() == 0) break;
						
						if(startTag.equals("property")) {
							// Property names are matched against the first attribute, uppercased,
							// so name="native_tab_bar" matches too.
							switch(propertyName) {
								case "NATIVE_TAB_BAR":
									Conf.isTabBar = value.equalsIgnoreCase("true");
									break;
									
								case "NATIVE_TAB_COUNT":
									try {
										int tab = Integer.parseInt(value);
										// Only an upper bound is enforced: a larger count is
										// capped at MAX_NATIVE_TABS_ALLOWED.
										if(tab > Conf.MAX_NATIVE_TABS_ALLOWED) tab = Conf.MAX_NATIVE_TABS_ALLOWED;
										Conf.tabCount = tab;
									} catch(Exception e) {
										e.printStackTrace();
									}
									break;
									
								case "NATIVE_TAB_URL1":
									Conf.tabUrl[0] = xml.getText().trim();
									break;
									
								case "NATIVE_TAB_URL2":
									Conf.tabUrl[1] = xml.getText().trim();
									break;
									
								case "NATIVE_TAB_URL3":
									Conf.tabUrl[2] = xml.getText().trim();
									break;
									
								case "NATIVE_TAB_URL4":
									Conf.tabUrl[3] = xml.getText().trim();
									break;
									
								case "NATIVE_TAB_URL5":
									Conf.tabUrl[4] = xml.getText().trim();
									break;
									
								case "NATIVE_TAB_DEFAULT_URL":
									Conf.tabDefaultUrl = xml.getText().trim();
									break;
									
								case "NATIVE_TAB_POSITION":
									Conf.tabPosition = xml.getText().trim().toLowerCase();
									break;
									
								case "NATIVE_TAB_HEIGHT":
									try {
										Conf.tabHeight = Integer.parseInt(value);
									} catch(Exception e) {
										e.printStackTrace();
									}
									break;

								case "NATIVE_TAB_TAP_RELOAD":
									// Tap reload defaults to on; only the value "false" turns it
									// off. The hardware-back property below works the same way.
									Conf.isTabTapReload = !value.equalsIgnoreCase("false");
									break;

								case "NATIVE_TAB_AUTO_RELOAD1":
									// NATIVE_TAB_AUTO_RELOAD1 to 5 map to indexes 0 to 4, matching
									// tabUrl and the tab tags.
									if(value.equalsIgnoreCase("true")) Conf.tabReload[0] = true;
									break;

								case "NATIVE_TAB_AUTO_RELOAD2":
									if(value.equalsIgnoreCase("true")) Conf.tabReload[1] = true;
									break;

								case "NATIVE_TAB_AUTO_RELOAD3":
									if(value.equalsIgnoreCase("true")) Conf.tabReload[2] = true;
									break;

								case "NATIVE_TAB_AUTO_RELOAD4":
									if(value.equalsIgnoreCase("true")) Conf.tabReload[3] = true;
									break;
									
								case "NATIVE_TAB_AUTO_RELOAD5":
									if(value.equalsIgnoreCase("true")) Conf.tabReload[4] = true;
									break;
									
								case "STATUS_BAR":
									// STATUS_BAR names visibility, so "true" means not full screen
									// and any other value means full screen.
									Conf.IS_FULL_SCREEN = !(value.equalsIgnoreCase("true"));
									break;
									
								case "SCREEN_ORIENTATION_PORTRAIT":
									Conf.IS_ORIENTATION_PORTRAIT = value.equalsIgnoreCase("true");
									break;
									
								case "SCREEN_ORIENTATION_LANDSCAPE":
									Conf.IS_ORIENTATION_LANDSCAPE = value.equalsIgnoreCase("true");
									break;
									
								// GA
								case "GOOGLE_ANALYTICS_TRACKING":
									isGA = value.equalsIgnoreCase("true");
									break;
									
								case "GOOGLE_ANALYTICS_TRACKING_ID":
									GACode = xml.getText().trim();
									break;
									
								case "GOOGLE_ANALYTICS_DISPATCH_PERIOD":
									try {
										int period = Integer.parseInt(value.trim());
										if(period > 0) {
											dispatchPeriod = period;
										}
									} catch(Exception e) {
										e.printStackTrace();
									}
									break;
									
								//SlideMenu
								case "NATIVE_SLIDE_MENU":
									Conf.isSlideMenu = value.equalsIgnoreCase("true");
									break;
									
								case "NATIVE_SLIDE_MENU_DEFAULT_RESET":
									Conf.isSlideMenuDefaultReset = value.equalsIgnoreCase("true");
									break;
									
								case "NATIVE_SLIDE_MENU_POSITION":
									Conf.slideMenuPosition = xml.getText().trim().toLowerCase();
									break;
									
								case "NATIVE_SLIDE_MENU_WIDTH":
									try {
										Conf.slideMenuWidth = Integer.parseInt(value);
									} catch(Exception e) {
										e.printStackTrace();
									}
									break;
									
								case "NATIVE_SLIDE_MENU_HEIGHT":
									try {
										Conf.slideMenuHeight = Integer.parseInt(value);
									} catch(Exception e) {
										e.printStackTrace();
									}
									break;
									
								case "NATIVE_SLIDE_MENU_DEFAULT_COUNT":
									try {
										DEFNATIVE_SLIDE_MENU_DEFAULT_COUNT   = Integer.parseInt(value);
									} catch(Exception e) {
										e.printStackTrace();
									}
									break;
									
								case "NATIVE_SLIDE_MENU_DEFAULT_IMAGES":
									NATIVE_SLIDE_MENU_DEFAULT_IMAGES_STR = xml.getText().trim();
									break;
									
								case "NATIVE_SLIDE_MENU_DEFAULT_URLS":
									NATIVE_SLIDE_MENU_DEFAULT_URLS_STR = xml.getText().trim();
									break;
										
								case "WEBVIEW_USER_AGENT":
									Conf.WEBVIEW_USER_AGENT = xml.getText().trim();
									break;

								case "WEBVIEW_HARDWARE_BACK_BUTTON":
									Conf.isHardwareBack = !value.equalsIgnoreCase("false");
									_sys.log("isHardwareBack " + Conf.isHardwareBack);
									break;

								// This only ever sets the flag to true; loadConfig never resets it
								// to false.
								case "STATUS_BAR_OVERLAY":
									if(value.equalsIgnoreCase("true")) {
										Conf.STATUS_BAR_OVERLAY = true;
									}
									break;
									
								// Recognised but ignored.
								case "STATUS_BAR_STYLE":
									break;


								// 追加設定項目

								case "SYSTEM_UI_NAVIGATION_BAR":
									// "true" keeps the navigation bar; any other value hides it.
									Conf.IS_HIDE_SYSTEM_UI_NAVIGATION_BAR = !value.equalsIgnoreCase("true");
									break;
									
								case "SYSTEM_UI_KEEP_IMMERSIVE":
									Conf.IS_SYSTEM_UI_KEEP_IMMERSIVE = value.equalsIgnoreCase("true");
									break;
									
								case "MEDIA_PLAYBACK_REQUIRES_USER_ACTION":
									Conf.MEDIA_PLAYBACK_REQUIRES_USER_ACTION = value.equalsIgnoreCase("true");
									break;
									
								case "NATIVE_TAB_BACKGROUND_COLOR":
									value = xml.getText().trim();
									// Accepts 1 to 6 hex digits without '#', for example "1a2b3c".
									// Values such as "#1a2b3c" or "FF1a2b3c" are rejected and the
									// previous color is kept.
									if(value.matches("[0-9A-Fa-f]+") && value.length() <= 6){
										Conf.NATIVE_TAB_BACKGROUND_COLOR = value;
									}
									break;
							}
						} else if(startTag.equals("service")) {
							// Stores the service text with its original case; ReadConfigXMLEntry
							// stores the lowercased form.
							getSharedPreferences("USER_SETTING", MODE_PRIVATE).edit().putString("service", value).apply();
						}
						break;
					}
					eventType = xml.next();
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (reader != null) try { reader.close(); } catch (IOException ignore) {}
			}
		}
		
		// Tab mode forces portrait only and turns the slide menu off, whatever the config says.
		if(Conf.isTabBar) {
			Conf.APP_MODE = "tab";
			Conf.IS_ORIENTATION_PORTRAIT = true;
			Conf.IS_ORIENTATION_LANDSCAPE = false;
			Conf.isSlideMenu = false;

		} else {
			Conf.APP_MODE = "demo";
		}
		
		// SlideMenu読み込み
		if(Conf.isSlideMenu) {
			boolean isLoadList = true;
			String  listSrc = CommonLib.loadPreferences(this, "slideMenuInfo");
			if(listSrc != null && listSrc.length() > 0) {
				try {
					Conf.slideMenuInfo = new JSONArray(listSrc);
				} catch(Exception e) {
					e.printStackTrace();
				}
			}
			if(Conf.slideMenuInfo == null || Conf.slideMenuInfo.length() < 1) {
				Conf.slideMenuInfo = new JSONArray();
				isLoadList = false;
			}

			// 初期スライドメニュー候補読み込み

			try {
				// Defaults are paired by index up to the configured count, and an index missing
				// either an image or a URL is skipped. Example: a count of 3, images "a.png,b.png"
				// and three URLs give two entries.
				String[] images_arr = NATIVE_SLIDE_MENU_DEFAULT_IMAGES_STR.split(",");
				String[] urls_arr = NATIVE_SLIDE_MENU_DEFAULT_URLS_STR.split(",");
				
				int max = DEFNATIVE_SLIDE_MENU_DEFAULT_COUNT;
				for(int i=0;i<max;i++) {
					if(images_arr.length > i && urls_arr.length > i) {
						JSONObject obj = new JSONObject();
				    	obj.put("image", images_arr[i]);
				    	obj.put("url",   urls_arr[i]);
				    	
				    	Conf.slideMenuInfoOrg.put(obj);
				    	
				    	if(isLoadList == false) {
				    		Conf.slideMenuInfo.put(obj);
				    	}
					}
				}
				
				if(isLoadList == false) {
					CommonLib.savePreferences(this, "slideMenuInfo", Conf.slideMenuInfoOrg.toString());
				}
			}catch(Exception e) {
				_sys.log(e.toString());
			}
			
			contents_version = CommonLib.loadPreferences(_self, "contents_version");
			_sys.log("load version 5 : "+contents_version);
			// Replaces the user's list with the defaults when the stored reset version differs
			// from the current contents_version. When no version has been stored yet, no reset
			// happens.
			if(Conf.isSlideMenuDefaultReset) {
				try {
					String slideMenuDefaultResetVersion = CommonLib.loadPreferences(_self, "slideMenuDefaultResetVersion");
					if(slideMenuDefaultResetVersion != null && slideMenuDefaultResetVersion.length() > 0) {
						if(slideMenuDefaultResetVersion.equals(contents_version) == false) {
							_sys.log(">>>>>>>>SlideMenuDefaultReset!!!");
							Conf.slideMenuInfo = new JSONArray(Conf.slideMenuInfoOrg.toString());
							CommonLib.savePreferences(this, "slideMenuInfo", Conf.slideMenuInfoOrg.toString());
						}
					}
				}catch(Exception e) {
					_sys.log(e.toString());
				}
			}
			// Recorded on every run with the slide menu enabled, so a reset happens once per
			// content-version change.
			CommonLib.savePreferences(this, "slideMenuDefaultResetVersion", contents_version);
		}
		
		// ViewのFullScreen設定

        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
	        if (Conf.IS_FULL_SCREEN) {
		        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		        _sys.statusBarH = 0;
	        } else {
		        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		        _sys.statusBarH = _sys.statusBarHSave;
	        }
        }

		setupSystemUiVisibility();

		DisplayMetrics outMetrics = new DisplayMetrics();
	    getWindowManager().getDefaultDisplay().getMetrics(outMetrics);
	    _sys.initDisplayMetrics(outMetrics);

		// Analytics starts only when tracking was enabled in the parsed config.
		if (isGA) {
			_sys.initGA(GACode, dispatchPeriod);
		}
	}


	/**
	 * Shows the network-error panel on the UI thread and brings it above the other root children.
	 */
	public void showDownloadError() {
		_handler.post(new Runnable() {
			@Override
			public void run() {
				_downloadErrorBase.setVisibility(View.VISIBLE);
				_rootLayout.bringChildToFront(_downloadErrorBase);
			}
		});
	}
	
	boolean _isShowError = false;
	/**
	 * At most one dialog at a time: the flag is set on the calling thread before posting, and
	 * calls made while it is set are dropped. Pressing OK or cancelling clears it.
	 */
	public void showErrorDialog(final String title, final String message) {
		if (_isShowError) {
			return;
		}
		_isShowError = true;
		_handler.post(new Runnable() {
			@Override
			public void run() {
				AlertDialog.Builder alertDialog = new AlertDialog.Builder(_self);
			 
				alertDialog.setTitle(title);
				alertDialog.setMessage(message);
				alertDialog.setPositiveButton("OK",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								_isShowError = false;
								return;
							}
						}
					);
				// The back button closes the dialog without OK.
				alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						_isShowError = false;
					}
				});
				alertDialog.show();
			}
		});
	}

	 /**
	  * Handles three request codes. WEB_VIEW closes the app in demo mode. DEBUG switches to the
	  * chosen project or closes the app when cancelled. PURCHASE sends the billing result to the
	  * page that started it.
	  */
	 @Override
	 protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		 super.onActivityResult(requestCode, resultCode, data);
		 if(requestCode == REQUEST_CODE_WEB_VIEW) {
			if(Conf.APP_MODE.equals("demo")) {
				finish();
			}
		 } else if(requestCode == REQUEST_CODE_DEBUG) {
				// After a project is picked, contents_version is blanked and the contents folder
				// deleted. As a result, the loadConfig call below finds no recorded content and
				// applies its defaults before the tabs are rebuilt and reloaded.
				if (resultCode == Activity.RESULT_OK) {
					Bundle ext = data.getExtras();
					if(ext != null) {
						_debugSelectId = ext.getString("projectId");
					}
					_debugSelectName = ext != null ? ext.getString("projectName") : null;
					String preferences_key = "contents_version";
					CommonLib.savePreferences(_self, preferences_key, "");
					try {
						CommonLib.deleteFile(new File(_self.getFilesDir().toString()+"/contents/web/"));
					} catch (Exception e) {
						_sys.log(e.getMessage());
					}
					
					// The back-projects layer is shown as soon as a project has been picked.
					_backProjectsBase.setVisibility(View.VISIBLE);
					
					loadConfig();
					initMain();
					initLoad();
				} else {
					_sys.log("cancel");
					finish();
				}				
			} else if(requestCode == REQUEST_CODE_PURCHASE) {
				_sys.log(">>>REQUEST_CODE_PURCHASE");
				int responseCode = data.getIntExtra("RESPONSE_CODE", 0);
				String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
				if(resultCode != RESULT_OK || responseCode != 0 || purchaseData == null) {
					_sys.log(">>>>>>>cancel");
					// Each reply clears _purchaseCallWeb, so a purchase is answered once.
					if(resultCode == RESULT_CANCELED) {
						if(_purchaseCallWeb != null) {
							String strJs = "javascript:applican.purchase._makePurchaseError({code:" + PurchaseError.CANCELED + ",message:'CANCELED'});";
							_purchaseCallWeb.sendResponse(strJs);
							_purchaseCallWeb = null;
						}
					} else {
						if(_purchaseCallWeb != null) {
							String msg = "RESPONSE_CODE:" + responseCode;
							String strJs = "javascript:applican.purchase._makePurchaseError({code:" + PurchaseError.UNKNOWN_ERROR + ",message:'" + WebActivity.esc(msg) + "'});";
							_purchaseCallWeb.sendResponse(strJs);
							_purchaseCallWeb = null;
						}
					}
				} else {
					// The page receives productId, isRestore false, purchaseId (the orderId) and
					// receipt (the purchase token).
					try {
						JSONObject jo = new JSONObject(purchaseData);
						String productId = jo.getString("productId");
						String purchaseId = jo.getString("orderId");
						String purchaseToken = jo.getString("purchaseToken");
						
						JSONObject ret = new JSONObject();
						ret.put("productId", productId);
						ret.put("isRestore", false);
						ret.put("purchaseId", purchaseId);
						ret.put("receipt", purchaseToken);
						ret.put("os", "android");
						// The token is kept so that a later finishPurchase with this purchaseId
						// can consume the purchase.
						_purchaseTokenMap.put(purchaseId, purchaseToken);
						if(_purchaseCallWeb != null) {
							String strJs = "javascript:applican.purchase._makePurchaseSuccess(" + ret.toString() + ");";
							_purchaseCallWeb.sendResponse(strJs);
							_purchaseCallWeb = null;
						}
					} catch(JSONException e) {
						_sys.log("Failed to parse purchase data.");
						e.printStackTrace();
						if(_purchaseCallWeb != null) {
							String strJs = "javascript:applican.purchase._makePurchaseError({code:" + PurchaseError.UNKNOWN_ERROR + ",message:'" + WebActivity.esc(e.toString()) + "'});";
							_purchaseCallWeb.sendResponse(strJs);
							_purchaseCallWeb = null;
						}
					}
				}
			}
	}

	/**
	 * Adds a full-screen image above everything currently in the root layout. Its touch listener
	 * returns true and so consumes every touch, blocking the views beneath until hidePfSplash
	 * removes it.
	 */
	public void showPfSplash(Bitmap bmp) {
    	try {
    	_imgPfSplash = new ImageView(this);
		_imgPfSplash.setImageBitmap(bmp);
		_imgPfSplash.setScaleType(ScaleType.CENTER_CROP);
		// Returning true consumes every touch event.
		_imgPfSplash.setOnTouchListener(new View.OnTouchListener() {
            @Override
    		public boolean onTouch(View v, MotionEvent event) {
            	return true;
       	 	}
        });
	
		_rootLayout.addView(_imgPfSplash, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));

		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Removes the image added by showPfSplash and drops the reference.
	 */
	public void hidePfSplash() {
		try {
			_rootLayout.removeView(_imgPfSplash);
			_imgPfSplash = null;
		} catch(Exception e) {
			e.printStackTrace();
		}
    }
	 
    /**
     * Adds a single "Version" item; choosing it opens VersionActivity.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	menu.add(Menu.NONE, MENU_ID_VERSION, Menu.NONE, "Version");
    	return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) { //追加機能
    	switch (item.getItemId()) {
    	case MENU_ID_VERSION:
    		startActivity(new Intent(_self, VersionActivity.class));
    		break;
    	}
    	return super.onOptionsItemSelected(item);
    }
     
    
    public void openTab(int index, String url) {
    	openTab(index, url, false);
    }

    /**
     * index is 1-based and is used only in tab mode with 1 <= index <= tabCount. The tab is
     * selected first; with ignoreLoadUrl set, nothing is loaded.
     */
    public void openTab(int index, String url, boolean ignoreLoadUrl) {
    	try {
    		if (Conf.APP_MODE.equals("tab")
					&& (index >= 1 && index <= Conf.tabCount)) {
				int tabIndex = index-1;
				tabSelect(tabIndex);
				
				if (ignoreLoadUrl) {
					return;
				}
				
				// Skips loading when the url starts with '?' or when '?' immediately follows the
				// last '/'. Example: "page/?a=1" gives 5 and 5, so nothing loads, while
				// "page/x.html" gives 5 and -1, so it opens. A null url throws and is caught.
				int LASTINDEX = url.lastIndexOf("/")+1;
				int INDEX  = url.indexOf("?");
				if (INDEX != 0 && LASTINDEX != INDEX) {
					WebActivity wactivity = getTabActivity(tabIndex);
					wactivity.openUrl(url);
				}
			}
    	} catch(Exception e) {
    		e.printStackTrace();
    	} 
    }
    
    /**
     * index is 1-based. A num of 0 or less hides the badge; larger values show the number, capped
     * at 99. In demo mode the lists are null, so the exception is caught and logged.
     */
    public void setBadge(int index, int num) {
		_sys.log(">>setBadge " +index + ", " + num);
		try{
		    ImageView badgeBG = _tabBadgeBgArr.get(index-1);
		    TextView  badgeNum  = _tabBadgeNumArr.get(index-1);
		    
		    // Example: num 150 shows "99"; num 0 hides both the background and the number.
		    if(num <= 0) {
		    	badgeBG.setVisibility(View.GONE);
		    	badgeNum.setVisibility(View.GONE);
		    } else {
		    	if (num > 99) {
		    		num = 99;
		    	}
		    	badgeBG.setVisibility(View.VISIBLE);
		    	badgeNum.setVisibility(View.VISIBLE);
		    	badgeNum.setText(""+num);
		    }
		}catch(Exception e) {
			_sys.log(e.toString());
		}
	}
    
    /**
     * Reloads every tab's on/off images and each badge background from the given folder under
     * contents/web, then resizes the tab row. It does nothing unless the tab bar is enabled.
     */
    public void changeTabImage(String folder) {
    	if (Conf.isTabBar == false) {
    		return;
    	}
    	int height,width;
    	int tabWidgetCount = 0;
    	// Unlike initMain, the size here comes from Conf rather than the images' aspect ratio.
    	height = _sys.v2r(Conf.tabHeight);
	    width  = _sys.v2r(320/Conf.tabCount);
    	
    	// Becomes false if any tab or badge image fails to load.
    	boolean allImagesLoaded = true;
		int i;
		for(i=0;i<Conf.tabCount;i++) {

			try
			{
				File f = new File(_self.getFilesDir().toString() + "/contents/web/" + folder + "/"+ "tab_btn_"+(i+1)+"_off.png");
				FileInputStream in = new FileInputStream(f);
				Bitmap bitmap = BitmapFactory.decodeStream(in);
				in.close();
				f = new File(_self.getFilesDir().toString() + "/contents/web/" + folder + "/"+ "tab_btn_"+(i+1)+"_on.png");
				in = new FileInputStream(f);
				Bitmap bitmap_second = BitmapFactory.decodeStream(in);
				in.close();
				
				CustomTabContentView tab = _tabArr.get(i);
				tab.setTabImage(this, bitmap, bitmap_second);
				tab.setSize(width, height);
			} catch (Exception e)
			{
				_sys.log(">>>>>>>>>>>>>>>" + e.toString());
				allImagesLoaded = false;
			}
			
			/** Badge **/
			try
			{
				File f = new File(_self.getFilesDir().toString() + "/contents/web/" + folder + "/"+ "tab_badge_bg.png");
				FileInputStream in = new FileInputStream(f);
				Bitmap bitmap = BitmapFactory.decodeStream(in);
				in.close();
				ImageView img = _tabBadgeBgArr.get(i);
				img.setImageBitmap(bitmap);				
			} catch (Exception e)
			{
				_sys.log(">>>>>>>>>>>>>>>" + e.toString());
				allImagesLoaded = false;
			}
		}
		
		TabWidget tw = (TabWidget)findViewById(android.R.id.tabs);
		tabWidgetCount = tw.getChildCount();
		for(i=0;i<tabWidgetCount;i++) {
			// Every tab view in the widget gets the Conf-derived height.
			tw.getChildTabViewAt(i).getLayoutParams().height = height;
		}
		
		// The folder is remembered for initMain on the next launch only if every image loaded, so
		// a partial set is not saved.
		if(allImagesLoaded) {
			CommonLib.savePreferences(this, "tab_folder_name", folder);
		}
	}
    
    /**
     * Loads each {track, src} entry into a prepared MediaPlayer for that track, releasing any
     * player the track already had. It returns 0 on success, ILLEGAL_TRACK for a track outside 0
     * to 3, or INVALID_DATA for any other failure. Entries before the failing one stay loaded.
     */
    public int loadBGM(JSONArray src_arr, URL baseUrl) {
    	if (_bgmTrack == null) {
			_bgmTrack = new HashMap<String, MediaPlayer>();
    	}
    	try {
    		String trackKey;
    		int track, i;
    		int loadDataNum = src_arr.length();
    		for(i = 0;i < loadDataNum;i++) {
    			JSONObject jo = src_arr.getJSONObject(i);
    			track = jo.getInt("track");
    			trackKey = "track" + track;
    			// The check comes after the track key is built but before anything is released, so
    			// an invalid track leaves the existing players untouched.
    			if(track < 0 || track > 3) {
    				return GameSoundError.ILLEGAL_TRACK;
    			}
    			try {
    				MediaPlayer mediaPlayer = _bgmTrack.get(trackKey);
    				if (mediaPlayer != null) {
    					mediaPlayer.stop();
    					mediaPlayer.reset();
    					mediaPlayer.release();
    					_bgmTrack.remove(trackKey);
    				}
    			} catch (Exception e) {
    				e.printStackTrace();
    			}
    			String srcStr = jo.getString("src");
    			String path = "";
    			// http以外は基準URLから解決し、ローカルパスを取り出す
    			if(srcStr.startsWith("http") == false) {
    				URL bgmUrl = new URL(baseUrl, srcStr);
    				srcStr = bgmUrl.toString();
    				path = bgmUrl.getPath();
    			}
    			_sys.log(srcStr);
    			MediaPlayer mediaPlayer = new MediaPlayer();
    			// A relative src resolved against a file base becomes a file URL and is played
    			// from its path. Example: base file:/x/web/index.html with "bgm/a.mp3" gives the
    			// path /x/web/bgm/a.mp3. Under an http base it stays a URL and is streamed.
    			if (!srcStr.startsWith("http")) {
	    			FileInputStream fis = new FileInputStream(new File(path));
	    			// The caller may close the descriptor as soon as setDataSource returns, so
	    			// closing the stream right away is allowed.
	    			mediaPlayer.setDataSource(fis.getFD());
	    			fis.close();
    			} else {
    				mediaPlayer.setDataSource(srcStr);
    			}
    			
    			// prepare() is synchronous: for a streamed URL it blocks the calling thread until
    			// enough data is buffered.
    			mediaPlayer.prepare();
    			_bgmTrack.put(trackKey, mediaPlayer);
    		}
    	} catch(Exception e) {
    		_sys.log(e.toString());
    		return GameSoundError.INVALID_DATA;
    	}
    	// 成功
    	return 0;
    }
    
    /**
     * Loads each {track, src} entry into the sound pool, replacing that track's previous sample.
     * It then blocks the calling thread until every load has reported back. It returns 0 on
     * success, ILLEGAL_TRACK for a track outside 0 to 11, or INVALID_DATA for a load error or bad
     * data.
     */
    public int loadSE(JSONArray src_arr, URL baseUrl) {
    	if (_seSoundPool == null) {
    		// 12 streams match the 12 effect tracks and the per-track arrays.
    		_seSoundPool = new SoundPool(12, AudioManager.STREAM_MUSIC, 0);
    		_seSoundPool.setOnLoadCompleteListener(new OnLoadCompleteListener() {
				@Override
				public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
					if(status == 0) {
						_sys.log("LoadComplete " + sampleId + "," + status);
					} else {
						_sys.log("LoadError " + sampleId + "," + status);
						_seLoadError++;
					}
					_seLoadCount--;
				}
    		});
    	}
    	if (_seTrack == null) {
			_seTrack = new HashMap<String, Integer>();
    	}
    	// The counters are reset per call, before any load starts, so the listener's callbacks
    	// count only this batch.
    	_seLoadCount = src_arr.length();
    	int loadDataNum = _seLoadCount;
    	_seLoadError = 0;
    	try {
    		String trackKey;
    		int track, i;
    		for(i = 0;i < loadDataNum;i++) {
    			JSONObject jo = src_arr.getJSONObject(i);
    			track = jo.getInt("track");
    			trackKey = "track" + track;
    			// Tracks 0 to 11 index the volume and stream arrays directly, so this check also
    			// keeps those array writes in range.
    			if(track < 0 || track > 11) {
    				return GameSoundError.ILLEGAL_TRACK;
    			}
    			try {
    				Integer seTrack = _seTrack.get(trackKey);
    				if (seTrack != null) {
    					_seSoundPool.unload(seTrack);
    					_seTrack.remove(trackKey);
    				}
    			} catch (Exception e) {
    				e.printStackTrace();
    			}
    			String srcStr = jo.getString("src");
    			if(srcStr.startsWith("http") == false) {
    				URL seUrl = new URL(baseUrl, srcStr);
    				srcStr = seUrl.toString();
    			}
    			if(srcStr.startsWith("file:")) {
    				srcStr = srcStr.replaceAll("file://", "").replaceAll("file:", "");
    			}
    			int seId = _seSoundPool.load(srcStr, 1);
    			_seTrack.put(trackKey, seId);
    			_seVolume[track] = 1.0f;
    			_seStreamId[track] = -1;
    		}

    		// ロード完了待ち
	    	for(i=0;i<2000;i++) {
	    		try {
	    			Thread.sleep(50);
	    		} catch(Exception e) {
	    			e.printStackTrace();
	    		}
    			if(_seLoadError > 0) {
    				return GameSoundError.INVALID_DATA;
    			}
	    		if(_seLoadCount <= 0) {
	    			break;
	    		}
	    	}

			// Covers an error reported between the last poll and the end of the loop.
			if(_seLoadError > 0) {
				return GameSoundError.INVALID_DATA;
			}
    	} catch(Exception e) {
    		_sys.log(e.toString());
    		return GameSoundError.INVALID_DATA;
    	}
    	
    	// 成功
    	return 0;
    }
    
    /**
     * Runs one sound command named by type. Track commands read "track" from opts, and volumes are
     * integers 0 to 100 scaled to 0.0 to 1.0 (50 becomes 0.5). Missing keys, maps not yet loaded
     * or track numbers outside the arrays throw, and the exception is logged and swallowed.
     * Unknown types are ignored.
     */
    public void gameSoundFunc(String type, JSONObject opts) {
    	try {
    		String trackKey;
	    	int track;

    		switch(type) {
				case "playBGM": {
					track = opts.getInt("track");
					trackKey = "track" + track;
					// getBoolean throws when "loop" is absent, so playBGM requires it.
					boolean loop = opts.getBoolean("loop");
					MediaPlayer mediaPlayer = _bgmTrack.get(trackKey);
	    			if (mediaPlayer != null) {
		    			mediaPlayer.setLooping(loop);
		    			mediaPlayer.start();
	    			}
					break;
				}
	
				// Stops by pausing and seeking to 0 instead of calling MediaPlayer.stop, which
				// would require another prepare before playBGM could start the track again.
				case "stopBGM": {
					track = opts.getInt("track");
					trackKey = "track" + track;
					MediaPlayer mediaPlayer = _bgmTrack.get(trackKey);
	    			if (mediaPlayer != null) {
	    				if (mediaPlayer.isPlaying()) {
	    					mediaPlayer.pause();
	    				}
		    			mediaPlayer.seekTo(0);
	    			}
					break;
				}
	
				case "pauseBGM": {
					track = opts.getInt("track");
					trackKey = "track" + track;
					MediaPlayer mediaPlayer = _bgmTrack.get(trackKey);
	    			if (mediaPlayer != null) {
	    				if (mediaPlayer.isPlaying()) {
	    					mediaPlayer.pause();
	    				}
	    			}
					break;
				}
	
				case "setBGMVolume": {
					track = opts.getInt("track");
					trackKey = "track" + track;
					// getInt truncates a fractional volume, so 75.9 becomes 0.75.
					float volume = opts.getInt("volume") / 100.0f;
					MediaPlayer mediaPlayer = _bgmTrack.get(trackKey);
	    			if (mediaPlayer != null) {
	    				mediaPlayer.setVolume(volume, volume);
	    			}
					break;
				}
	
				// Also clears the paused flags so that an onResume following this does not restart
				// the tracks.
				case "stopAllBGM": {
					for (String key : _bgmTrack.keySet()) {
						try {
							MediaPlayer mediaPlayer = _bgmTrack.get(key);
			    			if (mediaPlayer != null) {
			    				if (mediaPlayer.isPlaying()) {
			    					mediaPlayer.pause();
			    				}
				    			mediaPlayer.seekTo(0);
			    			}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					for(int i=0;i<4;i++) {
						_bgmPaused[i] = false;
					}
					break;
				}
	
				// After release the map is emptied, so each track must be loaded again through
				// loadBGM.
				case "releaseAllBGM": {
					for (String key : _bgmTrack.keySet()) {
						try {
							MediaPlayer mediaPlayer = _bgmTrack.get(key);
			    			if (mediaPlayer != null) {
			    				if (mediaPlayer.isPlaying()) {
			    					mediaPlayer.stop();
			    				}
				    			mediaPlayer.reset();
				    			mediaPlayer.release();
			    			}
			    		} catch (Exception e) {
			    			_sys.log(e.toString());
			    		}
					}
					_bgmTrack.clear();
					for(int i=0;i<4;i++) {
						_bgmPaused[i] = false;
					}
					break;
				}
				
				// Plays once (loop 0) at normal rate with this track's stored volume. The new
				// stream ID replaces the old one, so stopSE and setSEVolume affect only the latest
				// play.
				case "playSE": {
					track = opts.getInt("track");
					trackKey = "track" + track;
					Integer seId = _seTrack.get(trackKey);
					if (seId != null) {
						// An out-of-range track throws ArrayIndexOutOfBoundsException here, which
						// the outer catch logs.
						_seStreamId[track] = _seSoundPool.play(seId, _seVolume[track], _seVolume[track], 0, 0, 1.0f);
					}
					break;
				}
	
				case "stopSE": {
	    			track = opts.getInt("track");
	    			trackKey = "track" + track;
	    			Integer seId = _seTrack.get(trackKey);
					if (seId != null) {
						_seSoundPool.stop(_seStreamId[track]);
					}
					break;
				}
	
				// The volume is stored for future plays as well as applied to the stream currently
				// playing.
				case "setSEVolume": {
	    			track = opts.getInt("track");
	    			trackKey = "track" + track;
	    			float volume = opts.getInt("volume") / 100.0f;
	    			_seVolume[track] = volume;
	    			Integer seId = _seTrack.get(trackKey);
					if (seId != null) {
						_seSoundPool.setVolume(_seStreamId[track], volume, volume);
					}
					break;
				}
	
				// Stops the latest stream of every track, including ones still at -1 or never
				// played.
				case "stopAllSE": {
					for (int id: _seStreamId) {
						_seSoundPool.stop(id);
					}
					break;
				}
	
				// Stops every stream, unloads every sample, then releases the pool and nulls it so
				// that the next loadSE creates a fresh one.
				case "releaseAllSE": {
					for (int id: _seStreamId) {
						_seSoundPool.stop(id);
					}
					for (String key : _seTrack.keySet()) {
						try {
							Integer seId = _seTrack.get(key);
							if (seId != null) {
			    				_seSoundPool.unload(seId);
							}
			    		} catch (Exception e) {
			    			e.printStackTrace();
			    		}
					}
					_seTrack.clear();
					_seSoundPool.release();
					_seSoundPool = null;
					break;
				}
	
				default:
					break;
			}
    	} catch(Exception e) {
    		_sys.log(e.toString());
    	}
    }
    
    /**
     * Each request runs on its own thread, so the blocking binder calls to the billing service
     * stay off the UI thread.
     */
    public void purchaseExec(String method, JSONObject options, int callbackId, WebActivity web) {
    	new PurchaseThread(method, options, callbackId, web).start();
    }
    
	/**
	 * Holds one billing request and answers it through web.sendResponse with an applican.purchase
	 * JavaScript callback. All calls use billing API version 3. An unknown method gets no reply.
	 * Any exception, including a null service before binding completes, becomes an error callback
	 * with UNKNOWN_ERROR and the escaped exception text.
	 */
	public class PurchaseThread extends Thread {
		String method;
		JSONObject options;
		int callbackId;
		WebActivity web;
		
		PurchaseThread(String method, JSONObject options, int callbackId, WebActivity web) {
			this.method = method;
			this.options = options;
			this.callbackId = callbackId;
			this.web = web;
		}
		 
		@Override
		public void run() {
			_sys.log(">>>>>" + method);
			switch(method) {
				case "getProducts": {
					try {
						JSONArray idArr = options.getJSONArray("productIds");
						String productType = options.getString("productType");
						ArrayList<String> productIds = new ArrayList<String>();
						for(int i=0,cnt=idArr.length();i<cnt;i++) {
							productIds.add(idArr.getString(i));
						}
						
				        Bundle querySkus = new Bundle();
				        querySkus.putStringArrayList("ITEM_ID_LIST", productIds);
				        // The product type from options, such as in-app items or subscriptions, is
				        // passed through unchanged.
				        Bundle skuDetails = mService.getSkuDetails(3, getPackageName(), productType, querySkus);
						int response = skuDetails.getInt("RESPONSE_CODE");
						JSONArray pArr = new JSONArray();
						// A non-zero response code still produces a success callback, but with an
						// empty array.
						if(response == 0) {
							ArrayList<String> resList = skuDetails.getStringArrayList("DETAILS_LIST");
							if(resList != null) {
								for(String thisResponse : resList) {
									JSONObject object = new JSONObject(thisResponse);
									String productId = object.getString("productId");
									String price = object.getString("price");
									String name = object.getString("title");
									String desc = object.getString("description");
									_sys.log("productId " + productId + ", price " + price + ">>" + object.toString());
									JSONObject pObj = new JSONObject();
									pObj.put("productId", productId);
									pObj.put("price", price);
									pObj.put("name", name);
									pObj.put("description", desc);
									pObj.put("os", "android");
									pArr.put(pObj);
								}
							}
						}
						
						String strJs = "javascript:applican.purchase._getProductsSuccess(" + pArr.toString() + ");";
						web.sendResponse(strJs);
					} catch(Exception e) {
						_sys.log(e.toString());
						String strJs = "javascript:applican.purchase._getProductsError({code:" + PurchaseError.UNKNOWN_ERROR + ",message:'" + WebActivity.esc(e.toString()) + "'});";
						web.sendResponse(strJs);
					}
					break;
				}
				
				// A response of 0 launches the store's purchase screen, and the reply comes later
				// from onActivityResult. A response of 7 maps to ALREADY_OWNED. Other codes go out
				// as UNKNOWN_ERROR with a readable name, for example 4 as 'ITEM_UNAVAILABLE' and 9
				// as 'CODE:9'.
				case "makePurchase": {
					try {
						String productId = options.getString("productId");
						String productType = options.getString("productType");
						Bundle buyIntentBundle = mService.getBuyIntent(3, getPackageName(), productId, productType, "developerPayload");
						int response = buyIntentBundle.getInt("RESPONSE_CODE");
						if(response == 0) {
							PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
							// Set from this worker thread and read by onActivityResult on the UI
							// thread once the purchase screen returns.
							_purchaseCallWeb = web;
							if(pendingIntent != null) {
								startIntentSenderForResult(pendingIntent.getIntentSender(),
										REQUEST_CODE_PURCHASE,
										new Intent(),
										Integer.valueOf(0),
										Integer.valueOf(0),
										Integer.valueOf(0));
							}
						} else if(response == 7) {
							// A response of 7 means the item is already owned, so the page gets
							// ALREADY_OWNED instead of a generic error.
							String strJs = "javascript:applican.purchase._makePurchaseError({code:" + PurchaseError.ALREADY_OWNED + ",message:'ALREADY_OWNED'});";
							web.sendResponse(strJs);
						} else {
							String em = "CODE:" + response;
							if(response == 3) {
								em = "UNAVAILABLE";
							} else if(response == 4) {
								em = "ITEM_UNAVAILABLE";
							} else if(response == 5) {
								em = "DEVELOPER_ERROR";
							} else if(response == 6) {
								em = "ERROR";
							} else if(response == 8) {
								em = "ITEM_NOT_OWNED";
							}
							String strJs = "javascript:applican.purchase._makePurchaseError({code:" + PurchaseError.UNKNOWN_ERROR + ",message:'" + em + "'});";
							web.sendResponse(strJs);
						}
					} catch(Exception e) {
						_sys.log(e.toString());
						String strJs = "javascript:applican.purchase._makePurchaseError({code:" + PurchaseError.UNKNOWN_ERROR + ",message:'" + WebActivity.esc(e.toString()) + "'});";
						web.sendResponse(strJs);
					}
					break;
				}
				
				// Consumes the purchase whose token was stored under purchaseId by a successful
				// makePurchase or by restorePurchase. A response of 0 removes the entry and
				// reports success; a response of 8 maps to NOT_OWNED.
				case "finishPurchase": {
					try {
						String purchaseId = options.getString("purchaseId");
						// The token is present only if this process recorded purchaseId earlier;
						// otherwise a null token is passed to the service.
						String token = _purchaseTokenMap.get(purchaseId);
						int response = mService.consumePurchase(3, getPackageName(), token);
						if(response == 0) {
							_purchaseTokenMap.remove(purchaseId);
							String strJs = "javascript:applican.purchase._finishPurchaseSuccess('" + WebActivity.esc(purchaseId) + "');";
							web.sendResponse(strJs);
						} else if(response == 8) {
							String strJs = "javascript:applican.purchase._finishPurchaseError({code:" + PurchaseError.NOT_OWNED + ",message:'NOT_OWNED'});";
							web.sendResponse(strJs);
						} else {
							String strJs = "javascript:applican.purchase._finishPurchaseError({code:" + PurchaseError.UNKNOWN_ERROR + ",message:'CODE:" + response + "'});";
							web.sendResponse(strJs);
						}
					} catch(Exception e) {
						_sys.log(e.toString());
						String strJs = "javascript:applican.purchase._finishPurchaseError({code:" + PurchaseError.UNKNOWN_ERROR + ",message:'" + WebActivity.esc(e.toString()) + "'});";
						web.sendResponse(strJs);
					}
					break;
				}
				
				// Lists owned items of the given type and reports each as a restored purchase. The
				// token of each is stored so that finishPurchase can consume it later.
				case "restorePurchase": {
					try {
						String productType = options.getString("productType");
						// A null continuation token requests the first page of results.
						Bundle ownedItems = mService.getPurchases(3, getPackageName(), productType, null);
						int response = ownedItems.getInt("RESPONSE_CODE");
						_sys.log("response>>" + response);
						JSONArray rArr = new JSONArray();
						if(response == 0) {
							ArrayList<String> ownedSkuArr = ownedItems.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
							ArrayList<String> purchaseDataArr = ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
							ArrayList<String> signArr = ownedItems.getStringArrayList("INAPP_DATA_SIGNATURE");
							if(ownedSkuArr != null) {
								// The three lists are read in parallel by index. A missing data
								// list gives "" to the JSON parser, which throws, and the whole
								// request ends in the error callback.
								for(int i=0;i<ownedSkuArr.size();++i) {
									String data = null;
									if(purchaseDataArr != null) {
										data = purchaseDataArr.get(i);
									} else {
										data = "";
									}
									String sign = null;
									if(signArr != null) {
										sign = signArr.get(i);
									} else {
										sign = "";
									}
									String sku = ownedSkuArr.get(i);
									JSONObject object = new JSONObject(data);
									_sys.log(">>" + sku + ", " + sign + ", " + data);
									String purchaseId = object.getString("orderId");
									String purchaseToken = object.getString("purchaseToken");
									
									JSONObject ret = new JSONObject();
									ret.put("productId", object.getString("productId"));
									ret.put("isRestore", true);
									ret.put("purchaseId", purchaseId);
									ret.put("receipt", purchaseToken);
									ret.put("os", "android");
									rArr.put(ret);
									// Restored purchases become eligible for finishPurchase in the
									// same way as new ones.
									_purchaseTokenMap.put(purchaseId, purchaseToken);
								}
							}
						}
						
						String strJs = "javascript:applican.purchase._restorePurchaseSuccess(" + rArr.toString() + ");";
						web.sendResponse(strJs);
					} catch(Exception e) {
						_sys.log(e.toString());
						String strJs = "javascript:applican.purchase._restorePurchaseError({code:" + PurchaseError.UNKNOWN_ERROR + ",message:'" + WebActivity.esc(e.toString()) + "'});";
						web.sendResponse(strJs);
					}
					break;
				}
			}
		}
	}
	
	/**
	 * Return codes of loadBGM and loadSE; 0 means success.
	 */
	private class GameSoundError {
		public static final int UNKNOWN_ERROR  = 4;  //原因不明のエラー
		public static final int INVALID_DATA   = 1;  //不正なデータ
		public static final int NOW_LOADING    = 3;  //ロード中にplayされた場合。未使用。
		public static final int ILLEGAL_TRACK  = 2;  //不正なトラック番号
	}
	
	/**
	 * Values sent as the "code" field of the error objects passed to the purchase callbacks.
	 */
	private class PurchaseError {
		public static final int UNKNOWN_ERROR    = 0;  //原因不明のエラー
		public static final int INVALID_ARGUMENT = 1;  //不正な引数
		public static final int BUSY             = 2;  //問い合わせ多い等
		public static final int NOT_SUPPORTED    = 3;  //対応していないストア
		public static final int CANCELED         = 4;  //キャンセルされた場合
		public static final int ALREADY_OWNED    = 5;  //すでに購入済みの場合
		public static final int NOT_OWNED        = 6;  //購入済みでない場合
	}
	
	
	/**
	 * Sends permission outcomes to tab 0's page. Location grants or denials go back as geolocation
	 * callbacks, and background location logging is registered when its preference is on. The
	 * phone-state result is only logged before the SIM query runs. The background-location flows
	 * are handled separately below and above Android Q.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// A grant registers background logging through apcJcwLog only if the stored preference
		// enables it.
		if(requestCode == Conf.REQUEST_PERMISSION){
			String strJs;
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				_sys.log("Location permission has been granted.");
				strJs = "javascript:applican.geolocation._requestLocationPermissionSuccess()";
				if (isAvailableBackgroundLocationPref()) {
					WebActivity.apcJcwLog.register();
				}
			} else {
				strJs = "javascript:applican.geolocation._requestLocationPermissionError('PERMISSION_DENIED')";
			}
			WebActivity wactivity = getTabActivity(0);
			wactivity.sendResponse(strJs);
		} else if(requestCode == Conf.REQUEST_PERMISSION_READ_PHONE_STATE){
			// パーミッション許可の結果を取得
			if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
				_sys.log("Phone info permission has been granted.");
			}
			else{
				_sys.log("Phone info permission has not been granted.");
			}
			// The SIM query runs whether or not the permission was granted.
			WebActivity wactivity = getTabActivity(0);
			wactivity.apcGetSimInfoExecute();
		} else if (requestCode == Conf.REQUEST_BACKGROUND_LOCATION_PERMISSION) {
			// Below Q, the grant result itself decides. From Q on, the current permission states
			// are checked instead: a fine-location grant allows logging to register, and the
			// background-location grant decides success.
			if(Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					WebActivity wactivity = getTabActivity(0);
					if (isAvailableBackgroundLocationPref()) {
						WebActivity.apcJcwLog.register();
					}
					wactivity.sendResponse("javascript:applican.geolocation._requestBackgroundLocationPermissionSuccess();");
				} else {
					WebActivity wactivity = getTabActivity(0);
					wactivity.sendResponse("javascript:applican.geolocation._requestBackgroundLocationPermissionError('PERMISSION_DENIED');");
				}
			} else {
				if (ActivityCompat.checkSelfPermission(MainActivity.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED){
					if (isAvailableBackgroundLocationPref()) {
						WebActivity.apcJcwLog.register();
					}
				}
				if (ActivityCompat.checkSelfPermission(MainActivity.this, Manifest.permission.ACCESS_BACKGROUND_LOCATION) == PackageManager.PERMISSION_GRANTED) {
					WebActivity wactivity = getTabActivity(0);
					wactivity.sendResponse("javascript:applican.geolocation._requestBackgroundLocationPermissionSuccess();");
				} else {
					WebActivity wactivity = getTabActivity(0);
					wactivity.sendResponse("javascript:applican.geolocation._requestBackgroundLocationPermissionError('PERMISSION_DENIED');");
				}
			}
		} else if(requestCode == Conf.REQUEST_ANDROID_R_FINE_LOCATION_PERMISSION) {
			// When the rationale for background location should be shown, tab 0 shows its own
			// alert and this method sends no callback. Every other outcome reports
			// PERMISSION_DENIED.
			if(grantResults.length > 0 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && grantResults[0] == PackageManager.PERMISSION_GRANTED // 引数permissionとgrantResultsを精査
					&& shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_BACKGROUND_LOCATION)) {
				WebActivity wactivity = getTabActivity(0);
				wactivity.backgroundLocationAlert();
				return;
			}
			WebActivity wactivity = getTabActivity(0);
			wactivity.sendResponse("javascript:applican.geolocation._requestBackgroundLocationPermissionError('PERMISSION_DENIED');");
		}
	}

	/**
	 * Reads the "isBackgroundLocationService" flag from the location-log preferences; it is false
	 * when the flag was never stored.
	 */
	private Boolean isAvailableBackgroundLocationPref() {
		final SharedPreferences prefs = getSharedPreferences(Conf.PREFERENCE_NAME_APC_JCW_LOCATION_LOG, MODE_PRIVATE);
		boolean isBackgroundLocationService = prefs.getBoolean("isBackgroundLocationService", false);
		return isBackgroundLocationService;
	}

	/**
	 * Looks for the notification payload among the extras, parses it as JSON and opens its
	 * click-action value in a browser.
	 */
	public void checkFCMMessage(Intent intent) {
		if(intent.getExtras() != null) {
			for(String key : intent.getExtras().keySet()) {
				if(key.equals(Conf.FCM_PAYLOAD_KEY_NOTIFICATION)){
					Object object = intent.getExtras().get(Conf.FCM_PAYLOAD_KEY_NOTIFICATION);
					if(object != null) {
						String strJsonBody = object.toString();
						try {
							JSONObject jsonObject = new JSONObject(strJsonBody);
							// getString throws JSONException when the key is absent; the exception
							// is caught and printed, so no browser is opened.
							String clickAction = jsonObject.getString(Conf.FCM_PAYLOAD_KEY_CLICK_ACTION);
							if (clickAction != null){
								CommonLib.openBrowser(this, clickAction);
							}
						} catch(JSONException e) {
							e.printStackTrace();
						}
					}
				}
			}
		}
	}
}
