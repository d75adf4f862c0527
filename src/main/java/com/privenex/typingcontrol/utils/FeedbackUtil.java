/*
 * Gives brief haptic feedback with a 25 millisecond vibration. Any failure, such as a null
 * vibrator service, is logged and otherwise ignored.
 */
package com.privenex.typingcontrol.utils;

import android.content.Context;
import android.os.Vibrator;

import com.privenex.taflib.helpers.LogHelper;

public class FeedbackUtil {
    public static void vibrate(Context context){
        try {
            Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
            // Vibrate for 25 milliseconds
            vibrator.vibrate(25);
        }catch (Exception e){
            LogHelper.logx(e);
        }
    }
}
