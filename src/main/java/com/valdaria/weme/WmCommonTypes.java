/*
 * Groups the SDK's shared constants: the service zones, each tied to a short name and its gate
 * server base address, and the market code values.
 */
package com.valdaria.weme;

/**
 * SDK 공통 타입 정의.
 */
public final class WmCommonTypes {
    private WmCommonTypes() {
    }

    /**
     * 서비스 영역. 영역마다 Gate 서버가 다르다.
     */
    public enum WmServerZone {
        WM_SERVER_ZONE_KR_BETA("KR_BETA", "http://beta-gate.kr-service.example"),
        WM_SERVER_ZONE_KR_REAL("KR_REAL", "http://gate.kr-service.example"),
        WM_SERVER_ZONE_JP_BETA("JP_BETA", "http://beta-gate.jp-service.example"),
        WM_SERVER_ZONE_JP_REAL("JP_REAL", "http://gate.jp-service.example"),
        WM_SERVER_ZONE_CUS_BETA("CUS_BETA", "http://beta-gate-cus.service.example"),
        WM_SERVER_ZONE_CUS_REAL("CUS_REAL", "http://gate-cus.service.example"),
        WM_SERVER_ZONE_CJP_BETA("CJP_BETA", "http://beta-gate-cjp.service.example"),
        WM_SERVER_ZONE_CJP_REAL("CJP_REAL", "http://gate-cjp.service.example");

        /**
         * The short name, e.g. "KR_BETA" for WM_SERVER_ZONE_KR_BETA, which differs from the enum's
         * own name(); name() returns the full constant name.
         */
        private final String name;
        private final String serverUrl;

        WmServerZone(String name, String serverUrl) {
            this.name = name;
            this.serverUrl = serverUrl;
        }

        public String getName() {
            return name;
        }

        /**
         * @return Gate 서버의 scheme 과 host (port, path 없음)
         */
        public String getServerUrl() {
            return serverUrl;
        }
    }

    /**
     * 마켓 코드.
     */
    public static final class WmMarketCode {
        /**
         * A plain string constant, suited to the String marketCode argument of WmConfiguration.
         */
        public static final String TSTORE = "TSTORE";

        private WmMarketCode() {
        }
    }
}
