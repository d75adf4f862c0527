package com.privenex.typingcontrol.server;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.privenex.taflib.helpers.LogHelper;
import com.privenex.taflib.helpers.MsgHelper;
import com.privenex.typingcontrol.App;
import com.privenex.typingcontrol.MainActivity;
import com.privenex.typingcontrol.R;
import com.privenex.typingcontrol.utils.FeatureUtil;

/**
 * Static entry points that send action intents to AppService.
 */
public class ServerManager {
    private static String TAG = ServerManager.class.getSimpleName();

    /**
     * Posted to the main looper so callers on any thread can use it. Failures are only logged and
     * never reach the caller.
     */
    public static void startService(final Context ctx, final Intent intent) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                try {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        // From O on the service is started as a foreground service, so AppService
                        // has to promote itself to the foreground soon after it starts.
                        ctx.startForegroundService(intent);
                    } else {
                        ctx.startService(intent);
                    }
                } catch (Exception e) {
                    LogHelper.logx(e);
                }
            }
        });
    }

    /**
     * Called when the accessibility service connects. It acts only if the persisted state says the
     * server was started.
     */
    public static void recover() {

        if (ServerState.i().isStarted()){
            Intent intent = new Intent(App.getContext(), AppService.class);
            intent.setAction(AppService.ACTION_RECOVER);
            startService(App.getContext(), intent);
        }
    }


    public static void start() {
        Intent intent = new Intent(App.getContext(), AppService.class);
        intent.setAction(AppService.ACTION_START);
        startService(App.getContext(), intent);
    }

    public static void stop() {
        Intent intent = new Intent(App.getContext(), AppService.class);
        intent.setAction(AppService.ACTION_STOP);
        startService(App.getContext(), intent);
    }

    public static void activate(){
        Intent intent = new Intent(App.getContext(), AppService.class);
        intent.setAction(AppService.ACTION_ACTIVATE);
        startService(App.getContext(), intent);
    }

    public static void startGlobalActivation(){
        Intent intent = new Intent(App.getContext(), AppService.class);
        intent.setAction(AppService.ACTION_START_STICKY_ACTIVATION);
        startService(App.getContext(), intent);
    }

    public static void stopGlobalActivation(){
        Intent intent = new Intent(App.getContext(), AppService.class);
        intent.setAction(AppService.ACTION_STOP_STICKY_ACTIVATION);
        startService(App.getContext(), intent);
    }

    public static void requestActivation(Context ctx) {
        Intent intent = new Intent(ctx, AppService.class);
        intent.setAction(AppService.ACTION_REQUEST_ACTIVATION);
        startService(ctx, intent);
    }

    public static void deactivate(){
        Intent intent = new Intent(App.getContext(), AppService.class);
        intent.setAction(AppService.ACTION_DEACTIVATE);
        startService(App.getContext(), intent);
    }

    public static void pause(Context ctx) {
        pause(ctx, null);
    }
    /**
     * A null bundle is allowed, and AppService gets EXTRA_ARGS as null.
     */
    public static void pause(Context ctx, Bundle bundle) {
        Intent intent = new Intent(ctx, AppService.class);
        intent.putExtra(AppService.EXTRA_ARGS, bundle);
        intent.setAction(AppService.ACTION_PAUSE);
        startService(ctx, intent);
    }

    public static void resume(Context ctx) {
        resume(ctx, null);
    }

    public static void resume(Context ctx, Bundle bundle) {
        Intent intent = new Intent(ctx, AppService.class);
        intent.putExtra(AppService.EXTRA_ARGS, bundle);
        intent.setAction(AppService.ACTION_RESUME);
        startService(ctx, intent);
    }

    /**
     * The intent is built with the application context but started through ctx.
     */
    public static void restartActivation(Context ctx) {
        Intent intent = new Intent(App.getContext(), AppService.class);
        intent.setAction(AppService.ACTION_RESTART_ACTIVATION);
        startService(ctx, intent);
    }

    public static void forceActivate(Context ctx) {
        sendAction(ctx, AppService.ACTION_FORCE_ACTIVATE, null);
    }
    public static void forceActivate(Context ctx, Bundle bundle) {
        sendAction(ctx, AppService.ACTION_FORCE_ACTIVATE, bundle);
    }

    public static void  updateNotification(){
        sendAction(App.getContext(), AppService.ACTION_UPDATE_NOTIFICATION, null);
    }

    public static void sendAction(Context ctx, String action, Bundle args){
        Intent intent = new Intent(ctx, AppService.class);
        intent.putExtra(AppService.EXTRA_ARGS, args);
        intent.setAction(action);
        startService(ctx, intent);
    }


    public static void showSettings(Context ctx) {
        Intent intent = new Intent(ctx, AppService.class);
        intent.setAction(AppService.ACTION_SETTINGS);
        startService(ctx, intent);
    }



    /**
     * The only start condition is that the accessibility service is enabled.
     */
    public static boolean hasStartConditions(){
       return FeatureUtil.isAccessibilityServiceEnabled();
    }


    /**
     * These checks have side effects. When the accessibility service is disabled, they write false
     * into the persisted state before reading it.
     */
    public static boolean isActivated(){
        if ( !hasStartConditions()){
            ServerState.i().setActivated(false);
            ServerState.i().setGlobalActivation(false);
        }

        return ServerState.i().isActivated();
    }


    public static boolean isGloballyActivated(){
        if ( !hasStartConditions()){
            ServerState.i().setGlobalActivation(false);
        }
        return ServerState.i().isGlobalActivation();
    }

    public static boolean isStarted(){
        if ( !hasStartConditions()){
            ServerState.i().setStarted(false);
            ServerState.i().setActivated(false);
            ServerState.i().setGlobalActivation(false);
        }
        return ServerState.i().isStarted();
    }
    

    /**
     * From Q on only a toast is shown, since the platform may block starting an activity from the
     * background. Earlier versions open MainActivity.
     */
    public static void alertAccessibilityError(Context context){
        LogHelper.log(TAG, "alertAccessibilityError");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ) {
            MsgHelper.toastSlow(context, R.string.msg_error_accessibilityServiceError);
        }else {
            Intent intent = new Intent(context, MainActivity.class);
            intent.setAction(MainActivity.ACTION_ACCESSIBILITY_ERROR);
            // NEW_TASK is needed because context may not be an Activity.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                    Intent.FLAG_ACTIVITY_SINGLE_TOP |
                    Intent.FLAG_ACTIVITY_NEW_TASK |
                    Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
            context.startActivity(intent);
        }

    }


}
