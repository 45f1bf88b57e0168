package com.valdaria.weme.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 날짜 변환 유틸리티.
 */
public final class DateUtil {
    private DateUtil() {
    }

    /**
     * @param string14 yyyyMMddHHmmss 형식의 문자열
     * @return 변환된 날짜, 읽을 수 없으면 null
     */
    public static Date convertString14ToDate(String string14) {
        // Any length other than 14 is rejected before parsing.
        if (string14 == null || string14.length() != 14) {
            return null;
        }
        // A new format on every call, since SimpleDateFormat is not thread-safe; the device's
        // default time zone applies.
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
        // Strict parsing rejects values such as month 13 instead of rolling them over.
        format.setLenient(false);
        try {
            return format.parse(string14);
        } catch (ParseException e) {
            return null;
        }
    }
}
