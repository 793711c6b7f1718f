/*
 * Builds an image button from two image files, one shown normally and one when selected or
 * pressed, combined into a StateListDrawable. The constructor and setButtonImage run the same
 * steps, so an existing button can swap its pair of images. Any exception is only printed, which
 * skips every later step, so the button may be left without its drawable, background or padding.
 */
package jp.selmelio.lib;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.StateListDrawable;

import androidx.appcompat.widget.AppCompatImageButton;

import java.io.File;
import java.io.FileInputStream;

public class MyImageButton2 extends AppCompatImageButton {

	public MyImageButton2(Context context,String filepath,String filepathSelected) {
		super(context);

	    try {
	        //画像ファイル読み込み
	        File file = new File(filepath);
	        FileInputStream in = new FileInputStream(file);
	        // decodeStream returns null when the file cannot be decoded, which the later drawable
	        // receives as is.
	        Bitmap bmp1 = BitmapFactory.decodeStream(in);
	        in.close();

	        file = new File(filepathSelected);
	        in = new FileInputStream(file);
	        Bitmap bmp2 = BitmapFactory.decodeStream(in);
	        in.close();

		    setBackgroundColor(Color.argb(0, 0, 0, 0));
		    setPadding(0,0,0,0);

	        // A StateListDrawable uses the first state set that matches, so selected wins over
	        // pressed, and the last entry applies only when neither is set.
	        StateListDrawable drawable = new StateListDrawable();

	        // 選択状態時
	        drawable.addState(new int[] { android.R.attr.state_selected },
	                new BitmapDrawable(context.getResources(), bmp2));
	        // 押下状態
	        drawable.addState(new int[] { android.R.attr.state_pressed },
	                new BitmapDrawable(context.getResources(), bmp2));
	        // 通常状態
	        drawable.addState(new int[] { -android.R.attr.state_pressed, -android.R.attr.state_selected },
	                new BitmapDrawable(context.getResources(), bmp1));

	        setImageDrawable(drawable);
	        // FIT_XY stretches the image to the button bounds without keeping its aspect ratio.
	        setScaleType(ScaleType.FIT_XY);
	    }
	    catch (Exception e) {
	    	e.printStackTrace();
	    } 
	}

	/**
	 * Needs the context only for its resources when wrapping the bitmaps; both paths must name
	 * readable image files.
	 */
	public void setButtonImage(Context context,String filepath,String filepathSelected) {

	    try {
	        //画像ファイル読み込み
	        File file = new File(filepath);
	        FileInputStream in = new FileInputStream(file);
	        Bitmap bmp1 = BitmapFactory.decodeStream(in);
	        in.close();

	        file = new File(filepathSelected);
	        in = new FileInputStream(file);
	        Bitmap bmp2 = BitmapFactory.decodeStream(in);
	        in.close();

		    setBackgroundColor(Color.argb(0, 0, 0, 0));
		    setPadding(0,0,0,0);

	        StateListDrawable drawable = new StateListDrawable();

	        // 選択状態時
	        drawable.addState(new int[] { android.R.attr.state_selected },
	                new BitmapDrawable(context.getResources(), bmp2));
	        // 押下状態
	        drawable.addState(new int[] { android.R.attr.state_pressed },
	                new BitmapDrawable(context.getResources(), bmp2));
	        // 通常状態
	        drawable.addState(new int[] { -android.R.attr.state_pressed, -android.R.attr.state_selected },
	                new BitmapDrawable(context.getResources(), bmp1));

	        setImageDrawable(drawable);
	        setScaleType(ScaleType.FIT_XY);
	    }
	    catch (Exception e) {
	    	e.printStackTrace();
	    } 
	}

}
