/*
 * Wraps the common section of a Gate response; getPushSenderId reads its pushSenderId entry as a
 * String.
 */
package com.valdaria.weme.gate.info;

import java.util.Map;

/**
 * 공통 서버 정보 (Gate 응답의 "common").
 */
public final class WmGateCommon extends WmGateObject {
    public static final String WM_GATE_COMMON_PUSHSENDERID = "pushSenderId";

    WmGateCommon(Map<String, Object> json) {
        super(json);
    }

    public String getPushSenderId() {
        return (String) getObject(WM_GATE_COMMON_PUSHSENDERID);
    }
}
