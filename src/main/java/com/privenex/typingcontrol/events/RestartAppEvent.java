/*
 * Event with no fields; receiving this type is the whole signal.
 */
package com.privenex.typingcontrol.events;

public class RestartAppEvent {

}
