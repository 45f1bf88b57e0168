/*
 * Reads and writes single String and boolean values in a named private SharedPreferences file. The
 * setters use commit(), which writes synchronously and blocks the calling thread until the value
 * is stored. The getters default to null and false, so a stored false can't be told apart from a
 * missing key.
 */
package com.valdaria.weme.util;

import android.content.Context;

/**
 * SharedPreferences 읽기/쓰기.
 */
public final class PreferenceUtil {
    private PreferenceUtil() {
    }

    /**
     * @return 저장된 값, 없으면 null
     */
    public static String getString(Context context, String prefName, String key) {
        return context.getSharedPreferences(prefName, Context.MODE_PRIVATE).getString(key, null);
    }

    public static void setString(Context context, String prefName, String key, String value) {
        context.getSharedPreferences(prefName, Context.MODE_PRIVATE).edit().putString(key, value).commit();
    }

    /**
     * @return 저장된 값, 없으면 false
     */
    public static boolean getBoolean(Context context, String prefName, String key) {
        return context.getSharedPreferences(prefName, Context.MODE_PRIVATE).getBoolean(key, false);
    }

    public static void setBoolean(Context context, String prefName, String key, boolean value) {
        context.getSharedPreferences(prefName, Context.MODE_PRIVATE).edit().putBoolean(key, value).commit();
    }
}
