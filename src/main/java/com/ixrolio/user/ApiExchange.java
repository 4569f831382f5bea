package com.ixrolio.user;

import java.net.HttpURLConnection;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Callable that runs one HTTP exchange of the API client; its result is whatever
 * ApiClient.exchange returns. Exceptions from that helper propagate out of call().
 */
public final class ApiExchange implements Callable<String> {
    public final byte[] body;
    public final HttpURLConnection connection;
    public final AtomicInteger statusOut;
    public final String[] etagOut;
    public final String contentType;
    public final long maxBytes;

    /**
     * The AtomicInteger and String[] are shared with the creator by reference, so values the
     * target stores in them are visible to the creator after call().
     */
    public ApiExchange(byte[] body, HttpURLConnection connection, AtomicInteger statusOut, String[] etagOut,
            String contentType, long maxBytes) {
        this.body = body;
        this.connection = connection;
        this.statusOut = statusOut;
        this.etagOut = etagOut;
        this.contentType = contentType;
        this.maxBytes = maxBytes;
    }

    @Override
    public final String call() throws Exception {
        return UserReleaseActivity.ApiClient.exchange(body, connection, statusOut, etagOut, contentType, maxBytes);
    }
}
