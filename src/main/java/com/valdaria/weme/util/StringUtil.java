package com.valdaria.weme.util;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

/**
 * 문자열 유틸리티.
 */
public final class StringUtil {
    private StringUtil() {
    }

    /**
     * URL 에 Map 순서대로 URL 인코딩한 query 를 붙인다.
     */
    public static String makeRequestUrl(String url, Map<String, String> params) {
        StringBuilder builder = new StringBuilder(url);
        // Example: "a?x=1" with {k: "v w"} gives "a?x=1&k=v+w", while "a" gives "a?k=v+w";
        // parameter order follows the map's iteration order.
        char separator = url.contains("?") ? '&' : '?';
        for (Map.Entry<String, String> entry : params.entrySet()) {
            builder.append(separator).append(encode(entry.getKey())).append('=').append(encode(entry.getValue()));
            separator = '&';
        }
        return builder.toString();
    }

    private static String encode(String value) {
        try {
            // A null key or value becomes an empty string, so {k: null} yields "k=".
            return value == null ? "" : URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return value;
        }
    }
}
