/*
 * Seeds the target-app exception list with a fixed set of package names, adding only those that
 * are installed on the device and not already stored.
 */
package com.privenex.typingcontrol.utils;

import android.content.Context;

import com.privenex.taflib.helpers.PackageHelper;
import com.privenex.typingcontrol.db.TargetAppDB;
import com.privenex.typingcontrol.db.TargetAppEntity;

import java.util.ArrayList;
import java.util.List;

public class DataUtil {
    /**
     * Each package is checked for installation first and then for an existing LIST_TYPE_EXCEPTION
     * entry, so repeated calls add no duplicates. New entries are created with false as the third
     * constructor argument.
     */
    public static void loadInitialExcludedApps(Context context){
        for (String pkg : keyboardApps()) {
            if (PackageHelper.isPackageInstalled(context, pkg)
                    && !TargetAppDB.exists(TargetAppEntity.LIST_TYPE_EXCEPTION, pkg))
                TargetAppDB.add(new TargetAppEntity(pkg, TargetAppEntity.LIST_TYPE_EXCEPTION, false));
        }
    }

    /**
     * A new list is built on every call, and the loop in loadInitialExcludedApps checks the
     * entries in insertion order.
     */
    private static List<String> keyboardApps(){

        List<String> list = new ArrayList<String>();

        list.add("com.syntellia.fleksy.keyboard");
        list.add("com.google.android.inputmethod.latin");
        list.add("com.cootek.smartinputv5");
        list.add("com.touchtype.swiftkey");
        list.add("com.nuance.swype.dtc");

        list.add("com.jb.gokeyboard");
        list.add("com.nuance.swype.trial");
        list.add("com.nuance.swype");
        list.add("com.touchtype.swiftkey.beta");
        list.add("com.qisiemoji.inputmethod");
        list.add("com.pinssible.fancykey");

        return list;
    }

}
