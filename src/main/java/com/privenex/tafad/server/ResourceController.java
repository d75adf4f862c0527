package com.privenex.tafad.server;

import android.content.Context;

/**
 * Base for the controllers that read one resource of the ad server.
 */
public class ResourceController {

    protected Context mContext;
    protected HttpClient mHttpClient;

    public ResourceController(Context context, HttpClient httpClient) {
        mContext = context;
        mHttpClient = httpClient;
    }

    protected HttpClient httpClient() {
        return mHttpClient;
    }
}
