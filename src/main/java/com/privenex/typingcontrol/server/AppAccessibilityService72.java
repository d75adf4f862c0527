package com.privenex.typingcontrol.server;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.AccessibilityServiceInfo;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.view.KeyEvent;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

import com.privenex.taflib.Gtaf;
import com.privenex.taflib.helpers.LogHelper;

/**
 * Accessibility service that forwards window, view and key events to AppService. The connected
 * instance is exposed statically through i() while the system keeps it bound.
 */
public class AppAccessibilityService72 extends AccessibilityService {
    public static String TAG = AppAccessibilityService72.class.getSimpleName();

    /**
     * Set in onServiceConnected and cleared in onUnbind, so it is null whenever the service is not
     * connected.
     */
    private static AppAccessibilityService72 sInstance = null;

    Context mContext;
    boolean mEnable = false;

    /**
     * Builds a debug log label for the event type. Types not listed fall back to their numeric
     * value, so the label is never empty.
     */
    private String  getEventType(AccessibilityEvent event){
        String eventType="";

        switch (event.getEventType()) {
            case AccessibilityEvent.TYPE_GESTURE_DETECTION_END:
                eventType ="TYPE_GESTURE_DETECTION_END";
                break;
            case AccessibilityEvent.TYPE_GESTURE_DETECTION_START:
                eventType ="TYPE_GESTURE_DETECTION_START";
                break;
            case AccessibilityEvent.TYPE_NOTIFICATION_STATE_CHANGED:
                eventType ="TYPE_NOTIFICATION_STATE_CHANGED";
                break;
            case AccessibilityEvent.TYPE_TOUCH_INTERACTION_END:
                eventType ="TYPE_TOUCH_INTERACTION_END";
                break;
            case AccessibilityEvent.TYPE_TOUCH_INTERACTION_START:
                eventType ="TYPE_TOUCH_INTERACTION_START";
                break;
            case AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUSED:
                eventType ="TYPE_VIEW_ACCESSIBILITY_FOCUSED";
                break;
            case AccessibilityEvent.TYPE_VIEW_CONTEXT_CLICKED:
                eventType ="TYPE_VIEW_CONTEXT_CLICKED";
                break;
            case AccessibilityEvent.TYPE_VIEW_CLICKED:
                eventType ="TYPE_VIEW_CLICKED";
                break;
            case AccessibilityEvent.TYPE_VIEW_FOCUSED:
                eventType ="TYPE_VIEW_FOCUSED";
                break;
            case AccessibilityEvent.TYPE_VIEW_LONG_CLICKED:
                eventType ="TYPE_VIEW_LONG_CLICKED";
                break;
            case AccessibilityEvent.TYPE_VIEW_HOVER_ENTER:
                eventType ="TYPE_VIEW_HOVER_ENTER";
                break;
            case AccessibilityEvent.TYPE_VIEW_HOVER_EXIT:
                eventType ="TYPE_VIEW_HOVER_EXIT";
                break;
            case AccessibilityEvent.TYPE_VIEW_SCROLLED:
                eventType ="TYPE_VIEW_SCROLLED";
                break;
            case AccessibilityEvent.TYPE_VIEW_SELECTED:
                eventType ="TYPE_VIEW_SELECTED";
                break;
            case AccessibilityEvent.TYPE_VIEW_TEXT_SELECTION_CHANGED:
                eventType ="TYPE_VIEW_TEXT_SELECTION_CHANGED";
                break;
            case AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUS_CLEARED:
                eventType ="TYPE_VIEW_ACCESSIBILITY_FOCUS_CLEARED";
                break;
            case AccessibilityEvent.TYPE_VIEW_TEXT_TRAVERSED_AT_MOVEMENT_GRANULARITY:
                eventType ="TYPE_VIEW_TEXT_TRAVERSED_AT_MOVEMENT_GRANULARITY";
                break;
            case AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED:
                eventType ="TYPE_WINDOW_CONTENT_CHANGED";
                break;
            case AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED:
                eventType ="TYPE_WINDOW_STATE_CHANGED";
                break;
            default :
                eventType = event.getEventType()+"";
                break;
        }


        return eventType;
    }

    public static AppAccessibilityService72 i(){
        return sInstance;
    }

    /**
     * A bound instance is not enough. getServiceInfo() must also be non-null, and
     * updateServiceInfo needs it too.
     */
    public static boolean isValid(){
        return (sInstance != null && sInstance.getServiceInfo() != null );
    }


    /**
     * Does nothing when the service is not connected.
     */
    public static void performHomeAction() {
        if (sInstance != null) {
            AppAccessibilityService72.i().performGlobalAction(GLOBAL_ACTION_HOME);
        }
    }

    public static void updateInfo() {
        if (sInstance != null) {
            sInstance.updateServiceInfo();
        }
    }

    /**
     * Rebuilds the subscription from zero on every call, so features turned off since the last
     * call are dropped. Nothing changes while AppService is not started or the service info is
     * unavailable.
     */
    private void updateServiceInfo(){
        AccessibilityServiceInfo serviceInfo = getServiceInfo();
        if (serviceInfo == null || !AppService.isStarted())
            return;

        // Set the type of events that this service wants to listen to. Others
        // won't be passed to this service.

        serviceInfo.eventTypes = 0;
        serviceInfo.flags  = 0 ;

        // Window state changes stay subscribed in every mode, including stand by.
        serviceInfo.eventTypes |= AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED;

        /*
         * When in stand by, we don't need to process events, so, disable all
         * stuff.
         */
        if (AppService.isActivated()){
            serviceInfo.eventTypes |= AccessibilityEvent.TYPE_VIEW_FOCUSED;
            serviceInfo.eventTypes |= AccessibilityEvent.TYPE_VIEW_TEXT_SELECTION_CHANGED;
            serviceInfo.eventTypes |= AccessibilityEvent.TYPE_VIEW_TEXT_CHANGED;
            serviceInfo.eventTypes |= AccessibilityEvent.TYPE_VIEW_CLICKED;

            // Without this flag, views the platform marks as not important for accessibility would
            // be left out of the events.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                serviceInfo.flags |= AccessibilityServiceInfo.FLAG_INCLUDE_NOT_IMPORTANT_VIEWS;
            }

            // Key filtering is requested only when AppService holds a source. Without the flag the
            // platform does not route key events to onKeyEvent.
            if (AppService.i() != null && AppService.i().mSource != null) {
                serviceInfo.flags |= AccessibilityServiceInfo.FLAG_REQUEST_FILTER_KEY_EVENTS;
            }
        }


        // The service info must be applied again because the changes above edit the object in
        // place.
        setServiceInfo(serviceInfo);

    }

    @Override
    public boolean onUnbind(Intent intent) {
        LogHelper.log(TAG, "onUnbind");
        // Cleared here so the static helpers stop using this instance once it is unbound.
        sInstance = null;

        return(super.onUnbind(intent));
    }


    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
        if (Gtaf.isDebug()) LogHelper.log(TAG, "onAccessibilityEvent " + getEventType(event));

        try {
            // While AppService is not started, events are dropped without being forwarded.
            if (!AppService.isStarted()) {
                if (event.getEventType() != AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED) {
                    updateServiceInfo();
                }
                return;
            }
            if (event != null) {

                AccessibilityNodeInfo nodeInfo = event.getSource();
                // Events without a source node are ignored. The "" concatenation turns a null
                // package or class name into the text "null" instead of passing null.
                if (nodeInfo != null) {
                    AppService.postAccessibilityEvent(event.getEventType(), "" + event.getPackageName(),
                            "" + event.getClassName(), nodeInfo);
                }
            }
        } catch (Exception e) {
            LogHelper.logx(e);
        }
    }

    @Override
    protected boolean onKeyEvent(KeyEvent event) {
        try {
            if (Gtaf.isDebug()) LogHelper.log(TAG, "onKeyEvent " + event.toString());

            if (Gtaf.isDebug()) LogHelper.log(TAG, "AppService.isActivated() " + AppService.isActivated());
            // When not activated, the subscription is refreshed, which drops key filtering once it
            // is no longer wanted, and the key passes through unchanged.
            if (!AppService.isActivated()) {
                updateServiceInfo();
                return(super.onKeyEvent(event));
            }
            if (event != null) {
                AppService.postAccessibilityEvent(event);
            }

            // Returning true consumes the key, so other apps never get it. AppService is then the
            // only handler of keys taken while activated.
            return(true);
        } catch (Exception e) {
            LogHelper.logx(e);
        }
        // Reached only after an exception, so the key is passed on rather than lost.
        return(super.onKeyEvent(event));
    }


    @Override
    public void onCreate() {
        super.onCreate();
        LogHelper.log(TAG, "onCreate");
        mContext = this;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LogHelper.log(TAG, "onDestroy");
    }

    @Override
    public void onInterrupt() {
        LogHelper.log(TAG, "onInterrupt");
    }

    @Override
    public void onServiceConnected() {
        super.onServiceConnected();

        LogHelper.log(TAG, "onServiceConnected");
        // Set before recover so the restarted AppService can reach this service through i().
        sInstance = this;

        updateServiceInfo();

        // Restarts AppService only if the persisted state says it was started before this
        // connection.
        ServerManager.recover();

    }

}
