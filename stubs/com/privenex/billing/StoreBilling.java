/*
 * STAND-IN for the app store's billing service, which is not rebuilt here. It answers every
 * purchase as unpaid: the app stays free. Its purchase records start empty and no code of the app
 * fills them; only code among the tests may record an item as paid.
 */
package com.privenex.billing;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.HashSet;
import java.util.Set;

public class StoreBilling {
    public static String TAG = StoreBilling.class.getSimpleName();

    public interface PurchaseListener {
        void onPurchaseResult(String itemId, boolean paid);
    }

    /** Items the store has recorded as paid. */
    static final Set<String> sPaidItems = new HashSet<>();

    private Handler mHandler = new Handler(Looper.getMainLooper());
    private volatile boolean mReleased = false;

    public StoreBilling(Context context) {
    }

    /**
     * Answers on the main thread, as a store would after its purchase screen.
     */
    public void purchase(Activity activity, final String itemId, final PurchaseListener listener) {
        mReleased = false;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mReleased) return;
                boolean paid;
                synchronized (sPaidItems) {
                    paid = sPaidItems.contains(itemId);
                }
                listener.onPurchaseResult(itemId, paid);
            }
        });
    }

    public void release() {
        mReleased = true;
        mHandler.removeCallbacksAndMessages(null);
    }
}
