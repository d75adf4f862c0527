/*
 * Keeps one process-wide pro flag, set by App.onCreate from the stored setting and by Upgrader
 * after a paid purchase. The app title and the free-version alert are built from it.
 */
package com.privenex.typingcontrol.pro;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import com.privenex.taflib.helpers.ThemeHelper;
import com.privenex.typingcontrol.R;

/**
 * Holds the pro state of the process and the free-version alert.
 */
public class ProHelper {
    public static String TAG = ProHelper.class.getSimpleName();

    /**
     * volatile, so a value written on one thread is seen by reads on any other.
     */
    private static volatile boolean sIsPro = false;

    public static void applyProState(boolean pro) {
        sIsPro = pro;
    }

    public static boolean isPro() {
        return sIsPro;
    }

    public static String getAppTitle(Context context) {
        // For example, app_name_pro once the flag is true.
        return context.getString(sIsPro ? R.string.app_name_pro : R.string.app_name);
    }

    /**
     * Tells of the free version's limits; the upgrade button runs upgrade.
     */
    public static void alertMaxAppsRestriction(Activity activity, final Runnable upgrade) {
        // 0 when the theme sets no customDialog; the builder then uses the default dialog theme.
        int theme = ThemeHelper.getResourceId(activity, R.attr.customDialog);
        new AlertDialog.Builder(activity, theme)
                .setTitle(getAppTitle(activity))
                .setMessage(R.string.pro_proFeatureDialog_maxAppsRestrictionMsg)
                .setPositiveButton(R.string.pro_upgrade, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        upgrade.run();
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }
}
