/*
 * Pairs a stored TargetAppEntity with a display label and a selection flag, so list code can show
 * and tick apps. The label is resolved once in the constructor, and the flag starts false.
 */
package com.privenex.typingcontrol.model;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.privenex.taflib.helpers.PackageHelper;
import com.privenex.typingcontrol.db.TargetAppEntity;

public class TargetAppEntry {
    TargetAppEntity mTargetAppEntity;
    private boolean mSelected;
    private String mAppTitle;
    private Context mContext;


    public TargetAppEntry(){
        init();
    }
    public TargetAppEntry(Context context, TargetAppEntity item){
        init();
        mContext = context;
        mTargetAppEntity = item;
        // The label is resolved only here. setEntity later swaps the entity but leaves this title
        // unchanged.
        mAppTitle = PackageHelper.getAppLabel(context,item.getPackage());

    }

    private void init(){
        mSelected = false;
        mAppTitle = "";
    }

    /**
     * Looked up on every call. It needs the two-argument constructor, because the no-argument one
     * leaves mContext and the entity unset.
     */
    public Drawable getAppIcon(){
        return PackageHelper.getAppIcon(mContext, mTargetAppEntity.getPackage());
    }


    public String getAppTitle() {
        return mAppTitle;
    }

    public TargetAppEntity getEntity(){
        return mTargetAppEntity;
    }

    public boolean getSelected(){
        return  mSelected;
    }

    public void setEntity(TargetAppEntity item) {
        mTargetAppEntity = item;
    }


    public void setSelected(boolean selected) {
        mSelected = selected;
    }




}
