/*
 * Builds the JSON strings the interface broker returns. A WmError's domain, code and message are
 * wrapped in a nested result object, placed next to the request's uri and requestId.
 */
package com.valdaria.weme.broker;

import com.valdaria.weme.WmError;

import java.util.Map;

import org.json.simple.JSONObject;

/**
 * 인터페이스 브로커의 응답 JSON {"uri", "requestId", "result": {"domain", "code", "message"}, 추가 항목...} 을 만든다.
 */
public final class InterfaceBrokerUtil {
    private static final String DOMAIN = "WmInterfaceBroker";

    private InterfaceBrokerUtil() {
    }

    public static String makeSuccessResponseJSONString(String uri, String requestId) {
        return makeSuccessResponseJSONString(uri, requestId, null);
    }

    /**
     * @param addon 응답에 추가할 항목 (null 가능)
     */
    public static String makeSuccessResponseJSONString(String uri, String requestId, Map<String, Object> addon) {
        return makeResponseJSONString(uri, requestId, WmError.getSuccessResult(DOMAIN), addon);
    }

    public static String makeResponseJSONString(String uri, String requestId, WmError error) {
        return makeResponseJSONString(uri, requestId, error, null);
    }

    @SuppressWarnings("unchecked")
    private static String makeResponseJSONString(String uri, String requestId, WmError error, Map<String, Object> addon) {
        // Example: uri "a" with a not-supported error gives
        // {"uri":"a","result":{"domain":"WmInterfaceBroker","code":268435459,"message":"not
        // supported"}}. Key order can vary because a json-simple JSONObject is a HashMap.
        JSONObject result = new JSONObject();
        result.put("domain", error.getDomain());
        result.put("code", error.getCode());
        result.put("message", error.getMessage());

        JSONObject response = new JSONObject();
        response.put("uri", uri);
        // Left out when null, so sync broker errors, which pass null, carry no requestId key.
        if (requestId != null) {
            response.put("requestId", requestId);
        }
        response.put("result", result);
        if (addon != null) {
            // addon entries are merged last, so an addon key named uri, requestId or result
            // replaces the value set above.
            response.putAll(addon);
        }
        // org.json.JSONObject 값은 toString (JSON) 그대로 쓰인다.
        return response.toJSONString();
    }
}
