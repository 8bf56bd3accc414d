package com.selrorio.sdk;

import android.util.Log;

/**
 * The SDK's log calls, written to the Android log under the caller's tag.
 */
public class LogUtil {

    public static void debug(String tag, String message) {
        Log.d(tag, message);
    }

    public static void error(String tag, String message) {
        Log.e(tag, message);
    }
}
