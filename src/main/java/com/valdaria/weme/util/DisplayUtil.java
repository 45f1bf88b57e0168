/*
 * Reads the screen width and height in pixels from the DisplayMetrics of the given context's
 * resources.
 */
package com.valdaria.weme.util;

import android.content.Context;

/**
 * 화면 크기 유틸리티.
 */
public final class DisplayUtil {
    private DisplayUtil() {
    }

    public static int getDisplayWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static int getDisplayHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }
}
