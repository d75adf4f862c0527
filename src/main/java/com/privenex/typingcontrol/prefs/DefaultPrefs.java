/*
 * Holds fallback constants for the app's settings. Cursor control, history navigation and the
 * persistent notification are on. Audio disabling, autostart and global activation are off. Both
 * directions use DirectionValues.RIGHT_LEFT, and the theme is light.
 */
package com.privenex.typingcontrol.prefs;

public interface DefaultPrefs {

    public static final boolean ENABLE_CURSOR_CONTROL = true;
    public static final String CURSOR_DIRECTION = DirectionValues.RIGHT_LEFT;

    public static final boolean ENABLE_HISTORY_NAVIGATION = true;
    public static final String HISTORY_DIRECTION = DirectionValues.RIGHT_LEFT;


    public static final boolean DISABLE_BY_AUDIO = false;
    public static final boolean AUTOSTART_SERVER_ONBOOT = false;

    public static final boolean PERSISTENT_NOTIFICATION = true;

    public static final String THEME = "light";
    public static final boolean GLOBAL_ACTIVATION = false;
}
