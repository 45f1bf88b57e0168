/*
 * Thin wrapper over android.util.Log that drops any message whose priority is below a single
 * static threshold, DEBUG by default.
 */
package com.valdaria.weme;

import android.util.Log;

/**
 * android.util.Log 위에서 동작하는 SDK 로그. setLoggingLevel 보다 낮은 우선순위는 출력하지 않는다.
 */
public final class WmLog {
    /**
     * Compared with the android priorities. At the default DEBUG (3), v calls print nothing; WARN
     * (5) leaves only w and e, and ASSERT (7) silences every method.
     */
    private static int loggingLevel = Log.DEBUG;

    private WmLog() {
    }

    /**
     * @param level android.util.Log 의 우선순위 (VERBOSE=2 ... ERROR=6)
     */
    public static void setLoggingLevel(int level) {
        loggingLevel = level;
    }

    public static void v(String tag, String msg) {
        if (loggingLevel <= Log.VERBOSE) Log.v(tag, msg);
    }

    public static void d(String tag, String msg) {
        if (loggingLevel <= Log.DEBUG) Log.d(tag, msg);
    }

    public static void i(String tag, String msg) {
        if (loggingLevel <= Log.INFO) Log.i(tag, msg);
    }

    public static void w(String tag, String msg) {
        if (loggingLevel <= Log.WARN) Log.w(tag, msg);
    }

    public static void w(String tag, String msg, Throwable tr) {
        if (loggingLevel <= Log.WARN) Log.w(tag, msg, tr);
    }

    public static void e(String tag, String msg) {
        if (loggingLevel <= Log.ERROR) Log.e(tag, msg);
    }

    public static void e(String tag, String msg, Throwable tr) {
        if (loggingLevel <= Log.ERROR) Log.e(tag, msg, tr);
    }
}
