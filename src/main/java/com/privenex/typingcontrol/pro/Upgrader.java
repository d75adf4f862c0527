/*
 * Starts the purchase of ITEM_PRO from the activity it was made for. The activity is held weakly,
 * so a finished screen can be collected; billing works on the application context.
 */
package com.privenex.typingcontrol.pro;

import android.app.Activity;

import com.privenex.billing.StoreBilling;
import com.privenex.taflib.helpers.LogHelper;
import com.privenex.typingcontrol.App;

import java.lang.ref.WeakReference;

/**
 * Buys the pro item. Only a paid answer of the store turns the app pro.
 */
public class Upgrader {
    public static String TAG = Upgrader.class.getSimpleName();
    public static String ITEM_PRO = "typingcontrol.pro";

    private WeakReference<Activity> mActivityPtr;
    private StoreBilling mBilling;

    public Upgrader(Activity activity) {
        mActivityPtr = new WeakReference<>(activity);
        mBilling = new StoreBilling(activity.getApplicationContext());
    }

    public void upgrade() {
        Activity activity = mActivityPtr.get();
        // Once the activity is gone, no purchase is started.
        if (activity == null) return;

        mBilling.purchase(activity, ITEM_PRO, new StoreBilling.PurchaseListener() {
            @Override
            public void onPurchaseResult(String itemId, boolean paid) {
                LogHelper.log(TAG, "onPurchaseResult " + itemId + " " + paid);
                // Both steps are needed: the stored flag restores the pro state at the next
                // App.onCreate, and applyProState makes it take effect now.
                if (paid) {
                    App.settings().setIsAppUpgraded(true);
                    ProHelper.applyProState(true);
                }
            }
        });
    }

    public void release() {
        mBilling.release();
    }
}
