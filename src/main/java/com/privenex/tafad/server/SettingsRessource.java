/*
 * Carries the ads and settings cache timeouts, both 0 until set, and the list of enabled
 * providers. The getter returns the held list itself, and the setter stores whatever list it is
 * given.
 */
package com.privenex.tafad.server;

import com.privenex.tafad.settings.AdProviderResource;

import java.util.ArrayList;
import java.util.List;

/**
 * The ad settings as the ad server sends them. Values the server leaves out keep these defaults.
 */
public class SettingsRessource {

    protected int mAdsCacheTimeout = 0;
    protected int mSettingsCacheTimeout = 0;
    /**
     * Starts empty, so a reader gets an empty list rather than null until the setter replaces it.
     */
    protected List<AdProviderResource> mEnabledProviders = new ArrayList<>();

    public int getAdsCacheTimeout() {
        return mAdsCacheTimeout;
    }

    public void setAdsCacheTimeout(int adsCacheTimeout) {
        mAdsCacheTimeout = adsCacheTimeout;
    }

    public int getSettingsCacheTimeout() {
        return mSettingsCacheTimeout;
    }

    public void setSettingsCacheTimeout(int settingsCacheTimeout) {
        mSettingsCacheTimeout = settingsCacheTimeout;
    }

    public List<AdProviderResource> getEnabledProviders() {
        return mEnabledProviders;
    }

    public void setEnabledProviders(List<AdProviderResource> enabledProviders) {
        mEnabledProviders = enabledProviders;
    }
}
