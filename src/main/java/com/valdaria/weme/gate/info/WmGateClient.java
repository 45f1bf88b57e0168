/*
 * Wraps the client section of a Gate response map. Status and market are read from that map, and
 * GateService turns the status string into a WmGateServiceStatus. The store and review URLs come
 * from the owning WmGateInfo, not from this section.
 */
package com.valdaria.weme.gate.info;

import com.valdaria.weme.gate.WmGateTypes;

import java.util.Map;

/**
 * 게임 클라이언트 정보 (Gate 응답의 "client").
 */
public final class WmGateClient extends WmGateObject {
    public static final String WM_GATE_CLIENT_STATUS = "status";
    public static final String WM_GATE_CLIENT_MARKET = "market";

    private final WmGateInfo gateInfo;

    WmGateClient(WmGateInfo gateInfo, Map<String, Object> json) {
        super(json);
        this.gateInfo = gateInfo;
    }

    public WmGateTypes.WmGateServiceStatus getStatus() {
        return GateService.convertStringToServiceStatus((String) getObject(WM_GATE_CLIENT_STATUS));
    }

    public String getMarket() {
        return (String) getObject(WM_GATE_CLIENT_MARKET);
    }

    /**
     * @return 클라이언트 마켓의 스토어 주소
     */
    public String getMarketUrl() {
        return gateInfo.getMarketUrl();
    }

    /**
     * @return 클라이언트 마켓의 리뷰 주소
     */
    public String getMarketReviewUrl() {
        return gateInfo.getMarketReviewUrl();
    }
}
