/*
 * Pairs a WmError result with an optional payload whose type depends on the call, such as a
 * WmGateInfo, a JSONObject or HTTP content; callers check the result before casting the payload.
 */
package com.valdaria.weme.common;

import com.valdaria.weme.WmError;

/**
 * 처리 결과와 응답 객체를 함께 전달하는 컨테이너.
 */
public class ResponseData {
    private final WmError result;
    private final Object response;

    public ResponseData(WmError result) {
        this(result, null);
    }

    public ResponseData(WmError result, Object response) {
        this.result = result;
        this.response = response;
    }

    public WmError getResult() {
        return result;
    }

    public Object getResponse() {
        return response;
    }

    @Override
    public String toString() {
        return "ResponseData [result=" + result + ", response=" + response + "]";
    }
}
