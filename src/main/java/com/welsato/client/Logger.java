package com.welsato.client;

import android.util.Log;

final class Logger {

    private static final String TAG = "WELSATO";

    /**
     * Off by default. Every RtcEndpoint constructor overwrites it with its options.debug, so the
     * endpoint created last decides for all of them.
     */
    static boolean enabled = false;

    private Logger() {}

    static void setDebug(boolean enabled) {
        Logger.enabled = enabled;
    }

    static void i(String tag, String msg) {
        // Everything goes under the single WELSATO tag, with the caller's tag in brackets, e.g.
        // "[RtcEndpoint] offer created".
        if (enabled) Log.i(TAG, "[" + tag + "] " + msg);
    }

    static void w(String tag, String msg) {
        if (enabled) Log.w(TAG, "[" + tag + "] " + msg);
    }

    static void e(String tag, String msg) {
        if (enabled) Log.e(TAG, "[" + tag + "] " + msg);
    }

    static void e(String tag, String msg, Throwable tr) {
        if (enabled) Log.e(TAG, "[" + tag + "] " + msg, tr);
    }
}
