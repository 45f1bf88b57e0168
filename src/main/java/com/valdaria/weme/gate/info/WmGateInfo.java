package com.valdaria.weme.gate.info;

import com.valdaria.weme.WmCommonTypes;
import com.valdaria.weme.util.DateUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 Gate 정보 클래스

 Gate Server에서 받은 정보를 항목별 객체로 나누어 담는 클래스
 */

public class WmGateInfo extends WmGateObject {
    /**
     * The timestamp sits at the top level of the response, beside the section objects, not inside
     * one of them.
     */
    public static final String WM_GATE_INFO_TIMESTAMP = "timestamp";

    public static final String WM_GATE_CLIENT = "client";
    public static final String WM_GATE_COMMON = "common";
    public static final String WM_GATE_DOMAIN = "domain";
    public static final String WM_GATE_GAME = "game";
    public static final String WM_GATE_GAMEDOMAIN = "game_domain";
    public static final String WM_GATE_NOTICE = "notice";
    public static final String WM_GATE_MAINTENANCE = "maintenance";

    private final WmGateClient gateClient;
    private final WmGateCommon gateCommon;
    private final WmGateDomain gateDomain;
    private final WmGateGame gateGame;
    private final WmGateGameDomain gateGameDomain;
    private final WmGateMaintenance gateMaintenance;
    private final List<WmGateNotice> gateNotices;

    /**
     * Each section is optional: a missing key leaves its field null, so callers of getClient,
     * getCommon and the other section getters must check for null.
     */
    WmGateInfo(Map<String, Object> json) {
        super(json);

        // Unchecked cast; a section that is present but not a JSON object throws
        // ClassCastException and aborts construction of the whole info object.
        Map<String, Object> theClient = (Map<String, Object>) json.get(WM_GATE_CLIENT);
        if (theClient != null) {
            // WmGateClient alone receives this owning WmGateInfo along with its sub-map.
            gateClient = new WmGateClient(this, theClient);
        } else {
            gateClient = null;
        }

        Map<String, Object> theCommon = (Map<String, Object>) json.get(WM_GATE_COMMON);
        if (theCommon != null) {
            gateCommon = new WmGateCommon(theCommon);
        } else {
            gateCommon = null;
        }

        Map<String, Object> theDomain = (Map<String, Object>) json.get(WM_GATE_DOMAIN);
        if (theDomain != null) {
            gateDomain = new WmGateDomain(theDomain);
        } else {
            gateDomain = null;
        }

        Map<String, Object> theGame = (Map<String, Object>) json.get(WM_GATE_GAME);
        if (theGame != null) {
            gateGame = new WmGateGame(theGame);
        } else {
            gateGame = null;
        }

        Map<String, Object> theGameDomain = (Map<String, Object>) json.get(WM_GATE_GAMEDOMAIN);
        if (theGameDomain != null) {
            gateGameDomain = new WmGateGameDomain(theGameDomain);
        } else {
            gateGameDomain = null;
        }

        Map<String, Object> theMaintenance = (Map<String, Object>) json.get(WM_GATE_MAINTENANCE);
        if (theMaintenance != null) {
            gateMaintenance = new WmGateMaintenance(theMaintenance);
        } else {
            gateMaintenance = null;
        }

        // Notices always get a list, empty when the "notice" section is missing, so getNotices
        // never returns null.
        gateNotices = new ArrayList<WmGateNotice>();
        Map<String, Object> theNotice = (Map<String, Object>) json.get(WM_GATE_NOTICE);
        if (theNotice != null) {
            // "notice" is an object keyed by an identifier, not an array; each value must itself
            // be an object. The list follows the iteration order of the map that the JSON parser
            // produced.
            for (Map.Entry<String, Object> entry: theNotice.entrySet()) {
                Map<String, Object> gateNotice = (Map<String, Object>) entry.getValue();
                gateNotices.add(new WmGateNotice(gateNotice));
            }
        }
    }

    public Date getTimestamp() {
        return DateUtil.convertString14ToDate((String) getObject(WM_GATE_INFO_TIMESTAMP));
    }

    /**
     * 클라이언트 정보를 나타내는 Client 객체를 반환하는 함수
     *
     * @return Client 객체
     */
    public WmGateClient getClient() {
        return gateClient;
    }

    /**
     * 서버 정보를 나타내는 Common 객체를 반환하는 함수
     *
     * @return Common 객체
     */
    public WmGateCommon getCommon() {
        return gateCommon;
    }

    /**
     * 서버 URL 정보를 나타내는 Domain 객체를 반환하는 함수
     *
     * @return Domain 객체
     */
    public WmGateDomain getDomain() {
        return gateDomain;
    }

    /**
     * 게임 정보를 나타내는 Game 객체를 반환하는 함수
     *
     * @return Game 객체
     */
    public WmGateGame getGame() {
        return gateGame;
    }

    /**
     * 게임 서비스와 관련된 도메인 정보를 나타내는 GameDomain 객체를 반환하는 함수
     *
     * @return GameDomain 객체
     */
    public WmGateGameDomain getGameDomain() {
        return gateGameDomain;
    }

    /**
     * 게임 서비스 운영과 관련된 정보를 나타내는 Maintenance 객체를 반환하는 함수
     *
     * @return Maintenance 객체
     */
    public WmGateMaintenance getMaintenance() {
        return gateMaintenance;
    }

    /**
     * Notice들의 모음을 List 객체로 반환하고, 공지사항이 없을 경우에는 빈 List가 반환되는 함수
     *
     * @return Notice들에 대한 정보가 담긴 List 객체
     */
    public List<WmGateNotice> getNotices() {
        // The live internal list is returned, so changes by a caller alter this object's notices.
        return gateNotices;
    }

    String getMarketUrl() {
        String marketUrl;

        // Assumes both the client and game_domain sections exist; if either is missing this throws
        // NullPointerException.
        String market = getClient().getMarket();
        // Only a TSTORE market selects the T Store URL; every other market value, including null,
        // falls back to the Google Store URL.
        if (WmCommonTypes.WmMarketCode.TSTORE.equalsIgnoreCase(market)) {
            marketUrl = getGameDomain().getTStoreURL();
        } else {
            marketUrl = getGameDomain().getGoogleStoreURL();
        }

        return marketUrl;
    }

    String getMarketReviewUrl() {
        String marketReviewUrl;

        String market = getClient().getMarket();
        if (WmCommonTypes.WmMarketCode.TSTORE.equalsIgnoreCase(market)) {
            // Same market rule as getMarketUrl, applied to the review URL keys that have no
            // getters of their own.
            marketReviewUrl = (String) getGameDomain().getObject(WmGateGameDomain.WM_GATE_GAMEDOMAIN_TSTORE_REVIEW_URL);
        } else {
            marketReviewUrl =  (String) getGameDomain().getObject(WmGateGameDomain.WM_GATE_GAMEDOMAIN_GOOGLESTORE_REVIEW_URL);
        }

        return marketReviewUrl;
    }
}
