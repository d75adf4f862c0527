package com.privenex.typingcontrol.server;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.annotation.RequiresApi;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.privenex.taflib.helpers.LogHelper;
import com.privenex.typingcontrol.MainActivity;
import com.privenex.typingcontrol.R;
import com.privenex.typingcontrol.utils.NotifyUtil;

public class  NotificationUtil {
    public static String TAG = NotificationUtil.class.getSimpleName();

    /**
     * Fixed once per process as a value from 0 to 9999. For example, a clock of 123456789 ms gives
     * id 6789. updateNotification always replaces the notification with this id.
     */
    public static final int NOTIFICATION_ID  = (int) (System.currentTimeMillis()%10000);

    /**
     * Request codes of the notification PendingIntents are counted up from this base. The content
     * intent uses base + 2, which is 1002.
     */
    static int REQUEST_CODE_BASE =1000;

    private static final String CHANNEL_ID = "my_channel_01";

    /**
     * Clears every notification of this app, not only NOTIFICATION_ID.
     */
    public static void  cancelAll(Context context){
        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancelAll();

    }

    public static void updateNotification(Context context, Notification notification){
        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(NOTIFICATION_ID, notification);
    }


    /**
     * Full notification with the exit, settings and activation actions.
     */
    public static Notification buildNotification(Context context){
       return createNotificationBuilder(context, true).build();
    }


    /**
     * Same look, but with no actions.
     */
    public static Notification buildEmptyNotification(Context context){
        return createNotificationBuilder(context, false).build();

    }

    /**
     * Channel creation runs only once. An existing channel is kept as it is, so later changes to
     * importance or lights here do not reach devices where it already exists.
     */
    @RequiresApi(api = Build.VERSION_CODES.O)
    private static void createChannel(Context context) {
        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        NotificationChannel notificationChannel = notificationManager.getNotificationChannel(CHANNEL_ID);
        if (notificationChannel != null ) {
            return;
        }

// The user-visible name of the channel.
        CharSequence name = context.getResources().getString(R.string.app_name);

        // Minimum importance keeps the ongoing notification as unobtrusive as the platform allows.
        notificationChannel = new NotificationChannel(CHANNEL_ID, name,
                NotificationManager.IMPORTANCE_MIN);

// Configure the notification channel.

        notificationChannel.setShowBadge(false);

        notificationChannel.enableLights(false);
        notificationChannel.enableVibration(false);
        notificationManager.createNotificationChannel(notificationChannel);

    }
    
    /**
     * Returns null if anything fails. The build helpers call build() on the result directly.
     */
    private static NotificationCompat.Builder createNotificationBuilder(Context context, boolean addActions){

        try {

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                createChannel(context);
            }

            int icon;
            // Before Lollipop the launcher icon is used. From Lollipop on, the dedicated
            // notification drawable is used.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                icon = R.mipmap.ic_launcher;
            } else {
                icon = R.drawable.ic_notif_app_icon;
            }

            Intent intent = new Intent(context, MainActivity.class);
            // CLEAR_TOP with SINGLE_TOP brings an existing MainActivity forward instead of
            // stacking a new one.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

            PendingIntent contentIntent = PendingIntent.getActivity(context, REQUEST_CODE_BASE + 2, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT);

            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, CHANNEL_ID)
                    .setPriority(NotificationCompat.PRIORITY_MIN)
                    .setSmallIcon(icon)
                    .setContentIntent(contentIntent)
                    .setContentTitle(context.getResources().getString(R.string.app_name))
                    .setColor(ContextCompat.getColor(context, R.color.lightTheme_accent))
                    .setAutoCancel(false);

            if ( addActions) {
                setupListeners(context, notificationBuilder);
            }

            return notificationBuilder;

        } catch (Exception e) {
            LogHelper.logx(e);

            return null;
        }
    }

    private static void setupListeners(Context context, NotificationCompat.Builder notificationBuilder){
            // Starts at the content intent's code. Each action pre-increments it, so the first
            // action gets 1003 and no action shares a code with the content intent.
            int contentIntentCode = REQUEST_CODE_BASE + 2;

            boolean needToUseDarkNotif = useDarkThemeNotification(context);


            //********    Actions

            int exitIcon;
            int activateIcon;
            int deactivateIcon;
            int showSettingsIcon;

            // Dark icons are chosen when the status bar background is light, so the icons keep
            // contrast.
            if ( needToUseDarkNotif) {
                exitIcon = R.drawable.ic_notif_exit_dark;
                activateIcon = R.drawable.ic_notif_activate_dark;
                deactivateIcon = R.drawable.ic_notif_deactivate_dark;
                showSettingsIcon = R.drawable.ic_notif_settings_dark;
            }else{
                exitIcon = R.drawable.ic_notif_exit_light;
                activateIcon = R.drawable.ic_notif_activate_light;
                deactivateIcon = R.drawable.ic_notif_deactivate_light;
                showSettingsIcon = R.drawable.ic_notif_settings_white;
            }

                Intent i = new Intent(context, AppService.class);
                i.setAction(AppService.ACTION_STOP);
                i.putExtra(AppService.KEY_FROM_NOTIFICATION, true);

                // Each action gets a getService intent. From O on, it is replaced by a
                // getForegroundService intent that uses the next code. Before O the codes run 1003
                // to 1006; from O on they run 1003 to 1010.
                PendingIntent exitPendingIntent =
                        PendingIntent.getService(context, ++contentIntentCode, i, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_UPDATE_CURRENT);


                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

                    i = new Intent(context, AppService.class);
                    i.setAction(AppService.ACTION_STOP);
                    i.putExtra(AppService.KEY_FROM_NOTIFICATION, true);
                    exitPendingIntent =
                            PendingIntent.getForegroundService(context, ++contentIntentCode, i,
                                    PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_UPDATE_CURRENT);
                }


                i = new Intent(context, AppService.class);
                i.setAction(AppService.ACTION_SETTINGS);
                i.putExtra(AppService.KEY_FROM_NOTIFICATION, true);
                PendingIntent settingsPendingIntent = PendingIntent.getService(context, ++contentIntentCode, i,
                        PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_UPDATE_CURRENT);


                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    i = new Intent(context, AppService.class);
                    i.setAction(AppService.ACTION_SETTINGS);
                    i.putExtra(AppService.KEY_FROM_NOTIFICATION, true);
                    settingsPendingIntent =
                            PendingIntent.getForegroundService(context, ++contentIntentCode, i,
                                    PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_UPDATE_CURRENT);
                }


                i = new Intent(context, AppService.class);
                i.setAction(AppService.ACTION_REQUEST_ACTIVATION);
                i.putExtra(AppService.KEY_FROM_NOTIFICATION, true);
                PendingIntent activationPendingIntent = PendingIntent.getService(context, ++contentIntentCode, i,
                        PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_UPDATE_CURRENT);


                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

                    i = new Intent(context, AppService.class);
                    i.setAction(AppService.ACTION_REQUEST_ACTIVATION);
                    i.putExtra(AppService.KEY_FROM_NOTIFICATION, true);
                    activationPendingIntent =
                            PendingIntent.getForegroundService(context, ++contentIntentCode, i,
                                    PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_UPDATE_CURRENT);
                }

                i = new Intent(context, AppService.class);
                i.setAction(AppService.ACTION_STOP_STICKY_ACTIVATION);
                i.putExtra(AppService.KEY_FROM_NOTIFICATION, true);
                PendingIntent deactivationPendingIntent = PendingIntent.getService(context, ++contentIntentCode, i,
                        PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_UPDATE_CURRENT);

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    i = new Intent(context, AppService.class);
                    i.setAction(AppService.ACTION_STOP_STICKY_ACTIVATION);
                    i.putExtra(AppService.KEY_FROM_NOTIFICATION, true);
                    deactivationPendingIntent = PendingIntent.getForegroundService(context, ++contentIntentCode, i,
                            PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_UPDATE_CURRENT);
                }

                // Exit and settings are always shown. At most one of activate or deactivate is
                // added, depending on the current activation.
                notificationBuilder.addAction(exitIcon, context.getResources().getString(R.string.notif_exit), exitPendingIntent);
                notificationBuilder.addAction(showSettingsIcon, context.getResources().getString(R.string.notif_settings), settingsPendingIntent);
                // The activation toggle appears only with global activation or when the per-app
                // manager allows the current app.
                if (AppService.isGlobalActivation() || AppService.i().getPerappManager().isAppAllowed()) {
                    if (ServerManager.isActivated()) {
                        notificationBuilder.addAction(deactivateIcon, context.getResources().getString(R.string.notif_deactivate), deactivationPendingIntent);
                    } else {
                        notificationBuilder.addAction(activateIcon, context.getResources().getString(R.string.notif_activate), activationPendingIntent);
                    }
                }

    }

    /**
     * Before Lollipop this defaults to dark when the status bar value cannot be read. A readable
     * value above 125 is treated as a light background that needs dark icons.
     */
    private static boolean useDarkThemeNotification(Context ctx){
        boolean useDarkTheme = (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP);
        try {
            useDarkTheme = NotifyUtil.getStatusBarBackgroundLightValue(ctx)>125;
        }catch(Exception e){
            LogHelper.logx(e);
        }

        return useDarkTheme;

    }

}
