/*
 * Holds the app's process-wide settings as static fields: library version, screen and navigation
 * flags, native tab and slide menu state, permission request codes, push payload keys and shared
 * preference names. Most fields are neither final nor synchronized, so any class can read or
 * overwrite them and the last write wins. SystemController.initApplican replaces the server, key,
 * push, local-load, update, splash and APPC/ARPL fields with values from string resources, so
 * anything read before that call sees the defaults written here.
 */
package jp.co.seltazo.html5app.common;

import org.json.JSONArray;

public class Conf {
	// ライブラリのバージョン
	public static String APPLICAN_VER = "1.12.3.70";
	/**
	 * Kept apart from APPLICAN_VER and nothing links the two, so a version change must edit both.
	 */
	public static double APPLICAN_VER_NUM = 1.01200307;
	
	public static boolean IS_RESUME_RELOAD = false;
	public static boolean IS_KEEP_SCREEN_ON = false;	// 画面スリープ無効化
	public static boolean MEDIA_PLAYBACK_REQUIRES_USER_ACTION = true;
	
	// 更新
	public static final boolean IS_DEBUG_APP = false;
	public static final String DEBUG_DEFAULT_URL = "http://user.applican.com/";
	public static final String basicId = "";
	public static final String basicPw = "";
	/**
	 * Developer login URL; the system property jfw.debugLoginUrl points it elsewhere.
	 */
	public static String DEBUG_LOGIN_URL = System.getProperty("jfw.debugLoginUrl", "https://user.devservice.example/developer/login");
	public static String debugUrl = "";
	public static String debugId = "";
	public static String debugPw = "";
	public static String debugSession = "";
	
	public static final int JOB_ID_LOCAL_NOTIFICATION = 256;
	
	/**
	 * Sizes tabUrl and tabReload when the class loads, so valid tab indexes are 0 to 4; an index
	 * of 5 or more throws ArrayIndexOutOfBoundsException, and tabCount is not bounded by this
	 * value here.
	 */
	public final static int MAX_NATIVE_TABS_ALLOWED = 5;

	public static boolean	REMOTE_PUSH = false;
	/**
	 * initApplican resets this to 1000 before parsing the resource, so a missing or non-numeric
	 * value keeps 1000.
	 */
	public static int		LOADING_SPLASH_WAIT = 1000;
	public static boolean 	LOAD_LOCAL = false;
	public static String	LOCAL_VERSION = "1";
	/**
	 * initApplican leaves this true for any resource text except exactly "false".
	 */
	public static boolean   AUTO_UPDATE = true;
	
	/**
	 * Empty until initApplican fills ZIP_URL and REG_URL from resources; APP_KEY becomes a fixed
	 * prefix joined to the resource value.
	 */
	public static String	ZIP_URL = "";
	public static String 	REG_URL = "";
	public static String	APP_KEY = "";
	/**
	 * Not written by initApplican, so it stays "demo" unless other code sets it.
	 */
	public static String	APP_MODE = "demo";
	
	public static boolean 	IS_ORIENTATION_PORTRAIT = true;  // 縦固定
	public static boolean 	IS_ORIENTATION_LANDSCAPE = false;  // 横固定
	public static boolean 	IS_FULL_SCREEN = false;  // フルスクリーン
	
	public static boolean	IS_NAVI_BAR = true;  // OSナビゲーションバー
	public static boolean 	IS_WEBVIEW_BACK = true;  // webview履歴に戻る
	public static boolean	STATUS_BAR_OVERLAY = false;
	
	public static boolean	IS_SYSTEM_UI_KEEP_IMMERSIVE = false;
	
	// hideSystemUiNavigationBarVisibilityByNativeAPI(中フルスクリーン)
	public static boolean	IS_HIDE_SYSTEM_UI_NAVIGATION_BAR = false;

	/**
	 * The true here lasts only until initApplican, which first sets false and then true only when
	 * the resource equals "true" exactly, case included.
	 */
	public static boolean	APPC = true;
	public static String	APPC_KEY = "";
	public static String	APPC_TYPE = "";
	
	/**
	 * initApplican applies the same rule here as for APPC.
	 */
	public static boolean	ARPL = true;
	public static String	ARPL_KEY = "";
	
	/**
	 * Not touched by initApplican, so it keeps this default.
	 */
	public static boolean	POPINFO = true;
	public static String	POPINFO_APPLICATION_ID = "";
	
	/** ネイティブタブの設定. */
	public static int		tabCount		= 0;
	/** ネイティブタブ用URL. */
	public static String[]	tabUrl			= new String[MAX_NATIVE_TABS_ALLOWED];
	/** デフォルト用URL. */
	public static String	tabDefaultUrl	= null;
	/** タッチ時再読み込み可否フラグ. */
	public static boolean[] tabReload		= new boolean[MAX_NATIVE_TABS_ALLOWED];
	/** タブ表示位置. */
	public static String	tabPosition		= "bottom";
	/** タブ高さ. */
	public static int		tabHeight		= 50;
	
	public static boolean	isTabBar		= false;  // ネイティブタブ
	public static boolean	isTabTapReload	= true;
	public static boolean	isSlideMenu		= false;  // スライドメニュー表示・非表示
	public static String 	slideMenuPosition = "top";  // スライドメニュー表示位置
	public static int 		slideMenuWidth = 80;  // 画面に対してどの程度のスライドメニュー横幅か
	public static int 		slideMenuHeight = 30;  // 画面に対してどの程度のスライドメニュー高さか
	
	public static boolean 	isSlideMenuDefaultReset = false;  // スライドメニューデフォルトリセット表示・非表示
	
	/** ユーザーエージェント付加文字列 */
	public static String	UA_ADD_PARAM = " APP_CLINET/WEBVIEW/APPLICAN";

	/** WebViewUserAgent */
	public static String 	WEBVIEW_USER_AGENT = null;
	/** WebViewUserAgentのオリジナル保持用 */
	public static String 	WEBVIEW_USER_AGENT_ORG = null;

	public static boolean isHardwareBack = true;
	
	/** ネイティブタブ用の背景色. */
	public static String NATIVE_TAB_BACKGROUND_COLOR = "7F7F7F";
	
	/** スライドメニュー情報 */
	public static JSONArray slideMenuInfo = null;
	/** スライドメニュー初期状態情報保持 */
	public static JSONArray slideMenuInfoOrg = null;
	
	/** デバックしれるプロジェクト一覧 */
	public static JSONArray debugProjects = null;
	
	
	// リクエストキー
	public static int REQUEST_PERMISSION = 10;

	/**
	 * Request codes 10, 11 and 12 differ so a permission result can be matched to the request that
	 * started it.
	 */
	public static int REQUEST_BACKGROUND_LOCATION_PERMISSION = 11;

	public static int REQUEST_ANDROID_R_FINE_LOCATION_PERMISSION = 12;

	/**
	 * Value 1 differs from REQUEST_PERMISSION, so results for the two requests can be told apart.
	 */
	public static int REQUEST_PERMISSION_READ_PHONE_STATE = 1;


	/***** ----------FCM関連-----------*****/
	public static String FCM_PAYLOAD_KEY_DATA = "data";

	public static String FCM_PAYLOAD_KEY_REDIRECT_URL = "redirect_url";

	public static String FCM_PAYLOAD_KEY_FRAGMENT = "fragment";
	public static String FCM_PAYLOAD_KEY_UNIQUE_ID = "unique_id";

	public static String FCM_PAYLOAD_KEY_CLICK_ACTION = "click_action";
	public static String FCM_PAYLOAD_KEY_NOTIFICATION = "notification";

	public static String FCM_PAYLOAD_KEY_RECEIVE_DATE_TIME = "receive_datetime";
	
	public static String FCM_PAYLOAD_KEY_UUID = "uuid";

	public static String FCM_PAYLOAD_KEY_ACCOUNT_ID = "account_id";

	public static String FCM_PAYLOAD_KEY_TOKEN = "token";

	public static String FCM_PAYLOAD_KEY_DEVICE_TYPE = "deviceType";

	public static String FCM_PAYLOAD_KEY_PUSH_TYPE = "pushType";

	public static String FCM_PAYLOAD_KEY_LANGUAGE = "language";
	
	/**
	 * Values placed under the account, device type and push type keys, not key names; they are
	 * strings, not numbers.
	 */
	public static String FCM_PAYLOAD_VALUE_ACCOUNT_ID = "3";

	public static String FCM_PAYLOAD_VALUE_DEVICE_TYPE = "2";

	public static String FCM_PAYLOAD_VALUE_PUSH_TYPE = "1";
	
	/***** ----------ローカルストレージ関連-----------*****/
	
	public static String PREFERENCE_KEY_NOTIFICATION_COUNT_REMAINING = "notificationCountRemaining";

	public static String PREFERENCE_KEY_NOTIFICATION_COUNT = "notificationCount";

	public static String PREFERENCE_KEY_NOTIFY = "notification";

	public static String PREFERENCE_KEY_SSID = "ssid";

	public static String PREFERENCE_KEY_SEND_TIME = "sendTime";

	public static String PREFERENCE_KEY_STATE_CHANGED_TIME = "stateChangedTime";

	public static String PREFERENCE_KEY_NOTICE_ACTIVATION = "noticeActivation";

	/**
	 * Same text as FCM_PAYLOAD_KEY_TOKEN, but the two are separate fields, so changing one leaves
	 * the other as is.
	 */
	public static String PREFERENCE_KEY_TOKEN = "token";
	
	public static String PREFERENCE_KEY_URL = "url";
	
	public static String PREFERENCE_KEY_ACCESSKEY = "accessKey";

	public static String PREFERENCE_KEY_AP_LIST = "access_point_list";

	public static String PREFERENCE_KEY_CAPTIVE_CHECK = "captive_check";

	public static String PREFERENCE_NAME_USER_SETTING = "USER_SETTING";

	public static String PREFERENCE_NAME_WIFI_LOCATION = "wifiLocationMemo";

	public static String PREFERENCE_NAME_WIFI_LOCAL_NOTIFICATION = "wifiLocalNotification";

	public static String PREFERENCE_NAME_APC_JCW_LOCATION_LOG = "apcJcwLocationLog";

	public static String PREFERENCE_NAME_WIFI_PUSH = "wifiPush";
}
