/*
 * Exposes an object's ActionParamsDialog so others can register dismiss listeners on it.
 */
package com.privenex.typingcontrol.prefs;

public interface ActionParamsInterface {
    /**
     * The dialogs listeners.
     */
    ActionParamsDialog listeners();
}
