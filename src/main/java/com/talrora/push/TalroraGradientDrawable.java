package com.talrora.push;

import java.io.Serializable;

/**
 * Serializable value holder for dialog styling. All colors are kept as raw strings and are not
 * parsed or checked here.
 */
public class TalroraGradientDrawable implements Serializable{
    /**
     * Fixed serialVersionUID. Changing it, or a field's type, makes previously serialized
     * instances fail to deserialize.
     */
    private static final long serialVersionUID = -1353848001137087663L;

    public enum Orientation {
        /**
         * draw the gradient from the bottom-left to the top-right
         */
        BL_TR,

        /**
         * draw the gradient from the bottom to the top
         */
        BOTTOM_TOP,

        /**
         * draw the gradient from the bottom-right to the top-left
         */
        BR_TL,

        /**
         * draw the gradient from the left to the right
         */
        LEFT_RIGHT,

        /**
         * draw the gradient from the right to the left
         */
        RIGHT_LEFT,

        /**
         * draw the gradient from the top-left to the bottom-right
         */
        TL_BR,

        /**
         * draw the gradient from the top to the bottom
         */
        TOP_BOTTOM,

        /**
         * draw the gradient from the top-right to the bottom-left
         */
        TR_BL,
    }



    private Orientation orientation;
    /**
     * Arrays are stored and returned by reference, so changes the caller makes later show through
     * the getters.
     */
    private String colors[];
    private int sizeWidth;
    private int sizeHeight;
    private float radius;
    private float[] radii;
    private int shape;
    private String argb;
    /**
     * setAlpha stores any int as given; nothing here clamps it to this range.
     */
    private int alpha; // 0-255
    private String strokeColor;
    private int strokeWidth= 0;  // dip
    private float strokeDashWidth;
    private float strokeDashGap;
    private String textColor;
    /**
     * Stays 14 until setText is called.
     */
    private float textSize = 14;

    /**
     * Leaves orientation and colors null until a setter fills them.
     */
    public TalroraGradientDrawable() {
    }

    public TalroraGradientDrawable(Orientation orientation, String[] colors) {
        this.colors = colors;
        this.orientation = orientation;
    }


    public void setCornerRadii(float[] radii) {
        this.radii = radii;
    }

    public void setCornerRadius(float radius) {
        this.radius = radius;
    }

    public void setStroke(int width, String color, float dashWidth, float dashGap) {
        strokeWidth = width;
        strokeColor = color;
        strokeDashWidth = dashWidth;
        strokeDashGap = dashGap;
    }

    public void setSize(int width, int height) {
        sizeWidth = width;
        sizeHeight = height;
    }
    public void setShape(int type ) {
        shape = type;
    }

    public void setColors(String colors[]) {
        this.colors = colors;
    }

    public void setColor(String color) {
        argb = color;
    }

    public void setAlpha(int alpha) {
        this.alpha = alpha;
    }

    /**
     * Sets only width and color; any dash width or gap set earlier is kept.
     */
    public void setStroke(int width,  String color) {
        strokeColor = color;
        strokeWidth = width;
    }

    public void setText(float size, String color){
        textColor = color;
        textSize = size;
    }
    public float[] getCornerRadii() {
        return radii;
    }

    public float getCornerRadius() {
        return radius;
    }

    public float getStrokeDashWidth() {
        return strokeDashWidth;
    }

    public float getStrokeDashGap() {
        return strokeDashGap;
    }

    public int getSizeWidth() {
        return sizeWidth;
    }
    public int getSizeHeight() {
        return sizeHeight;
    }
    public int getShape() {
        return shape;
    }

    public String[] getColors() {
        return colors;
    }
    public String getColor() {
        return argb;
    }
    public int getAlpha() {
        return alpha;
    }
    public String getStrokeColor() {
        return strokeColor;
    }

    public int getStrokeWidth() {
        return strokeWidth;
    }

    public String getTextColor(){
        return textColor;
    }

    public float getTextSize(){
        return textSize;
    }
    public Orientation getOrientation() {
        return orientation;
    }
}
