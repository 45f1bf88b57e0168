/*
 * Immutable holder for the values given at SDK start: server zone, game code, game version, domain
 * and market code. WmCore keeps it and hands it to GateInfoManager, and the constructor checks
 * none of its arguments, so a null is stored as given.
 */
package com.valdaria.weme;

/**
 * SDK 초기화 설정.
 */
public final class WmConfiguration {
    private final WmCommonTypes.WmServerZone serverZone;
    private final String gameCode;
    private final String gameVersion;
    private final String domain;
    private final String marketCode;

    public WmConfiguration(WmCommonTypes.WmServerZone serverZone, String gameCode, String gameVersion, String domain,
                           String marketCode) {
        this.serverZone = serverZone;
        this.gameCode = gameCode;
        this.gameVersion = gameVersion;
        this.domain = domain;
        this.marketCode = marketCode;
    }

    public WmCommonTypes.WmServerZone getServerZone() {
        return serverZone;
    }

    public String getGameCode() {
        return gameCode;
    }

    public String getGameVersion() {
        return gameVersion;
    }

    public String getDomain() {
        return domain;
    }

    public String getMarketCode() {
        return marketCode;
    }
}
