/*
 * Event carrying one package name, set only by its constructor.
 */
package com.privenex.typingcontrol.events;

public class AppSelectedEvent {

    private String  mPackage= "";
    public AppSelectedEvent(String packageName){
        mPackage = packageName;
    }

    public String getPackage() { return mPackage; }
}
