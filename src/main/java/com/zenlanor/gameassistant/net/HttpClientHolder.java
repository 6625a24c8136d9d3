/*
 * Keeps one process-wide OkHttpClient in a static field, null until some caller assigns it.
 */
package com.zenlanor.gameassistant.net;

import okhttp3.OkHttpClient;

public class HttpClientHolder {
    public static OkHttpClient client;
}
