/*
 * Forwards debug, info and error messages to Android's Log with the given tag, but only while
 * AppConfig.debugOnly is true; otherwise every call does nothing.
 */
package app.stats;

import android.util.Log;

import config.AppConfig;

public class DebugLog {
    public static void debug(String tag, String message) {
        if (AppConfig.debugOnly) {
            Log.d(tag, message);
        }
    }

    public static void info(String tag, String message) {
        if (AppConfig.debugOnly) {
            Log.i(tag, message);
        }
    }

    public static void error(String tag, String message, Throwable ex) {
        if (AppConfig.debugOnly) {
            Log.e(tag, message, ex);
        }
    }
}
