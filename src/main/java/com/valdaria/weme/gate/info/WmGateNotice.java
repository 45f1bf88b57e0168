package com.valdaria.weme.gate.info;

import java.util.Map;

/**
 * 공지 사항 하나 (Gate 응답의 "notice" 항목).
 */
public final class WmGateNotice extends WmGateObject {
    /**
     * One notice entry; its fields are read through getObject or getMap.
     */
    WmGateNotice(Map<String, Object> json) {
        super(json);
    }
}
