/*
 * Lets an implementer report whether a back press should proceed.
 */
package com.privenex.typingcontrol.utils;

public interface BackNavInterface {
    boolean allowBackPress();
}
