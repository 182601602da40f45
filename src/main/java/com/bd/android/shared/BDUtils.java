/*
 * Wraps Logcat so that a null tag falls back to the shared default tag, and routes crash messages
 * and errors to a caller-supplied crash reporter, falling back to Logcat when there is none. It
 * also checks whether the device has a connected active network.
 */
package com.bd.android.shared;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.bd.android.shared.crash.ICrashReporter;

/**
 * Logging and connectivity helpers shared by the SDK modules.
 */
public class BDUtils {

    /**
     * Tag used whenever a caller passes a null tag, and for all crash output that falls back to
     * Logcat.
     */
    private static final String DEFAULT_TAG = "BDShared";

    public static void logDebugDebug(String tag, String msg) {
        // String.valueOf turns a null message into the text "null", so Logcat is never handed a
        // null message.
        Log.d(tag != null ? tag : DEFAULT_TAG, String.valueOf(msg));
    }

    public static void logDebugInfo(String tag, String msg) {
        Log.i(tag != null ? tag : DEFAULT_TAG, String.valueOf(msg));
    }

    public static void logDebugError(String tag, String msg) {
        Log.e(tag != null ? tag : DEFAULT_TAG, String.valueOf(msg));
    }

    /**
     * Hands the message to the caller's crash reporter, or to Logcat when none was given.
     */
    public static void logToFirebase(ICrashReporter crashReporter, String msg) {
        if (crashReporter != null) {
            crashReporter.log(msg);
        } else {
            logDebugInfo(DEFAULT_TAG, msg);
        }
    }

    public static void reportToFirebase(ICrashReporter crashReporter, Throwable throwable) {
        if (crashReporter != null) {
            crashReporter.report(throwable);
        } else {
            // Without a reporter the whole stack trace is logged at error level as a single
            // message.
            logDebugError(DEFAULT_TAG, Log.getStackTraceString(throwable));
        }
    }

    public static boolean isInternetOn(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getSystemService may return null, and getActiveNetworkInfo returns null when no network
        // is active; either case makes the result false.
        NetworkInfo networkInfo = cm != null ? cm.getActiveNetworkInfo() : null;
        return networkInfo != null && networkInfo.isConnected();
    }
}
