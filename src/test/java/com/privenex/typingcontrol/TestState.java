package com.privenex.typingcontrol;

import android.database.sqlite.SQLiteOpenHelper;

import com.privenex.billing.StorePurchases;
import com.privenex.taflib.helpers.LogHelper;
import com.privenex.taflib.helpers.LogReporter;
import com.privenex.taflib.managers.RunningAppsManager;
import com.privenex.typingcontrol.db.TargetAppDB;
import com.privenex.typingcontrol.perapp.PerAppSettingsHelper;
import com.privenex.typingcontrol.pro.ProHelper;
import com.privenex.typingcontrol.server.AppAccessibilityService72;
import com.privenex.typingcontrol.server.AppService;
import com.privenex.typingcontrol.server.ServerState;

import de.greenrobot.event.EventBus;

import org.robolectric.util.ReflectionHelpers;

/**
 * The process-wide singletons outlive a Robolectric test, which gets a new Application: each test
 * class calls reset() in its @After so the next test starts as a new process would.
 */
public class TestState {
    public static void reset() {
        SQLiteOpenHelper db = ReflectionHelpers.getStaticField(TargetAppDB.class, "sInstance");
        if (db != null) db.close();
        for (Class<?> c : new Class<?>[]{TargetAppDB.class, ServerState.class, AppService.class,
                AppAccessibilityService72.class, PerAppSettingsHelper.class, LogReporter.class,
                RunningAppsManager.class}) {
            ReflectionHelpers.setStaticField(c, "sInstance", null);
        }
        ProHelper.applyProState(false);
        StorePurchases.clear();
        LogHelper.setLogCallback(null);
        EventBus.getDefault().removeAllStickyEvents();
    }
}
