package com.calvirio.cdi.util;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * HTTP client of the sender; the timeout is in seconds, 0 meaning none.
 */
public class OkHttpClientWrap {

    protected final OkHttpClient client;

    public OkHttpClientWrap(int timeout) {
        this(builder(timeout));
    }

    protected OkHttpClientWrap(OkHttpClient.Builder builder) {
        this.client = builder.build();
    }

    protected static OkHttpClient.Builder builder(int timeout) {
        return new OkHttpClient.Builder()
                .connectTimeout(timeout, TimeUnit.SECONDS)
                .readTimeout(timeout, TimeUnit.SECONDS)
                .writeTimeout(timeout, TimeUnit.SECONDS);
    }

    /**
     * Posts the JSON and returns the response body. The store codes name the batch's store; no
     * signing is applied.
     */
    public String postJsonToURLByAkSk(String url, String json, String charset, String customerStoreCode, String storeCode)
            throws IOException, GeneralSecurityException {
        RequestBody body = RequestBody.create(MediaType.get("application/json; charset=" + charset), json);
        Request request = new Request.Builder().url(url).post(body).build();
        try (Response response = client.newCall(request).execute()) {
            ResponseBody responseBody = response.body();
            return responseBody == null ? "" : responseBody.string();
        }
    }
}
