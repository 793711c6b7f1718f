package jp.selmelio.lib;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;

/**
 * A full-screen dimmer that swallows touches, so nothing under it reacts while it shows.
 */
public class MaskView extends View {

	public MaskView(Context context) {
		super(context);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return true;
	}
}
