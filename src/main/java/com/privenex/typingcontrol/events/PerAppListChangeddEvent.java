/*
 * Event with an optional package name; the no-argument constructor leaves it empty. MainFragment
 * refreshes its list on receipt.
 */
package com.privenex.typingcontrol.events;

public class PerAppListChangeddEvent {
    private String mPackage= "";
    public PerAppListChangeddEvent(){
    }
    public PerAppListChangeddEvent(String packageName){
        mPackage = packageName;
    }

    public String getPackage() { return mPackage; }
}
