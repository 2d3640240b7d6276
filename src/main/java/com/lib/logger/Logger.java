/*
 * A thin wrapper over android.util.Log. The last argument of each call switches that call on or
 * off, and with false nothing is written.
 */
package com.lib.logger;

import android.util.Log;

public class Logger {

    public static void i(String tag, String msg, boolean log) {
        if (log) Log.i(tag, msg);
    }

    public static void v(String tag, String msg, boolean log) {
        if (log) Log.v(tag, msg);
    }

    public static void e(String tag, String msg, boolean log) {
        if (log) Log.e(tag, msg);
    }

    public static void e(String tag, String msg, Exception ex, boolean log) {
        if (log) Log.e(tag, msg, ex);
    }
}
