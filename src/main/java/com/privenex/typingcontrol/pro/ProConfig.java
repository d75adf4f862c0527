package com.privenex.typingcontrol.pro;

/**
 * Limits of the free version.
 */
public interface ProConfig {
    int RESTRICTION_MAX_APPS = 3;
}
