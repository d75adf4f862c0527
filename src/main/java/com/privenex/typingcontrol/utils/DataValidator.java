/*
 * Validates optional text input. A value counts as set when it is non-null and not blank, and the
 * mail and phone checks run Android's Patterns matchers on the untrimmed string.
 */
package com.privenex.typingcontrol.utils;

import android.util.Patterns;

public class DataValidator {
    public static boolean isSet(String value){
        return !(value == null || value.trim().isEmpty());
    }
    public static boolean isValidMail(String mail){
        if (!isSet(mail))
            return false;
        return Patterns.EMAIL_ADDRESS.matcher(mail).matches();
    }

    public static boolean isValidMobile(String mobile) {
        if (!isSet(mobile))
            return false;
        return Patterns.PHONE.matcher(mobile).matches();
    }
}
