/*
 * Resets the process-wide static state between Robolectric tests and fakes the system binding the
 * accessibility service. reset() unregisters the fake connection, clears the default EventBus,
 * closes the database helper and then clears each singleton's sInstance field, and finally returns
 * pro state, recorded purchases and the log callback to their defaults. connectAccessibility()
 * marks the service enabled in secure settings and registers a dynamic-proxy connection with the
 * accessibility client. It then creates the service and gives it the same connection id before
 * calling onServiceConnected, so the service's calls through its connection reach the proxy.
 */
package com.privenex.typingcontrol;

import android.accessibilityservice.AccessibilityServiceInfo;
import android.accessibilityservice.IAccessibilityServiceConnection;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.Settings;
import android.view.accessibility.AccessibilityInteractionClient;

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

import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Proxy;

/**
 * The process-wide singletons outlive a Robolectric test, which gets a new Application: each test
 * class calls reset() in its @After so the next test starts as a new process would.
 */
public class TestState {
    /**
     * The id under which the proxy is added and removed and which is written into the service; all
     * three uses must agree.
     */
    private static final int CONNECTION_ID = 72;

    public static void reset() {
        AccessibilityInteractionClient.removeConnection(CONNECTION_ID);
        // Activities of earlier tests stay registered with the process-wide bus otherwise.
        ReflectionHelpers.setStaticField(EventBus.class, "defaultInstance", null);
        // The helper is closed before the loop below clears its field, because once that field is
        // null the open database can no longer be reached to close it.
        SQLiteOpenHelper db = ReflectionHelpers.getStaticField(TargetAppDB.class, "sInstance");
        if (db != null) db.close();
        // Each listed class must declare a static field named sInstance; ReflectionHelpers fails
        // on a missing field, so the whole reset fails with it.
        for (Class<?> c : new Class<?>[]{TargetAppDB.class, ServerState.class, AppService.class,
                AppAccessibilityService72.class, PerAppSettingsHelper.class, LogReporter.class,
                RunningAppsManager.class}) {
            ReflectionHelpers.setStaticField(c, "sInstance", null);
        }
        // Back to the free state, as on a fresh install.
        ProHelper.applyProState(false);
        StorePurchases.clear();
        LogHelper.setLogCallback(null);
    }

    public static void enableAccessibility() {
        // The setting holds package/class component names; writing this one lets code that reads
        // the setting see the service as enabled, though nothing is bound yet.
        Settings.Secure.putString(App.getContext().getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
                "com.privenex.typingcontrol/com.privenex.typingcontrol.server.AppAccessibilityService72");
    }

    /** The system binds the accessibility service: its connection holds the service info. */
    public static AppAccessibilityService72 connectAccessibility() {
        enableAccessibility();
        // A one-element array so the lambda can replace the info. It starts non-null so
        // getServiceInfo returns an object even before setServiceInfo is called.
        final AccessibilityServiceInfo[] info = {new AccessibilityServiceInfo()};
        // The proxy keeps whatever setServiceInfo receives and returns it from getServiceInfo.
        // Every other call returns false for boolean, zero for other primitive types, and null for
        // object and void returns.
        IAccessibilityServiceConnection connection = (IAccessibilityServiceConnection) Proxy.newProxyInstance(
                TestState.class.getClassLoader(), new Class<?>[]{IAccessibilityServiceConnection.class}, (p, m, args) -> {
                    if (m.getName().equals("setServiceInfo")) info[0] = (AccessibilityServiceInfo) args[0];
                    if (m.getName().equals("getServiceInfo")) return info[0];
                    Class<?> t = m.getReturnType();
                    if (t == boolean.class) return false;
                    return t.isPrimitive() && t != void.class ? 0 : null;
                });
        AccessibilityInteractionClient.addConnection(CONNECTION_ID, connection, false);
        AppAccessibilityService72 service = Robolectric.buildService(AppAccessibilityService72.class).create().get();
        // Set before onServiceConnected so any call the service makes through its connection in
        // that callback resolves to the proxy registered above.
        ReflectionHelpers.setField(service, "mConnectionId", CONNECTION_ID);
        service.onServiceConnected();
        return service;
    }
}
