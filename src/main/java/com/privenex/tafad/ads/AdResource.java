/*
 * Holds one ad's provider key, type, target URL, icon URL and title as plain fields. Type and icon
 * URL have only getters, so only subclasses or code in this package can set them.
 */
package com.privenex.tafad.ads;

/**
 * One ad as a provider delivers it.
 */
public class AdResource {

    protected String mProviderKey;
    protected int mType;
    protected String mTargetUrl;
    protected String mIconUrl;
    protected String mTitle;

    public String getProviderKey() {
        return mProviderKey;
    }

    public void setProviderKey(String providerKey) {
        mProviderKey = providerKey;
    }

    public int getType() {
        return mType;
    }

    public String getTargetUrl() {
        return mTargetUrl;
    }

    public void setTargetUrl(String targetUrl) {
        mTargetUrl = targetUrl;
    }

    public String getIconUrl() {
        return mIconUrl;
    }

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String title) {
        mTitle = title;
    }
}
