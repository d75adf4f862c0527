/*
 * Builds themed alert dialogs titled with the app name that ask the user to grant a permission or
 * fix a setting, and runs a caller-supplied action from the positive button. The two accessibility
 * factories pass a Runnable that opens the accessibility settings and falls back to the general
 * Settings screen if that throws. Three createRequestPermissionDialog overloads build the dialogs.
 * The message-id form has only a positive button, while the string form delegates to the
 * five-argument form with no dismiss callback, which adds a Cancel button and a dismiss listener.
 * Callers must show the returned dialog themselves.
 */
package com.privenex.typingcontrol.permission;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialog;

import com.privenex.taflib.helpers.AccessibilityHelper;
import com.privenex.taflib.helpers.LogHelper;
import com.privenex.taflib.helpers.ResHelper;
import com.privenex.taflib.helpers.ThemeHelper;
import com.privenex.typingcontrol.App;
import com.privenex.typingcontrol.R;

public class PermissionManager {
    public static String TAG = PermissionManager.class.getSimpleName();

    public static AppCompatDialog createAccessibilityErrorDialog(final Activity activity) {
        // The error message comes from the localized context, and the same context starts the
        // fallback Settings activity.
        final Context context = App.getLocalizedContext();
        // The string overload is used, so this dialog gets a Cancel button next to the settings
        // action.
        return PermissionManager.createRequestPermissionDialog(activity, context.getResources().getString(R.string.msg_error_accessibilityServiceError), R.string.perm_action_openSettings, new Runnable(){
                public void run()
                {
                    try {
                        AccessibilityHelper.openAccessibilitySettingsForEnable(activity, context);
                    } catch (Exception e) {
                        LogHelper.logx(e);
                        Intent intent = new Intent(android.provider.Settings.ACTION_SETTINGS);
                        // NEW_TASK lets startActivity work from a context that is not an Activity.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(intent);
                    }
                }
            });
    }
    
    public static AppCompatDialog createRequestAccessibilityPermissionDialog(final Activity activity )
    {   

        // The resource-id overload is used, so this dialog has no Cancel button and no dismiss
        // callback.
        return PermissionManager.createRequestPermissionDialog(activity, R.string.perm_msg_enableAccessibility, R.string.perm_action_openSettings, new Runnable(){
                public void run()
                {
                    try {
                        AccessibilityHelper.openAccessibilitySettingsForEnable(activity, App.getContext());
                    } catch (Exception e) {
                        LogHelper.logx(e);

                        Intent intent = new Intent(android.provider.Settings.ACTION_SETTINGS);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        App.getContext().startActivity(intent);
                    }
                }
            });
    }

    public static AppCompatDialog createRequestPermissionDialog(Activity activity, int msgId, int actionId, final Runnable callback  ) {
        String title = ResHelper.getResString(App.getLocalizedContext(), R.string.app_name);
        String message = App.getLocalizedContext().getString(msgId);
        // The dialog style is resolved from the activity theme's customDialog attribute, so it
        // follows the current app theme.
        int theme = ThemeHelper.getResourceId(activity, R.attr.customDialog);
        AlertDialog.Builder builder = new AlertDialog.Builder(activity, theme);
        

        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder2 = builder
            .setIcon(R.mipmap.ic_launcher)
            .setTitle(title)
            .setMessage(message)
            .setPositiveButton(actionId, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // callback must be non-null, since it is run without a check when the
                        // action button is tapped.
                        callback.run();
                    }
                });

        return builder2.create();
    } 
    
    public static AppCompatDialog createRequestPermissionDialog(Activity activity, String message, int actionId, Runnable callback  ) {
        return createRequestPermissionDialog(activity, message, actionId, callback, null  );
    }
    
    
    public static AppCompatDialog createRequestPermissionDialog(Activity activity, String message, int actionId, final Runnable callback, final Runnable dismissCB  ) {
        String title = ResHelper.getResString(App.getLocalizedContext(), R.string.app_name);
        int theme = ThemeHelper.getResourceId(activity, R.attr.customDialog);
        AlertDialog.Builder builder = new AlertDialog.Builder(activity, theme);

        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder2 = builder
            .setIcon(R.mipmap.ic_launcher)
            .setTitle(title)
            .setMessage(message)
            .setNegativeButton(android.R.string.cancel,null)
            .setPositiveButton(actionId, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // The alert closes itself after a button click, which also fires the
                        // dismiss listener below. A positive click therefore calls dismissCB
                        // twice, while Cancel, back or an outside touch call it once.
                        callback.run();
                        if(dismissCB!=null)
                            dismissCB.run();
                    }
                })
                .setOnDismissListener(new DialogInterface.OnDismissListener()
                {

                    @Override
                    public void onDismiss(DialogInterface dialog)
                    {
                        if(dismissCB!=null)
                            dismissCB.run();
                    }
                    
                });
        return builder2.create();
        
    }    
    
}
