/*
 * Runs as a foreground service that takes control actions from start intents, keeps started,
 * activated, paused and global-activation flags, and tracks the editable node reported by
 * accessibility events so volume keys can move its cursor or step through its text history.
 * onStartCommand queues each action as a ProcessActionTask on a background HandlerThread, and
 * processAction sends it to an action method; each method also has a ResultReceiver variant that
 * replies with its own ACTION_CODE. Accessibility and key events reach the same thread through the
 * static postAccessibilityEvent methods. Every state change goes through updateState, which sets
 * mFlags and refreshes the accessibility service info. Key events become synthetic MotionEvents
 * for a GestureDetector whose Gesture listener drives CursorMover and HistoryNavigator, both
 * acting on the shared mSource node.
 */
package com.privenex.typingcontrol.server;

import android.app.KeyguardManager;
import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.ResultReceiver;
import android.os.SystemClock;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

import com.privenex.taflib.Gtaf;
import com.privenex.taflib.helpers.BasePrefsHelperMultiProcess;
import com.privenex.taflib.helpers.DisplayHelper;
import com.privenex.taflib.helpers.LangHelper;
import com.privenex.taflib.helpers.LogHelper;
import com.privenex.taflib.helpers.MsgHelper;
import com.privenex.taflib.helpers.ResHelper;
import com.privenex.taflib.managers.RunningAppsManager;
import com.privenex.taflib.types.BreakException;
import com.privenex.typingcontrol.App;
import com.privenex.typingcontrol.R;
import com.privenex.typingcontrol.perapp.PerAppSettingsActivity;
import com.privenex.typingcontrol.prefs.PerAppManager;
import com.privenex.typingcontrol.prefs.SettingsHelper;
import com.privenex.typingcontrol.ui.SettingsActivity;
import com.privenex.typingcontrol.utils.StringUtil;
import com.privenex.typingcontrol.utils.UiUtil;
import com.privenex.typingcontrol.utils.Util;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class AppService extends Service implements BasePrefsHelperMultiProcess.PrefsListener {

    /**
     * Set in onCreate and cleared in release; every static entry point reaches the running service
     * through it and does nothing while it is null.
     */
    private static AppService sInstance = null;
    public static String TAG = AppService.class.getSimpleName();
    public static String EXTRA_ARGS = "extraArgs";
    public static String KEY_FROM_NOTIFICATION = "argFromNotification";
    public static String KEY_ERROR = "keyError";
    public static String KEY_STATE = "dataState";
    public static String KEY_RECEIVER = "dataReceiver";
    public static String KEY_RESULT = "dataResult";

    /**
     * Built from the package name when the class is first loaded, so App.getContext() must already
     * return a context before AppService is touched.
     */
    public static String ACTION_PROCESS_ACCESSIBILITY_EVENT = App.getContext().getPackageName() + ".action.processAccessibilityEvent";
    public static String ACTION_PROCESS_ACCESSIBILITY_KEY_EVENT = App.getContext().getPackageName() + ".action.processAccessibilityKeyEvent";

    public static String ARG_EVENT = App.getContext().getPackageName() + ".arg.event";
    public static String ARG_TYPE = App.getContext().getPackageName() + ".arg.type";
    public static String ARG_PACKAGE = App.getContext().getPackageName() + ".arg.package";
    public static String ARG_CLASS = App.getContext().getPackageName() + ".arg.class";

    public static String ACTION_DEACTIVATE = "typingcontrol.action.deactivate";
    public static String ACTION_ACTIVATE = "typingcontrol.action.activate";
    public static String ACTION_SETTINGS = "typingcontrol.action.settings";
    public static String ACTION_PAUSE = "typingcontrol.action.pause";
    public static String ACTION_RESUME = "typingcontrol.action.resume";
    public static String ACTION_REQUEST_ACTIVATION = "typingcontrol.action.requestActivation";
    public static String ACTION_RECOVER = "typingcontrol.action.recover";

    public static String ACTION_START = "typingcontrol.action.start";
    public static String ACTION_STOP = "typingcontrol.action.stop";

    public static String ACTION_START_STICKY_ACTIVATION = "typingcontrol.action.startGlobalActivation";
    public static String ACTION_STOP_STICKY_ACTIVATION = "typingcontrol.action.stopGlobalActivation";

    public static String ACTION_RESTART_ACTIVATION = "typingcontrol.action.restartActivation";
    public static String ACTION_FORCE_ACTIVATE = "typingcontrol.action.forceActivate";
    public static String ACTION_UPDATE_NOTIFICATION = "typingcontrol.action.updateNotification";

    /**
     * Request codes that sendResult passes to ResultReceiver.send; each receiver variant of an
     * action replies under its own code so callers can tell the replies apart.
     */
    public static int ACTION_CODE_STATE_CHANGED = 0;
    public static int ACTION_CODE_START  = 1;
    public static int ACTION_CODE_UNLOAD  = 2;
    public static int ACTION_CODE_ACTIVATE  = 3;
    public static int ACTION_CODE_DEACTIVATE  = 4;
    public static int ACTION_CODE_FORCE_ACTIVATE  = 7;
    public static int ACTION_CODE_RESTART_ACTIVATION  = 8;
    public static int ACTION_CODE_START_STICKY_ACTIVATION  = 9;
    public static int ACTION_CODE_STOP_STICKY_ACTIVATION  = 10;
    public static int ACTION_CODE_PAUSE  = 11;
    public static int ACTION_CODE_RESUME  = 12;
    public static int ACTION_CODE_IS_STARTED  = 13;
    public static int ACTION_CODE_IS_ACTIVATED  = 14;
    public static int ACTION_CODE_IS_PAUSED  = 15;
    public static int ACTION_CODE_STOP  = 16;
    public static int ACTION_CODE_SET_LISTENER  = 17;

    public static int ACTION_CODE_REQUEST_ACTIVATION  = 18;

    public static int ACTION_CODE_RECOVER  = 19;


    /**
     * Values passed to updateState. Only the pairs paused/resumed, activated/deactivated and
     * started/stopped change mFlags; any other value is only stored in mState.
     */
    public static int STATE_ERROR = -1;
    public static int STATE_IDLE = 0;
    public static int STATE_STARTED = 2;
    public static int STATE_STOPPED = 3;
    public static int STATE_ACTIVATED = 4;
    public static int STATE_DEACTIVATED = 5;
    public static int STATE_PAUSED = 6;
    public static int STATE_RESUMED = 7;
    public static int STATE_SCROLL_STARTED = 8;
    public static int STATE_SCROLL_STOPPED= 9;

    /**
     * Receives the synthetic touch events made from volume keys in processKeyEvent; its callbacks
     * go to the Gesture listener.
     */
    private GestureDetector mGestureDetector;
    private PerAppManager mPerappManager;

    /**
     * The last value given to updateState.
     */
    protected int mState;
    Notification mNotification;
    Notification mEmptyNotification;
    Intent mIntent;
    /**
     * Starts as the service itself and is replaced by App.getLocalizedContext() on the first start
     * and on a language change, so notifications and toasts use the chosen language.
     */
    Context mContext;
    protected int mCurrentOrientationAngle;
    /**
     * Background thread and its handler. Start commands, accessibility events, key events, gesture
     * callbacks and the CursorMover and HistoryNavigator handlers all run here. The fields are
     * volatile because the static post methods read them from other threads.
     */
    protected volatile HandlerThread mThread;
    protected volatile Handler mAsyncHandler;

    private CursorMover mCursorMover;
    private HistoryNavigator mHistoryNavigator;

    /**
     * The editable node that is being tracked. The service owns it: it is recycled whenever it is
     * replaced or cleared. CursorMover and HistoryNavigator act on it and return early while it is
     * null.
     */
    AccessibilityNodeInfo mSource;
    /**
     * Bound to the thread that constructs the service, then recreated in startThreads.
     */
    Handler mUiHandler = new Handler();
    RunningAppsListener mRunningAppsListener;

    /**
     * Null until init runs, which is why the static state queries check it before use.
     */
    private ServerFlags mFlags;

    @Override
    public void onCreate() {
        // Goes to the foreground at once with the placeholder notification; the full notification
        // is built only once startAction succeeds.
        super.onCreate();
        LogHelper.log(TAG, "onCreate");

        mContext = this;
        sInstance = this;

        mEmptyNotification = NotificationUtil.buildEmptyNotification(mContext);
        startForeground(NotificationUtil.NOTIFICATION_ID, mEmptyNotification);
        init();
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Notification notification;
        if (mNotification == null) {
            notification = mEmptyNotification;
        } else {
            notification = mNotification;
        }
        // Each start command reposts the foreground notification, using the full one once it
        // exists.
        startForeground(NotificationUtil.NOTIFICATION_ID, notification);
        if (intent == null) {
            LogHelper.log(TAG, "onStartCommand   intent is null");

            // A null intent arrives when the system restarts the sticky service; it is only logged
            // and no action runs.
            return START_STICKY;
        }

        String action = intent.getAction();
        LogHelper.log(TAG, "onStartCommand   " + action);

        if (action == null)
            return START_STICKY;
        try {
            Bundle extras = intent.getExtras();

            // Actions run on mThread 100 ms after the command, and with a null receiver, so a
            // start intent never gets a result reply.
            final int delay = 100;
            // mAsyncHandler exists here because onCreate, which runs init, always precedes
            // onStartCommand. A failure to post is logged and the service stays sticky.
            mAsyncHandler.postDelayed(new ProcessActionTask(this, action, extras, null), delay);
        }
        catch (Exception ex) {
            LogHelper.logx(ex);
        }
        return START_STICKY;

    }

    @Override
    public boolean onUnbind(Intent intent) {
        if (Gtaf.isDebug()) LogHelper.log(TAG, "onUnbind");
        // release stops the service through unloadAction after a 500 ms pause and drops the prefs
        // listener.
        release();
        return super.onUnbind(intent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Returns sInstance under the class lock. When none is set it constructs an instance that has
     * not gone through onCreate, so init has not run on it.
     */
    public static AppService i() {
        synchronized(AppService.class) {
            if (sInstance == null) {
                sInstance = new AppService();
            }
            return sInstance;
        }
    }

    private ServerFlags flags() {
        return mFlags;
    }

    @Override
    public void onDestroy() {
        LogHelper.log(TAG, "onDestroy");
        super.onDestroy();
        // Skips release when onUnbind already ran it and cleared sInstance. Either way the
        // handlers are drained and the looper quit afterwards.
        if (sInstance != null)
            release();

        stopThreads();
    }


    /**
     * Turns an event type constant into a readable name for logging.
     */
    private String getEventType(AccessibilityEvent event) {
        switch (event.getEventType()) {
            case AccessibilityEvent.TYPE_GESTURE_DETECTION_END:
                return "TYPE_GESTURE_DETECTION_END";
            case AccessibilityEvent.TYPE_GESTURE_DETECTION_START:
                return "TYPE_GESTURE_DETECTION_START";
            case AccessibilityEvent.TYPE_NOTIFICATION_STATE_CHANGED:
                return "TYPE_NOTIFICATION_STATE_CHANGED";
            case AccessibilityEvent.TYPE_TOUCH_INTERACTION_END:
                return "TYPE_TOUCH_INTERACTION_END";
            case AccessibilityEvent.TYPE_TOUCH_INTERACTION_START:
                return "TYPE_TOUCH_INTERACTION_START";
            case AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUSED:
                return "TYPE_VIEW_ACCESSIBILITY_FOCUSED";
            case AccessibilityEvent.TYPE_VIEW_CLICKED:
                return "TYPE_VIEW_CLICKED";
            case AccessibilityEvent.TYPE_VIEW_CONTEXT_CLICKED:
                return "TYPE_VIEW_CONTEXT_CLICKED";
            case AccessibilityEvent.TYPE_VIEW_FOCUSED:
                return "TYPE_VIEW_FOCUSED";
            case AccessibilityEvent.TYPE_VIEW_HOVER_ENTER:
                return "TYPE_VIEW_HOVER_ENTER";
            case AccessibilityEvent.TYPE_VIEW_HOVER_EXIT:
                return "TYPE_VIEW_HOVER_EXIT";
            case AccessibilityEvent.TYPE_VIEW_LONG_CLICKED:
                return "TYPE_VIEW_LONG_CLICKED";
            case AccessibilityEvent.TYPE_VIEW_SCROLLED:
                return "TYPE_VIEW_SCROLLED";
            case AccessibilityEvent.TYPE_VIEW_SELECTED:
                return "TYPE_VIEW_SELECTED";
            case AccessibilityEvent.TYPE_VIEW_TEXT_CHANGED:
                return "TYPE_VIEW_TEXT_CHANGED";
            case AccessibilityEvent.TYPE_VIEW_TEXT_SELECTION_CHANGED:
                return "TYPE_VIEW_TEXT_SELECTION_CHANGED";
            case AccessibilityEvent.TYPE_VIEW_TEXT_TRAVERSED_AT_MOVEMENT_GRANULARITY:
                return "TYPE_VIEW_TEXT_TRAVERSED_AT_MOVEMENT_GRANULARITY";
            case AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUS_CLEARED:
                return "TYPE_VIEW_TEXT_SELECTION_CHANGED";
            case AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED:
                return "TYPE_WINDOW_CONTENT_CHANGED";
            case AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED:
                return "TYPE_WINDOW_STATE_CHANGED";
        }
        // Types not listed come back as their numeric value in text.
        return event.getEventType()+"";

    }


    private void init() {

        // Must run first: CursorMover and HistoryNavigator take mThread's looper and the
        // GestureDetector takes mAsyncHandler, so building them earlier would fail on a null
        // thread.
        startThreads();
        mCursorMover = new CursorMover(this);
        // The detector's long-press timing runs on mThread, where its touch events are fed and the
        // tracked node and history are handled.
        mGestureDetector = new GestureDetector(mContext, new Gesture(), mAsyncHandler);
        mHistoryNavigator = new HistoryNavigator(this);

        mFlags = new ServerFlags();
        mPerappManager = new PerAppManager(mContext, this);
        // Screen rotation at creation, kept in mCurrentOrientationAngle.
        mCurrentOrientationAngle = DisplayHelper.getScreenOrientationAngle(mContext);
        mRunningAppsListener = new RunningAppsListener(this);
        // Registered last and removed in release, so onPrefChanged fires only while the service is
        // set up.
        App.settings().addPrefsListener(this);
    }

    /**
     * Synchronized with the action methods so teardown does not interleave with a running action.
     * Clearing sInstance makes the static post and query methods stop forwarding to this service.
     */
    private synchronized void release() {
        unloadAction();
        App.settings().removePrefsListener(this);
        sInstance = null;
    }


    private void startThreads() {
        // Every action, event and gesture is handled on this one thread, in the order it was
        // posted.
        mThread = new HandlerThread("");
        mThread.start();
        mAsyncHandler = new Handler(mThread.getLooper());
        // The no-argument Handler binds to the calling thread's looper, which is the main thread
        // when onCreate calls init.
        mUiHandler = new Handler();
    }
    /**
     * Drops every queued callback, including pending ProcessActionTasks and cursor repeats on
     * mThread, before the looper quits. A task posted after this never runs.
     */
    private void stopThreads() {
        mUiHandler.removeCallbacksAndMessages(null);
        mAsyncHandler.removeCallbacksAndMessages(null);
        mThread.getLooper().quit();
    }

    /**
     * Each state query returns false when no service is running or init has not created mFlags
     * yet.
     */
    public static boolean isStarted() {
        if (sInstance != null && sInstance.mFlags != null)
            return sInstance.mFlags.isStarted();
        return false;
    }
    public static boolean isActivated() {
        if (sInstance != null && sInstance.mFlags != null)
            return sInstance.mFlags.isActivated();
        return false;
    }
    public static boolean isResumed() {
        if (sInstance != null && sInstance.mFlags != null)
            return sInstance.mFlags.isResumed();
        return false;
    }

    public static boolean isPaused() {
        if (sInstance != null && sInstance.mFlags != null)
            return sInstance.mFlags.isPaused();
        return false;
    }
    public static boolean isGlobalActivation() {
        if (sInstance != null && sInstance.mFlags != null)
            return sInstance.mFlags.isGlobalActivation();
        return false;
    }

    /**
     * Called from updateState after every state change, so the accessibility service info follows
     * the flags. Nothing happens once release has cleared sInstance.
     */
    public static synchronized void onServerStateChanged()  {
        if (Gtaf.isDebug())  LogHelper.log(TAG, "onServerStateChanged");
        if (sInstance != null) {
            AppAccessibilityService72.updateInfo();
        }
    }

    /**
     * Moves an accessibility event onto mThread. The event is dropped when no service or handler
     * exists, and the runnable reads sInstance again when it runs.
     */
    public static void postAccessibilityEvent(final int eventType, final String packageName, final String className, final AccessibilityNodeInfo source) {
        if (sInstance != null) {
            if (sInstance.mAsyncHandler != null)
            sInstance.mAsyncHandler.post(new Runnable() {
                @Override
                public void run() {
                    sInstance.processAccessibilityEvent(eventType, packageName, className, source);
                }
            });
        }
    }
    /**
     * Same hop for key events; processKeyEvent decides whether the volume keys are taken.
     */
    public static void postAccessibilityEvent(final KeyEvent event) {
        if (sInstance != null) {
            if (sInstance.mAsyncHandler != null)
            sInstance.mAsyncHandler.post(new Runnable() {
                @Override
                public void run() {
                    sInstance.processKeyEvent(event);
                }
            });
        }
    }


    /**
     * Runs on mThread. While not started, events only refresh the accessibility info. Window
     * changes feed running-app tracking whether or not the service is activated; focus, click and
     * text events matter only while activated. Each source node is either kept as mSource or
     * recycled at the end. Example: focus on editable A makes A tracked and saves its text; a text
     * change on A saves again; a focus on non-editable B clears A and the history, and B is
     * recycled below.
     */
    public void processAccessibilityEvent(int eventType, String packageName, String className, AccessibilityNodeInfo source) {
        try {

            if (!flags().isStarted()) {
                AppAccessibilityService72.updateInfo();
                return;
            }

            if (eventType == AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED) {
                // Switching windows goes to running-app tracking, and the event's node is not
                // kept.
                processAccessibilityEvent(packageName, className, new Rect());
                return;
            }

            if (Gtaf.isDebug()) LogHelper.log(TAG, "flags().isActivated() " + flags().isActivated());

            if (flags().isActivated()) {
                if (eventType == AccessibilityEvent.TYPE_VIEW_FOCUSED || eventType == AccessibilityEvent.TYPE_VIEW_CLICKED) {

                    // A different editable node becomes the tracked node and restarts the
                    // history from its text.
                    if (source != null && source.isEditable() && checkAudioConstraint()) {
                        // With no node tracked, the history starts from the node's text, and the
                        // info refresh lets the accessibility service react to a node being
                        // tracked.
                        if (mSource == null) {
                            mSource = source;
                            mHistoryNavigator.reset();
                            mHistoryNavigator.save(source);
                            AppAccessibilityService72.updateInfo();
                        } else {
                            // equals compares the nodes, not the objects, so a new object for the
                            // same view keeps the current mSource and its history; the new object
                            // is recycled at the end.
                            if (!mSource.equals(source)) {
                                if (Gtaf.isDebug()) LogHelper.log(TAG, "Different source");
                                mSource.recycle();
                                mSource = source;
                                mHistoryNavigator.reset();
                                mHistoryNavigator.save(source);
                            }
                        }
                    } else {
                        // A focus or click on a non-editable node, or on an editable node while
                        // audio blocks it, drops the tracked node and its history.
                        if (mSource != null) {
                            mSource.recycle();
                            mSource = null;
                            mHistoryNavigator.reset();
                            AppAccessibilityService72.updateInfo();
                        }
                    }
                } else if (eventType == AccessibilityEvent.TYPE_VIEW_TEXT_CHANGED || eventType == AccessibilityEvent.TYPE_VIEW_TEXT_SELECTION_CHANGED) {
                    // Text events from non-editable nodes are ignored and do not clear tracking.
                    if (source != null && source.isEditable()) {
                        if (Gtaf.isDebug()) LogHelper.log(TAG, "isEditable() " + source.isEditable());
                        if (mSource == null) {
                            // The audio check gates only the first node to be tracked; once a node
                            // is tracked, text events can switch to another node without it.
                            if (checkAudioConstraint()) {
                                mSource = source;
                                mHistoryNavigator.reset();
                                mHistoryNavigator.save(source);
                                AppAccessibilityService72.updateInfo();
                            }
                        } else {
                            // A text event from another node makes it the tracked node and
                            // clears the history. Only text changes, not selection changes, are
                            // recorded.
                            if (!mSource.equals(source)) {
                                mSource.recycle();
                                mSource = source;
                                // reseting  the history
                                mHistoryNavigator.reset();
                            }
                            if (eventType == AccessibilityEvent.TYPE_VIEW_TEXT_CHANGED)
                                mHistoryNavigator.save(source);
                        }
                    }

                }
            }

            // make sure to clean the node
            if (source != null && source != mSource)
                source.recycle();
        } catch (Exception e) {
            LogHelper.logx(e);
        }

    }


    /**
     * Passes the foreground package and class to RunningAppsManager, where start() registered
     * mRunningAppsListener.
     */
    private void processAccessibilityEvent(CharSequence packageName,  CharSequence className, Rect windowBounds) {
        if (Gtaf.isDebug()) LogHelper.log(TAG, "packageName " + packageName);
        if (Gtaf.isDebug()) LogHelper.log(TAG, "className " + className);

        // If either name is null the update is skipped.
        if (packageName != null&& className != null) {
            RunningAppsManager.i().updateCurrentRunningApp(packageName.toString(), className.toString());
        }
    }


    /**
     * Runs on the thread that RunningAppsManager calls back on. Each real app switch clears the
     * tracked node and history, informs the per-app manager and rebuilds the notification.
     * Failures, including a null package name, are logged.
     */
    protected void onRunningAppChanged(String packageName) {
        try {
            if (!flags().isStarted())  {
                return;
            }

            // System UI windows such as the notification shade are ignored, so opening them keeps
            // the node and history of the app underneath.
            if (packageName.equals("com.android.systemui"))
                return;

            reset();

            mPerappManager.onRunningAppChanged(packageName, new Rect());

            ServerManager.updateNotification();

        } catch (Exception e) {
            LogHelper.logx(e);
        }
    }

    private void start() {
        // The listener is added before the tracker starts, so the first app reported after the
        // reset reaches onRunningAppChanged.
        RunningAppsManager.i().addListener(mRunningAppsListener);
        RunningAppsManager.i().start();
        RunningAppsManager.i().reset();


        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_PROCESS_ACCESSIBILITY_EVENT);
        filter.addAction(ACTION_PROCESS_ACCESSIBILITY_KEY_EVENT);
    }

    private void stop() {
        // Undoes start() and then clears all flags, so after this the service reads as not
        // started, not activated and not in global activation.
        mPerappManager.release();
        RunningAppsManager.i().removeListener(mRunningAppsListener);
        RunningAppsManager.i().stop();
        mFlags.reset();
    }


    public boolean isScreenLocked() {
        // Before API 16 there is no isKeyguardLocked, so the screen is always reported as
        // unlocked.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            KeyguardManager keyguardManager = (KeyguardManager) mContext.getSystemService(Context.KEYGUARD_SERVICE);
            if(keyguardManager.isKeyguardLocked() ) {
                return true;
            }
        }
        return false;
    }

    // Volume keys are turned into synthetic touch events for the gesture detector
    protected void processKeyEvent(KeyEvent event) {
        if (Gtaf.isDebug()) LogHelper.log(TAG, "onKeyEvent " + event.getKeyCode());

        try {
            // Keys are acted on only while resumed and with a node tracked; otherwise they are
            // only logged.
            if (flags().isResumed() && mSource != null) {
                int keyCode = event.getKeyCode();
                int action = event.getAction();

                if (keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {

                    if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
                        // ACTION_DOWN starts a synthetic press; any other action, such as
                        // ACTION_UP, ends it.
                        if (action == KeyEvent.ACTION_DOWN)
                            triggerOnGestureDownEvent(KeyEvent.KEYCODE_VOLUME_UP);
                        else
                            triggerOnGestureUpEvent(KeyEvent.KEYCODE_VOLUME_UP);

                    } else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {

                        if (action == KeyEvent.ACTION_DOWN)
                            triggerOnGestureDownEvent(KeyEvent.KEYCODE_VOLUME_DOWN);
                        else
                            triggerOnGestureUpEvent(KeyEvent.KEYCODE_VOLUME_DOWN);
                    }
                    return;
                }
            }

        } catch (Exception e) {
            LogHelper.logx(e);
        }

        if (Gtaf.isDebug()) LogHelper.log(TAG, "super.onKeyEvent ");
    }

    /**
     * Returns true for a known action and false for any other, which then has no effect. Only the
     * presence of KEY_FROM_NOTIFICATION counts, not its value; when it is present the notification
     * bar is closed before the action runs. ACTION_SETTINGS and ACTION_UPDATE_NOTIFICATION ignore
     * the receiver, so they never reply.
     */
    protected boolean processAction(String action, Bundle extras, ResultReceiver receiver) {
        boolean res = false;
        boolean fromNotification = false;
        if (extras != null && extras.containsKey(KEY_FROM_NOTIFICATION)) {
            fromNotification = true;
        }

        if (fromNotification) {
            UiUtil.closeNotificationBar(mContext);
        }

        if (action.equals(ACTION_RECOVER)) {
            res = true;
            recoverAction(receiver);
        }
        else if (action.equals(ACTION_REQUEST_ACTIVATION)) {
            res = true;
            requestActivationAction(receiver);
        }
        else if (action.equals(ACTION_SETTINGS)) {
            res = true;
            showSettingsAction();
        } else if (action.equals(ACTION_PAUSE)) {
            res = true;
            pauseAction(receiver);
        } else if (action.equals(ACTION_RESUME)) {
            res = true;
            resumeAction(receiver);
        } else if (action.equals(ACTION_START_STICKY_ACTIVATION)) {
            res = true;
            startGlobalActivationAction(receiver);
        } else if (action.equals(ACTION_STOP_STICKY_ACTIVATION)) {
            res = true;
            stopGlobalActivationAction(receiver);
        } else if (action.equals(ACTION_START)) {
            res = true;
            startAction(receiver);
        } else if (action.equals(ACTION_ACTIVATE)) {
            res = true;
            activateAction(receiver);
        } else if (action.equals(ACTION_DEACTIVATE)) {
            res = true;
            deactivateAction(receiver);
        } else if (action.equals(ACTION_STOP)) {
            res = true;
            stopAction(receiver);
        } else if (action.equals(ACTION_FORCE_ACTIVATE)) {
            res = true;
            forceActivateAction(receiver);
        } else if (action.equals(ACTION_UPDATE_NOTIFICATION)) {
            res = true;
            updateNotification();
        }

        return res;
    }

    /**
     * Static entry used by onRunningAppChanged; the class lock orders it against other static
     * calls, and nothing happens once the service is released.
     */
    public static void reset()  {
        synchronized(AppService.class) {
            if (sInstance != null)
                sInstance.resetImpl();
        }
    }
    private void resetImpl()  {
        mHistoryNavigator.reset();
        // The repeat is stopped before the node is recycled, so no further cursor step is sent to
        // a recycled node.
        if (mCursorMover.isRepeating())
            mCursorMover.stopRepeating();

        if (mSource != null) {
            mSource.recycle();
        }
        mSource = null;
        AppAccessibilityService72.updateInfo();
    }


    /**
     * Requires a started service, else a toast is shown and false is returned. If not yet
     * activated, the accessibility service must be valid: the service is resumed and then marked
     * activated, or an alert is shown and false is returned. If already activated, it makes sure
     * the service is resumed and returns true through BreakException. The finally block updates
     * the notification on every path, including the early return.
     */
    public synchronized boolean activateAction()  {
        LogHelper.log(TAG, "activateAction");
        boolean res = false;

        try {
            if (!mFlags.isStarted()) {
                throw new Exception("Server not started");
            }

            if (!mFlags.isActivated()) {

                if (AppAccessibilityService72.isValid()) {
                    updateEventorDynamicPrefs();
                    resumeAction();
                } else {
                    ServerManager.alertAccessibilityError(mContext);
                    return false;
                }


                res = true;
                updateState(STATE_ACTIVATED);
            } else {
                res = true;
                if (!flags().isResumed())
                    resumeAction();
                // BreakException is caught below as a success, so activating twice returns true
                // without a toast.
                throw new BreakException("Server already activated");
            }
        } catch (BreakException e) {
            LogHelper.logx(e);
            res = true;
        } catch (Exception e) {
            LogHelper.logx(e);
            MsgHelper.toastSlow(mContext, ResHelper.getResString(mContext, R.string.msg_error_activationFailed));
        } finally {
            ServerManager.updateNotification();
        }
        return res;
    }




    /**
     * res only records that activateAction() returned without throwing; its boolean result is not
     * forwarded. The reply goes out before the method returns. The other receiver variants below
     * follow the same pattern.
     */
    public boolean activateAction(ResultReceiver receiver)  {
        synchronized (this) {
            boolean res = false;
            try {
                activateAction();
                res = true;
            } catch (Exception e) {
                LogHelper.logx(e);
            } finally {
                if (receiver != null) {
                    sendResult(receiver, ACTION_CODE_ACTIVATE, res);
                }
            }

            return res;
        }
    }


    /**
     * The toast is shown only when alert is true; the exception is thrown either way, so callers
     * must catch it.
     */
    public void checkServerIsActivated(boolean alert) throws Exception {

        if (!flags().isActivated()) {
            if (alert)
                MsgHelper.toast(mContext, ResHelper.getResString(mContext, R.string.msg_error_activationFailed));
            throw new Exception("Server is not activated");
        }
    }


    /**
     * Shows a toast and throws whenever the service is not started.
     */
    public void checkServerStart()  throws Exception {
        if (!flags().isStarted()) {
            MsgHelper.toast(mContext, ResHelper.getResString(mContext, R.string.msg_error_serverIsNotStarted));
            throw new Exception("Server is not started");
        }
    }

    /**
     * Only resets RunningAppsManager's state, so the next foreground app is reported again; the
     * flags are changed by the caller.
     */
    public void deactivate() {
        synchronized (this) {
            try {
                RunningAppsManager.i().reset();
            } catch (Exception e) {
                LogHelper.logx(e);
            }
        }
    }

    /**
     * Needs a started and activated service; otherwise the reason is only logged. The paused flag
     * is left as it is, so a later activateAction finds the service still resumed unless it was
     * paused. The notification is updated in every case.
     */
    public synchronized void
    deactivateAction()  {
        LogHelper.log(TAG, "deactivateAction");
        try {
            if (!flags().isStarted()) {
                throw new Exception("Server not started");
            }
            else if (!flags().isActivated()) {
                throw new Exception("Server not activated");
            }
            else {
                deactivate();

                LogHelper.log("end deactivateAction ");


                updateState(STATE_DEACTIVATED);
            }
        } catch (Exception e) {
            LogHelper.logx(e);
        } finally {
            ServerManager.updateNotification();
        }
    }


    public boolean deactivateAction(ResultReceiver receiver)  {

        synchronized (this) {
            boolean res = false;
            try {
                deactivateAction();
                res = true;
            } catch (Exception e) {
                LogHelper.logx(e);
            } finally {
                if (receiver != null) {
                    sendResult(receiver, ACTION_CODE_DEACTIVATE, res);
                }
            }

            return res;
        }
    }

    /**
     * Opens the per-app settings for the current app when the per-app manager reports an app
     * context, and the global settings otherwise.
     */
    public void showSettingsAction()  {
        synchronized (this) {
            try {
                Intent intent;
                if (mPerappManager.isAppContext()) {
                    intent = new Intent(mContext, PerAppSettingsActivity.class);
                    intent.putExtra(PerAppSettingsActivity.KEY_TARGET_APP, mPerappManager.getApp().getPackage());
                } else {
                    intent = new Intent(mContext, SettingsActivity.class);
                }

                // FLAG_ACTIVITY_NEW_TASK is required to start an activity from a service context;
                // together with CLEAR_TASK it replaces any existing settings task.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                mContext.startActivity(intent);
            } catch (Exception e) {
                LogHelper.logx(e);
            }
        }
    }


    /**
     * Restarts cleanly when already started by stopping first, which also undoes global
     * activation. Unmet start conditions raise BreakException, which counts as success: the method
     * returns true although start() did not run and the state stays as it was. Any other failure
     * ends in stop(), so a partial start is rolled back.
     */
    public boolean startAction() {
        boolean success = false;
        boolean res = false;

        synchronized(this) {
            try {
                // close the serveur in case when it was startedAction previously
                if (flags().isStarted()) {
                    stopAction();
                }
                if (ServerManager.hasStartConditions()) {
                    start();
                } else {
                    throw new BreakException("Server start conditions not satisfied");
                }

                // The full notification is built once, with the localized context, and replaces
                // the placeholder posted in onCreate; later changes go through updateNotification.
                if (mNotification == null) {
                    mContext = App.getLocalizedContext();
                    mNotification = NotificationUtil.buildNotification(mContext);
                    startForeground(NotificationUtil.NOTIFICATION_ID, mNotification);
                }

                res = true;
                updateState(STATE_STARTED);
            } catch (BreakException e) {
                LogHelper.logx(e);
                res = true;
            } catch (Exception e) {
                LogHelper.logx(e);
            } finally {
                if (!res) {
                    stop();
                }
                success = res;
            }
        }
        return success;
    }

    /**
     * Synchronized on the service, so it excludes the other action methods while it runs.
     */
    public synchronized boolean startAction(ResultReceiver receiver)  {

        boolean res = false;
        LogHelper.log(TAG, "startAction");

        try {
            startAction();
            res = true;
        } catch (Exception e) {
            LogHelper.logx(e);
        } finally {
            if (receiver != null) {
                sendResult(receiver, ACTION_CODE_START, res);
            }
        }

        return res;
    }

    /**
     * Blocks the calling thread for 500 ms before stopSelf; the system then destroys the service,
     * and onDestroy drains and quits mThread.
     */
    public void unloadAction()  {
        LangHelper.sleep(500);
        stopSelf();
    }


    /**
     * Pauses only a resumed service. res is set before the check, so calling it on a paused
     * service logs the exception and still returns true. The notification is updated either way.
     */
    public synchronized boolean pauseAction()  {
        boolean res = false;
        boolean success = false;

        try {
            LogHelper.log(TAG, "pauseAction");

            boolean resumed = flags().isResumed();
            res = true;
            if (!resumed)
                throw new Exception("Server not resumed");

            updateState(STATE_PAUSED);

        } catch (BreakException e) {
            LogHelper.logx(e);
            res = true;
        } catch (Exception e) {
            LogHelper.logx(e);
        } finally {
            success = res;
            ServerManager.updateNotification();

        }

        return success;
    }

    public boolean pauseAction(ResultReceiver receiver)  {
        synchronized (this) {
            boolean res = false;
            try {
                pauseAction();
                res = true;
            } catch (Exception e) {
                LogHelper.logx(e);
            } finally {
                if (receiver != null) {
                    sendResult(receiver, ACTION_CODE_PAUSE, res);
                }
            }

            return res;
        }
    }


    /**
     * Returns true both when it resumes and when the service was already resumed; only the second
     * case is logged as an exception. The notification is updated either way.
     */
    public synchronized boolean resumeAction()  {
        boolean res = false;
        boolean success = false;

        LogHelper.log(TAG, "resumeAction");

        try {
            if (flags().isResumed()) {
                res = true;
                throw new Exception("Server already resumed");
            } else {
                updateEventorDynamicPrefs();

                res = true;
                updateState(STATE_RESUMED);
            }
        } catch (Exception e) {
            LogHelper.logx(e);
        } finally {
            ServerManager.updateNotification();
            success = res;

        }

        return success;
    }
    public boolean resumeAction(ResultReceiver receiver)  {
        synchronized (this) {
            boolean res = false;
            try {
                resumeAction();
                res = true;
            } catch (Exception e) {
                LogHelper.logx(e);
            } finally {
                if (receiver != null) {
                    sendResult(receiver, ACTION_CODE_RESUME, res);
                }
            }

            return res;
        }
    }


    /**
     * Sets the global flag first, then activates, or resumes an activated service, or does nothing
     * if already running. The flag is cleared again when that step fails. Example: not activated
     * and the accessibility service invalid, so activateAction returns false and the flag is
     * dropped.
     */
    public synchronized boolean  startGlobalActivationAction()  {
        LogHelper.log(TAG, "startGlobalActivationAction");
        boolean res = false;
        boolean success = false;
        try {
            mFlags.setGlobalActivation(true);

            if (!mFlags.isActivated()) {
                res = activateAction();
            } else {
                if (!mFlags.isResumed()) {
                    res = resumeAction();
                } else {
                    res = true;
                }
            }

            if (!res)
                mFlags.setGlobalActivation(false);

        } catch (Exception e) {
            LogHelper.logx(e);
        } finally {
            success = res;
        }

        return success;

    }

    public boolean startGlobalActivationAction(ResultReceiver receiver)  {
        synchronized (this) {
            boolean res = false;
            try {
                startGlobalActivationAction();
                res = true;
            } catch (Exception e) {
                LogHelper.logx(e);
            } finally {
                if (receiver != null) {
                    sendResult(receiver, ACTION_CODE_START_STICKY_ACTIVATION, res);
                }
            }

            return res;
        }
    }

    /**
     * Always returns true: a deactivation that fails only logs, and the global flag is cleared in
     * any case.
     */
    public synchronized boolean stopGlobalActivation()  {
        boolean res = true;

        try {
            deactivateAction();
            mFlags.setGlobalActivation(false);

        } catch (Exception e) {
            LogHelper.logx(e);
        }

        return res;
    }

    public boolean stopGlobalActivationAction(ResultReceiver receiver)  {
        synchronized (this) {
            boolean res = false;
            try {
                stopGlobalActivation();
                res = true;
            } catch (Exception e) {
                LogHelper.logx(e);
            } finally {
                if (receiver != null) {
                    sendResult(receiver, ACTION_CODE_STOP_STICKY_ACTIVATION, res);
                }
            }

            return res;
        }

    }
    /**
     * Starts the service when needed and then requests global activation. If the start fails,
     * activateAction finds the service not started, returns false, and startGlobalActivationAction
     * clears the flag again, so false is returned.
     */
    public synchronized boolean forceActivateAction() {
        LogHelper.log("forceActivateAction");

        boolean res = false;
        try {
            if (!mFlags.isStarted()) {
                startAction();
            }

            res = startGlobalActivationAction();
        } catch (Exception e) {
            LogHelper.logx(e);
        }


        return res;
    }

    public boolean forceActivateAction(ResultReceiver receiver)  {
        synchronized (this) {
            boolean res = false;
            try {
                forceActivateAction();
                res = true;
            } catch (Exception e) {
                LogHelper.logx(e);
            } finally {
                if (receiver != null) {
                    sendResult(receiver, ACTION_CODE_FORCE_ACTIVATE, res);
                }
            }

            return res;
        }
    }
    /**
     * Does nothing while the service is already started. Otherwise, if ServerState's started value
     * is set, it restarts the service, and also global activation when that value was set too. The
     * global value is read before the ServerState values are cleared and the actions run again.
     * Without a started value the service unloads. Only a non-BreakException failure returns
     * false.
     */
    public synchronized boolean recoverAction() {
        LogHelper.log(TAG, "recoverAction");
        boolean res = true;

        try {
            if (!mFlags.isStarted()) {

                if (ServerState.i().isStarted()) {
                    boolean globalActivation = ServerState.i().isGlobalActivation();
                    ServerState.i().setStarted(false);
                    startAction();

                    if (globalActivation) {
                        ServerState.i().setGlobalActivation(false);
                        startGlobalActivationAction();
                    }
                }
                else {
                    unloadAction();
                }
            }

        } catch (BreakException e) {
            LogHelper.logx(e);
        } catch (Exception e) {
            LogHelper.logx(e);
            res = false;
        }
        return res;
    }

    public boolean recoverAction(ResultReceiver receiver)  {
        synchronized (this) {
            boolean res = false;
            try {
                // A failed recovery unloads the service; the reply still reports true because
                // recoverAction returned normally.
                if (!recoverAction()) {
                    unloadAction();
                }
                res = true;
            } catch (Exception e) {
                LogHelper.logx(e);
            } finally {
                if (receiver != null) {
                    sendResult(receiver, ACTION_CODE_RECOVER, res);
                }
            }

            return res;
        }

    }


    /**
     * With App.isPro() the whole device is activated. Otherwise activation happens only when the
     * per-app manager allows it for the current app, and a toast explains the limit when it does
     * not. Returns whether activation succeeded.
     */
    public synchronized boolean requestActivationAction() {
        LogHelper.log("requestActivationAction");
        boolean ok = false;
        try {
            if (App.isPro()) {
                ok = startGlobalActivationAction();
            }
            else {

                if (mPerappManager.isAppActivation()) {
                    ok = activateAction();
                } else {
                    MsgHelper.toastLong(mContext, mContext.getString(R.string.pro_proFeatureDialog_maxAppsRestrictionMsg));
                }
            }
        } catch (Exception e) {
            LogHelper.logx(e);
        }

        return ok;
    }

    public synchronized boolean requestActivationAction(ResultReceiver receiver) {
        LogHelper.log("requestActivationAction");

        boolean res = false;

        try {
            requestActivationAction();
            res = true;
        } catch (Exception e) {
            LogHelper.logx(e);
        } finally {
            if (receiver != null) {
                sendResult(receiver, ACTION_CODE_REQUEST_ACTIVATION, res);
            }
        }

        return res;
    }

    public boolean stopAction(ResultReceiver receiver) {
        synchronized (this) {
            boolean res = false;

            try {

                stopAction();
                res = true;
            } catch (Exception e) {
                LogHelper.logx(e);
            } finally {
                if (receiver != null) {
                    sendResult(receiver, ACTION_CODE_STOP, res);
                }
                // The service is unloaded in every case, after the reply has been sent.
                unloadAction();
            }

            return res;
        }
    }

    /**
     * Global activation is undone before stop(), because stop() resets all flags. The service
     * stays loaded, so startAction can restart through here; stopAction(receiver) unloads it.
     */
    public synchronized boolean stopAction() {
        boolean res = false;
        LogHelper.log("start stopAction ");


        try {
            if (mFlags.isGlobalActivation()) {
                stopGlobalActivation();
            }
            stop();
            // Runs after stop(), which already cleared the flags; STATE_STOPPED sets started to
            // false again and refreshes the accessibility info.
            updateState(STATE_STOPPED);

            res = true;
        } catch (BreakException be) {
            LogHelper.logx(be);
            res = true;
        } catch (Exception e) {
            LogHelper.logx(e);
        }
        LogHelper.log("end stopAction ");

        return res;
    }


    /**
     * Example: STATE_PAUSED sets paused true and STATE_RESUMED sets it false; STATE_STARTED sets
     * started true and STATE_STOPPED false. Every call, even with an unmapped state, ends in
     * onServerStateChanged.
     */
    private synchronized void updateState(int newState)  {
        mState = newState;
        LogHelper.log(TAG, "updateState " + newState);


        if (mState == STATE_PAUSED || mState == STATE_RESUMED) {
            mFlags.setPaused(mState == STATE_PAUSED);
        }
        else if (mState == STATE_ACTIVATED || mState == STATE_DEACTIVATED) {
            mFlags.setActivated(mState == STATE_ACTIVATED);
        } else if (mState == STATE_STARTED || mState == STATE_STOPPED) {
            mFlags.setStarted(mState != STATE_STOPPED);
        }

        onServerStateChanged();
    }

    /**
     * Called on activate, resume, orientation change and updatePrefs; in the shown code it only
     * logs.
     */
    private void updateEventorDynamicPrefs()  {
        LogHelper.log(TAG, " updateEventorDynamicPrefs : ");
    }


    protected void onWindowBoundsChanged(Rect windowBounds){}




    /**
     * Returns false during a call or while sound is playing, but only when the disable-by-audio
     * setting is on; otherwise it is always true.
     */
    private boolean checkAudioConstraint() {
        if (App.settings().getDisableByAudio()) {
            boolean isCallActive = Util.isCallActive(mContext);
            if (isCallActive)
                return false;

            boolean isAudioActive = Util.isSoundActive(mContext);
            if (isAudioActive)
                return false;

        }
        return true;
    }


    /**
     * Holds the service only weakly, so a task still queued does not keep a destroyed service
     * alive; once the service is collected the task does nothing.
     */
    protected static class ProcessActionTask implements Runnable {
        String action;
        Bundle extras;
        ResultReceiver receiver;
        WeakReference<AppService> outerPtr;

        public ProcessActionTask(AppService appService, String action, Bundle extras, ResultReceiver receiver) {
            outerPtr = new WeakReference<AppService>(appService);
            this.action = action;
            this.receiver = receiver;
            this.extras = extras;
        }

        @Override
        public void run() {
            AppService appService = outerPtr.get();
            if (appService == null)  {
                return;
            }

            appService.processAction(action, extras, receiver);
        }
    }

    /**
     * Weak reference for the same reason; app changes reach onRunningAppChanged only while the
     * service exists.
     */
    private static class RunningAppsListener implements RunningAppsManager.RunningAppsListener {

        WeakReference<AppService> outerPtr;
        public RunningAppsListener(AppService service) {
            super();
            outerPtr = new WeakReference<AppService>(service);
        }

        @Override
        public void onRunningAppChanged(String packageName) {
            AppService service = outerPtr.get();
            if (service == null)  {
                return;
            }

            service.onRunningAppChanged(packageName);
        }
    }

    protected void sendResult(ResultReceiver receiver, int code, boolean success) {
        sendResult(receiver, code, success, 0);
    }
    /**
     * receiver must not be null; every caller checks this first. KEY_RESULT holds the outcome and
     * KEY_ERROR the type, which is 0 from the short overload.
     */
    protected void sendResult(ResultReceiver receiver, int code, boolean success, int type) {
        Bundle dataBundle = new Bundle();
        dataBundle.putBoolean(KEY_RESULT, success);
        dataBundle.putInt(KEY_ERROR, type);

        receiver.send(code, dataBundle);
    }



    public PerAppManager getPerappManager() {
        return mPerappManager;
    }

    void updateNotification() {
        // Stored so that later start commands repost the current notification rather than an older
        // one.
        mNotification = NotificationUtil.buildNotification(mContext);
        NotificationUtil.updateNotification(mContext, mNotification);
    }


    protected Context getContext() {
        return mContext;
    }

    public void onOrientationChanged(){
        LogHelper.log(TAG, "onOrientationChanged");
        // Only a started service refreshes its dynamic prefs after a rotation.
        if (mFlags.isStarted()) {
            updateEventorDynamicPrefs();
        }
    }



    @Override
    public void onPrefChanged(String key) {
        LogHelper.log(TAG, " key : " + key);
        // Only a language change matters: it switches to a context with the new locale and
        // rebuilds the notification in that language.
        if (key.equals(SettingsHelper.KEY_PREF_LANGUAGE)) {
            mContext = App.getLocalizedContext();
            updateNotification();
        }
    }

    public void updatePrefs() {

        updateEventorDynamicPrefs();
    }

    /**
     * Moves the cursor of mService.mSource by one character, either once or repeatedly every 50 ms
     * on mThread while mRepeating is true. The lock on the mover guards mRepeating, and each step
     * itself runs outside the lock.
     */
    public static class CursorMover {
        private static long CURSOR_MOVEMENT_DELAY = 50;
        public static int DIRECTION_BACKWARD = 0;
        public static int DIRECTION_FORWARD = 1;

        private AppService mService;

        private Handler mHandler;
        private boolean mRepeating;
        private long mInterval;
        private int mDirection =  DIRECTION_BACKWARD;
        private Runnable mRepeatingMovementTask;

        public CursorMover(AppService service) {
            mService = service;
            // Needs the service's thread to be started already, which init ensures by calling
            // startThreads first.
            mHandler = new Handler(mService.mThread.getLooper());
            mInterval = CURSOR_MOVEMENT_DELAY;
            mRepeating = false;
            mRepeatingMovementTask = new Runnable() {
                @Override
                public void run() {
                    // Checked before each step and again before rescheduling, so a stopRepeating
                    // between steps ends the chain even if a post is already queued.
                    synchronized(CursorMover.this) {
                        if (!mRepeating) {
                            return;
                        }
                    }
                    CursorMover.this.run();
                    synchronized(CursorMover.this) {
                        if (mRepeating) {
                            CursorMover.this.mHandler.postDelayed(this, mInterval);
                        }
                    }
                }
            };

        }

        /**
         * Each step's failure is logged and does not break the repeat chain.
         */
        private void run() {
            try {
                if (mDirection == DIRECTION_BACKWARD) {
                    moveCursorBackward();
                } else {
                    moveCursorForward();
                }
            } catch (Exception ex) {
                LogHelper.logx(ex);
            }
        }

        public synchronized boolean isRepeating() {
            return mRepeating;
        }

        public void moveCursorBackward() {
            // With the service paused or no node tracked, no step is taken, but a running repeat
            // keeps rescheduling until stopped.
            if (!mService.flags().isResumed() || mService.mSource== null)
                return;

            Bundle arguments = new Bundle();
            arguments.putInt(
                    AccessibilityNodeInfo.ACTION_ARGUMENT_MOVEMENT_GRANULARITY_INT,
                    AccessibilityNodeInfo.MOVEMENT_GRANULARITY_CHARACTER);

            // Asks the node to move back one character at character granularity.
            mService.mSource.performAction(AccessibilityNodeInfo.ACTION_PREVIOUS_AT_MOVEMENT_GRANULARITY, arguments);
        }

        public void moveCursorForward() {
            if (!mService.flags().isResumed() || mService.mSource== null)
                return;
            Bundle arguments = new Bundle();
            arguments.putInt(
                    AccessibilityNodeInfo.ACTION_ARGUMENT_MOVEMENT_GRANULARITY_INT,
                    AccessibilityNodeInfo.MOVEMENT_GRANULARITY_CHARACTER);

            mService.mSource.performAction(AccessibilityNodeInfo.ACTION_NEXT_AT_MOVEMENT_GRANULARITY, arguments);
        }

        /**
         * The first step runs at once on the caller's thread, then every 50 ms. Example: released
         * 500 ms after the long press fires, this gives about 11 steps.
         */
        public synchronized void startRepeating(int direction) {
            mDirection = direction;
            mRepeating = true;
            mRepeatingMovementTask.run();
        }

        public synchronized void stopRepeating() {
            mRepeating = false;
            // Removing the queued callback stops the next step from running at all, so no step
            // fires after the key is released.
            mHandler.removeCallbacks(mRepeatingMovementTask);
        }
    }


    // Keeps a history of the edited node's text for undo / redo
    public static class HistoryNavigator {
        /**
         * Edits made within this window of the last saved entry need at least 15 changed
         * characters to become a new entry; after it, 7 are enough.
         */
        private static long PUSH_DELAY_MS = 3 * 1000;
        private AppService mService;
        /**
         * The text last seen in the node or set by undo and redo; it can be ahead of the history
         * when small edits were not saved.
         */
        String mCurrentText;
        private List<String> mTextHistory  ;
        /**
         * Position of the entry that matches the shown text; -1 only while the list is empty.
         */
        int mIndex = -1;
        /**
         * Time of the last saved entry, used for the 3 s window.
         */
        long mLastChangeTime;
        private Handler mHandler;

        public HistoryNavigator(AppService service) {
            mService = service;
            mHandler = new Handler(mService.mThread.getLooper());
            mTextHistory = new ArrayList<String>();
            mCurrentText = "";
            mLastChangeTime = 0;

        }

        /**
         * Sets only the selection start, so the cursor lands at cursorPosition; it has no effect
         * below API 21 and needs a tracked node.
         */
        public void moveCursor(final int cursorPosition) {
            if (Gtaf.isDebug()) LogHelper.log(TAG, "moveCursor " + cursorPosition);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                Bundle arguments = new Bundle();

                arguments.putInt(AccessibilityNodeInfo.ACTION_ARGUMENT_SELECTION_START_INT, cursorPosition);
                mService.mSource.performAction(AccessibilityNodeInfo.ACTION_SET_SELECTION, arguments);
            }
        }
        /**
         * Steps forward and wraps to the first entry past the end. When the shown text differs
         * from the current entry, it is first inserted just before that entry, or appended when
         * that entry is the first, so it can be reached again. Example: ["a","ab","abc"], index 0,
         * text "a": the index goes to 1 and the node is set to "ab"; from index 2 it wraps to "a".
         */
        public void redo() {
            if (Gtaf.isDebug()) LogHelper.log(TAG, "redo ");

            if (!mService.flags().isResumed() || mService.mSource== null)
                return;

            if (mTextHistory.size() == 0) {
                return;
            }
            if (!mTextHistory.get(mIndex).equals(mCurrentText)) {
                mIndex--;
                if (mIndex  == -1) {
                    mTextHistory.add(mCurrentText);
                } else {
                    mTextHistory.add(mIndex , mCurrentText);
                }
                mIndex++;
            }
            mIndex++;
            if (mIndex >= mTextHistory.size())
                mIndex = 0;

            mCurrentText = mTextHistory.get(mIndex);
            setNodeText(mCurrentText);
        }
        /**
         * Leaves mCurrentText and mLastChangeTime as they are; because the list is empty
         * afterwards, the next save always stores an entry.
         */
        public void reset() {
            if (Gtaf.isDebug()) LogHelper.log(TAG, "reset ");

            mIndex = -1;
            mTextHistory.clear();
        }

        /**
         * Stores the node's text after the current entry, keeping any entries after it. Nothing is
         * saved unless resumed, or when the text equals mCurrentText or the current entry. On an
         * empty list the text is always saved; otherwise the trimmed length of the
         * StringUtil.difference string decides. Example: 10 changed characters 1 s after the last
         * entry only update mCurrentText; the same change 4 s later is saved.
         */
        public void save(AccessibilityNodeInfo node) {

            if (Gtaf.isDebug()) LogHelper.log(TAG, "save ");

            if (!mService.flags().isResumed() || node== null)
                return;

            CharSequence cText = node.getText();
            if (Gtaf.isDebug()) LogHelper.log(TAG, "node.getText  " + cText);

            String curNodeText= "";
            if (cText != null) {
                curNodeText = cText.toString();
            }
            if (Gtaf.isDebug()) LogHelper.log(TAG, "mCurrentText " + mCurrentText);

            boolean obsolete = true;
            if (mTextHistory.size() != 0) {
                if (mCurrentText.equals(curNodeText))
                    return;
                if (Gtaf.isDebug()) LogHelper.log(TAG, "mIndex1 " + mIndex);

                String prevText = mTextHistory.get(mIndex);
                if (Gtaf.isDebug()) LogHelper.log(TAG, "prevText " + prevText);

                if (prevText.equals(curNodeText))
                    return;

                String diff = StringUtil.difference(prevText, curNodeText);
                if (Gtaf.isDebug()) LogHelper.log(TAG, "diff " + diff);



                long now = System.currentTimeMillis();
                int changes = diff.trim().length() ;
                // Below 7 changes nothing is ever saved; from 7 to 14 only after 3 s; from 15 up
                // always.
                if ((now - mLastChangeTime < PUSH_DELAY_MS && changes < 15) || (changes<7)) {
                    obsolete = false;
                }
            }

            if (obsolete) {
                mLastChangeTime = System.currentTimeMillis();
                if (Gtaf.isDebug()) LogHelper.log(TAG, "do save   " + curNodeText);
                mIndex++;
                // Appends at the end, or inserts in the middle after undo has moved the index
                // back.
                if (mIndex == mTextHistory.size()) {
                    mTextHistory.add(curNodeText);
                } else {
                    mTextHistory.add(mIndex, curNodeText);
                }
                if (Gtaf.isDebug()) LogHelper.log(TAG, "mIndex2 " + mIndex);
            }
            // Updated whether or not an entry was saved, so the next call compares against the
            // latest text.
            mCurrentText = curNodeText;

        }

        /**
         * Requires API 21 for ACTION_SET_TEXT and a tracked node. A text-changed event that this
         * causes reaches save with text equal to mCurrentText, so save returns and undo or redo
         * adds no entry.
         */
        public void setNodeText(String text) {
            if (Gtaf.isDebug()) LogHelper.log(TAG, "setNodeText " + text);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                Bundle arguments = new Bundle();
                arguments.putCharSequence(AccessibilityNodeInfo.ACTION_ARGUMENT_SET_TEXT_CHARSEQUENCE, text);
                mService.mSource.performAction(AccessibilityNodeInfo.ACTION_SET_TEXT, arguments);
            }
        }

        /**
         * Steps back and wraps to the last entry before the start. When the shown text differs
         * from the current entry, it is first inserted just after it so redo can return to it.
         * Example: ["a","ab"], index 1, text "abc": the list becomes ["a","ab","abc"] at index 2,
         * then steps back to 1 and the node shows "ab".
         */
        public void undo() {

            if (Gtaf.isDebug()) LogHelper.log(TAG, "undo ");

            if (!mService.flags().isResumed() || mService.mSource== null)
                return;

            if (Gtaf.isDebug()) LogHelper.log(TAG, "mTextHistory.size " + mTextHistory.size());

            if (mTextHistory.size() == 0)
                return;

            if (Gtaf.isDebug()) LogHelper.log(TAG, "mIndex1 " + mIndex);
            if (Gtaf.isDebug()) LogHelper.log(TAG, "mTextHistory.get(mIndex) " + mTextHistory.get(mIndex));
            if (Gtaf.isDebug()) LogHelper.log(TAG, "mCurrentText " + mCurrentText);


            if (!mTextHistory.get(mIndex).equals(mCurrentText)) {
                mIndex++;
                if (mIndex  == mTextHistory.size()) {
                    mTextHistory.add(mCurrentText);
                } else {
                    mTextHistory.add(mIndex , mCurrentText);
                }
            }
            mIndex--;
            if (mIndex < 0) {
                mIndex = mTextHistory.size() - 1;
            }

            if (Gtaf.isDebug()) LogHelper.log(TAG, "mTextHistory.get(mIndex) " + mTextHistory.get(mIndex));

            mCurrentText = mTextHistory.get(mIndex);

            setNodeText(mCurrentText);

            if (Gtaf.isDebug()) LogHelper.log(TAG, "mIndex2 " + mIndex);
        }

    }



    /**
     * Runs on mThread because the detector was built with mAsyncHandler. The device id carries the
     * volume key code, and a direction setting of "lr" maps volume up to backward or undo and
     * volume down to forward or redo.
     */
    class Gesture extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onDown(MotionEvent e) {
            if (Gtaf.isDebug()) LogHelper.log(TAG, "mGestureDetector onDown ");

            // Each press moves one character at once, but only with cursor control enabled.
            if (App.settings().getEnableCursorControl()) {
                if (e.getDeviceId() == KeyEvent.KEYCODE_VOLUME_UP) {
                    if (App.settings().getCursorDirection().equals("lr"))
                        mCursorMover.moveCursorBackward();
                    else
                        mCursorMover.moveCursorForward();
                } else if (e.getDeviceId() == KeyEvent.KEYCODE_VOLUME_DOWN) {
                    if (App.settings().getCursorDirection().equals("lr"))
                        mCursorMover.moveCursorForward();
                    else
                        mCursorMover.moveCursorBackward();
                }
            }
            return super.onDown(e);
        }

        @Override
        public void onLongPress(MotionEvent e) {
            if (Gtaf.isDebug()) LogHelper.log(TAG, "mGestureDetector onLongPress ");

            // The detector calls this after the long-press timeout when no up event has come. The
            // press then walks the history if history navigation is on, and otherwise starts a
            // repeating cursor move that triggerOnGestureUpEvent stops.
            if (App.settings().getEnableHistoryNavigation()) {
                if (e.getDeviceId() == KeyEvent.KEYCODE_VOLUME_UP) {
                    if (Gtaf.isDebug()) LogHelper.log(TAG, "KEYCODE_VOLUME_UP");
                    if (App.settings().getHistoryDirection().equals("lr"))
                        mHistoryNavigator.undo();
                    else
                        mHistoryNavigator.redo();
                } else if (e.getDeviceId() == KeyEvent.KEYCODE_VOLUME_DOWN) {
                    if (Gtaf.isDebug()) LogHelper.log(TAG, "KEYCODE_VOLUME_DOWN ");
                    if (App.settings().getHistoryDirection().equals("lr"))
                        mHistoryNavigator.redo();
                    else
                        mHistoryNavigator.undo();
                }
            } else {
                if (e.getDeviceId() == KeyEvent.KEYCODE_VOLUME_UP) {
                    if (App.settings().getCursorDirection().equals("lr"))
                        mCursorMover.startRepeating(CursorMover.DIRECTION_BACKWARD);
                    else
                        mCursorMover.startRepeating(CursorMover.DIRECTION_FORWARD);
                } else if (e.getDeviceId() == KeyEvent.KEYCODE_VOLUME_DOWN) {
                    if (App.settings().getCursorDirection().equals("lr"))
                        mCursorMover.startRepeating(CursorMover.DIRECTION_FORWARD);
                    else
                        mCursorMover.startRepeating(CursorMover.DIRECTION_BACKWARD);
                }
            }
            super.onLongPress(e);
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            if (Gtaf.isDebug()) LogHelper.log(TAG, "mGestureDetector onSingleTapUp ");

            return super.onSingleTapUp(e);
        }
    }


    /**
     * Shared by the down and up events so the detector sees them as a single press with one down
     * time.
     */
    private long mLastKeyDownTime = 0;
    // The key code is passed as the device id of the synthetic motion event
    private void triggerOnGestureDownEvent(int keyCode) {
        int x, y;

        mLastKeyDownTime = SystemClock.uptimeMillis();

        int pressure = 1;
        int size = 1;

        int metaState = 0;
        int edgeFlags = 0;

        float xPrecision = 1, yPrecision = 1;
        x = 0;
        y = 0;
        int deviceId = keyCode;

        // The event sits at 0,0 and only its action, times and device id matter to the listener.
        MotionEvent ev = MotionEvent.obtain(
                mLastKeyDownTime, mLastKeyDownTime,
                MotionEvent.ACTION_DOWN,
                x, y, pressure, size, metaState,
                xPrecision, yPrecision,
                deviceId, edgeFlags);
        mGestureDetector.onTouchEvent(ev);
    }

    private void triggerOnGestureUpEvent(int keyCode) {
        int x,y;

        long eventTime = SystemClock.uptimeMillis();

        int pressure = 1;
        int size = 1;

        int metaState = 0;
        int edgeFlags= 0;

        float xPrecision = 1, yPrecision =1;
        int action =  MotionEvent.ACTION_UP;
        x = 0;
        y =  0;
        int deviceId = keyCode;
        // Uses the down time saved in mLastKeyDownTime, so the detector measures the whole press
        // and cancels a long press that has not fired yet.
        MotionEvent ev = MotionEvent.obtain(
                mLastKeyDownTime, eventTime,
                action,
                x,  y,  pressure,size, metaState,
                xPrecision,  yPrecision,
                deviceId,edgeFlags);

        mGestureDetector.onTouchEvent(ev);

        // Stopped after the detector has seen the release, so a repeat started by onLongPress ends
        // when the key is let go.
        if (mCursorMover.isRepeating())
            mCursorMover.stopRepeating();

    }



}
