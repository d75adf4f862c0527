/*
 * Keeps a duplicate-free list of dismiss listeners and relays a dialog's dismissal to each of them
 * in registration order. Listener is a class with an empty onDismiss, so subclasses override only
 * what they need.
 */
package com.privenex.typingcontrol.prefs;

import android.content.DialogInterface;

import java.util.ArrayList;

/**
* Holds the dismiss listeners of an action params dialog.
*/
public class ActionParamsDialog
{

    private ArrayList<Listener> mListeners = new ArrayList<>();

    public static class Listener
    {
        public void onDismiss(DialogInterface dialog)
        {
        }

    }

    public synchronized void addListener(Listener listener)
    {
        // contains uses equals, so adding the same listener twice keeps one entry and yields one
        // notification.
        if (!mListeners.contains(listener))
        {
            mListeners.add(listener);
        }
    }

    public synchronized void removeListener(Listener listener)
    {
        mListeners.remove(listener);
    }

    public synchronized void clearListeners()
    {
        mListeners.clear();
    }

    public synchronized int count()
    {
        return mListeners.size();
    }

    public void notifyOnDismissListenerListeners(DialogInterface dialog)
    {
        for (Listener listener : mListeners)
        {
            listener.onDismiss(dialog);
        }
    }
}
