/*
 * Lets a user sign in to a debug service and pick one of their projects, then hands the chosen
 * project's id and name back to the calling activity through setResult and finish. onCreate builds
 * the whole view tree in code and opens on the project list if Conf.debugProjects already holds
 * entries, otherwise on the login form. The login button starts DebugLoginThread, which posts the
 * credentials and, on success, stores them in Conf and preferences and starts GetProjectsThread.
 * That thread fetches the project list from the returned base URL and session, stores it in
 * Conf.debugProjects and posts showProjects back to the UI thread. Worker threads never touch
 * views directly: every dialog, overlay change and screen switch is posted through _handler.
 */
package jp.co.seltazo.html5app;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fenletia.jfw.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import jp.co.seltazo.html5app.common.Conf;
import jp.co.seltazo.html5app.common.SystemController;
import jp.selmelio.lib.CommonLib;
import jp.selmelio.lib.DownloadTask;
import jp.selmelio.lib.ImageCache;
import jp.selmelio.lib.MaskView;
import jp.selmelio.lib.MyImageButton;

import org.json.JSONObject;

public class DebugActivity extends Activity {

	/**
	 * Holds this activity for the anonymous listeners and worker threads, where "this" would name
	 * the inner object instead.
	 */
	private Activity _self;
	private SystemController _sys;
	/**
	 * Created with the activity on the UI thread, so runnables posted to it from DebugLoginThread
	 * and GetProjectsThread run on the UI thread in the order they were posted.
	 */
	private Handler _handler = new Handler();
	private boolean _isInit = false;
	private boolean isCreate = false;
	
	private LinearLayout _rootLayout;
	private RelativeLayout _baseLayout;

	/**
	 * Trimmed values from the login form; DebugLoginThread sends them and copies them into Conf
	 * and saved storage only after a successful login.
	 */
	private String _debugId;
	private String _debugPw;

    private ProgressDialog _progressDialog;

    /**
     * Overlay raised by startProgress and hidden by stopProgress: a half-transparent mask with a
     * status text, stacked inside _baseLayout.
     */
    private RelativeLayout _progressBase;
    private ProgressBar _progressBar;
    private TextView _progressText;

	/**
	 * Height of the top bar on both screens, in the same units the other createParam calls use;
	 * the title images share this height.
	 */
	private int NAVI_H = 44; 
	
    /**
     * ライフサイクル系.
     */
    @Override
    protected void onResume() {
        super.onResume();
    }
    
    @Override
    protected void onPause() {
        super.onPause();
    }

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);

		_sys = SystemController.getInstance();
		_self = this;
		
		//ベースUIの設定
		_rootLayout = new LinearLayout(this);
		_rootLayout.setOrientation(LinearLayout.VERTICAL);
		_rootLayout.setBackgroundColor(Color.BLACK);
		_rootLayout.setGravity(Gravity.CENTER);
		// The black root fills the window and centres its content; the white _baseLayout fills the
		// root and holds the overlay and both screens.
		this.setContentView(_rootLayout, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));

		_baseLayout = new RelativeLayout(this);
		_baseLayout.setBackgroundColor(Color.WHITE);
		_rootLayout.addView(_baseLayout, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
		
		//進捗表示設定
		_progressBase = new RelativeLayout(this);
		// The overlay is added before either screen, so screens added later are drawn above it;
		// startProgress therefore has to call bringToFront before showing it.
		_baseLayout.addView(_progressBase, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
		
		MaskView dimmer = new MaskView(this);
		// Alpha 128 out of 255 dims whatever lies underneath to roughly half brightness.
		dimmer.setBackgroundColor(Color.argb(128, 0, 0, 0));
		_progressBase.addView(dimmer, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));

        _progressText = CommonLib.makeTextView(this,getResources().getString(R.string.LabelDownloading), 20, Color.WHITE, Gravity.CENTER);
		_progressBase.addView(_progressText, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
		// Stays hidden until startProgress makes it visible.
		_progressBase.setVisibility(View.GONE);

        _progressBar = new ProgressBar(this, null, android.R.attr.progressBarStyleLargeInverse);
        _progressBase.addView(_progressBar, _sys.createParam(140, 220, 40, 40));
        _progressBar.setVisibility(View.GONE);
        
        // A project list still held in Conf from an earlier login skips the login form; a null or
        // empty list falls back to logging in.
        if(Conf.debugProjects != null && Conf.debugProjects.length() > 0){
        	//プロジェクト一覧を選択
        	showProjects();
        }else{
        	//ログインUI
        	showDebugLogin();
        }
        isCreate = true;

	}

	/**
	 * Set by the reload button so that the next GetProjectsThread logs in again with the
	 * credentials stored in Conf and gets a fresh session before fetching; the thread clears it as
	 * soon as it sees it.
	 */
	boolean isReload = false;
	
	/**
	 * Built once and kept; logging out re-adds this same layout, so text typed earlier is still in
	 * the fields.
	 */
	RelativeLayout _debugLoginLayout;
	//-------------------------------------
	//ログインUI
	private void showDebugLogin(){
		// showProjects removed this layout from _baseLayout, so it has no parent here and can be
		// added again.
		if(_debugLoginLayout != null){
			_baseLayout.addView(_debugLoginLayout, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
			return;
		}

		_debugLoginLayout = new RelativeLayout(this);
		_debugLoginLayout.setBackgroundColor(Color.rgb(77, 94, 199));
		_baseLayout.addView(_debugLoginLayout, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));

		View navibar = new View(this);
		navibar.setBackgroundColor(Color.rgb(52, 54, 63));
		_debugLoginLayout.addView(navibar, _sys.createParam(0, 0, _sys.baseW, NAVI_H));

		ImageView title = new ImageView(this);
		title.setImageResource(R.drawable.debug_title);
		title.setScaleType(ScaleType.FIT_XY);
		_debugLoginLayout.addView(title, _sys.createParam((_sys.baseW-320f)/ 2.0f, 0, 320f, NAVI_H));

		ImageView logo = new ImageView(this);
		logo.setImageResource(R.drawable.debug_logo);
		logo.setScaleType(ScaleType.FIT_XY);
		_debugLoginLayout.addView(logo, _sys.createParam(0, _sys.baseH-140, 320f, 140));

		// The form starts at 225 - 156 = 69. Its bottom edge (POS_Y + 276) must stay above the
		// logo, which starts at baseH - 140. Example: with baseH 480 the logo starts at 340, 69 +
		// 276 = 345 overlaps it, so POS_Y drops to 46, just below the 44-high bar, and the form
		// ends at 322.
		float POS_Y= 225-156;
		// Centres the 280-wide form; with baseW 320 this gives 20 on each side.
		float POS_X = (_sys.baseW-280f) / 2.0f;
		
        if(POS_Y + 276f > _sys.baseH-140){
        	//セーフティ
        	POS_Y = 46f;
        }
		
		
		ImageView form = new ImageView(this);
		form.setImageResource(R.drawable.debug_login_form);
		form.setScaleType(ScaleType.FIT_XY);
		_debugLoginLayout.addView(form, _sys.createParam(POS_X, POS_Y, 280f, 276f));

		TextView ltext = CommonLib.makeTextView(this,getResources().getString(R.string.LabelLoginID), 15, Color.WHITE, Gravity.LEFT);
		// Each label sits 24 units above its field: the ID field starts at POS_Y + 68, so its
		// label starts at POS_Y + 44; the password field and label follow the same rule at POS_Y +
		// 132.
		_debugLoginLayout.addView(ltext, _sys.createParam((_sys.baseW-230f)/2.0f,POS_Y+68f-24f,230f,24f));

		TextView ltext2 = CommonLib.makeTextView(this,getResources().getString(R.string.LabelLoginPW), 15, Color.WHITE, Gravity.LEFT);
		_debugLoginLayout.addView(ltext2, _sys.createParam((_sys.baseW-230f)/2.0f,POS_Y+132f-24f,230f,24f));
		
		_textId = new EditText(_self);
		_textId.setTextColor(Color.DKGRAY);
		_textId.setTextSize(_sys.f(14));
		_textId.setBackgroundColor(Color.TRANSPARENT);
		_textId.setPadding(0, 0, 0, 0);
        _textId.setMaxLines(1);
        _textId.setLines(1);
        // Single-line text with the URI variation, so the keyboard suits an account ID rather than
        // prose.
        _textId.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
		_debugLoginLayout.addView(_textId, _sys.createParam((_sys.baseW-230f)/2.0f,POS_Y+68f,230f, 30f));

		_textPass = new EditText(_self);
		_textPass.setTextColor(Color.DKGRAY);
		_textPass.setTextSize(_sys.f(14));
		_textPass.setBackgroundColor(Color.TRANSPARENT);
		_textPass.setPadding(0, 0, 0, 0);
        _textPass.setMaxLines(1);
        _textPass.setLines(1);
        // The password variation masks the typed characters.
        _textPass.setInputType(InputType.TYPE_CLASS_TEXT |InputType.TYPE_TEXT_VARIATION_PASSWORD);
		_debugLoginLayout.addView(_textPass, _sys.createParam((_sys.baseW-230f)/2.0f, POS_Y+132f, 230f, 30f));

		//履歴表示
		String debug_id = CommonLib.loadPreferences(_self, "debug_id");
		if(debug_id != null && debug_id.length() > 0) _textId.setText(debug_id);
		String debug_pw = _sys.loadPw("debug_pw");
		if(debug_pw != null && debug_pw.length() > 0) _textPass.setText(debug_pw);

		//ログインボタン
        final Button btn = new Button(this);
        btn.setText(getResources().getString(R.string.LabelLogin));
        btn.setTextColor(Color.WHITE);
        btn.setBackgroundDrawable(getResources().getDrawable(R.drawable.debug_login_btn_set));
        float BTN_X = (_sys.baseW-139f)/2.0f;
        // The button's top is 80 units above the form's bottom edge, so with its 44-unit height it
        // ends 36 units inside the form.
        float BTN_Y = POS_Y + 276f - 80f;
		_debugLoginLayout.addView(btn, _sys.createParam(BTN_X,BTN_Y,139f,44f));
        btn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	// Trimming first means an entry of only spaces counts as empty and brings up the
            	// "required" dialog instead of being sent.
            	_debugId = _textId.getText().toString().trim();
            	_debugPw = _textPass.getText().toString().trim();
            	
            	if(_debugId.length() < 1){
            		CommonLib.showDialog(_self, "", getResources().getString(R.string.LabelLoginIDrequired));
            		return;
            	}
            	if(_debugPw.length() < 1){
            		CommonLib.showDialog(_self, "", getResources().getString(R.string.LabelPasswordrequired));
            		return;
            	}

                // Hides the soft keyboard before the overlay appears; the try block keeps a
                // failure here, such as no view having focus, from stopping the login.
                try {
                    InputMethodManager imm = (InputMethodManager)_self.getSystemService(Context.INPUT_METHOD_SERVICE);;
                    if (imm != null) {
                        imm.hideSoftInputFromWindow(_self.getCurrentFocus().getWindowToken(), 0);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                
            	// The overlay goes up before the thread starts. DebugLoginThread hides it on each
            	// failure path; on success it leaves it up for GetProjectsThread, which hides it
            	// after the fetch.
            	startProgress(getResources().getString(R.string.LabelConnecting));
            	new DebugLoginThread().start();
            }
        });
	}

	//プロジェクト一覧画面
	LinearLayout _debugProjectsLayout;
	ListView _projectList;
	/**
	 * Called from onCreate and, through _handler, after every fetch by GetProjectsThread. It
	 * removes the login form (nothing happens if it is not attached), reuses the list screen once
	 * built, and always redraws the list from Conf.debugProjects.
	 */
	private void showProjects(){

		_sys.log(">>>showProjects");
		_baseLayout.removeView(_debugLoginLayout);
		
		if(_debugProjectsLayout != null){
			// After logout the list layout has no parent and must be re-added. Adding it while it
			// still had a parent would make Android throw, so the check is needed.
			if(_debugProjectsLayout.getParent() == null){
				_baseLayout.addView(_debugProjectsLayout, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
			}
			updateProjectList();
			return;
		}
		
		_debugProjectsLayout = new LinearLayout(this);
		_debugProjectsLayout.setOrientation(LinearLayout.VERTICAL);
		_debugProjectsLayout.setBackgroundColor(Color.WHITE);
		_baseLayout.addView(_debugProjectsLayout, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
		
		RelativeLayout nabi = new RelativeLayout(_self);

		View bar = new View(_self);
		bar.setBackgroundColor(Color.rgb(52, 54, 63));
		nabi.addView(bar, _sys.createParam(0,0,_sys.baseW,NAVI_H));

		ImageView n = new ImageView(this);
		n.setImageResource(R.drawable.debug_project_title);
		n.setScaleType(ScaleType.FIT_XY);
		nabi.addView(n, _sys.createParam(0,0,_sys.baseW,NAVI_H));
		
		int LBTN_W = 30;
		int LBTN_H = 30;
		MyImageButton btn = new MyImageButton(this);
		btn.setImageResource(R.drawable.debug_logout_btn_set);
		nabi.addView(btn, _sys.createParam(6,6,LBTN_W,LBTN_H));
        btn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	//無条件でログイン画面に戻る
            	Conf.debugSession = "";
            	Conf.debugUrl = "";
            	Conf.debugProjects = null;
        		_baseLayout.removeView(_debugProjectsLayout);
				showDebugLogin();
            }
        });

		MyImageButton btn2 = new MyImageButton(this);
		btn2.setImageResource(R.drawable.debug_reload_btn_set);
		nabi.addView(btn2, _sys.createParam(_sys.baseW-LBTN_W-6,6,LBTN_W,LBTN_H));
        btn2.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	// Reload sets the flag so the thread logs in again first, and clears the image
            	// cache so row icons are fetched anew.
            	isReload = true;
            	ImageCache.clearCache();
            	new GetProjectsThread().start(); //リロード
            }
        });

        _debugProjectsLayout.addView(nabi, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        // リストビューのインスタンスを生成
        _projectList = new ListView(_self);
        _debugProjectsLayout.addView(_projectList, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));

        _projectList.setDivider( new ColorDrawable(Color.LTGRAY));
        _projectList.setDividerHeight(1);

        _projectList.setOnItemClickListener(new OnItemClickListener(){
           // The row position indexes Conf.debugProjects directly; this matches the adapter order
           // because updateProjectList builds its items from that array in order. A project
           // missing "id" or "name" throws, the exception is printed, and the activity stays open.
           public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        	   try{
        		   JSONObject obj = Conf.debugProjects.getJSONObject(position);
        		   String projectId = obj.getString("id");
        		   String projectName = obj.getString("name");
        		   _sys.log(projectId + "," + projectName);
        		   
        		   Intent i = new Intent();
        		   i.putExtra("projectId", projectId);
        		   i.putExtra("projectName", projectName);
        		   setResult(Activity.RESULT_OK, i);
        		   finish();
        		   
        	   }catch(Exception e){
        		   e.printStackTrace();
        	   }
           }
         });
        
        _projectList.setOnItemSelectedListener(new OnItemSelectedListener(){
           public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
           }
           public void onNothingSelected(AdapterView<?> parent) {
           }
        });
        
        updateProjectList();
	}
	
	/**
	 * Builds a fresh adapter on every call instead of changing the old one. A null or empty
	 * Conf.debugProjects gives an empty list. If an element cannot be read as a JSON object, the
	 * loop stops there, so later entries are left out.
	 */
	private void updateProjectList(){
		_sys.log(">>>>>updateProjectList");
        // アダプタを生成
        List<CellItem> items = new ArrayList<CellItem>();
        if(Conf.debugProjects != null && Conf.debugProjects.length() > 0){
        	//プロジェクト一覧をCellItemに変換
        	for(int i=0,ni=Conf.debugProjects.length();i<ni;i++){
        		try {
					items.add(new CellItem(Conf.debugProjects.getJSONObject(i)));
				} catch (Exception e) {
					e.printStackTrace();
					break;
				}
        	}
        }
        ListArrayAdapter adapter = new ListArrayAdapter(getApplicationContext(), items);
        _projectList.setAdapter(adapter);
	}
	
    /**
     * Binds CellItems to rows inflated from R.layout.project_list_cell; it keeps its own reference
     * to the item list for getView.
     */
    public class ListArrayAdapter extends ArrayAdapter<CellItem> {
        private LayoutInflater mInflater;
        private List<CellItem> items;
        /**
         * コンストラクタ
         */

        public ListArrayAdapter(Context context, List<CellItem> items) {
            // The -1 layout id is never used for inflating, because getView supplies every row
            // view itself.
            super(context, -1, items);
            mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            this.items = items;
            _sys.log(">> items " +items.size());
        }


        /**
         * セルの情報を返す
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled convertView still shows the previous row, so every field below is set
            // again on each call.
            View view = convertView;
            CellItem item = items.get(position);
            _sys.log(">> getView " + position);
            if (view == null) {
            	_sys.log(">> make project_list_cell");
                view = mInflater.inflate(R.layout.project_list_cell, null);
            }
            
            try{
            	TextView tv = (TextView)view.findViewById(R.id.cell_txt_name);
            	tv.setText(item.cellData.getString("name"));
            }catch(Exception e){e.printStackTrace();}

            try{
            	// Keeps the first 16 characters of updated_at and changes hyphens to slashes, e.g.
            	// "yyyy-MM-dd HH:mm:ss" becomes "yyyy/MM/dd HH:mm". A missing key or a shorter
            	// string throws, and the catch shows the label with an empty value.
            	String lastupdate = item.cellData.getString("updated_at").substring(0,16);
            	lastupdate = lastupdate.replaceAll("-", "/");
            	TextView tv = (TextView)view.findViewById(R.id.cell_txt_lastupdate);
            	tv.setText(getResources().getString(R.string.LabelLastUpdate) + " : " + lastupdate);
            }catch(Exception e){
            	TextView tv = (TextView)view.findViewById(R.id.cell_txt_lastupdate);
            	tv.setText(getResources().getString(R.string.LabelLastUpdate) + " : ");
            }

            ImageView image = (ImageView)view.findViewById(R.id.cell_image);
            ProgressBar pbar = (ProgressBar)view.findViewById(R.id.cell_wait_bar);
            // Before any loading the row shows the spinner, hides the image and resets it to the
            // dummy icon, so a recycled row never keeps the previous project's icon.
            pbar.setVisibility(View.VISIBLE);
            image.setVisibility(View.GONE);
            image.setImageDrawable(getContext().getResources().getDrawable(R.drawable.debug_dummy_icon));
            try{
            	String icon = item.cellData.getString("icon");

            	// A non-empty icon URL is stored as the image's tag and handed, with the spinner,
            	// to DownloadTask. An empty URL hides the spinner at once and shows the dummy
            	// icon.
            	if(icon != null && icon.length() > 0){
            		_sys.log("DownloadTask : " + icon);
	            	image.setTag(icon);
	            	DownloadTask dlTask = new DownloadTask(image, pbar);
	            	dlTask.execute(icon);
            	}else{
                    pbar.setVisibility(View.GONE);
                    image.setVisibility(View.VISIBLE);
            	}
            }catch(Exception e){
            	e.printStackTrace();
            }
            
            return view;
        }
        
        /**
         * セルを選択可能にする
         */
        @Override
        public boolean isEnabled(int position) {
            return true;
        }
    }

    /**
     * Wraps one project object from Conf.debugProjects; getView reads its "name", "updated_at" and
     * "icon" keys.
     */
    public class CellItem {
        public JSONObject cellData;

        public CellItem(JSONObject data) {
            cellData = data;
        }
    }
    
	/* プロジェクト一覧取得＆反映 */
    class GetProjectsThread extends Thread{

		/**
		 * Shows the overlay, optionally logs in again, fetches the project list and ends by
		 * posting showProjects. It is started by DebugLoginThread after a successful login and by
		 * the reload button.
		 */
		@Override
		public void run() {

        	startProgress(getResources().getString(R.string.LabelConnecting));
	        
        	//セッションを再取得
        	if(isReload){
        		isReload =  false;
	    		HashMap<String, String> params = new HashMap<String, String>();
	            params.put("uuid", _sys.uuid);
	            params.put("id", Conf.debugId);
	            params.put("pswd", Conf.debugPw);
	
	    		// A null response means the request failed. Here the thread posts stopProgress and
	    		// the dialog together on the UI thread and ends without fetching.
	    		String s = CommonLib.httpPostRequest(Conf.DEBUG_LOGIN_URL, params, "UTF-8");
	    		if (s == null) {
	    	        _handler.post(new Runnable() {
			 			  public void run() {
		    	        	stopProgress();
		    	            CommonLib.showDialog(_self, "", getResources().getString(R.string.LabelNetworkerror));
			 			  }
	    	        });
	    	        return;
	    		}
	    		
	    		String status = "";
	    		JSONObject json = null;
	    		// If the body is not JSON or has no "status", status stays empty and the else
	    		// branch below shows the raw response.
	    		try{
	    			json = new JSONObject(s);
	    			status = json.getString("status");
	    		}catch(Exception e){
	    			e.printStackTrace();
	    		}

	    		//成功（seesionとurlを更新する）
	    		if (status != null && status.equals("success")) {
	        		try{
	    	    		Conf.debugSession = json.getString("sessid");
	    	    		Conf.debugUrl = json.getString("base_url");
	        		}catch(Exception e){
	        			e.printStackTrace();
	        		}
	    		}
	    		else if (status != null && status.equals("error")) {
	        		try{
	        			// optString gives an empty string when "error_message" is absent, so the
	        			// dialog can still be shown.
	        			final String errstr = json.optString("error_message");
	        	        _handler.post(new Runnable() {
				 			  public void run() {
			    	        	stopProgress();
			    	            CommonLib.showDialog(_self, "", errstr);
				 			  }
		    	        });
	        		}catch(Exception e){
	        			e.printStackTrace();
	        		}
	    			return;
	    		}
	    		else {
	        		try{
	        			final String errstr = new String(s);
	    				_handler.post(new Runnable() {
	    		 			  public void run() {
	    	    	        	stopProgress();
	    		    			CommonLib.showDialog(_self,getResources().getString(R.string.LabelError), errstr);
	    		 			  }
	    				});
	        		}catch(Exception e){
	        			e.printStackTrace();
	        		}
	        		return;
	    		}
        	}
        	
		      //一覧は、上記で取得した本人のセッションIDを用いて取得できます。
        	String url = Conf.debugUrl+"/"+Conf.debugSession+"/project_list?uuid="+_sys.uuid;
        	byte[] data = null;
        	try{
        		data = CommonLib.http2data(url);
        	}catch(Exception e){
        		e.printStackTrace();
        	}
        	
			if(data != null) _sys.log(new String(data));
        	
	        // The dialog and stopProgress are both posted to _handler, so they run on the UI
	        // thread in that order.
	        if(data == null){
	            _handler.post(new Runnable() {
	                public void run() {
	                	CommonLib.showDialog(_self, "", getResources().getString(R.string.LabelNetworkerror));
	                }
	            });
	            stopProgress();
	            return;
	        }
	        
        	//走査
        	JSONObject obj = null;
       		String status = "";
       		try{
       			obj = new JSONObject(new String(data));
       			status = obj.getString("status");
       		}catch(Exception e){
       			e.printStackTrace();
       		}
       		
       		//プロジェクト一覧を反映しつつ再描画
    		if (status != null && status.equals("success")) {
    			//OK
	    		try{
	    			Conf.debugProjects = obj.getJSONArray("projects");
	    		}catch(Exception e){
	    			e.printStackTrace();
	    		}
    		}
    		else if (status != null && status.equals("error")) {
        		try{
        			final String errorMsg = obj.getString("error_message");
        			_handler.post(new Runnable() {
			 			  public void run() {
			 				  CommonLib.showDialog(_self,"", errorMsg);
			 			  }
        			});
        		}catch(Exception e){
        			e.printStackTrace();
        		}
    		}
    		else {
        		try{
        			final String errstr = new String(data);
    				_handler.post(new Runnable() {
    		 			  public void run() {
    		    			CommonLib.showDialog(_self,getResources().getString(R.string.LabelError), errstr);
    		 			  }
    				});
        		}catch(Exception e){
        			e.printStackTrace();
        		}
    		}
    		stopProgress();
    		
       	    // Posted on every path that reaches here, including error responses, so the list
       	    // screen is shown with whatever Conf.debugProjects holds; after a first login this is
       	    // what switches away from the login form.
       	    _handler.post(new Runnable() {
		 			  public void run() {
		 				 showProjects();
		 			  }
    	    });
        }
    }

    /* ログイン */
    class DebugLoginThread extends Thread{
		@Override
		public void run() {
			
    		// Sends the device uuid with the trimmed ID and password, under the same keys the
    		// reload login uses.
    		HashMap<String, String> params = new HashMap<String, String>();
            params.put("uuid", _sys.uuid);
            params.put("id", _debugId);
            params.put("pswd", _debugPw);

    		String s = CommonLib.httpPostRequest(Conf.DEBUG_LOGIN_URL, params, "UTF-8");
    		if (s == null) {
    	        _handler.post(new Runnable() {
		 			  public void run() {
		 				 CommonLib.showDialog(_self, "", getResources().getString(R.string.LabelNetworkerror));
		 			  }
    	        });
    	        stopProgress();
    	        return;
    		}
    		
    		String status = "";
    		JSONObject json = null;
    		try{
    			json = new JSONObject(s);
    			status = json.getString("status");
    		}catch(Exception e){
    			e.printStackTrace();
    		}
    		
			// Final copy so the runnable below can show the raw response when the status is
			// unrecognised.
			final String finalResponse = s;
    		//成功（プロジェクト画面へ）
    		if (status != null && status.equals("success")) {

	            // Credentials are saved only once the server reports success, so the form is
	            // prefilled only with a pair that has worked.
	            CommonLib.savePreferences(_self, "debug_id", _debugId);
	            _sys.savePw("debug_pw", _debugPw);
	            
	            //ユーザーID・パスワードを記録
	            Conf.debugId = _debugId;
	            Conf.debugPw = _debugPw;
	            
        		try{
    	    		Conf.debugSession = json.getString("sessid");
    	    		Conf.debugUrl = json.getString("base_url");
        		}catch(Exception e){
        			e.printStackTrace();
        		}
	            
        		// Hands over to GetProjectsThread and returns without stopProgress, so the overlay
        		// stays up through the list fetch.
        		new GetProjectsThread().start();
        		return;

    		}
    		else if (status != null && status.equals("error")) {
        		try{
        			final String errstr = json.getString("error_message");
        	        _handler.post(new Runnable() {
				 			  public void run() {
				 				  CommonLib.showDialog(_self,"", errstr);
				 			  }
				 			  
		    	        });
        		}catch(Exception e){
        			e.printStackTrace();
        		}
    		}
    		else {
        		try{
    				_handler.post(new Runnable() {
    		 			  public void run() {
    		 				CommonLib.showDialog(_self,getResources().getString(R.string.LabelError), finalResponse);
    		 			  }
    				});
        		}catch(Exception e){
        			e.printStackTrace();
        		}
    		}
			stopProgress();
		}
		
    }

    /**
     * The view changes are posted through _handler, so worker threads may call this. bringToFront
     * is needed because both screens were added after the overlay. Null or empty text blanks the
     * label.
     */
    private void startProgress(final String final_text){
        _handler.post(new Runnable() {
            public void run() {
            	_progressBase.bringToFront();
            	if ( final_text != null && final_text.length() > 0 ) {
            		_progressText.setText(final_text);
            	}else{
            		_progressText.setText("");
            	}
            	_progressBase.setVisibility(View.VISIBLE);
            }
        });
    }
    
    /**
     * Also runs through _handler, so it can be called from either thread; it only hides the
     * overlay and leaves the label text as it is.
     */
    private void stopProgress(){
        _handler.post(new Runnable() {
            public void run() {
            	_progressBase.setVisibility(View.GONE);
            }
        });
    }

    EditText _textId;
    EditText _textPass;

	  /**
	   * Menu.FIRST + 1 is the id that onOptionsItemSelected compares against.
	   */
	  private static final int MENU_ID_VERSION = Menu.FIRST+1;

	  @Override
	  public boolean onCreateOptionsMenu(Menu menu) {
	      menu.add(Menu.NONE, MENU_ID_VERSION, Menu.NONE, "Version");
	      return super.onCreateOptionsMenu(menu);
	  }
	  
	  @Override
	  public boolean onOptionsItemSelected(MenuItem item) {
		  // The "Version" item opens VersionActivity on top of this screen; every item then goes
		  // on to the default handling in super.
		  if (item.getItemId() == MENU_ID_VERSION) {
		      Intent intent = new Intent(_self, VersionActivity.class);
		      startActivity(intent);
		  }
	      return super.onOptionsItemSelected(item);
	  }
	  
}
