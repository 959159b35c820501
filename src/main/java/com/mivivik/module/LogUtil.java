package com.mivivik.module;

import android.util.Log;

/**
 * Log output of the reader module. A line is written when its call enables it; a level below
 * Log.VERBOSE (as 0) is written as an error.
 */
public class LogUtil {

    public static void log(int level, boolean enabled, String tag, String message) {
        if (!enabled) return;
        Log.println(level < Log.VERBOSE ? Log.ERROR : level, tag, message);
    }
}
