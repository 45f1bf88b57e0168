package com.valdaria.weme.gate.info;

import java.util.Map;

/**
 * 게임 정보 (Gate 응답의 "game").
 */
public final class WmGateGame extends WmGateObject {
    /**
     * Adds no typed getters; entries are read through getObject or getMap.
     */
    WmGateGame(Map<String, Object> json) {
        super(json);
    }
}
