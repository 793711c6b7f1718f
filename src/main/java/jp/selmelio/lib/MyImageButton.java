/*
 * An image button that scales its image to fill and crop, with a fully transparent background and
 * no padding.
 */
package jp.selmelio.lib;

import android.content.Context;
import android.graphics.Color;

import androidx.appcompat.widget.AppCompatImageButton;

public class MyImageButton extends AppCompatImageButton {

	public MyImageButton(Context context) {
		super(context);

		setScaleType(ScaleType.CENTER_CROP);
	    setBackgroundColor(Color.argb(0, 0, 0, 0));
	    setPadding(0,0,0,0);
	}

}
