/*
 * Converts between JSON text and maps with json-simple. Parsing gives null for null input, for
 * unparsable text, and for JSON that is an array or a plain value.
 */
package com.valdaria.weme.util;

import java.util.Map;

import org.json.simple.JSONValue;

/**
 * JSON 문자열과 Map 사이의 변환.
 */
public final class JSONUtil {
    private JSONUtil() {
    }

    /**
     * @return JSON 객체이면 Map, 아니면 null
     */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> jsonStringToMap(String jsonString) {
        Object value = jsonString != null ? JSONValue.parse(jsonString) : null;
        return value instanceof Map ? (Map<String, Object>) value : null;
    }

    public static String mapToJsonString(Map<String, ?> map) {
        return JSONValue.toJSONString(map);
    }
}
