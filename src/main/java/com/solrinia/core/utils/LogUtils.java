/*
 * Writes debug and error lines to the Android log, formatting with String.format only when
 * arguments are given.
 */
package com.solrinia.core.utils;

import android.util.Log;

public class LogUtils {

    public static void d(String tag, String format, Object... args) {
        Log.d(tag, format(format, args));
    }

    public static void e(String tag, String format, Object... args) {
        Log.e(tag, format(format, args));
    }

    private static String format(String format, Object... args) {
        // With no arguments the text is logged as it is, so a "%" in it cannot throw, and a null
        // text is logged as "null".
        return args == null || args.length == 0 ? String.valueOf(format) : String.format(format, args);
    }
}
