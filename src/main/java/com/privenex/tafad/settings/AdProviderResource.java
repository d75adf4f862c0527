package com.privenex.tafad.settings;

/**
 * One enabled provider as the ad server lists it.
 */
public class AdProviderResource {

    protected String mKey;
    protected int mPriority;

    public String getKey() {
        return mKey;
    }

    public void setKey(String key) {
        mKey = key;
    }

    public int getPriority() {
        return mPriority;
    }

    public void setPriority(int priority) {
        mPriority = priority;
    }
}
