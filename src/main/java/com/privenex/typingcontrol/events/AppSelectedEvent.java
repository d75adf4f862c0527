package com.privenex.typingcontrol.events;

/**
 * Holds the package passed to the constructor; a null argument is stored as null.
 */
public class AppSelectedEvent {

    private String  mPackage= "";
    public AppSelectedEvent(String p){
        mPackage = p;
    }

    public String getPackage() { return mPackage; }
}
