/*
 * Shows a push-message popup as a full-screen activity built entirely in code: a backdrop frame,
 * then a centred dialog with app icon, title, message and two buttons, styled from the
 * TalroraPushConfiguration passed in the launching Intent. Styling is split in two:
 * setDefaultDialog (directly or through checkCustomize) assigns the three GradientDrawable fields
 * with fills and corners, and returns a configuration whose stroke, text and label values
 * createDialog then applies, so one of those must run before any drawable is used. After building
 * the view, onCreate wakes the screen and shows the window over the lock screen. The wake lock is
 * held only while the activity is in the foreground. The confirm button may report the open on a
 * background thread, then opens the URL or the named activity.
 */
package com.talrora.push;

import java.util.List;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.GradientDrawable.Orientation;
import android.net.Uri;
import android.os.Bundle;
import android.os.PowerManager;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talrora.TalroraPush;

/**
 * Reads these Intent extras: "CONFIG" (a TalroraPushConfiguration), "title", "message", "MESSAGE",
 * "pushId", "url" and "STARTACTIVITY"; the last two are read only when the confirm button is
 * pressed.
 */
@SuppressLint("InlinedApi")
public class TalroraDialogActivty extends Activity {
	
    /**
     * Tag used only when the background open report throws.
     */
    private static final String LOG_TAG = TalroraDialogActivty.class.getName();

	/**
	 * Acquired in turnOnScreen, released in onPause and taken again in onResume, and released in
	 * onDestroy.
	 */
	private PowerManager.WakeLock wakeLock;
	
	/** ポップアップ本体の背景。 */
	private GradientDrawable bodyGradientDrawable;
	/** ポップアップのタイトルの背景。 */
	private GradientDrawable titleGradientDrawable;
	/** ポップアップのボタンの背景。 */
	private GradientDrawable buttonGradientDrawable;
	
	/**
	 * Push ID.
	 */
	private String pushID;
	/** オープンフラグ. */
	private boolean openFlg;
	/** 暗黙的Intentフラグ. */
	private boolean implicitIntentFlg;
	
	/**　最上位の背景 */
	FrameLayout frameLayout;

	private final String choices_yes = "表示";
	private final String choices_no = "閉じる";
	
    /**
     * Order matters: the backdrop becomes the content view before createDialog adds the dialog to
     * it, and the screen is switched on last.
     */
    @SuppressLint("Wakelock")
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

		// 背景のレイアウト
		frameLayout = new FrameLayout(this);
		// Full-screen backdrop behind the dialog, parsed with Color.parseColor as an ARGB value
		// with partial alpha so the screen below shows through.
		frameLayout.setBackgroundColor(Color.parseColor("#A0000000"));
		frameLayout.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		setContentView(frameLayout);
        
		// The "CONFIG" extra is required: createDialog dereferences it at once, so launching
		// without it ends in a NullPointerException.
		final TalroraPushConfiguration configuration = (TalroraPushConfiguration)getIntent().getSerializableExtra("CONFIG");
		createDialog(configuration);
		
        // スクリーンをオンにし
        turnOnScreen();
    }
    
    /**
     * アクティビティを起動した後でスクリーンをオンにします。
     * 
     * - WakeLock の SCREEN_BRIGHT_WAKE_LOCK/ACQUIRE_CAUSES_WAKEUP でスクリーンをオンにします。
     * - Windowにフラグを立て、ロック画面の上に表示します。
     * - PowerManagerからスクリーンのオンを確認し、
     * 　 スクリーンオンが確認できるか一定時間経過するまで待機します。
     */
    protected void turnOnScreen() {
        // アクティビティを起動し、スクリーンをオンにします。
        PowerManager powerManager = (PowerManager)getSystemService(POWER_SERVICE);
        // The lock has no timeout; it is held while the popup is in front (onPause releases it,
        // onResume takes it again) and onDestroy releases it.
        wakeLock = powerManager.newWakeLock((PowerManager.SCREEN_BRIGHT_WAKE_LOCK | 
                PowerManager.ACQUIRE_CAUSES_WAKEUP), 
                TalroraDialogActivty.class.getName());
        // Acquired with no timeout, so only the releases in onPause and onDestroy end it.
        wakeLock.acquire();
        
        // Windowにフラグを立て、ロック画面の上に表示
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        
        // スクリーンがオンするまで待機
        final long start = System.currentTimeMillis();
        // Polls every 10 ms on the calling thread, which here is the UI thread in onCreate, so it
        // can hold it for up to about 10 s. The do-while checks at least once, and an interrupted
        // sleep simply moves on to the next check.
        do {
            // スクリーンオン状態ならループを抜ける
            if ( powerManager.isScreenOn() == true ) {
                break;
            }
            // 待機
            try { Thread.sleep(10); } catch (InterruptedException e) { /*! NOP */ }
            // 一定時間経過したらタイムアウト
        } while ( ( System.currentTimeMillis() - start ) <= 9999 );
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        // The first onResume after onCreate finds the lock already held from turnOnScreen, so the
        // isHeld guard stops a second acquire; WakeLock is reference-counted by default and would
        // otherwise need two releases.
        if ( wakeLock != null && wakeLock.isHeld() == false ) {
            wakeLock.acquire();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Releasing on pause lets the screen turn off normally while another activity is in front.
        if ( wakeLock != null && wakeLock.isHeld() == true ) {
            wakeLock.release();
        }
    }

    /**
     * WakeLock を解放します。
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // WakeLock 解放
        if ( wakeLock != null && wakeLock.isHeld() == true ) {
            wakeLock.release();
        }
    }
    
    @SuppressLint("NewApi")
	void createDialog(final TalroraPushConfiguration configuration){
		// The extras are cast to String, so a non-String value under one of these keys throws
		// ClassCastException; a missing key gives null, which setText shows as empty.
		final String title = (String) getIntent().getExtras().get("title");
		final String message = (String) getIntent().getExtras().get("message");
		pushID = (String) getIntent().getExtras().get("pushId");
		// Copied into fields because the confirm-button listener reads them later, after this
		// method has returned.
		openFlg = configuration.isOpenFlg();
		implicitIntentFlg = configuration.isImplicitIntent();
		 
		// With the custom flag, checkCustomize starts from the preset for the dialog type and
		// applies overrides; otherwise only the preset is used. Both paths assign
		// bodyGradientDrawable, titleGradientDrawable and buttonGradientDrawable as a side effect,
		// which the code below relies on.
		final TalroraPushConfiguration talroraPushConfiguration = configuration.isCustomFlg() ? checkCustomize(configuration) : setDefaultDialog(configuration);
		/*
		 * Icon
		 */
		ImageView iconImageView = new ImageView(this);
		// getIcon can return null, in which case the ImageView takes no space beside the title.
		iconImageView.setImageDrawable(getIcon());
		iconImageView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));
		
		/*
		 * Title
		 */
		TextView titleTextView = new TextView(this);
		// A title longer than one line is cut at the end with an ellipsis rather than wrapping.
		titleTextView.setSingleLine();
		titleTextView.setFocusableInTouchMode(true);
		titleTextView.setEllipsize(TextUtils.TruncateAt.END);
		titleTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, talroraPushConfiguration
				.getTitleGradientDrawable()
				.getTextSize());
		titleTextView.setTextColor(Color.parseColor(talroraPushConfiguration
				.getTitleGradientDrawable()
				.getTextColor()));
		titleTextView.setGravity(Gravity.CENTER_VERTICAL);
		// Only the left padding is non-zero, keeping the title text 6 dp clear of the icon.
		titleTextView.setPadding(convertDpToPixel(6), convertDpToPixel(0),
				convertDpToPixel(0),
				convertDpToPixel(0));
		// Fixed 45 dp height; MATCH_PARENT width inside the horizontal row fills whatever the icon
		// leaves.
		titleTextView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				convertDpToPixel(45)));
		titleTextView.setText(title);

		// Stroke width and colour come from the configuration as an int and a colour string;
		// Color.parseColor throws IllegalArgumentException for a string it cannot parse, here and
		// for every other colour in this method.
		titleGradientDrawable.setStroke(talroraPushConfiguration
				.getTitleGradientDrawable()
				.getStrokeWidth(),
				Color.parseColor(talroraPushConfiguration
						.getTitleGradientDrawable()
						.getStrokeColor()));

		/*
		 * Icon + Title
		 */
		LinearLayout.LayoutParams titleLayoutParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		// These margins are raw pixels, unlike most sizes here, which go through convertDpToPixel.
		titleLayoutParams.setMargins(15, 15, 15, 15);
		titleLayoutParams.gravity = Gravity.RIGHT;

		LinearLayout titleLayout = new LinearLayout(this);
		titleLayout.setOrientation(LinearLayout.HORIZONTAL);
		titleLayout.addView(iconImageView);
		titleLayout.addView(titleTextView);
		titleLayout.setLayoutParams(titleLayoutParams);
		titleLayout.setPadding(10, 10, 10, 10);
		titleLayout.setBackgroundDrawable(titleGradientDrawable);

		/*
		 * Message
		 */
		TextView messageTextView = new TextView(this);
		messageTextView.setEllipsize(TextUtils.TruncateAt.END);
		messageTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, talroraPushConfiguration
				.getBodyGradientDrawable()
				.getTextSize());
		messageTextView.setTextColor(Color.parseColor(talroraPushConfiguration
				.getBodyGradientDrawable()
				.getTextColor()));
		// setMessageSize returns the same TextView, possibly with new layout params; it reads a
		// different extra than the text set on the next line.
		messageTextView = setMessageSize(messageTextView);
		messageTextView.setText(message);

		LinearLayout.LayoutParams messageLayoutParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		messageLayoutParams.setMargins(15, 10, 15, 10);
		messageLayoutParams.gravity = Gravity.RIGHT;

		LinearLayout messageLayout = new LinearLayout(this);
		messageLayout.setOrientation(LinearLayout.HORIZONTAL);
		// The negative top padding pulls the message toward the title; at density 2.0
		// convertDpToPixel(-3) gives (int)(-6 + 0.5) = -5 px, since the cast truncates toward
		// zero.
		messageLayout.setPadding(convertDpToPixel(6),
				convertDpToPixel(-3), convertDpToPixel(6),
				convertDpToPixel(0));
		messageLayout.setLayoutParams(messageLayoutParams);
		messageLayout.addView(messageTextView);

		// One drawable instance is the background of both buttons, so this stroke, and any later
		// change to it, shows on both.
		buttonGradientDrawable.setStroke(talroraPushConfiguration
				.getButtonGradientDrawable()
				.getStrokeWidth(),
				Color.parseColor(talroraPushConfiguration
						.getButtonGradientDrawable()
						.getStrokeColor()));

		/*
		 * Button "Cancel"
		 */
		Button cancelButton = new Button(this);
		// Zero width with weight 1 on both buttons splits the leftover row width equally. At
		// density 1.0: 300 px dialog minus 12 px row padding minus the 8 px spacer leaves 280 px,
		// so each button gets 140 px.
		LinearLayout.LayoutParams cancelButtonLayoutParams = new LinearLayout.LayoutParams(
				0, LinearLayout.LayoutParams.WRAP_CONTENT, 1); 
		cancelButton.setLayoutParams(cancelButtonLayoutParams);
		cancelButton.setTextColor(Color.parseColor(talroraPushConfiguration
				.getButtonGradientDrawable()
				.getTextColor()));
		cancelButton.setTextSize(TypedValue.COMPLEX_UNIT_SP,
				talroraPushConfiguration
						.getButtonGradientDrawable()
						.getTextSize());

		// Minimum text-area height of 40 dp, converted to pixels.
		cancelButton.setHeight(convertDpToPixel(40));
		cancelButton.setBackgroundDrawable(buttonGradientDrawable);
		cancelButton.setPadding(convertDpToPixel(2),
				convertDpToPixel(2), convertDpToPixel(2),
				convertDpToPixel(2));
		// Label is the configuration's "no" choice, set by the preset or overridden in
		// checkCustomize.
		cancelButton.setText(talroraPushConfiguration.getChoicesNo());

		/*
		 * View Space
		 */
		LinearLayout.LayoutParams emptyViewLayoutParams = new LinearLayout.LayoutParams(
				convertDpToPixel(8), convertDpToPixel(1));
		// An alpha animation from 0 to 0 with fillAfter keeps the spacer invisible while it still
		// takes its 8 dp of width; a duration of 0 applies it at once.
		AlphaAnimation emptyViewAlpha = new AlphaAnimation(0.0f, 0.0f);
		emptyViewAlpha.setDuration(0);
		emptyViewAlpha.setFillAfter(true);
		View emptyView = new View(this);
		emptyView.setLayoutParams(emptyViewLayoutParams);
		emptyView.startAnimation(emptyViewAlpha);

		/*
		 * Button "Okay"
		 */
		Button okayButton = new Button(this);
		LinearLayout.LayoutParams okayButtonLayoutParams = new LinearLayout.LayoutParams(
				0, LinearLayout.LayoutParams.WRAP_CONTENT, 1); 
		okayButton.setLayoutParams(okayButtonLayoutParams);
		okayButton.setTextColor(Color.parseColor(talroraPushConfiguration
				.getButtonGradientDrawable()
				.getTextColor()));
		okayButton.setTextSize(TypedValue.COMPLEX_UNIT_SP,
				talroraPushConfiguration
						.getButtonGradientDrawable()
						.getTextSize());

		okayButton.setHeight(convertDpToPixel(40));
		okayButton.setBackgroundDrawable(buttonGradientDrawable);
		okayButton.setPadding(convertDpToPixel(2),
				convertDpToPixel(2), convertDpToPixel(2),
				convertDpToPixel(2));
		// Label is the configuration's "yes" choice.
		okayButton.setText(talroraPushConfiguration.getChoicesYes());

		/*
		 * Button + View Space
		 */
		LinearLayout.LayoutParams buttonLayoutParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);

		LinearLayout buttonLayout = new LinearLayout(this);
		buttonLayout.setLayoutParams(buttonLayoutParams);
		buttonLayout.setOrientation(LinearLayout.HORIZONTAL);
		buttonLayout.setPadding(convertDpToPixel(6),
				convertDpToPixel(6), convertDpToPixel(6),
				convertDpToPixel(6));

		// Order in the row: cancel on the left, spacer, confirm on the right.
		buttonLayout.addView(cancelButton);
		buttonLayout.addView(emptyView);
		buttonLayout.addView(okayButton);

		/*
		 * Dialog
		 */
		bodyGradientDrawable.setStroke(talroraPushConfiguration
				.getBodyGradientDrawable()
				.getStrokeWidth(), 
				Color.parseColor(talroraPushConfiguration
						.getBodyGradientDrawable()
						.getStrokeColor()));

		// The dialog is 300 dp wide, as tall as its three rows need, and centred in the
		// full-screen backdrop.
		FrameLayout.LayoutParams dialogLayoutParams = new FrameLayout.LayoutParams(
				convertDpToPixel(300),
				FrameLayout.LayoutParams.WRAP_CONTENT);
		dialogLayoutParams.setMargins(-2, -2, -2, -2);
		dialogLayoutParams.gravity = Gravity.CENTER;

		LinearLayout customDialogLayout = new LinearLayout(this);
		customDialogLayout.setOrientation(LinearLayout.VERTICAL);
		customDialogLayout.setBackgroundDrawable(bodyGradientDrawable);
		customDialogLayout.setLayoutParams(dialogLayoutParams);
		customDialogLayout.addView(titleLayout);
		customDialogLayout.addView(messageLayout);
		customDialogLayout.addView(buttonLayout);

		// Attaches the finished dialog to the frame that onCreate set as the content view.
		frameLayout.addView(customDialogLayout);
		
		/*
		 * Cancel/Okay button click.
		 */
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Cancel only closes the popup: no open report, no navigation, and notifications
				// are left in place.
				TalroraDialogActivty.this.finish();
			}
		});
		okayButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// finish() only marks the activity to close, so the rest of this handler still
				// runs and can start the next screen.
				TalroraDialogActivty.this.finish();

				// The open report runs only when a "pushId" extra exists and the open flag is set.
				// Integer.parseInt throws on a non-numeric id; that exception is caught inside the
				// thread and logged, so the UI flow continues.
				if ( pushID != null && openFlg == true ) {
					// オープン通知は別スレッドで送信する
					new Thread(new Runnable(){
						@Override
						public void run() {
							try {
								TalroraPush.sendOpened(Integer.parseInt(pushID));
							} catch (Exception e) {
								Log.e(LOG_TAG, e.getMessage());
							}
						}}).start();
				}
				
				// Optional target URL; it is used in both branches below.
				String url = (String) TalroraDialogActivty.this.getIntent().getExtras().get("url");
				/*
				 * Intent.ACTION_VIEW
				 */
				if ( implicitIntentFlg == true && url != null && url.length() != 0 ) {
					Uri uri = Uri.parse(url);
					// An ACTION_VIEW Intent lets the system pick the handler for the URI, for
					// example a browser for an http address.
					Intent intent = new Intent(Intent.ACTION_VIEW, uri);
					
					TalroraDialogActivty.this.startActivity(intent);
				}
				else {
					// "STARTACTIVITY" holds a class name that setClassName resolves inside this
					// application's package.
					String activity = TalroraDialogActivty.this.getIntent().getExtras().getString("STARTACTIVITY");
					
					Intent intent = new Intent();
					intent.setClassName(getApplicationContext(), activity);
					// FLAG_ACTIVITY_NEW_TASK is required because the start goes through the
					// application context, not an activity.
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					if ( url != null && url.length() != 0 ) {
						// The URL is forwarded as "PUSH_URL" when present, even though the
						// implicit flag is off on this path.
						intent.putExtra("PUSH_URL", url);
					}
					getApplicationContext().startActivity(intent);

					// Only on the explicit-activity path, all of this application's notifications
					// are removed after the activity is started.
					NotificationManager manager = (NotificationManager)
							v.getContext().getSystemService(Context.NOTIFICATION_SERVICE);
					/** 通知を消す。 **/
					manager.cancelAll();
				}
			}
		});
    }
    
    /**
     * Check dialog setting.
     * 
     * @param configuration configuration
     * @return talroraPushConfiguration
     */
    private TalroraPushConfiguration checkCustomize(final TalroraPushConfiguration configuration){

		// Builds a fresh configuration instead of changing the caller's. Only the four known
		// dialog types carry over; a null configuration or any other type becomes DIALOG_SIMPLE.
		TalroraPushConfiguration talroraPushConfiguration = new TalroraPushConfiguration();

    	if (configuration == null) { 
    		talroraPushConfiguration.setDialogType(TalroraPushConfiguration.DIALOG_SIMPLE); 
    	} else {
    		if (configuration.getDialogType() == TalroraPushConfiguration.DIALOG_SIMPLE) {
    			talroraPushConfiguration.setDialogType(TalroraPushConfiguration.DIALOG_SIMPLE);
    		} else if (configuration.getDialogType() == TalroraPushConfiguration.DIALOG_POP) {
    			talroraPushConfiguration.setDialogType(TalroraPushConfiguration.DIALOG_POP);
    		} else if (configuration.getDialogType() == TalroraPushConfiguration.DIALOG_FLAT) {
    			talroraPushConfiguration.setDialogType(TalroraPushConfiguration.DIALOG_FLAT);
    		} else if (configuration.getDialogType() == TalroraPushConfiguration.DIALOG_COOL) {
    			talroraPushConfiguration.setDialogType(TalroraPushConfiguration.DIALOG_COOL);
    		} else { 
    			talroraPushConfiguration.setDialogType(TalroraPushConfiguration.DIALOG_SIMPLE); 
    		}
    	} 

    	// Loads the preset for the chosen type: it resets all three drawable fields and yields the
    	// default strokes, text settings and labels that the overrides below start from.
    	talroraPushConfiguration = setDefaultDialog(talroraPushConfiguration);
    	
		// With no input configuration the plain preset is returned.
		if (configuration == null) {
			return talroraPushConfiguration;
        }else{
			// Each section (body, title, button) overrides the preset only for the values the
			// input sets.
			if(configuration.getBodyGradientDrawable() != null){
				
				// A gradient needs both an orientation and a colour list; with either missing, the
				// preset drawable stays.
				if (configuration.getBodyGradientDrawable().getOrientation() != null &&
						configuration.getBodyGradientDrawable().getColors() != null){
					// The orientation is matched by name to GradientDrawable's, whose values are
					// declared in another order. An orientation matching none of them keeps the
					// default drawable.
					int orientation = Orientation.valueOf(configuration.getBodyGradientDrawable().getOrientation().name()).ordinal();

					// Each colour string is parsed in order; GradientDrawable spreads them from
					// the start to the end of the orientation, so BOTTOM_TOP with two colours puts
					// the first at the bottom.
					int[] colors = new int[configuration.getBodyGradientDrawable().getColors().length];
					for ( int i = 0 ; i < configuration.getBodyGradientDrawable().getColors().length ; i++){
						colors[i] = Color.parseColor(configuration.getBodyGradientDrawable().getColors()[i]);
					}				
					
					// The chain covers all eight GradientDrawable orientations, so any name
					// valueOf accepts replaces the drawable with a new gradient and drops the
					// preset's corner radius.
					if (orientation == Orientation.BL_TR.ordinal()) {
						bodyGradientDrawable = new GradientDrawable(Orientation.BL_TR, colors);
					}else if ( orientation == Orientation.BOTTOM_TOP.ordinal()){
						bodyGradientDrawable = new GradientDrawable(Orientation.BOTTOM_TOP, colors);
					}else if (orientation == Orientation.BR_TL.ordinal()){
						bodyGradientDrawable = new GradientDrawable(Orientation.BR_TL, colors);
					}else if (orientation == Orientation.LEFT_RIGHT.ordinal()){
						bodyGradientDrawable = new GradientDrawable(Orientation.LEFT_RIGHT, colors);
					}else if (orientation == Orientation.RIGHT_LEFT.ordinal()){
						bodyGradientDrawable = new GradientDrawable(Orientation.RIGHT_LEFT, colors);
					}else if (orientation == Orientation.TL_BR.ordinal()){
						bodyGradientDrawable = new GradientDrawable(Orientation.TL_BR, colors);
					}else if (orientation == Orientation.TOP_BOTTOM.ordinal()){
						bodyGradientDrawable = new GradientDrawable(Orientation.TOP_BOTTOM, colors);
					}else if (orientation == Orientation.TR_BL.ordinal()){
						bodyGradientDrawable = new GradientDrawable(Orientation.TR_BL, colors);
					}
				}
				
				// A solid colour applied after a gradient replaces that gradient's colours on the
				// same drawable.
				if (configuration.getBodyGradientDrawable().getColor() != null){
					bodyGradientDrawable.setColor(Color.parseColor(configuration.getBodyGradientDrawable().getColor()));
				}

				// A radius of 0 means "not set", so the preset radius stays; a configuration
				// cannot force square corners this way.
				if (configuration.getBodyGradientDrawable().getCornerRadius() != 0){
					bodyGradientDrawable.setCornerRadius(configuration.getBodyGradientDrawable().getCornerRadius());
				}
			}
			
			// Stroke width and colour are copied as a pair whenever a colour is given, so a colour
			// with width 0 yields a 0-width stroke when createDialog applies it.
			if(configuration.getBodyGradientDrawable().getStrokeColor() != null){
				talroraPushConfiguration.getBodyGradientDrawable().setStroke(
						configuration.getBodyGradientDrawable().getStrokeWidth(), 
						configuration.getBodyGradientDrawable().getStrokeColor());
			}
			
			// Likewise text size travels with the colour: a colour given with size 0 produces 0 sp
			// text.
			if(configuration.getBodyGradientDrawable().getTextColor() != null){
				talroraPushConfiguration.getBodyGradientDrawable().setText(configuration.getBodyGradientDrawable().getTextSize(), 
						configuration.getBodyGradientDrawable().getTextColor());
			}
			
			// Same override pattern as the body, applied to the title background.
			if(configuration.getTitleGradientDrawable() != null){

				if ( configuration.getTitleGradientDrawable().getOrientation() != null &&
						configuration.getTitleGradientDrawable().getColors() != null){
					int orientation = Orientation.valueOf(configuration.getTitleGradientDrawable().getOrientation().name()).ordinal();

					int[] colors = new int[configuration.getTitleGradientDrawable().getColors().length];
					for ( int i = 0 ; i < configuration.getTitleGradientDrawable().getColors().length ; i++){
						colors[i] = Color.parseColor(configuration.getTitleGradientDrawable().getColors()[i]);
					}	
					
					if (orientation == Orientation.BL_TR.ordinal()) {
						titleGradientDrawable = new GradientDrawable(Orientation.BL_TR, colors);
					}else if ( orientation == Orientation.BOTTOM_TOP.ordinal()){
						titleGradientDrawable = new GradientDrawable(Orientation.BOTTOM_TOP, colors);
					}else if (orientation == Orientation.BR_TL.ordinal()){
						titleGradientDrawable = new GradientDrawable(Orientation.BR_TL, colors);
					}else if (orientation == Orientation.LEFT_RIGHT.ordinal()){
						titleGradientDrawable = new GradientDrawable(Orientation.LEFT_RIGHT, colors);
					}else if (orientation == Orientation.RIGHT_LEFT.ordinal()){
						titleGradientDrawable = new GradientDrawable(Orientation.RIGHT_LEFT, colors);
					}else if (orientation == Orientation.TL_BR.ordinal()){
						titleGradientDrawable = new GradientDrawable(Orientation.TL_BR, colors);
					}else if (orientation == Orientation.TOP_BOTTOM.ordinal()){
						titleGradientDrawable = new GradientDrawable(Orientation.TOP_BOTTOM, colors);
					}else if (orientation == Orientation.TR_BL.ordinal()){
						titleGradientDrawable = new GradientDrawable(Orientation.TR_BL, colors);
					}
				}
				
				if (configuration.getTitleGradientDrawable().getColor() != null){ 
					titleGradientDrawable.setColor(Color.parseColor(configuration.getTitleGradientDrawable().getColor()));
				}

				if (configuration.getTitleGradientDrawable().getCornerRadius() != 0){
					titleGradientDrawable.setCornerRadius(configuration.getTitleGradientDrawable().getCornerRadius());
				}
			}
			// Title stroke and text settings are carried in the returned configuration for
			// createDialog to apply.
			if(configuration.getTitleGradientDrawable().getStrokeColor() != null){
				talroraPushConfiguration.getTitleGradientDrawable().setStroke(
						configuration.getTitleGradientDrawable().getStrokeWidth(), 
						configuration.getTitleGradientDrawable().getStrokeColor());
			}
			if(configuration.getTitleGradientDrawable().getTextColor() != null){
				talroraPushConfiguration.getTitleGradientDrawable().setText(
						configuration.getTitleGradientDrawable().getTextSize(),
						configuration.getTitleGradientDrawable().getTextColor());
			}
			// Same pattern for the button background shared by both buttons.
			if(configuration.getButtonGradientDrawable() != null){

				if (configuration.getButtonGradientDrawable().getOrientation() != null &&
						configuration.getButtonGradientDrawable().getColors() != null){
					int orientation = Orientation.valueOf(configuration.getButtonGradientDrawable().getOrientation().name()).ordinal();

					int[] colors = new int[configuration.getButtonGradientDrawable().getColors().length];
					for ( int i = 0 ; i < configuration.getButtonGradientDrawable().getColors().length ; i++){
						colors[i] = Color.parseColor(configuration.getButtonGradientDrawable().getColors()[i]);
					}	
					
					if (orientation == Orientation.BL_TR.ordinal()){
						buttonGradientDrawable = new GradientDrawable(Orientation.BL_TR, colors);
					}else if (orientation == Orientation.BOTTOM_TOP.ordinal()){
						buttonGradientDrawable = new GradientDrawable(Orientation.BOTTOM_TOP, colors);
					}else if (orientation == Orientation.BR_TL.ordinal()){
						buttonGradientDrawable = new GradientDrawable(Orientation.BR_TL, colors);
					}else if (orientation == Orientation.LEFT_RIGHT.ordinal()){
						buttonGradientDrawable = new GradientDrawable(Orientation.LEFT_RIGHT, colors);
					}else if (orientation == Orientation.RIGHT_LEFT.ordinal()){
						buttonGradientDrawable = new GradientDrawable(Orientation.RIGHT_LEFT, colors);
					}else if (orientation == Orientation.TL_BR.ordinal()){
						buttonGradientDrawable = new GradientDrawable(Orientation.TL_BR, colors);
					}else if (orientation == Orientation.TOP_BOTTOM.ordinal()){
						buttonGradientDrawable = new GradientDrawable(Orientation.TOP_BOTTOM, colors);
					}else if (orientation == Orientation.TR_BL.ordinal()){
						buttonGradientDrawable = new GradientDrawable(Orientation.TR_BL, colors);
					}
				}
				if (configuration.getButtonGradientDrawable().getColor() != null){ 
					buttonGradientDrawable.setColor(Color.parseColor(configuration.getButtonGradientDrawable().getColor()));
				}
				if (configuration.getButtonGradientDrawable().getCornerRadius() != 0){
					buttonGradientDrawable.setCornerRadius(configuration.getButtonGradientDrawable().getCornerRadius());
				}
			}
			if(configuration.getButtonGradientDrawable().getStrokeColor() != null){
				talroraPushConfiguration.getButtonGradientDrawable().setStroke(
						configuration.getButtonGradientDrawable().getStrokeWidth(), 
						configuration.getButtonGradientDrawable().getStrokeColor());
			}
			if(configuration.getButtonGradientDrawable().getTextColor() != null){
				talroraPushConfiguration.getButtonGradientDrawable().setText(
						configuration.getButtonGradientDrawable().getTextSize(), 
						configuration.getButtonGradientDrawable().getTextColor());
			}
			// Labels replace the preset only when non-null; an empty string is accepted and gives
			// a blank button.
			if(configuration.getChoicesYes() != null){
				talroraPushConfiguration.setChoicesYes(configuration.getChoicesYes());
			}
			if(configuration.getChoicesNo() != null){
				talroraPushConfiguration.setChoicesNo(configuration.getChoicesNo());
			}

		} 

    	// Holds type, stroke, text and labels; the drawable fields on the activity hold the fills,
    	// gradients and radii.
    	return talroraPushConfiguration;

    }
    
	/** 標準のPopupを作成する*/
	private TalroraPushConfiguration setDefaultDialog(TalroraPushConfiguration params){
		// Returns a new configuration carrying only the type from params plus the preset values;
		// every branch also replaces all three drawable fields.
		TalroraPushConfiguration talroraPushConfiguration = new TalroraPushConfiguration();

		talroraPushConfiguration.setDialogType(params.getDialogType());
		// The DIALOG_SIMPLE branch and the final else set identical values, so any unrecognised
		// type looks the same as SIMPLE.
		if (talroraPushConfiguration.getDialogType() == TalroraPushConfiguration.DIALOG_SIMPLE) { 
			bodyGradientDrawable = new GradientDrawable();
			bodyGradientDrawable.setColor(Color.parseColor("#efefef"));
			bodyGradientDrawable.setCornerRadius(2);

			// Stroke and text values are stored here as strings and applied by createDialog, not
			// on the drawable.
			talroraPushConfiguration.getBodyGradientDrawable().setStroke(2, "#FFFFFF");
			talroraPushConfiguration.getBodyGradientDrawable().setText(15, "#3e3a39");

			titleGradientDrawable = new GradientDrawable();
			titleGradientDrawable.setCornerRadius(2);
			titleGradientDrawable.setColor(Color.parseColor("#3e3a39"));

			talroraPushConfiguration.getTitleGradientDrawable().setStroke(2, "#3e3a39");
			talroraPushConfiguration.getTitleGradientDrawable().setText(17, "#ffffff");

			// Two-colour gradient with the first colour at the bottom.
			buttonGradientDrawable = new GradientDrawable(Orientation.BOTTOM_TOP, 
					new int[] {Color.parseColor("#ffffff"), Color.parseColor("#f5f5f5")});

			buttonGradientDrawable.setCornerRadius(2);

			talroraPushConfiguration.getButtonGradientDrawable().setStroke(2, "#3e3a39");
			talroraPushConfiguration.getButtonGradientDrawable().setText(14, "#231815");

			talroraPushConfiguration.setChoicesNo("閉じる");
			talroraPushConfiguration.setChoicesYes("表示");

		}else if (talroraPushConfiguration.getDialogType() == TalroraPushConfiguration.DIALOG_POP) { 
			bodyGradientDrawable = new GradientDrawable();
			bodyGradientDrawable.setColor(Color.parseColor("#FFFFFF"));
			bodyGradientDrawable.setCornerRadius(12);

			talroraPushConfiguration.getBodyGradientDrawable().setStroke(2, "#FFFFFF");
			talroraPushConfiguration.getBodyGradientDrawable().setText(15, "#3e3a39");

			titleGradientDrawable = new GradientDrawable();
			titleGradientDrawable.setCornerRadius(12);
			titleGradientDrawable.setColor(Color.parseColor("#ec6866"));

			talroraPushConfiguration.getTitleGradientDrawable().setStroke(2, "#ec6866");
			talroraPushConfiguration.getTitleGradientDrawable().setText(17, "#ffffff");

			buttonGradientDrawable = new GradientDrawable(Orientation.BOTTOM_TOP, 
					new int[] {Color.parseColor("#ffffff"), Color.parseColor("#f5f5f5")});

			// In the POP preset this solid colour replaces the gradient built on the line above.
			buttonGradientDrawable.setColor(Color.parseColor("#e2d6c7"));
			buttonGradientDrawable.setCornerRadius(12);

			talroraPushConfiguration.getButtonGradientDrawable().setStroke(2, "#e2d6c7");
			talroraPushConfiguration.getButtonGradientDrawable().setText(14, "#3e3a39");

			talroraPushConfiguration.setChoicesNo("閉じる");
			talroraPushConfiguration.setChoicesYes("表示");

		}else if (talroraPushConfiguration.getDialogType() == TalroraPushConfiguration.DIALOG_FLAT) {
			bodyGradientDrawable = new GradientDrawable(Orientation.BOTTOM_TOP, 
					new int[] {Color.parseColor("#dcdddd"), Color.parseColor("#f7f8f8")});

			bodyGradientDrawable.setCornerRadius(4);

			talroraPushConfiguration.getBodyGradientDrawable().setStroke(1, "#9fa0a0");
			talroraPushConfiguration.getBodyGradientDrawable().setText(15, "#3e3a39");

			// The FLAT title drawable gets no fill colour, only a radius and, later, its stroke.
			titleGradientDrawable = new GradientDrawable();
			titleGradientDrawable.setCornerRadius(4);

			talroraPushConfiguration.getTitleGradientDrawable().setStroke(2, "#dcdddd");
			talroraPushConfiguration.getTitleGradientDrawable().setText(17, "#3e3a39");

			buttonGradientDrawable = new GradientDrawable();
			buttonGradientDrawable.setCornerRadius(1);
			// This stroke does not last: createDialog calls setStroke on the same drawable with
			// the configuration's 2 px width and colour.
			buttonGradientDrawable.setStroke(convertDpToPixel(1), Color.parseColor("#9fa0a0"));
			buttonGradientDrawable.setColor(Color.parseColor("#dcdddd"));

			talroraPushConfiguration.getButtonGradientDrawable().setStroke(2, "#9fa0a0");
			talroraPushConfiguration.getButtonGradientDrawable().setText(14, "#3e3a39");

			talroraPushConfiguration.setChoicesNo("閉じる");
			talroraPushConfiguration.setChoicesYes("表示");

		}else if (talroraPushConfiguration.getDialogType() == TalroraPushConfiguration.DIALOG_COOL) {
			bodyGradientDrawable = new GradientDrawable();
			bodyGradientDrawable.setColor(Color.parseColor("#ffffff"));
			bodyGradientDrawable.setCornerRadius(2);

			talroraPushConfiguration.getBodyGradientDrawable().setStroke(2, "#ffffff");
			talroraPushConfiguration.getBodyGradientDrawable().setText(15, "#3e3a39");

			titleGradientDrawable = new GradientDrawable();
			titleGradientDrawable.setCornerRadius(2);
			titleGradientDrawable.setColor(Color.parseColor("#444d6d"));

			talroraPushConfiguration.getTitleGradientDrawable().setStroke(2, "#444d6d");
			talroraPushConfiguration.getTitleGradientDrawable().setText(17, "#ffffff");

			buttonGradientDrawable = new GradientDrawable();
			buttonGradientDrawable.setCornerRadius(2);
			buttonGradientDrawable.setColor(Color.parseColor("#7095c1"));

			talroraPushConfiguration.getButtonGradientDrawable().setStroke(2, "#7095c1");
			talroraPushConfiguration.getButtonGradientDrawable().setText(14, "#ffffff");

			talroraPushConfiguration.setChoicesNo("閉じる");
			talroraPushConfiguration.setChoicesYes("表示");

		}else { 
			bodyGradientDrawable = new GradientDrawable();
			bodyGradientDrawable.setColor(Color.parseColor("#efefef"));
			bodyGradientDrawable.setCornerRadius(2);

			talroraPushConfiguration.getBodyGradientDrawable().setStroke(2, "#FFFFFF");
			talroraPushConfiguration.getBodyGradientDrawable().setText(15, "#3e3a39");

			titleGradientDrawable = new GradientDrawable();
			titleGradientDrawable.setCornerRadius(2);
			titleGradientDrawable.setColor(Color.parseColor("#3e3a39"));
			
			talroraPushConfiguration.getTitleGradientDrawable().setStroke(2, "#3e3a39");
			talroraPushConfiguration.getTitleGradientDrawable().setText(17, "#ffffff");

			buttonGradientDrawable = new GradientDrawable(Orientation.BOTTOM_TOP, 
					new int[] {Color.parseColor("#ffffff"), Color.parseColor("#f5f5f5")});

			buttonGradientDrawable.setCornerRadius(2);

			talroraPushConfiguration.getButtonGradientDrawable().setStroke(2, "#3e3a39");
			talroraPushConfiguration.getButtonGradientDrawable().setText(14, "#231815");

			talroraPushConfiguration.setChoicesNo("閉じる");
			talroraPushConfiguration.setChoicesYes("表示");

		} 

		// The caller must use this returned object for strokes, text and labels; those values are
		// not on the drawables.
		return talroraPushConfiguration;
	}
	
	/** メッセージ表示のサイズをセットする*/
	private TextView setMessageSize(TextView messageTextView){

		// Reads the "MESSAGE" extra, not the "message" extra that createDialog shows.
		String message = (String) this.getIntent().getExtras().get("MESSAGE");

		// With no such extra, the TextView keeps whatever layout params it had.
		if (message == null) return messageTextView;
		int count = message.length();

		// Height follows the length of the "MESSAGE" extra, which is not the "message" extra shown
		// as text. Lengths 0–39 get 50dp, 40–79 get 90dp and anything of 80 or more gets 130dp.
		// With no "MESSAGE" extra, no layout params are set here.
		if (count < 40){
			// Width is 300 dp in every branch with weight 1; only the height changes. For example,
			// a 45-character value gives 90 dp, which is 180 px at density 2.0.
			messageTextView.setLayoutParams(new LinearLayout.LayoutParams(
					convertDpToPixel(300),
					convertDpToPixel(50), 1));
		} else if (count < 80){
			messageTextView.setLayoutParams(new LinearLayout.LayoutParams(
					convertDpToPixel(300),
					convertDpToPixel(90), 1));
		} else {
			messageTextView.setLayoutParams(new LinearLayout.LayoutParams(
					convertDpToPixel(300),
					convertDpToPixel(130), 1));
		}
		// Returns the same instance that was passed in.
		return messageTextView;	
	}
	
	/** 現在のアプリのアイコンを取得する。*/
    private Drawable getIcon(){
    	// Stays null if this package is not found, and the caller's ImageView then shows nothing.
    	Drawable drawable =null;
    	PackageManager pm = getPackageManager();
    	// Scans every installed application for the entry whose package name matches this
    	// application's own.
    	List<ApplicationInfo> appList = pm.getInstalledApplications(PackageManager.GET_ACTIVITIES);

    	try{
    		for (ApplicationInfo appinfo: appList){
    			// The loop does not stop at the match, but only one entry can carry this package
    			// name, so at most one icon is loaded.
    			if ( !getApplicationContext().getPackageName().equals(appinfo.packageName)) continue;

    			drawable = pm.getApplicationIcon(appinfo.packageName);
    		}
    		
    	} catch (PackageManager.NameNotFoundException error){
    		// If the icon lookup throws NameNotFoundException, whatever was found so far, null
    		// here, is returned.
    		return drawable;
    	}
    	return drawable;
    }
	
    private int convertDpToPixel(int dp){
    	float density = getResources().getDisplayMetrics().density;
    	// Adding 0.5 before the int cast rounds positive results to the nearest pixel: 45 dp at
    	// density 1.5 is 67.5, plus 0.5 gives 68.
    	return (int) (dp * density + 0.5f);
    }
}
