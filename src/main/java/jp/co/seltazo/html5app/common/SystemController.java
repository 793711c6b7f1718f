/*
 * Keeps one shared instance that maps a virtual viewport, baseW by baseH (320 by 480 at start),
 * onto screen pixels, builds layout parameters in those units, loads app settings into Conf, and
 * stores a device UUID and encrypted preference values. initDisplayMetrics must run before any
 * conversion or createParam call, since DW stays 0 until then. The main field must be set before
 * initUUID, initApplican, loadPw, savePw or makeLightBitmap, as each reaches preferences or
 * resources through it.
 */
package jp.co.seltazo.html5app.common;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.os.Build;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.fenletia.jfw.R;

import java.security.Key;
import java.util.ArrayList;
import java.util.UUID;

import jp.co.seltazo.html5app.MainActivity;
import jp.co.seltazo.html5app.WebActivity;
import jp.co.seltazo.html5app.applican.api.Contents;
import jp.selmelio.lib.CommonLib;
import jp.selmelio.lib.Encryptor;

import org.json.JSONArray;

public class SystemController {
	/**
	 * Returns the single instance created when the class loads; the private constructor stops any
	 * other instance.
	 */
	public static SystemController getInstance(){
		return instance;
	}

	@SuppressWarnings("deprecation")
	public void initDisplayMetrics(DisplayMetrics displayMetrics) {
		density = displayMetrics.density;
		densityDpi = displayMetrics.densityDpi;
		scaledDensity = displayMetrics.scaledDensity;
		widthPixels = displayMetrics.widthPixels;
		heightPixels = displayMetrics.heightPixels;
		xDpi = displayMetrics.xdpi;
		yDpi = displayMetrics.ydpi;

		DW = (int)widthPixels;
		// A negative statusBarH means the bar height is unknown, so the page height follows the
		// base aspect ratio: width 1080 gives DH = 480*1080/320 = 1620. Otherwise DH is screen
		// height less the bar, and baseH is recomputed and truncated: height 1920 and bar 72 give
		// DH 1848 and baseH 547.
		if(statusBarH < 0){
			DH = (int)(baseH*widthPixels/baseW);
		}else{  // ステータスバー分を引いて、ページの高さを求める
			DH = (int)(heightPixels - statusBarH);
			baseH = (int)(DH*baseW/(float)DW);
		}

		centerX = DW / 2;
		centerY = DH / 2;

		osVer = Build.VERSION.SDK_INT;
	}

	public LinearLayout.LayoutParams createParam(int w, int h) {
		return new LinearLayout.LayoutParams(v2r(w), v2r(h));
	}
	public LinearLayout.LayoutParams createParam(float w, float h) {
		return new LinearLayout.LayoutParams((int)v2r(w), (int)v2r(h));
	}

	/**
	 *
	 * @param x 左マージン
	 * @param y 上マージン
	 * @param w 幅
	 * @param h 高さ
	 * @return
	 */
	public RelativeLayout.LayoutParams createParam(int x, int y, int w, int h) {
		// x, y, w and h are virtual units; only the left and top margins are set, so the view is
		// placed by offset from its parent's top-left corner.
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(v2r(w), v2r(h));
		lp.setMargins(v2r(x), v2r(y), 0, 0);
		return lp;
	}
	public RelativeLayout.LayoutParams createParam(float x, float y, float w, float h) {
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams((int)v2r(w), (int)v2r(h));
		lp.setMargins((int)v2r(x), (int)v2r(y), 0, 0);
		return lp;
	}

	public LinearLayout.LayoutParams createTextParam(int margin) {
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		lp.setMargins(v2r(margin), 0, v2r(margin), 0);
		return lp;
	}
	
	public ViewGroup.LayoutParams createViewGroupParam(int w, int h) {
		return new ViewGroup.LayoutParams(v2r(w), v2r(h));
	}

	public void log(String msg){
		if(!isDebugLog) return;
		if(msg==null)
			Log.i("[Trace]", "null");
		else
			Log.i("[Trace]", msg);
	}

	public 	Bitmap makeLightBitmap(Resources res, int rID){
		// Options are built once, the first time main is set, and then reused, so inDensity keeps
		// the density read at that call; until main is set this returns null.
		if (_bmfOptions==null && main!=null) {
			_bmfOptions = new BitmapFactory.Options();
			_bmfOptions.inPreferredConfig = Bitmap.Config.ARGB_4444;
			_bmfOptions.inPurgeable = true;

			Resources r = main.getResources();
			DisplayMetrics displayMetrics = r.getDisplayMetrics();
			_bmfOptions.inDensity = displayMetrics.densityDpi;
		}

		if(_bmfOptions == null) return null;

		return BitmapFactory.decodeResource(res, rID, _bmfOptions);
	}

	/**
	 * Scales virtual units to pixels and truncates: with DW 1080 and baseW 320, 100 becomes 337.
	 */
	public int v2r(int v){
		return (int)(v*DW/baseW);
	}
	public float v2r(float v){
		return v*DW/baseW;
	}

	/**
	 * Inverse of v2r, clamped to 0..baseW: 540 pixels becomes 160, while 2000 would give 592 and
	 * is capped at 320.
	 */
	public int r2v(int r){
		int n = (int)(r*baseW/(float)DW);
		if(n<0)
			n = 0;
		if(n>baseW)
			n = (int)baseW;
		return n;
	}
	public float r2v(float r){
		float n = r*baseW/(float)DW;
		if(n<0)
			n = 0;
		if(n>baseW)
			n = baseW;
		return n;
	}

	public int f(int n){
		return n;
	}

	/**
	 * DPからviewportのピクセル値に変換
	 * @param dp
	 * @return
	 */
	public float dp2v(float dp) {
		// Uses scaledDensity, so the user's font scale changes the result: 20 at a scaledDensity
		// of 3 gives 60 pixels, then about 17.8 with DW 1080; r2v's clamp caps it at baseW.
		return r2v(dp*scaledDensity);
	}

	public float getStatusBarHeight(Window window){
		// ステータスバーとタイトルバーを含むサイズ
		Rect rectAll = new Rect(); 
		View view = window.getDecorView();
		view.getWindowVisibleDisplayFrame(rectAll);
        return rectAll.top;
	}
	
	public void initUUID() {
		String s = null;
		try {
			s = CommonLib.loadPreferences(main, "uuid");
		} catch (Exception e) {
			e.printStackTrace();
		}
		// A failed load is treated like a missing value, so a new uppercase random UUID is saved
		// and reused on later starts.
		if (s == null || s.length() < 1) {
			s = UUID.randomUUID().toString().toUpperCase();
			CommonLib.savePreferences(main, "uuid", s);
		}
		uuid = s;
	}

	
	/**
	 * Each resource is read in its own try block after its field is reset to a default, so one
	 * missing or bad entry leaves the rest loaded. Only the first block shows an error dialog; the
	 * others print the stack trace. Asset data is extracted last.
	 */
	public void initApplican() {
		Resources r = main.getResources();
		try {
			Conf.ZIP_URL = r.getString(R.string.ZIP_URL);
			Conf.REG_URL = r.getString(R.string.REG_URL);
			Conf.APP_KEY = "html5pf8ei" + r.getString(R.string.APP_KEY);
		} catch (Exception e) {
			// エラー表示
			String title = "初期化エラー";
			String msg = "アプリ基本設定値が読み取れませんでした。";
			CommonLib.showDialog(main, title, msg);
		}
		Conf.REMOTE_PUSH = false;
		try {
			Conf.REMOTE_PUSH = r.getString(R.string.REMOTE_PUSH).equals("true");
		} catch (Exception e) {
			e.printStackTrace();
		}
		Conf.LOAD_LOCAL = false;
		Conf.LOCAL_VERSION = "1";
		try {
			Conf.LOAD_LOCAL = r.getString(R.string.LOAD_LOCAL).equals("true");
			Conf.LOCAL_VERSION = r.getString(R.string.LOCAL_VERSION);
		} catch (Exception e) {
			e.printStackTrace();
		}

		Conf.AUTO_UPDATE = true;
		try {
			// Inverted test: only the exact text "false" turns updates off.
			Conf.AUTO_UPDATE = !r.getString(R.string.AUTO_UPDATE).equals("false");
		} catch (Exception e) {
			e.printStackTrace();
		}
		Conf.LOADING_SPLASH_WAIT = 1000;
		try {
			Conf.LOADING_SPLASH_WAIT = Integer.parseInt(r.getString(R.string.LOADING_SPLASH_WAIT));
		} catch (Exception e) {
			e.printStackTrace();
		}
		Conf.APPC = false;
		try {
			Conf.APPC = r.getString(R.string.APPC).equals("true");
		} catch (Exception e) {
			e.printStackTrace();
		}
		Conf.APPC_KEY = "";
		try {
			Conf.APPC_KEY = r.getString(R.string.APPC_KEY);
		} catch (Exception e) {
			e.printStackTrace();
		}
		Conf.APPC_TYPE = "";
		try {
			Conf.APPC_TYPE = r.getString(R.string.APPC_TYPE);
		} catch (Exception e) {
			e.printStackTrace();
		}
		Conf.ARPL = false;
		try {
			Conf.ARPL = r.getString(R.string.ARPL).equals("true");
		} catch (Exception e) {
			e.printStackTrace();
		}
		Conf.ARPL_KEY = "";
		try {
			Conf.ARPL_KEY = r.getString(R.string.ARPL_KEY);
		} catch (Exception e) {
			e.printStackTrace();
		}
		Contents.extractAssetsData(main.getApplicationContext());
	}
	
	
	/**
	 * Looks the string up by name at runtime; getIdentifier returns 0 when no string has that
	 * name, and def is returned then.
	 */
	private String getStringResource(String resourceName, String def) {
		Resources r = main.getResources();
		int resId = r.getIdentifier(resourceName, "string", main.getPackageName());
		if (0 == resId) {
			return def;
		}
		return r.getString(resId);
	}

	private String getStringResource(String resourceName) {
		return getStringResource(resourceName, null);
	}
	
	/**
	 * 環境設定から値を読む
	 * @param name
	 * @return
	 */
	public String loadPw(String name){
		// Reads the stored Base64 text, decodes it, decrypts it with key and builds the string
		// with the platform charset; any exception is logged and the empty string returned.
		String s = "";
		try {
			String stored = CommonLib.loadPreferences(main, name);
			byte[] encrypted = Base64.decode(stored, Base64.DEFAULT);
			byte[] decrypted = Encryptor.decrypt(encrypted, key);
			s = new String(decrypted);
		} catch (Exception e) {
			log(e.toString());
		}
		return s;
	}
	/**
	 * 設定を設定
	 * @param name
	 * @param pw
	 */
	public void savePw(String name, String pw) {
		try {
			// Reverse of loadPw: encrypt the bytes with key, then Base64-encode; a failure is only
			// logged and nothing is saved.
			byte[] encrypted = Encryptor.encrypt(pw.getBytes(), key);
			CommonLib.savePreferences(main, name, Base64.encodeToString(encrypted, Base64.DEFAULT));
		} catch (Exception e) {
			log(e.toString());
		}
	}
	
	private static SystemController instance = new SystemController();
	private SystemController(){
		// The key is derived once here and shared by loadPw and savePw, so saved values decrypt
		// only with this same key.
		key = Encryptor.getKey("ENCRYPTION_KEY_PLACEHOLDER".getBytes());
	}

	public final int FP = ViewGroup.LayoutParams.MATCH_PARENT;
	public final int WC = ViewGroup.LayoutParams.WRAP_CONTENT;
	
	public boolean isDebugLog = false;
	public int DW;
	public int DH;
	public float baseW = 320;
	public float baseH = 480;
	public float statusBarHSave = -1;
	public float statusBarH = -1;
	public float tabBarH = -1;
	public int osVer = 1;
	public float scaledDensity;
	private BitmapFactory.Options _bmfOptions;
	
	public float widthPixels;
	public float heightPixels;
	public float densityDpi;
	public float density;
	public float xDpi;
	public float yDpi;
	public int centerX;
	public int centerY;
	
	public boolean isLowmemory = false;
	
	public void clearGA() {
	}
	public void gaStart() {
	}
	public void gaStop() {
	}
	public void initGA(String gaID, int periodInterval) {
	}
	
	public boolean isShowKeybord;
	
	private Key key = null;

	// applican
	public MainActivity main = null;
	public boolean isLogin = false;
	public String email = null;
	public String passwd = null;
	public String uuid = null;
	public WebActivity parentWebView = null;
	public ArrayList<String> consoleArray = new ArrayList<String>();
	public String scheme = null;
	public int listType = 1;
	public JSONArray listData = null;
	public String listTitle = "";
	public int listImgW = 50;
	public int listImgH = 50;
	
	public void trackEvent(String category, String action, String label, Long value) {
		// 未使用
	}
	
	public void trackView(String screen) {
		// 未使用
	}
}
