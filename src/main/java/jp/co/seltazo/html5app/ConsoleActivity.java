/*
 * Shows the log lines held in SystemController's consoleArray as a scrolling list under a title
 * bar with close and clear buttons. onCreate builds the whole view tree in code. It places each
 * child of a RelativeLayout through _sys.createParam, using naviH as the bar height. It then calls
 * updateConsoleList, which copies consoleArray into a fresh ListArrayAdapter. The clear button
 * empties the shared consoleArray after a confirmation dialog and rebuilds the list, so the
 * entries are gone for every later reader of that array. Rows whose text has "window.onerror" at
 * an index above zero are drawn in red.
 */
package jp.co.seltazo.html5app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fenletia.jfw.R;

import java.util.ArrayList;
import java.util.List;

import jp.co.seltazo.html5app.common.SystemController;
import jp.selmelio.lib.MyImageButton;

public class ConsoleActivity extends Activity {
	private SystemController _sys;
	private Activity _self;

	ListView _list;
	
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
		// requestWindowFeature has to run before setContentView, which follows later in this
		// method; calling it afterwards throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		_sys = SystemController.getInstance();
        _self = this;
        
    	ImageView img;
    	LinearLayout.LayoutParams blp;
    	float naviH = 44;

        //以下レイアウトスタート
        //ベースレイアウト
        LinearLayout ll = new LinearLayout(this);                   // 縦レイアウト
        ll.setOrientation(LinearLayout.VERTICAL);
    	ll.setBackgroundColor(Color.BLACK);
		ll.setGravity(Gravity.CENTER);

		blp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
 		setContentView(ll,blp);
 		
		RelativeLayout baseLayout = new RelativeLayout(this);
		baseLayout.setBackgroundColor(Color.WHITE);
		blp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
		ll.addView(baseLayout,blp);
		
		View TitleBg = new View(this);
		TitleBg.setBackgroundColor(Color.rgb(0x34, 0x36, 0x3F));
		baseLayout.addView(TitleBg , _sys.createParam( 0 , 0 , _sys.baseW , naviH ));
		
		img = new ImageView(this);
		img.setImageResource(R.drawable.debug_log_title);
		img.setScaleType(ImageView.ScaleType.FIT_XY);
		// The title image is 320 wide and centred across baseW; for example, baseW 480 puts it at
		// x 80.
		baseLayout.addView(img, _sys.createParam(( _sys.baseW - 320 ) /2, 0, 320, naviH));
		
		MyImageButton btn = new MyImageButton(this);
		btn.setImageResource(R.drawable.debug_close_btn_set);
		baseLayout.addView(btn , _sys.createParam(6 , 6 , 30, 30 ));
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			    finish();
			}
		});
		
		btn = new MyImageButton(this);
		btn.setImageResource(R.drawable.debug_delete_btn_set);
		// Mirrors the close button at 6 from the right edge with a width of 30, so with baseW 480
		// it sits at x 444.
		baseLayout.addView(btn , _sys.createParam( _sys.baseW - 6 - 30 , 6 , 30, 30 ));
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AlertDialog.Builder aleBuilder = new AlertDialog.Builder(_self);
				aleBuilder.setTitle(getResources().getString(R.string.LabelConfirmation));
				aleBuilder.setMessage(getResources().getString(R.string.LabelClearlog));
				aleBuilder.setPositiveButton(getResources().getString(R.string.LabelButtonYes),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// Clears the shared array in place, then rebuilds the adapter so the
							// ListView shows no rows.
							_sys.consoleArray.clear();
							updateConsoleList();
						}
					});
				aleBuilder.setNegativeButton(getResources().getString(R.string.LabelButtonCancel),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
						}
					});
				aleBuilder.show();
			}
		});
		
		
		_list = new ListView(_self);
		// The list fills the area below the title bar: it starts at naviH and its height is baseH
		// minus naviH.
		baseLayout.addView(_list , _sys.createParam( 0 , naviH , (_sys.baseW),(_sys.baseH - naviH )));

		
		updateConsoleList();
				
		
	}

	
	/**
	 * Builds a new snapshot of consoleArray on each call instead of updating the old adapter; a
	 * null or empty array yields an empty list.
	 */
	private void updateConsoleList(){
		List<CellItem> list = new ArrayList<CellItem>();

		if( _sys.consoleArray != null && _sys.consoleArray.size() > 0 ){
			int max = _sys.consoleArray.size();
			for (int i = 0; i < max; i++) {
				try{
					list.add(new CellItem(_sys.consoleArray.get(i)));
				}catch(Exception e){
					e.printStackTrace();
					// On a failure while copying, the stack trace is printed and the loop stops,
					// so rows already copied are still shown and the rest are dropped.
					break;
				}
			}
		}
		ConsoleActivity.ListArrayAdapter adapter = new ConsoleActivity.ListArrayAdapter(getApplicationContext(), list);
		_list.setAdapter(adapter);
	}
	
	public class ListArrayAdapter extends ArrayAdapter<CellItem> {
		private LayoutInflater mInflater;
		private List<CellItem> items;

		public ListArrayAdapter(Context context, List<CellItem> v) {
			// The resource id -1 is never inflated by the base class, because getView supplies
			// every row itself.
			super(context, -1, v);
			mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			this.items = v;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			CellItem item = items.get(position);

			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.console_list_cell, null);
			}


				TextView txt = (TextView) convertView.findViewById(R.id.cell_txt_log);
				txt.setText(item.log);

				// Both branches set colours because convertView may be a recycled row that still
				// carries the other state's colours.
				if( item.log.indexOf("window.onerror") > 0 ){
		    		convertView.setBackgroundColor(Color.rgb(0xf8, 0xf2, 0xf3));
		    		txt.setTextColor(Color.rgb(0xe5, 0x39, 0x52));
				}else{
		    		convertView.setBackgroundColor(Color.rgb(0xff, 0xff, 0xff));
		    		txt.setTextColor(Color.rgb(0x34, 0x36, 0x3f));
				}

			return convertView;
		}

	}

	public class CellItem{
		public String log;

		public CellItem( String log ){
			this.log = log;
		}
	}

}
