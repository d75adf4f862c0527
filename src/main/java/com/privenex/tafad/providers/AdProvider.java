/*
 * Base class for ad sources: it keeps a weak reference to the activity, the application context, a
 * list of ads, listeners, a priority and a key. setup() must run before use: it creates a
 * main-looper handler and a background HandlerThread, and release() stops that thread and clears
 * the listeners. Subclasses call notifyAdsLoaded when a load finishes, and onAdsLoaded then
 * reaches each listener on the background thread, but only while the provider is set up. Most
 * other methods here either do nothing or return fixed defaults such as PACKAGENAME and NONE for
 * subclasses to override. generateAdKey builds an MD5 key from the provider key, id type, ad type
 * and an ad URL.
 */
package com.privenex.tafad.providers;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.privenex.tafad.TafadUtil;
import com.privenex.tafad.ads.AdResource;
import com.privenex.tafad.ads.meta.AdMeta;
import com.privenex.taflib.Gtaf;
import com.privenex.taflib.helpers.LogHelper;
import com.privenex.taflib.types.WeakArrayList;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@SuppressWarnings({"unused", "WeakerAccess"})
public class AdProvider {
    // Ways an ad is identified; getIdType picks one, and generateAdKey hashes the target URL for
    // PACKAGENAME and the icon URL otherwise.
    public interface IdType {
        int PACKAGENAME = 1;
        int ICON = 2;
    }

    // Tells callers whether the provider fills views itself; the base class returns NONE.
    public interface RenderMode {
        int NONE = 1;
        int CUSTOM = 2;
    }

    // Views that renderView fills for one ad and releaseView lets go of; the caller sets these
    // fields.
    public static class AdViewHolder {
        public View adView;
        public TextView headlineView;
        public ImageView iconView;
        public TextView bodyView;
        public View starRatingView;
        public View callToActionView;
        public View storeView;
    }

    protected boolean mIsSetup;
    protected Handler mUiHandler, mBackgroundHandler;
    protected HandlerThread mBackgroundThread;
    protected WeakArrayList<AdProviderListener> mListeners;
    protected List<AdResource> mAdList;
    protected boolean mAdsLoaded;
    protected String mKey;
    protected int mPriority;
    protected AdMeta mAdMeta;
    protected boolean mTestEnabled;
    protected List<String> mAllowedCategories;
    // Number of ads to ask for per load; starts at 10 and is changed by setRequestedAdsCount.
    protected int mRequestedAdsCount = 10;
    protected boolean mIsLoading = false;

    // Held weakly so the provider does not keep the activity alive, so getActivity can return null
    // after it is collected; mContext is the application context, which outlives it.
    protected WeakReference<AppCompatActivity> mActivityPtr;
    protected Context mContext;

    public static String TAG = "AdProvider";

    public static String PARAM_APP_ID = "appId";

    // Only stores the key and contexts and runs init; setup() is still needed before any
    // notification is delivered.
    public AdProvider(AppCompatActivity activity, String key, Map<String, String> args) {
        mActivityPtr = new WeakReference<>(activity);
        mContext = activity.getApplicationContext();
        mKey = key;

        init();
    }

    private void init() {
        mListeners = new WeakArrayList<>();
        mAdList = new ArrayList<>();
        mAllowedCategories = new ArrayList<>();

        mIsSetup = false;
        mTestEnabled = false;
        mAdsLoaded = false;
        mPriority = 1;
        // createAdMeta is overridable and runs from the constructor, so a subclass override runs
        // before that subclass's own field initializers.
        mAdMeta = createAdMeta();
    }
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
    // Calling this again replaces the background thread, because startBackgroundThread stops any
    // existing one first.
    public void setup() {
        mUiHandler = new Handler(Looper.getMainLooper());
        startBackgroundThread();

        mIsSetup = true;
    }

    public boolean isSetup() {
        return mIsSetup;
    }
    // Afterwards notifyAdsLoaded and the notifyAd* methods return at once until setup runs again;
    // mAdList and mAdsLoaded are left unchanged.
    public void release() {
        mIsSetup = false;
        mListeners.clear();
        stopBackgroundThread();
        mIsLoading = false;
        mTestEnabled = false;
    }

    private void startBackgroundThread() {
        if (mBackgroundThread != null) {
            stopBackgroundThread();
        }
        mBackgroundThread = new HandlerThread("Module Thread");
        mBackgroundThread.start();
        mBackgroundHandler = new Handler(mBackgroundThread.getLooper());
    }

    private void stopBackgroundThread() {
        if (mBackgroundHandler != null) {

            // quitSafely (API 18 and up) still handles messages already due, such as a pending
            // onAdsLoaded post, before the looper exits; quit drops them.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
                mBackgroundThread.quitSafely();
            else
                mBackgroundThread.quit();

            mBackgroundThread = null;
            mBackgroundHandler = null;
        }
    }

    protected AppCompatActivity getActivity() {
        return mActivityPtr.get();
    }

    public void loadAds(String category) {
    }

    protected AdMeta createAdMeta() {
        return new AdMeta();
    }

    public AdMeta getAdMeta() {
        return mAdMeta;
    }

    // For example "com.example.app" gives the Play Store details page with id=com.example.app.
    protected String createUrlFromPackage(String packageName) {
        String url = "http://play.google.com/store/apps/details?id=" + packageName;
        return url;
    }

    public int getIdType() {
        return IdType.PACKAGENAME;
    }

    public int getRenderMode() {
        return RenderMode.NONE;
    }

    public boolean supportsAppAds() {
        return false;
    }

    public void releaseView(AdViewHolder holder) {

    }

    public void renderView(AdResource ad, AdProvider.AdViewHolder holder) {
    }

    public void setRequestedAdsCount(int requestedAdsCount) {
        mRequestedAdsCount = requestedAdsCount;
    }

    // mIsLoading is cleared before the handler check, so it resets even when no callback can be
    // posted.
    protected void notifyAdsLoaded() {
        if (!mIsSetup) return;

        mIsLoading = false;
        if (Gtaf.isDebug()) {
            LogHelper.log(TAG, "notifyAdsLoaded");
        }
        if (mBackgroundHandler == null) return;

        mBackgroundHandler.post(new Runnable() {
            @Override
            public void run() {
                // An exception from one listener is logged and skips the listeners after it for
                // this notification.
                try {
                    for (AdProviderListener listener : mListeners) {
                        listener.onAdsLoaded(AdProvider.this);
                    }
                } catch (Exception e) {
                    LogHelper.logx(e);
                }
            }
        });
    }

    public void addListener(AdProviderListener listener) {
        mListeners.addUnique(listener);
    }

    public void removeListener(AdProviderListener listener) {
        mListeners.remove(listener);
    }

    public boolean areAdsLoaded() {
        return mAdsLoaded;
    }

    public List<AdResource> getAds() {
        return mAdList;
    }

    public void enableTest(boolean en) {
        mTestEnabled = en;
    }

    // Example: provider key "p", id type 1, ad type 3 and target URL "u" hash the string "1p13u",
    // so the same ad gets the same key on every load.
    protected String generateAdKey(AdResource ad) {
        String key = "";
        if (getIdType() == AdProvider.IdType.PACKAGENAME) {
            key = TafadUtil.md5("1" + ad.getProviderKey() + getIdType() + "" + ad.getType() + "" + ad.getTargetUrl());
        } else {
            key = TafadUtil.md5("1" + ad.getProviderKey() + getIdType() + "" + ad.getType() + "" + ad.getIconUrl());
        }
        return key;
    }

    public void notifyAdImpression(AdResource ad) {
        if (!mIsSetup) return;
    }

    public void notifyAdClick(AdResource ad) {
        if (!mIsSetup) return;
    }


    // Called on the provider's background thread, not the UI thread, so view work must be posted
    // to the main looper.
    public interface AdProviderListener {
        void onAdsLoaded(AdProvider provider);
    }

}
