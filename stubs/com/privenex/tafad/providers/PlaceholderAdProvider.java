/*
 * Stand-in for the real ad service: the ad network is not rebuilt here. This provider serves one
 * placeholder ad, made up locally, whose target URL points at this machine.
 */
package com.privenex.tafad.providers;

import androidx.appcompat.app.AppCompatActivity;

import com.privenex.tafad.ads.AdResource;

public class PlaceholderAdProvider extends AdProvider {

    public static String TAG = "PlaceholderAdProvider";

    public PlaceholderAdProvider(AppCompatActivity activity) {
        super(activity, "placeholder", null);
    }

    @Override
    public void loadAds(String category) {
        AdResource ad = new AdResource();
        ad.setTitle("Placeholder ad");
        ad.setTargetUrl("http://127.0.0.1/");
        ad.setProviderKey(getKey());

        mAdList.clear();
        mAdList.add(ad);
        mAdsLoaded = true;
        notifyAdsLoaded();
    }
}
