/*
 * Gives a screen one ad client with a placeholder ad provider. The owning screen calls release
 * when it is destroyed, which passes on to the client.
 */
package com.privenex.typingcontrol.ad;

import androidx.appcompat.app.AppCompatActivity;

import com.privenex.tafad.client.AdsClient;
import com.privenex.tafad.providers.PlaceholderAdProvider;

/**
 * Sets up the ad client of a screen with its ad source.
 */
public class AdHelper {
    public static String TAG = AdHelper.class.getSimpleName();

    private AdsClient mClient;

    public AdHelper(AppCompatActivity activity) {
        mClient = new AdsClient(activity);
        mClient.addProvider(new PlaceholderAdProvider(activity));
    }

    public AdsClient client() {
        return mClient;
    }

    public void release() {
        mClient.release();
    }
}
