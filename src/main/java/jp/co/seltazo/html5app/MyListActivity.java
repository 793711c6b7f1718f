/*
 * Shows a selectable list described by SystemController (listData, listType, listTitle) and
 * returns the chosen row's "value" string to the caller as an activity result. loadList turns each
 * JSON object in listData into a CellItem, or fills ten blank, unselectable rows when listData is
 * null. ListArrayAdapter reads listType once in its constructor to decide which of title,
 * subtitle, value title and picture each row shows. getView then fills a new or recycled
 * my_list_cell row to match. Picking a row sets RESULT_OK with its value and closes; the close
 * button and the back key close without setting a result.
 */
package jp.co.seltazo.html5app;

import android.app.Activity;
import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fenletia.jfw.R;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;

import jp.co.seltazo.html5app.common.SystemController;
import jp.selmelio.lib.DownloadTask;

import org.json.JSONObject;

public class MyListActivity extends ListActivity implements AdapterView.OnItemClickListener {
	private SystemController _sys;
	private Activity _self;

	private Handler _handler = new Handler();
	ListView _list;

	//画面構成用変数
	private RelativeLayout _baseLayout;
	private LinearLayout _rootLayout;
	private int NAVI_H = 44;				//defaultNavigationBar

	//リスト表示タイプの定義
	private final int LIST_TYPE_TITLE =1;
	/**
	 * Types 5 to 8 repeat types 1 to 4 with a picture added; the adapter's constructor derives its
	 * three flags from these values.
	 */
	private final int LIST_TYPE_SUBTITLE =2;
	private final int LIST_TYPE_VALUE = 3;
	private final int LIST_TYPE_SUBTITLE_VALUE = 4;
	private final int LIST_TYPE_PICTURE =5;
	private final int LIST_TYPE_PICTURE_SUBTITLE =6;
	private final int LIST_TYPE_PICTURE_VALUE = 7;
	private final int LIST_TYPE_PICTURE_SUBTITLE_VALUE = 8;

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.list);

		_sys = SystemController.getInstance();
        _self = this;


		Button btn;
		TextView tv;

		btn = (Button) findViewById(R.id.btn_left);
        btn.setText(getResources().getString(R.string.LabelClose));
        btn.setTextColor(Color.DKGRAY);
		btn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
			    finish();
			}
		});
		
		tv = (TextView) findViewById(R.id.txt_title_bar);
		// listTitle is read once here, so it must be set in SystemController before this activity
		// starts.
		tv.setText(_sys.listTitle);
		

		loadList();

	}

	@Override
    public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
   	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event){
		// Only a back key press going down is consumed; finishing without setResult leaves the
		// caller with the default RESULT_CANCELED, and every other key goes to the base handling.
		if( event.getAction() == KeyEvent.ACTION_DOWN ){
			switch( event.getKeyCode() ){
		        case KeyEvent.KEYCODE_BACK:{
					finish();
					return true;
		        }
		    }
	    }
     	return super.dispatchKeyEvent(event);
	}

    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        ListView listView = (ListView) parent;

       CellItem item = (CellItem) listView.getItemAtPosition(position);

       String value = "";

		try{
			// A row without a "value" key makes getString throw, so an empty string is returned
			// instead.
			value = item.cellData.getString("value");
		}catch(Exception e){
			e.printStackTrace();
		}
        Intent intent = new Intent();
        intent.putExtra("value", value);
        setResult(RESULT_OK,intent);
 
		finish();
    }

	private void loadList(){
		try{
			// With no data, ten CellItems with null cellData and num 0 are shown; isEnabled
			// rejects num 0, and getView's lookups on the null cellData fail inside its try
			// blocks, so these rows stay blank.
			if( _sys.listData == null ){
				List<CellItem> list = new ArrayList<CellItem>();
				for( int i = 0 ; i < 10 ; i++ ){
					list.add(new CellItem(null , "" , "" , 0 , false));
				}
				setListAdapter(new ListArrayAdapter(getApplicationContext(), list ));
				getListView().setScrollingCacheEnabled(false);
				getListView().setOnItemClickListener(this);
				return;
			}
			List<CellItem> list = new ArrayList<CellItem>();
			
			for( int i = 0; i < _sys.listData.length() ; i++){
				JSONObject j = _sys.listData.getJSONObject(i);
				// Data rows get num 1, which makes them selectable; code and title stay null
				// because the row text comes from cellData.
				list.add(new CellItem( j , null , null , 1 , false));
			}
			
			setListAdapter(new ListArrayAdapter(getApplicationContext(), list));
			getListView().setScrollingCacheEnabled(false);
			getListView().setOnItemClickListener(this);
		} catch (Exception e) {
			// Any failure, such as an entry that is not a JSON object, is only logged, and no
			// adapter is set.
			_sys.log("[Error]" + e.toString());
		}
	}

	/**
	 * セル用のアダプタを作成
	 *
	 */
	public class ListArrayAdapter extends ArrayAdapter<CellItem> {
		private LayoutInflater mInflater;
		private List<CellItem> items;
		boolean isPic = false;
		boolean isSub = false;
		boolean isVal = false;

		public ListArrayAdapter(Context context, List<CellItem> v) {
			super(context, -1, v);
			mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			this.items = v;


			// For example, listType 6 sets isPic and isSub but not isVal; a value outside 1 to 8
			// leaves all three false, so rows show the title only.
			if( _sys.listType == LIST_TYPE_PICTURE || _sys.listType == LIST_TYPE_PICTURE_SUBTITLE || _sys.listType == LIST_TYPE_PICTURE_VALUE || _sys.listType == LIST_TYPE_PICTURE_SUBTITLE_VALUE ){
				isPic=true;
			}
			if( _sys.listType == LIST_TYPE_SUBTITLE || _sys.listType == LIST_TYPE_SUBTITLE_VALUE || _sys.listType == LIST_TYPE_PICTURE_SUBTITLE || _sys.listType == LIST_TYPE_PICTURE_SUBTITLE_VALUE ){
				isSub=true;
			}
			if( _sys.listType == LIST_TYPE_VALUE || _sys.listType == LIST_TYPE_SUBTITLE_VALUE || _sys.listType == LIST_TYPE_PICTURE_VALUE || _sys.listType == LIST_TYPE_PICTURE_SUBTITLE_VALUE ){
				isVal=true;
			}

		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			CellItem item = items.get(position);

			// Rows are recycled, so every branch below sets each view's visibility both ways
			// rather than relying on the inflated defaults.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.my_list_cell, null);
			}

			TextView txt;
			
			//レイアウト調整
			if( isSub == true ){
				((TextView) convertView.findViewById(R.id.cell_title_1)).setVisibility(View.GONE);

				txt = (TextView) convertView.findViewById(R.id.cell_title);
				txt.setVisibility(View.VISIBLE);
				String str = "";

				try{
					str = item.cellData.getString("title");
				}catch(Exception e){
					e.printStackTrace();
				}
				txt.setText(str);
				
				txt = (TextView) convertView.findViewById(R.id.cell_subtitle);
				txt.setVisibility(View.VISIBLE);
				
				try{
					// Reset first, so a missing subtitle shows empty instead of repeating the
					// title read above.
					str = "";
					str = item.cellData.getString("subtitle");
				}catch(Exception e){
					e.printStackTrace();
				}
				txt.setText(str);
			}else{
				//タイトルのみ
				txt = (TextView) convertView.findViewById(R.id.cell_title_1);
				txt.setVisibility(View.VISIBLE);
				String str = "";
				
				try{
					str = item.cellData.getString("title");
				}catch(Exception e){
					e.printStackTrace();
				}
				txt.setText(str);
				
				((TextView) convertView.findViewById(R.id.cell_title)).setVisibility(View.GONE);
				((TextView) convertView.findViewById(R.id.cell_subtitle)).setVisibility(View.GONE);
			}
			if( isVal == true ){
				txt = (TextView) convertView.findViewById(R.id.cell_valuetitle);
				txt.setVisibility(View.VISIBLE);
				String str = null;
				
				try{
					str = "";
					str = item.cellData.getString("valuetitle");
				}catch(Exception e){
					e.printStackTrace();
				}
				
				txt.setText(str);
			}else{
				txt = (TextView) convertView.findViewById(R.id.cell_valuetitle);
				txt.setVisibility(View.GONE);
			}
				
			if( isPic == true ){
				int w , h;
				
				ImageView img = (ImageView) convertView.findViewById(R.id.cell_image);
				ProgressBar wait_bar = (ProgressBar) convertView.findViewById(R.id.cell_wait_bar);
				LinearLayout baseLayout = (LinearLayout) convertView.findViewById(R.id.cell_base);
				FrameLayout FImgBase = (FrameLayout) convertView.findViewById(R.id.cell_image_base);

				w = _sys.v2r(_sys.listImgW);
				h = _sys.v2r(_sys.listImgH);
				//横表示の場合には、画像サイズを 1/2 に縮小表示する
				if( _sys.DH < _sys.DW ){
					w = w / 2;
					h = h / 2;
				}
				
                // The frame and the image inside it both get the same size.
                baseLayout.updateViewLayout(FImgBase, new LinearLayout.LayoutParams(w , h));
                FImgBase.updateViewLayout(img, new FrameLayout.LayoutParams(w , h));

				wait_bar.setVisibility(View.VISIBLE);
				img.setVisibility(View.GONE);

				// The clear drawable replaces any picture left in a recycled row before the new
				// one is loaded.
				img.setImageDrawable(getContext().getResources().getDrawable(R.drawable.clear_color));
				
				try {
					String path = item.cellData.getString("picture");

					if( path.startsWith("http://") || path.startsWith("https://") ){
						// Remote pictures go to DownloadTask together with the progress bar, and
						// the URL is kept as the image view's tag.
						img.setTag(path);
						new DownloadTask(img, wait_bar).execute(path);
					}else{
						wait_bar.setVisibility(View.GONE);
						try{
							// Other paths are read relative to the app's files directory under
							// contents/web; if reading fails, the message is logged and the image
							// stays hidden.
							File contentsWebDir = new File(_self.getFilesDir().toString()+"/"+"contents/web/"+path);
							FileInputStream in = new FileInputStream(contentsWebDir);
							img.setImageBitmap(BitmapFactory.decodeStream(in));
							in.close();
							img.setVisibility(View.VISIBLE);
						}catch(Exception e){
							_sys.log( e.getMessage() );
						}
					}
				} catch (Exception e1) {
					e1.printStackTrace();
				}
					
				((FrameLayout)convertView.findViewById(R.id.cell_image_base)).setVisibility(View.VISIBLE);
			}else{
				((FrameLayout)convertView.findViewById(R.id.cell_image_base)).setVisibility(View.GONE);

			}

			return convertView;
		}
		
		@Override
		/**
		 * 指定項目を選択可能かを判定します。
		 *
		 * @param position　位置
		 * @return <code>true</code> 選択可能,<code>false</code> 選択不可能
         */
        public boolean isEnabled(int position) {
            CellItem item = getItem(position);
           // Separator rows and rows with num below 1 cannot be clicked, which is what keeps the
           // ten placeholder rows inert.
           return !item.isSeparator && item.num >= 1;
        }
	}

	public class CellItem{
		public JSONObject cellData;
		public String code;
		public boolean isCellLine = true;			//セルの下の線あり
		public String title;						//タイトル

		/**
		 * A row is selectable only at 1 or more; loadList uses 0 for placeholders and 1 for data
		 * rows.
		 */
		public int num;
		
		public boolean isSeparator;					//セクションセルか

		public CellItem(JSONObject cellData , String code ,String title, int num, boolean isSeparator){
			this.cellData = cellData;
			this.code = code;
			this.title = title;
			this.num = num;
			this.isSeparator = isSeparator;
		}
	}

}
