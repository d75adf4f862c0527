/*
 * Applies the user's theme setting from App.settings() to activities, dialogs and contexts, and
 * tints drawables with colours resolved from theme attributes. Only "light" and "dark" are
 * recognised; "dark" and any other value leave the current theme in place, and the getters return
 * -1 in those cases. Tinting wraps the drawable with DrawableCompat, so callers must use the
 * returned drawable.
 */
package com.privenex.typingcontrol.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;

import androidx.appcompat.view.ContextThemeWrapper;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import com.privenex.taflib.helpers.ThemeHelper;
import com.privenex.typingcontrol.App;
import com.privenex.typingcontrol.R;

public class UiUtil {

    //========================================================================
    //PUBLIC

    public static void applyTheme(Activity act){
        String theme = App.settings().getTheme();
        // setTheme affects only views inflated afterwards, so call this before setContentView.
        if(theme.equals("dark"))act.setTheme(R.style.AppTheme_Dark);
        else if(theme.equals("light"))act.setTheme(R.style.AppTheme_Light);

    }
    public static void applySettingsTheme(Activity act){

        String theme = App.settings().getTheme();
        if(theme.equals("dark")) {
            // dark keeps the default settings theme
        }
        else if(theme.equals("light"))act.setTheme(R.style.AppTheme_Light_Settings);
    }

    /**
     * -1 means no override, so callers must check it before treating the result as a style
     * resource.
     */
    public static int getActivityTheme(){
        String theme = App.settings().getTheme();
        if(theme.equals("dark"))return -1;
        if(theme.equals("light"))return R.style.AppTheme_Light;
        else
            return -1;
    }
    public static int getSettignsTheme(){
        String theme = App.settings().getTheme();
        if(theme.equals("dark"))return -1;
        if(theme.equals("light"))return R.style.AppTheme_Light_Settings;
        else
            return -1;
    }
    /**
     * The theme stays 0 unless the setting is "light", so dark and other values get no explicit
     * style resource.
     */
    public static ContextThemeWrapper getAppThemedContext(Context context){
        int theme = 0;
        String themeSetting = App.settings().getTheme();
        if(themeSetting.equals("light"))theme = R.style.AppTheme_Light;
        return new ContextThemeWrapper(context,theme);
    }
    public static int getDialogTheme(Context context){
        // Resolves the customDialog attribute against the setting-themed context, so the dialog
        // style follows the light or dark choice.
        return ThemeHelper.getResourceId(getAppThemedContext(context),R.attr.customDialog);
    }
    public static Drawable tintIcon(Activity act,int resourceId) {
        return tintIcon(act,ContextCompat.getDrawable(act,resourceId));
    }

    public static Drawable tintIcon(Activity act,int resourceId, int color) {
        Drawable drawable = ContextCompat.getDrawable(act,resourceId);
        drawable = DrawableCompat.wrap(drawable);
        // mutate() gives the drawable its own state, so the tint does not reach other drawables
        // loaded from the same resource.
        DrawableCompat.setTint(drawable.mutate(),color);
        return drawable;
    }

    public static Drawable tintIcon(Activity act,Drawable drawable) {

        // The tint colour comes from the myIconTint attribute of the activity's current theme, so
        // applyTheme should run first.
        int iconTintColor = ThemeHelper.getColor(act,R.attr.myIconTint);
        drawable = DrawableCompat.wrap(drawable);
        DrawableCompat.setTint(drawable,iconTintColor);
        return drawable;
    }
    public static Drawable tintIcon(Drawable drawable, int color) {
        drawable = DrawableCompat.wrap(drawable);
        DrawableCompat.setTint(drawable,color);
        return drawable;
    }
    public static Drawable tintDisabledIcon(Activity act,int resourceId) {
        // The disabled colour is resolved from disabledBtnIconBackground and then applied through
        // the mutating overload.
        int col = ThemeHelper.getColor(act,R.attr.disabledBtnIconBackground);
        return tintIcon(act,resourceId,col   );
    }
    public static Drawable tintSettingIcon(Activity act,int resourceId) {
        return tintSettingIcon(act,ContextCompat.getDrawable(act,resourceId));
    }


    public static void closeNotificationBar(Context context) {
        // This system broadcast asks the notification shade and other system dialogs to close.
        Intent intent = new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
        context.sendBroadcast(intent);
    }


    public static Drawable setAlpha(Drawable d, float alpha) {
        // alpha is a fraction from 0 to 1, mapped to 0 to 255 by truncation (for example, 0.5
        // gives 127). The given drawable itself is changed and returned.
        d.setAlpha((int) (alpha * 255));
        return d;
    }

    public static Drawable tintSettingIcon(Activity act,Drawable drawable) {
        // Same as tintIcon(Activity, Drawable), but the colour comes from the settingIconTint
        // attribute.
        int iconTintColor = ThemeHelper.getColor(act,R.attr.settingIconTint);
        drawable = DrawableCompat.wrap(drawable);
        DrawableCompat.setTint(drawable,iconTintColor);
        return drawable;
    }


}
