/*
 * Collects ads from every added provider into one list and hands them out in turn. Adding a
 * provider registers this client as its listener, sets the provider up and starts a load. Each
 * onAdsLoaded rebuilds the whole list from all providers that report loaded ads and swaps it in
 * under the object's lock. It then calls listeners, with onClientReady coming before onAdsReady
 * the first time only. requestAd and areAdsAvailable read that list under the same lock.
 */
package com.privenex.tafad.client;

import android.content.Context;

import com.privenex.tafad.ads.AdResource;
import com.privenex.tafad.providers.AdProvider;
import com.privenex.taflib.Gtaf;
import com.privenex.taflib.helpers.LogHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Gathers the ads of its providers and hands them out one after another. Listeners are called on
 * the thread of the provider that loaded, which is not the UI thread.
 */
public class AdsClient implements AdProvider.AdProviderListener {

    public static String TAG = "AdsClient";

    public interface Listener {
        void onAdsReady(List<AdResource> ads);

        void onClientReady();
    }

    protected Context mContext;
    /**
     * Copy-on-write lets onAdsLoaded iterate on a provider's thread while addProvider or release
     * changes the list.
     */
    protected final List<AdProvider> mProviders = new CopyOnWriteArrayList<>();
    protected final CopyOnWriteArrayList<Listener> mListeners = new CopyOnWriteArrayList<>();
    protected List<AdResource> mAds = new ArrayList<>();
    protected int mNextAd = 0;
    protected volatile boolean mIsReady = false;

    public AdsClient(Context context) {
        mContext = context.getApplicationContext();
    }

    public void addListener(Listener listener) {
        mListeners.addIfAbsent(listener);
    }

    public void addProvider(AdProvider provider) {
        // The provider is listed and this client registered before loadAds, so a load that ends at
        // once still reaches onAdsLoaded and its ads are counted in the rebuild.
        mProviders.add(provider);
        provider.addListener(this);
        provider.setup();
        provider.loadAds(null);
    }

    public boolean isReady() {
        return mIsReady;
    }

    public synchronized boolean areAdsAvailable() {
        return !mAds.isEmpty();
    }

    // The gathered ads in turn, or null when there are none.
    public synchronized AdResource requestAd() {
        if (mAds.isEmpty()) return null;

        // Wraps round: with 3 ads, calls return indexes 0, 1, 2, 0. It also covers a reload that
        // shrank the list: with mNextAd 5 and 2 ads, it restarts at 0.
        if (mNextAd >= mAds.size()) mNextAd = 0;
        AdResource ad = mAds.get(mNextAd);
        mNextAd++;
        return ad;
    }

    @Override
    public void onAdsLoaded(AdProvider provider) {
        if (Gtaf.isDebug()) LogHelper.log(TAG, "onAdsLoaded " + provider.getKey());

        List<AdResource> ads = new ArrayList<>();
        for (AdProvider p : mProviders) {
            if (p.areAdsLoaded()) ads.addAll(p.getAds());
        }

        boolean firstTime;
        synchronized (this) {
            mAds = ads;
            // Deciding firstTime inside the lock means only one of two concurrent loads sees
            // mIsReady false.
            firstTime = !mIsReady;
            mIsReady = true;
        }

        for (Listener listener : mListeners) {
            if (firstTime) listener.onClientReady();
            // Each listener gets its own copy, so changing it leaves mAds and the other listeners'
            // lists untouched.
            listener.onAdsReady(new ArrayList<>(ads));
        }
    }

    public void release() {
        for (AdProvider provider : mProviders) {
            provider.removeListener(this);
            provider.release();
        }
        mProviders.clear();
        mListeners.clear();
    }
}
