/*
 * Event carrying one package name, which its constructor sets and getPackage returns.
 */
package com.privenex.typingcontrol.events;

public class CustomSettingsChangedEvent {
    private String mPackage= "";
    public CustomSettingsChangedEvent(String packageName){
        mPackage = packageName;
    }

    public String getPackage() { return mPackage; }
}
