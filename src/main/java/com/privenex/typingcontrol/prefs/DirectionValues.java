/*
 * Defines the two string codes stored for direction settings, RIGHT_LEFT and LEFT_RIGHT.
 */
package com.privenex.typingcontrol.prefs;

public  interface DirectionValues {
    public static final String RIGHT_LEFT = "rl";
    public static final String LEFT_RIGHT = "lr";
}
