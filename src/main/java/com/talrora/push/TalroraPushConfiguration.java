/*
 * Holds the settings for a push message dialog: one of four dialog styles, custom-style and open
 * flags, two button labels, and gradient drawables for body, title and button. It also keeps the
 * data store id, app id and token passed to initialize. It is a plain holder that callers fill
 * through setters and read back through getters, with no checks on any value. Being Serializable,
 * it is written out together with its drawables as one object graph.
 */
package com.talrora.push;

import java.io.Serializable;

/**
 * Serializable, so every field must be serializable too; the three drawable fields are, through
 * TalroraGradientDrawable.
 */
public class TalroraPushConfiguration implements Serializable{
    /**
     * A fixed id keeps data serialized earlier readable as long as the fields stay compatible.
     */
    private static final long serialVersionUID = 6255752248513019027L;

    /**
     * The values 0, 1, 2 and 4 are not consecutive. dialogType defaults to 0, which is
     * DIALOG_SIMPLE, and setDialogType accepts any int.
     */
    public static final int DIALOG_SIMPLE = 0;
    public static final int DIALOG_POP = 1;
    public static final int DIALOG_FLAT = 2;
    public static final int DIALOG_COOL = 4;

    private boolean customFlg = false;
    private boolean openFlg = false;
    /**
     * The default labels are Japanese for show and close.
     */
    private String  choicesYes="表示";
    private String  choicesNo="閉じる";
    private int dialogType;
    /**
     * Implicit intents are on unless setImplicitIntent(false) is called.
     */
    private boolean implicitIntentFlg = true;
    /**
     * Each configuration starts with its own empty drawables, so these getters return null only
     * after a setter is given null.
     */
    private TalroraGradientDrawable bodyGradientDrawable = new TalroraGradientDrawable();
    private TalroraGradientDrawable titleGradientDrawable = new TalroraGradientDrawable();
    private TalroraGradientDrawable buttonGradientDrawable = new TalroraGradientDrawable();

    private String dataStoreId;
    private String appliId;
    private String appliToken;

    /**
     * Sets all three values together and overwrites any earlier call. Before the first call, the
     * three getters return null.
     */
    public void initialize(String dataStoreId, String appliId, String appliToken){
        this.dataStoreId = dataStoreId;
        this.appliId = appliId;
        this.appliToken = appliToken;
    }


    public void setDialogType(int type) {
        dialogType =type;
    }

    public void setCustomFlg( boolean flag) {
        customFlg = flag;
    }

    public void setOpenFlg( boolean flag) {
        openFlg = flag;
    }

    public void setChoicesYes(String title ) {
        choicesYes =title;
    }

    public void setChoicesNo(String title ) {
        choicesNo =title;
    }

    /**
     * The passed reference is kept as is, so later changes to that drawable show through this
     * configuration.
     */
    public void setBodyGradientDrawable(TalroraGradientDrawable gradientDrawable) {
        bodyGradientDrawable = gradientDrawable;
    }

    public void setTitleGradientDrawable(TalroraGradientDrawable gradientDrawable) {
        titleGradientDrawable = gradientDrawable;
    }

    public void setButtonGradientDrawable(TalroraGradientDrawable gradientDrawable) {
        buttonGradientDrawable = gradientDrawable;
    }
    public void setImplicitIntent(boolean implicitIntentFlg) {
        this.implicitIntentFlg = implicitIntentFlg;
    }

    public int getDialogType() {
        return dialogType;
    }

    public boolean isCustomFlg() {
        return customFlg;
    }

    public boolean isOpenFlg() {
        return openFlg;
    }

    public String getChoicesYes() {
        return choicesYes;
    }
    public String getChoicesNo() {
        return choicesNo;
    }
    public TalroraGradientDrawable getBodyGradientDrawable() {
        return bodyGradientDrawable;
    }
    public TalroraGradientDrawable getTitleGradientDrawable() {
        return titleGradientDrawable;
    }
    public TalroraGradientDrawable getButtonGradientDrawable() {
        return buttonGradientDrawable;
    }

    public boolean isImplicitIntent() {
        return implicitIntentFlg;
    }

    public String getDataStoreId() {
        return dataStoreId;
    }

    public String getAppliId() {
        return appliId;
    }

    public String getAppliToken() {
        return appliToken;
    }

}
