/*
 * Reads the current audio state from AudioManager. A call is active when the audio mode is an
 * ordinary call or a VoIP-style communication, and sound is active while music plays.
 */
package com.privenex.typingcontrol.utils;

import android.content.Context;
import android.media.AudioManager;

public class Util {
    public static boolean isCallActive(Context context) {
        AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        int mode = am.getMode();
        return mode == AudioManager.MODE_IN_CALL || mode == AudioManager.MODE_IN_COMMUNICATION;
    }

    public static boolean isSoundActive(Context context) {
        AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        return am.isMusicActive();
    }
}
