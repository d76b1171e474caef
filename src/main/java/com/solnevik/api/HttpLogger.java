/*
 * Passes each line from OkHttp's logging interceptor to LogUtils.d under the tag HttpLogger, so it
 * appears only while SDK logging is on.
 */
package com.solnevik.api;

import com.solnevik.core.utils.LogUtils;

import org.jetbrains.annotations.NotNull;

import okhttp3.logging.HttpLoggingInterceptor;

/**
 * Writes the API's HTTP traffic to the SDK log.
 */
public class HttpLogger implements HttpLoggingInterceptor.Logger {

    @Override
    public void log(@NotNull String message) {
        LogUtils.d("HttpLogger", message);
    }
}
