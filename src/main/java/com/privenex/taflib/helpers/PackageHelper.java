package com.privenex.taflib.helpers;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.List;

/**
 * Questions about installed packages. The lists hold package names.
 */
public class PackageHelper {
    public static String TAG = PackageHelper.class.getSimpleName();

    /**
     * The app's label, or "" when the package is not installed.
     */
    public static String getAppLabel(Context context, String packageName) {
        PackageManager pm = context.getPackageManager();
        try {
            ApplicationInfo info = pm.getApplicationInfo(packageName, 0);
            return pm.getApplicationLabel(info).toString();
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    /**
     * The app's icon, or null when the package is not installed.
     */
    public static Drawable getAppIcon(Context context, String packageName) {
        try {
            return context.getPackageManager().getApplicationIcon(packageName);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /**
     * The packages that handle the HOME intent, i.e. the launchers.
     */
    public static List<String> getLauncherApps(Context context) {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        List<String> packages = new ArrayList<>();
        for (ResolveInfo info : context.getPackageManager().queryIntentActivities(intent, 0)) {
            String packageName = info.activityInfo.packageName;
            if (!packages.contains(packageName))
                packages.add(packageName);
        }
        return packages;
    }

    public static boolean isPackageInstalled(Context context, String packageName) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Installed apps that are not system apps. With excludeSelf, the calling app is left out.
     */
    public static List<String> getUserApps(Context context, boolean excludeSelf) {
        List<String> packages = new ArrayList<>();
        for (ApplicationInfo info : getApps(context, excludeSelf)) {
            if ((info.flags & ApplicationInfo.FLAG_SYSTEM) == 0)
                packages.add(info.packageName);
        }
        return packages;
    }

    /**
     * System apps that have a launch intent. With excludeSelf, the calling app is left out.
     */
    public static List<String> getLaunchableSystemApps(Context context, boolean excludeSelf) {
        PackageManager pm = context.getPackageManager();
        List<String> packages = new ArrayList<>();
        for (ApplicationInfo info : getApps(context, excludeSelf)) {
            if ((info.flags & ApplicationInfo.FLAG_SYSTEM) != 0
                    && pm.getLaunchIntentForPackage(info.packageName) != null)
                packages.add(info.packageName);
        }
        return packages;
    }

    private static List<ApplicationInfo> getApps(Context context, boolean excludeSelf) {
        List<ApplicationInfo> apps = new ArrayList<>();
        for (ApplicationInfo info : context.getPackageManager().getInstalledApplications(0)) {
            if (!(excludeSelf && info.packageName.equals(context.getPackageName())))
                apps.add(info);
        }
        return apps;
    }
}
