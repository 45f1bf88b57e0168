package com.valdaria.weme.util;

import android.os.Build;

/**
 * OS 버전 유틸리티.
 */
public final class VersionUtil {
    private VersionUtil() {
    }

    public static String getOSVersion() {
        return Build.VERSION.RELEASE;
    }

    /**
     * Example: RELEASE "4.4.2" gives "4", and a release without a dot such as "10" is returned
     * whole.
     */
    public static String getOSMajorVersion() {
        String version = getOSVersion();
        int dot = version.indexOf('.');
        return dot < 0 ? version : version.substring(0, dot);
    }
}
