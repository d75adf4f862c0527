/*
 * Reports feature state: whether the app's accessibility service is enabled, and whether ads are
 * shown, which always returns true.
 */
package com.privenex.typingcontrol.utils;

import com.privenex.taflib.helpers.AccessibilityHelper;
import com.privenex.taflib.helpers.LogHelper;
import com.privenex.typingcontrol.App;
import com.privenex.typingcontrol.server.AppAccessibilityService72;

public class FeatureUtil {

    public static boolean isAccessibilityServiceEnabled(){
        // Any exception from the helper or from App.getContext() is logged and reported as
        // disabled.
        try {
            return AccessibilityHelper.isAccessibilityServiceEnabled(App.getContext(),AppAccessibilityService72.class);
        } catch (Exception e){
            LogHelper.logx(e);
        }
        return false;
    }

    public static boolean hasAds() {
        return true;
    }

}
