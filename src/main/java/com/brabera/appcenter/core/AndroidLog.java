/*
 * Forwards AppLog messages to android.util.Log under one tag fixed at construction, info at INFO
 * level and errors at ERROR level.
 */
package com.brabera.appcenter.core;

import android.util.Log;

/** Android {@code android.util.Log} 实现，按调用方提供的 TAG 输出。 */
public final class AndroidLog implements AppLog {
    private final String tag;

    public AndroidLog(String tag) {
        this.tag = tag;
    }

    @Override
    public void info(String message) {
        Log.i(tag, message);
    }

    @Override
    public void error(String message, Throwable throwable) {
        // A null throwable selects the two-argument Log.e, so no stack trace is logged.
        if (throwable == null) {
            Log.e(tag, message);
        } else {
            Log.e(tag, message, throwable);
        }
    }
}
