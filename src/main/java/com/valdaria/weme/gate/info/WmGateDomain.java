package com.valdaria.weme.gate.info;

import java.util.Map;

/**
 * 서버 URL 정보 (Gate 응답의 "domain").
 */
public final class WmGateDomain extends WmGateObject {
    /**
     * Adds no typed getters; entries are read through getObject or getMap.
     */
    WmGateDomain(Map<String, Object> json) {
        super(json);
    }
}
