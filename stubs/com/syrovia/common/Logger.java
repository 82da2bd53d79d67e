// Stand-in for the printer maker's SDK class com.syrovia.common.Logger: the SDK's log, written to
// Android's log under the logger's name.
package com.syrovia.common;

import android.util.Log;

public final class Logger {

    private final String tag;

    private Logger(String tag) {
        this.tag = tag;
    }

    public static Logger getLogger(String name) {
        return new Logger(name);
    }

    public boolean isDebugEnabled() {
        return Log.isLoggable(tag, Log.DEBUG);
    }

    public void d(String format, Object... args) {
        Log.d(tag, String.format(format, args));
    }

    public void debug(String message) {
        Log.d(tag, message);
    }

    public void info(String message) {
        Log.i(tag, message);
    }
}
