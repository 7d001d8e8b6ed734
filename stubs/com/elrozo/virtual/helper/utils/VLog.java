// Stand-in for the container engine's VLog: warnings go to android.util.Log.
package com.elrozo.virtual.helper.utils;

import android.util.Log;

public final class VLog {
    private VLog() {
    }

    /** The message is a format only when arguments follow it. */
    public static void w(String tag, String msg, Object... args) {
        Log.w(tag, args.length == 0 ? msg : String.format(msg, args));
    }

    public static void w(String tag, String msg, Throwable throwable) {
        Log.w(tag, msg, throwable);
    }
}
