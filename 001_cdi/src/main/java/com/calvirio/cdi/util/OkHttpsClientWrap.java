package com.calvirio.cdi.util;

import okhttp3.OkHttpClient;

/**
 * HTTPS client of the sender: the server is checked against the JVM's trust settings.
 */
public class OkHttpsClientWrap extends OkHttpClientWrap {

    public OkHttpsClientWrap(int timeout) {
        super(timeout);
    }

    protected OkHttpsClientWrap(OkHttpClient.Builder builder) {
        super(builder);
    }
}
