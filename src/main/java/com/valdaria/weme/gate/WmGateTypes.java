/*
 * Groups Gate type definitions; the private constructor keeps it from being instantiated, so only
 * its nested WmGateServiceStatus enum is used.
 */
package com.valdaria.weme.gate;

/**
 * Gate 타입 정의.
 */
public final class WmGateTypes {
    private WmGateTypes() {
    }

    /**
     * 게임 클라이언트의 서비스 상태.
     */
    public enum WmGateServiceStatus {
        WM_GATE_SERVICE_UNKNOWN,
        WM_GATE_SERVICE_SERVICE,
        WM_GATE_SERVICE_PREPARE,
        WM_GATE_SERVICE_FINISHED,
        WM_GATE_SERVICE_TEST,
        WM_GATE_SERVICE_UPGRADE_RECOMMEND,
        WM_GATE_SERVICE_UPGRADE_ESSENTIAL
    }
}
