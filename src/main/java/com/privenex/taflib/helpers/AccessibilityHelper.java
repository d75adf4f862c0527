package com.privenex.taflib.helpers;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.text.TextUtils;

public class AccessibilityHelper {
    public static String TAG = AccessibilityHelper.class.getSimpleName();

    /**
     * True when the service class of this app is in the system's list of enabled accessibility
     * services. The list is ':'-separated and may name a service in its full or short form.
     */
    public static boolean isAccessibilityServiceEnabled(Context context, Class<?> serviceClass) {
        String enabled = Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
        if (enabled == null)
            return false;

        ComponentName service = new ComponentName(context, serviceClass);
        TextUtils.SimpleStringSplitter splitter = new TextUtils.SimpleStringSplitter(':');
        splitter.setString(enabled);
        for (String name : splitter) {
            if (name.equalsIgnoreCase(service.flattenToString())
                    || name.equalsIgnoreCase(service.flattenToShortString()))
                return true;
        }
        return false;
    }

    /**
     * Opens the system accessibility settings, from the activity when there is one, else from the
     * context as a new task.
     */
    public static void openAccessibilitySettingsForEnable(Activity activity, Context context) {
        Intent intent = new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS);
        if (activity != null) {
            activity.startActivity(intent);
        } else {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }
}
