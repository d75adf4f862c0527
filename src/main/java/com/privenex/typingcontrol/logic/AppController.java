/*
 * Host contract exposing an ad helper and an upgrader to fragments.
 */
package com.privenex.typingcontrol.logic;

import com.privenex.typingcontrol.ad.AdHelper;
import com.privenex.typingcontrol.pro.Upgrader;

public interface AppController {
    AdHelper adHelper();
    Upgrader upgrader();
}
