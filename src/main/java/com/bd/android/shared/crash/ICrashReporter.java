package com.bd.android.shared.crash;

/**
 * Crash reporting that an SDK caller may hand in; the SDKs fall back to Logcat without one.
 */
public interface ICrashReporter {

    void log(String message);

    void report(Throwable throwable);
}
