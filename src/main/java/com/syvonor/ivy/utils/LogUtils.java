/*
 * Wraps android.util.Log so that each level writes only when BuildConfig.LOGGING_ENABLED is true.
 * Each two-argument method forwards to its three-argument form with a null Throwable. The
 * three-argument form checks its level's flag before calling Log. e has only the form that takes a
 * Throwable.
 */
package com.syvonor.ivy.utils;

import android.util.Log;

import androidx.annotation.NonNull;

import com.syvonor.ivy.BuildConfig;

public class LogUtils {

    /**
     * All five flags copy the same build setting, so every level is on or off together. Changing
     * one of these lines turns a single level on or off alone.
     */
    private static final boolean DEBUG = BuildConfig.LOGGING_ENABLED;
    private static final boolean VERBOSE = BuildConfig.LOGGING_ENABLED;
    private static final boolean INFO = BuildConfig.LOGGING_ENABLED;
    private static final boolean EXCEPTION = BuildConfig.LOGGING_ENABLED;
    private static final boolean WARNING = BuildConfig.LOGGING_ENABLED;

    public static void d(@NonNull String tag, @NonNull String inputText) {
        // With a null Throwable, Log writes only the message, with no stack trace.
        d(tag, inputText, null);
    }

    public static void d(@NonNull String tag, @NonNull String inputText, Throwable tr) {
        if (DEBUG) {
            Log.d(tag, inputText, tr);
        }
    }

    public static void v(@NonNull String tag, @NonNull String inputText) {
        v(tag, inputText, null);
    }

    public static void v(@NonNull String tag, @NonNull String inputText, Throwable tr) {
        if (VERBOSE) {
            Log.v(tag, inputText, tr);
        }
    }

    public static void i(@NonNull String tag, @NonNull String inputText) {
        i(tag, inputText, null);
    }

    public static void i(@NonNull String tag, @NonNull String inputText, Throwable tr) {
        if (INFO) {
            Log.i(tag, inputText, tr);
        }
    }

    public static void e(@NonNull String tag, @NonNull String inputText, @NonNull Throwable tr) {
        if (EXCEPTION) {
            Log.e(tag, inputText, tr);
        }
    }

    public static void w(@NonNull String tag, @NonNull String inputText) {
        w(tag, inputText, null);
    }

    public static void w(@NonNull String tag, @NonNull String inputText, Throwable tr) {
        if (WARNING) {
            Log.w(tag, inputText, tr);
        }
    }
}
