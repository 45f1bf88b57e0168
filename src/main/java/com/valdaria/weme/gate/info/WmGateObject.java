package com.valdaria.weme.gate.info;

import java.util.Map;

/**
 * Gate 응답의 한 항목. 응답 JSON 의 Map 을 그대로 보관한다.
 */
public class WmGateObject {
    private final Map<String, Object> map;

    WmGateObject(Map<String, Object> map) {
        // The map is stored as given, so getMap hands out the same instance and changes to it show
        // here.
        this.map = map;
    }

    public Object getObject(String key) {
        return map.get(key);
    }

    public Map<String, Object> getMap() {
        return map;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + " " + map;
    }
}
