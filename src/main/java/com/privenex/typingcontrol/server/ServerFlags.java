package com.privenex.typingcontrol.server;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * In-process copy of the server flags. Every setter also writes through to the persisted
 * ServerState.
 */
public class ServerFlags implements Parcelable{
    public static String TAG = ServerFlags.class.getSimpleName();

    private AtomicBoolean mActivated;
    private AtomicBoolean mGlobalActivation;
    private AtomicBoolean mStarted;
    private AtomicBoolean mPaused;

    public ServerFlags() {
        reset();
    }
    public ServerFlags(Parcel in) {
        readFromParcel(in);
    }

    public static final Creator<ServerFlags> CREATOR = new Creator<ServerFlags>() {
        @Override
        public ServerFlags createFromParcel(Parcel in) {
            return new ServerFlags(in);
        }

        @Override
        public ServerFlags[] newArray(int size) {
            return new ServerFlags[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    public boolean isActivated() {
        return mActivated.get();
    }

    public boolean isGlobalActivation() {
        return mGlobalActivation.get();
    }

    public boolean isPaused() {
        // Pause only counts while activated, matching ServerState.
        return isActivated() && mPaused.get();
    }

    public boolean isResumed (){
        return isActivated() && !mPaused.get();
    }

    public boolean isStarted() {
        return mStarted.get();
    }

    /**
     * Read order must match writeToParcel: started, activated, global activation, paused.
     */
    public void readFromParcel(Parcel in) {
         mStarted = new AtomicBoolean(in.readByte() != 0);
         mActivated = new AtomicBoolean(in.readByte() != 0);
         mGlobalActivation = new AtomicBoolean(in.readByte() != 0);
         mPaused = new AtomicBoolean(in.readByte() != 0);
    }

    public void reset() {
        mActivated = new AtomicBoolean(false);

        mStarted = new AtomicBoolean(false);
        mGlobalActivation = new AtomicBoolean(false);
        mPaused = new AtomicBoolean(false);

         }

    /**
     * Deactivating also clears pause, here and in ServerState.
     */
    public void setActivated(boolean active) {
        mActivated.set(active);
        if ( !active )
            setPaused(false);

        ServerState.i().setActivated(active);
    }

    public void setGlobalActivation(boolean active) {
        mGlobalActivation.set(active);
        ServerState.i().setGlobalActivation(active);
    }

    public void setPaused(boolean value) {
        mPaused.set(value);
        ServerState.i().setPaused(value);
    }

    /**
     * Starting or stopping always clears activation and pause. Callers must activate again after
     * setStarted(true).
     */
    public void setStarted(boolean started) {
        mStarted.set(started);
        setPaused(false);
        setActivated(false);
        ServerState.i().setStarted(started);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeByte((byte) (mStarted.get() ? 1 : 0));
        dest.writeByte((byte) (mActivated.get() ? 1 : 0));
        dest.writeByte((byte) (mGlobalActivation.get() ? 1 : 0));
        dest.writeByte((byte) (mPaused.get() ? 1 : 0));

    }
}
