/*
 * Hashes a string to a lowercase MD5 hex digest; if the runtime has no MD5 it logs the error and
 * returns an empty string.
 */
package com.privenex.tafad;

import com.privenex.taflib.helpers.LogHelper;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class TafadUtil {

    public static String TAG = "TafadUtil";

    // MD5 of the UTF-8 bytes of s, as lowercase hex.
    public static String md5(String s) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] hash = digest.digest(s.getBytes(Charset.forName("UTF-8")));

            StringBuilder sb = new StringBuilder();
            for (byte b : hash) {
                // "b & 0xff" makes the signed byte 0..255, so -1 prints as "ff" rather than a
                // negative number; %02x pads to two digits, so the digest is always 32 characters.
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            LogHelper.logx(e);
            return "";
        }
    }
}
