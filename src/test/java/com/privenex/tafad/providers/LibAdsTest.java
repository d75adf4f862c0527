/*
 * Checks PlaceholderAdProvider on a Robolectric activity: listeners hear loadAds only between
 * setup and release, and generateAdKey gives an MD5 hex string. Each test stores its provider in a
 * field so that tearDown releases it and resets shared state.
 */
package com.privenex.tafad.providers;

import static org.junit.Assert.*;

import androidx.appcompat.app.AppCompatActivity;

import com.privenex.tafad.ads.AdResource;
import com.privenex.typingcontrol.TestState;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/** Job 28: AdProvider tells its listeners between setup and release; generateAdKey. */
@RunWith(RobolectricTestRunner.class)
public class LibAdsTest {
    private final AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).get();
    private PlaceholderAdProvider provider;

    @After
    public void tearDown() {
        if (provider != null) provider.release();
        TestState.reset();
    }

    @Test
    public void listenersToldAfterSetupAndNotAfterRelease() throws Exception {
        provider = new PlaceholderAdProvider(activity);
        // told counts only calls for this provider; loaded opens on any call, since the answer may
        // arrive on another thread.
        final AtomicInteger told = new AtomicInteger();
        final CountDownLatch loaded = new CountDownLatch(1);
        AdProvider.AdProviderListener listener = p -> {
            if (p == provider) told.incrementAndGet();
            loaded.countDown();
        };
        provider.addListener(listener);
        provider.loadAds(null); // not set up yet
        provider.setup();
        provider.loadAds(null);
        assertTrue(loaded.await(5, TimeUnit.SECONDS));
        // Two loadAds calls but only one notice: the call made before setup told nobody.
        assertEquals(1, told.get());
        assertEquals("http://127.0.0.1/", provider.getAds().get(0).getTargetUrl());

        provider.release();
        provider.addListener(listener);
        provider.loadAds(null);
        // No latch can wait for a call that should never come, so a short sleep lets any late one
        // arrive. After release, even a newly added listener stays silent.
        Thread.sleep(200);
        assertEquals(1, told.get());
    }

    @Test
    public void generateAdKeyIsMd5OfItsString() throws Exception {
        provider = new PlaceholderAdProvider(activity);
        AdResource ad = new AdResource();
        ad.setProviderKey("p");
        ad.setTargetUrl("http://127.0.0.1/x");
        byte[] md5 = MessageDigest.getInstance("MD5").digest("1p10http://127.0.0.1/x".getBytes("UTF-8"));
        // %032x of a positive BigInteger gives 32 lowercase hex digits, padding a digest that
        // starts with zero bytes.
        assertEquals(String.format("%032x", new BigInteger(1, md5)), provider.generateAdKey(ad));
    }
}
