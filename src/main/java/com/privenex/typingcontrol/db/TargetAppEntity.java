package com.privenex.typingcontrol.db;

/**
 * One stored target app. Activation entries list apps the service runs in; exception entries list
 * apps that global activation leaves out, so they start excluded.
 */
public class TargetAppEntity {
    public static final int LIST_TYPE_ACTIVATION = 0;
    public static final int LIST_TYPE_EXCEPTION = 1;

    long mId = -1;
    private String mPackage;
    private int mListType;
    private boolean mEnabled;
    private boolean mExcluded;
    private boolean mUseCustomSettings;

    public TargetAppEntity(String pkg, int listType, boolean enabled) {
        mPackage = pkg;
        mListType = listType;
        mEnabled = enabled;
        mExcluded = listType == LIST_TYPE_EXCEPTION;
    }

    public String getPackage() {
        return mPackage;
    }

    public int getListType() {
        return mListType;
    }

    public boolean getEnabled() {
        return mEnabled;
    }

    public void setEnabled(boolean enabled) {
        mEnabled = enabled;
    }

    public boolean getExcluded() {
        return mExcluded;
    }

    public void setExcluded(boolean excluded) {
        mExcluded = excluded;
    }

    public boolean getUseCustomSettings() {
        return mUseCustomSettings;
    }

    public void setUseCustomSettings(boolean useCustomSettings) {
        mUseCustomSettings = useCustomSettings;
    }
}
