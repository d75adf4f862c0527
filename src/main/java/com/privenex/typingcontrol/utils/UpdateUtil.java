/*
 * Upgrade hook that takes the old and new versions; its body is empty, so calls do nothing.
 */
package com.privenex.typingcontrol.utils;

public class UpdateUtil {

    public static void runUpdates(int oldVersion, int newVer){
    }
}
