package com.privenex.tafad.server;

/**
 * Where the ad server is. The base URL is a setting: the system property "tafad.api.url", else a
 * server on this machine. SettingsController copies it when that class is loaded, so the property
 * (or this field) must be set before then.
 */
public class AdServer {

    public static String TAG = "AdServer";

    public static String API_URL = System.getProperty("tafad.api.url", "http://127.0.0.1:8080/api");
}
