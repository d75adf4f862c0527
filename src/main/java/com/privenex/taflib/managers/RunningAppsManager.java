package com.privenex.taflib.managers;

import com.privenex.taflib.Gtaf;
import com.privenex.taflib.helpers.LogHelper;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Keeps track of the app in the foreground, as reported through updateCurrentRunningApp (e.g. from
 * accessibility events), and tells its listeners when it changes. Reports are ignored while
 * stopped.
 */
public class RunningAppsManager {
    public static String TAG = RunningAppsManager.class.getSimpleName();

    private static RunningAppsManager sInstance;

    private final List<RunningAppsListener> mListeners = new CopyOnWriteArrayList<>();
    private boolean mIsStarted = false;
    private String mCurrentPackage;

    public interface RunningAppsListener {
        void onRunningAppChanged(String packageName);
    }

    public static synchronized RunningAppsManager i() {
        if (sInstance == null)
            sInstance = new RunningAppsManager();
        return sInstance;
    }

    /**
     * The listener is held until it is removed; adding it twice has no effect.
     */
    public void addListener(RunningAppsListener listener) {
        if (!mListeners.contains(listener))
            mListeners.add(listener);
    }

    public void removeListener(RunningAppsListener listener) {
        mListeners.remove(listener);
    }

    public synchronized void start() {
        mIsStarted = true;
    }

    public synchronized void stop() {
        mIsStarted = false;
    }

    /**
     * Forgets the current app, so the next report counts as a change.
     */
    public synchronized void reset() {
        mCurrentPackage = null;
    }

    /**
     * While started, a package other than the current one becomes current and the listeners are
     * told, on the calling thread.
     */
    public void updateCurrentRunningApp(String packageName, String className) {
        synchronized (this) {
            if (!mIsStarted || packageName.equals(mCurrentPackage))
                return;
            mCurrentPackage = packageName;
        }
        if (Gtaf.isDebug()) LogHelper.log(TAG, "running app " + packageName + "/" + className);

        for (RunningAppsListener listener : mListeners) {
            listener.onRunningAppChanged(packageName);
        }
    }
}
