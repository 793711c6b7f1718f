/*
 * A tab indicator view that inflates the custom_tabwidget layout into itself and shows one image
 * in it. The image comes either from a drawable resource or from two bitmaps combined into a state
 * list, so a selected or pressed tab shows a different picture. The inflated root and its image
 * view are kept in fields, so setSize and setTabImage later act on that same image. The
 * three-argument constructor delegates with CENTER alignment.
 */
package com.fenletia.jfw;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

public class CustomTabContentView extends FrameLayout {
    /**
     * _tabView holds the value returned by inflate, which is this frame itself because the layout
     * is attached to it; _tabImg is the image inside.
     */
    Context _self;
    View _tabView;
    ImageView _tabImg;
    /**
     * Alignment values; CENTER is the default passed by the three-argument constructor.
     */
    public static final int NONE = 0;
    public static final int CENTER = 1;
    public static final int LEFT = 2;
    public static final int RIGHT = 3;

    public CustomTabContentView(Context context, String label, int resource) {
        this(context, label, resource, CustomTabContentView.CENTER);
    }

    public CustomTabContentView(Context context, String label, int resource, int alignment) {
        super(context);

        _self = context;

        //カスタムタブの作成
        View v = null;
        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (inflater != null) {
            // Passing this as root attaches the layout's children to this frame and returns this
            // frame, so findViewById below searches the new children.
            v = inflater.inflate(R.layout.custom_tabwidget, this);
        }
        ImageView image = null;
        // Without an inflater, v and image stay null and the tab shows nothing. setSize needs both
        // fields non-null, so it is only usable after a successful inflation.
        if (v != null) {
            image = (ImageView)v.findViewById(R.id.imageview);
        }
        if (image != null) {
            image.setImageResource(resource);
            // FIT_XY stretches the image to the view's bounds without keeping its aspect ratio.
            image.setScaleType(ImageView.ScaleType.FIT_XY);
        }

        this.setPadding(0, 0, 0, 0);

        _tabView = v;
        _tabImg = image;
    }

    public void setSize(int width, int height) {
        // The image must be a direct child of the customtablayout LinearLayout for
        // updateViewLayout to accept it. Width and height are pixels, or the MATCH_PARENT and
        // WRAP_CONTENT constants.
        LinearLayout linearLayout = (LinearLayout) _tabView.findViewById(R.id.customtablayout);
        linearLayout.updateViewLayout(_tabImg, new LinearLayout.LayoutParams(width, height));
    }

    public CustomTabContentView(Context context, String label, Bitmap normal_btn, Bitmap select_btn, int alignment) {
        super(context);

        _self = context;

        //カスタムタブの作成
        View v = null;
        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (inflater != null) {
            v = inflater.inflate(R.layout.custom_tabwidget, this);
        }
        ImageView image = null;
        if (v != null) {
            image = (ImageView)v.findViewById(R.id.imageview);
        }

        // StateListDrawable uses the first entry that matches, in order. A tab that is both
        // selected and pressed gets select_btn from the first entry, and normal_btn shows only
        // when the tab is neither pressed nor selected.
        StateListDrawable states = new StateListDrawable();
        // 選択しているステート時
        states.addState(new int[] { android.R.attr.state_selected }, new BitmapDrawable(context.getResources(), select_btn));
        // 押下時
        states.addState(new int[] { android.R.attr.state_pressed }, new BitmapDrawable(context.getResources(), select_btn));
        // 非選択状態時
        states.addState(new int[] { -android.R.attr.state_pressed , -android.R.attr.state_selected}, new BitmapDrawable(context.getResources(), normal_btn));

        if (image != null) {
            image.setImageDrawable(states);
            image.setScaleType(ImageView.ScaleType.FIT_XY);
        }

        this.setPadding(0, 0, 0, 0);

        _tabView = v;
        _tabImg = image;
    }

    /**
     * Builds the same selected, pressed and normal drawable as the bitmap constructor and sets it
     * on the tab's image view; the layout is inflated only when the tab has none yet.
     */
    public void setTabImage(Context context, Bitmap normal_btn, Bitmap select_btn) {

        //カスタムタブの作成
        View v = _tabView;
        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (v == null && inflater != null) {
            v = inflater.inflate(R.layout.custom_tabwidget, this);
        }
        ImageView image = null;
        if (v != null) {
            image = (ImageView)v.findViewById(R.id.imageview);
        }

        StateListDrawable states = new StateListDrawable();
        // 選択しているステート時
        states.addState(new int[] { android.R.attr.state_selected }, new BitmapDrawable(context.getResources(), select_btn));
        // 押下時
        states.addState(new int[] { android.R.attr.state_pressed }, new BitmapDrawable(context.getResources(), select_btn));
        // 非選択状態時
        states.addState(new int[] { -android.R.attr.state_pressed , -android.R.attr.state_selected }, new BitmapDrawable(context.getResources(), normal_btn));

        if (image != null) {
            image.setImageDrawable(states);
            image.setScaleType(ImageView.ScaleType.FIT_XY);
        }
        
        this.setPadding(0, 0, 0, 0);

        // The fields are reassigned so setSize follows the image drawn here. If no view could be
        // found, both become null.
        _tabView = v;
        _tabImg = image;
    }

}
