package com.privenex.typingcontrol.server;

import android.content.Context;

import com.privenex.taflib.helpers.BasePrefsHelperMultiProcess;
import com.privenex.typingcontrol.App;

/**
 * Server flags stored in preferences that can be read across processes. The getters apply the
 * hierarchy started, then activated, then global activation or paused.
 */
public class ServerState extends BasePrefsHelperMultiProcess {
    public static String TAG = ServerState.class.getSimpleName();

    private static ServerState sInstance;

    public static String SHARED_PREFERENCES_NAME = "serverState";

    public static String KEY_FLAG_SERVER_ACTIVATED = "flagServerActivated";
    public static String KEY_FLAG_SERVER_GLOBAL_ACTIVATION = "flagServerGlobalActivation";
    public static String KEY_FLAG_SERVER_STARTED = "flagServerStarted";
    public static String KEY_FLAG_SERVER_PAUSED = "flagServerPaused";



    public ServerState(Context context) {
        super(context);
    }

    /**
     * Lazy singleton bound to the application context. It is synchronized so that concurrent first
     * calls create one instance.
     */
    public static synchronized ServerState i(){
        if ( sInstance == null ){
            sInstance = new ServerState (App.getContext());
        }
        return sInstance;

    }

    protected String getSharedPreferencesName() {
        return SHARED_PREFERENCES_NAME;
    }

    /**
     * Order matters. setStarted clears activation and pause, and setActivated(false) clears pause,
     * so each flag must be written after the ones that reset it.
     */
    public void importFromFlags(ServerFlags flags){
        setStarted(flags.isStarted());
        setActivated(flags.isActivated());
        setGlobalActivation(flags.isGlobalActivation());
        setPaused(flags.isPaused());


    }

    public void reset() {
        setStarted(false);
        setActivated(false);
        setGlobalActivation(false);
        setPaused(false);
    }

    public boolean isActivated() {
        // A stored activated flag is ignored while not started, so a stale value never reads as
        // active.
        return  (isStarted() && getBoolean(KEY_FLAG_SERVER_ACTIVATED, false));
    }

    public boolean isGlobalActivation() {
        return  (isActivated() && getBoolean(KEY_FLAG_SERVER_GLOBAL_ACTIVATION, false));
    }

    public boolean isPaused() {
        return  (isActivated() && getBoolean(KEY_FLAG_SERVER_PAUSED, false));
    }

    public boolean isResumed() {
        return  (isActivated() && !getBoolean(KEY_FLAG_SERVER_PAUSED, false));
    }
    public boolean isStarted() {
        return getBoolean(KEY_FLAG_SERVER_STARTED, false);
    }

    public void setActivated(boolean active) {
        put(KEY_FLAG_SERVER_ACTIVATED, active);
        if ( !active )
            setPaused(false);
    }

    public void setGlobalActivation(boolean active) {
        put(KEY_FLAG_SERVER_GLOBAL_ACTIVATION, active);
    }

    public void setPaused(boolean value) {
        put(KEY_FLAG_SERVER_PAUSED, value);
    }


    /**
     * Any change of started, even to true, clears activation and pause.
     */
    public void setStarted(boolean started) {
        put(KEY_FLAG_SERVER_STARTED, started);
        setPaused(false);
        setActivated(false);
    }

}
