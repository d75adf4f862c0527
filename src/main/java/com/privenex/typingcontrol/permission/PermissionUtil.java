/*
 * Checks and requests Android runtime permissions and supplies two dialog fragments for that flow.
 * hasPermissionsGranted reports whether every listed permission is granted, and
 * shouldShowRequestPermissionRationale tells whether any of them needs an explanation first. In
 * that case a caller can show PermissionRationaleDialog, whose OK button issues the request from
 * that fragment. ErrorDialog shows a message and finishes the host activity on OK. Dialog inputs
 * travel in fragment arguments rather than in fields.
 */
package com.privenex.typingcontrol.permission;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.privenex.typingcontrol.App;

/**
 * Utilities for permission check.
 */
public class PermissionUtil {

    public static final String[] STORAGE_PERMISSIONS = new String[]{
            android.Manifest.permission.READ_EXTERNAL_STORAGE,
            android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
    };

    /**
     * Returns false at the first permission not granted. An empty array gives true, and so does
     * any device below API 23, where permissions are granted at install time.
     */
    public static boolean hasPermissionsGranted(Context context, String[] permissions) {
        // On API >= 23, check permission
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            for (String permission : permissions) {
                if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
        }
        return true;
    }

    public static boolean hasStoragePermissionsGranted() {
        // Uses the application context, so it can be called without an activity.
        return hasPermissionsGranted(App.getContext(), STORAGE_PERMISSIONS);
    }

    public static final String FRAGMENT_DIALOG = "dialog";


    /**
     * A dialog fragment that asks user to grant permissions.
     */
    public static class PermissionRationaleDialog extends DialogFragment {

        static String KEY_PERMISSIONS = "keyPermissions";
        static String KEY_REQUEST_CODE = "keyRequestCode";
        static String KEY_MSG          = "keyMsg";
        static String KEY_FINISH       = "keyFinish";



        /**
         * Arguments go into a Bundle instead of fields so the framework can rebuild the dialog
         * with the same values after a configuration change or process restart.
         */
        public static PermissionRationaleDialog newInstance(String[] permissions, int requestCode, String msg, boolean finish) {
            Bundle args = new Bundle();
            args.putStringArray(KEY_PERMISSIONS, permissions);
            args.putInt(KEY_REQUEST_CODE, requestCode);
            args.putString(KEY_MSG, msg);
            args.putBoolean(KEY_FINISH, finish);

            PermissionRationaleDialog dialog = new PermissionRationaleDialog();

            dialog.setArguments(args);
            return dialog;
        }



        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            final String[] perms = getArguments().getStringArray(KEY_PERMISSIONS);
            final int requestCode = getArguments().getInt(KEY_REQUEST_CODE);
            // finish decides whether declining also closes the host activity.
            final boolean finish = getArguments().getBoolean(KEY_FINISH);


            return new AlertDialog.Builder(getActivity())
                    .setMessage(getArguments().getString(KEY_MSG))
                    .setPositiveButton(android.R.string.ok,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Requesting through the fragment routes the result to this
                                    // fragment's onRequestPermissionsResult with requestCode.
                                    requestPermissions(perms, requestCode);
                                }
                            })
                    .setNegativeButton(android.R.string.cancel,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // With finish set, declining closes the host activity;
                                    // otherwise only the dialog closes.
                                    if(finish)
                                        getActivity().finish();
                                }
                            })
                    .create();
        }
    }

    /**
     * A dialog that displays the given error message.
     */
    public static class ErrorDialog extends DialogFragment {

        public static String TAG = "PermissionUtil$ErrorDialog";

        private static final String ARG_MESSAGE = "message";

        public static ErrorDialog newInstance(String message) {
            ErrorDialog dialog = new ErrorDialog();
            Bundle args = new Bundle();
            args.putString(ARG_MESSAGE, message);
            dialog.setArguments(args);
            return dialog;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // The activity is captured when the dialog is built, so pressing OK ends the screen
            // that showed the error, while back only closes the dialog.
            final FragmentActivity activity = getActivity();
            return new AlertDialog.Builder(activity)
                    .setMessage(getArguments().getString(ARG_MESSAGE))
                    .setPositiveButton(android.R.string.ok,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    activity.finish();
                                }
                            })
                    .create();
        }

    }
    /**
     * Returns true as soon as one permission needs a rationale, and false when none does or the
     * array is empty.
     */
    public static boolean shouldShowRequestPermissionRationale(Fragment fragment, String[] permissions) {
        for (String permission : permissions) {
            if (fragment.shouldShowRequestPermissionRationale(permission)) {
                return true;
            }
        }
        return false;
    }
}
