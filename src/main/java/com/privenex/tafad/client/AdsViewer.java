package com.privenex.tafad.client;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.privenex.tafad.ads.AdResource;
import com.privenex.taflib.Gtaf;
import com.privenex.taflib.helpers.LogHelper;

/**
 * Binds one ad into views the app gives it: the ad view goes into the content group, the title
 * into the title view, and the action button opens the ad's target URL. The container and the
 * attached view are shown and hidden together.
 */
public class AdsViewer {

    public static String TAG = "AdsViewer";

    protected Context mContext;
    protected AdsClient mClient;

    protected ViewGroup mAdContainer;
    protected ViewGroup mAdContent;
    protected View mAttachedView;
    protected View mAdView;
    protected TextView mTitleView;
    protected ImageView mIconView;
    protected View mActionButton;

    protected boolean mIsShowing = false;

    public AdsViewer(Context context, AdsClient client) {
        mContext = context;
        mClient = client;
    }

    public void setAdContainer(ViewGroup adContainer) {
        mAdContainer = adContainer;
    }

    public void setAdContent(ViewGroup adContent) {
        mAdContent = adContent;
    }

    public void setAttachedView(View attachedView) {
        mAttachedView = attachedView;
    }

    public void setAdView(View adView) {
        mAdView = adView;
    }

    public void setTitleView(TextView titleView) {
        mTitleView = titleView;
    }

    public void setIconView(ImageView iconView) {
        mIconView = iconView;
    }

    public void setActionButton(View actionButton) {
        mActionButton = actionButton;
    }

    public void showAd(final AdResource ad) {
        if (Gtaf.isDebug()) LogHelper.log(TAG, "showAd " + ad.getTitle());

        if (mTitleView != null) {
            mTitleView.setText(ad.getTitle());
        }

        // No images are loaded: the icon keeps what the layout gives it, and is hidden when the
        // ad has none.
        if (mIconView != null && ad.getIconUrl() == null) {
            mIconView.setVisibility(View.GONE);
        }

        if (mActionButton != null) {
            mActionButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openAd(ad);
                }
            });
        }

        if (mAdContent != null && mAdView != null) {
            if (mAdView.getParent() instanceof ViewGroup) {
                ((ViewGroup) mAdView.getParent()).removeView(mAdView);
            }
            mAdContent.addView(mAdView);
        }
    }

    private void openAd(AdResource ad) {
        if (ad.getTargetUrl() == null) return;
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(ad.getTargetUrl()));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mContext.startActivity(intent);
        } catch (Exception e) {
            LogHelper.logx(e);
        }
    }

    public void show() {
        if (mAdContainer != null) mAdContainer.setVisibility(View.VISIBLE);
        if (mAttachedView != null) mAttachedView.setVisibility(View.VISIBLE);
        mIsShowing = true;
    }

    public void hide() {
        if (mAdContainer != null) mAdContainer.setVisibility(View.GONE);
        if (mAttachedView != null) mAttachedView.setVisibility(View.GONE);
        mIsShowing = false;
    }

    public boolean isShowing() {
        return mIsShowing;
    }

    // Takes the ad view out of the content group and drops the click listener.
    public void recycle() {
        if (mActionButton != null) {
            mActionButton.setOnClickListener(null);
        }
        if (mAdContent != null && mAdView != null) {
            mAdContent.removeView(mAdView);
        }
    }

    public void release() {
        recycle();
        mAdContainer = null;
        mAdContent = null;
        mAttachedView = null;
        mAdView = null;
        mTitleView = null;
        mIconView = null;
        mActionButton = null;
        mIsShowing = false;
    }
}
