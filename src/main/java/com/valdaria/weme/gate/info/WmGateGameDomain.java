package com.valdaria.weme.gate.info;

import com.valdaria.weme.gate.WmGateTypes;
import com.valdaria.weme.util.DateUtil;

import java.util.Date;
import java.util.Map;

/**
 * 게임 서비스와 관련된 도메인 정보 클래스
 */
public final class WmGateGameDomain extends WmGateObject {
    /**
     * Keys are the JSON field names sent by the gate server inside the "game_domain" section;
     * renaming one breaks lookups silently and the getter returns null.
     */
    public static final String WM_GATE_GAMEDOMAIN_GAMECODE = "game";
    public static final String WM_GATE_GAMEDOMAIN_GAMENAME = "gameName";
    public static final String WM_GATE_GAMEDOMAIN_GAMEDOMAIN = "domain";
    public static final String WM_GATE_GAMEDOMAIN_GAMEID = "gameId";

    /**
     * The store and identity-provider flags arrive as strings, not JSON booleans, and are read
     * through Boolean.parseBoolean below.
     */
    public static final String WM_GATE_GAMEDOMAIN_ISUSEAPPSTORE = "useAppStore";
    public static final String WM_GATE_GAMEDOMAIN_ISUSETSTORE = "useTStore";
    public static final String WM_GATE_GAMEDOMAIN_ISUSEGOOGLESTORE = "useGoogleStore";

    public static final String WM_GATE_GAMEDOMAIN_APPSTOREURL = "urlOfAppStore";
    public static final String WM_GATE_GAMEDOMAIN_TSTOREURL = "urlOfTStore";
    public static final String WM_GATE_GAMEDOMAIN_GOOGLESTOREURL = "urlOfGoogleStore";

    public static final String WM_GATE_GAMEDOMAIN_AUTHBYWEME = "idpWeme";
    public static final String WM_GATE_GAMEDOMAIN_AUTHBYKAKAO = "idpKakao";
    public static final String WM_GATE_GAMEDOMAIN_AUTHBYTWITTER = "idpTwitter";
    public static final String WM_GATE_GAMEDOMAIN_AUTHBYFACEBOOK = "idpFaceBook";

    public static final String WM_GATE_GAMEDOMAIN_GAMEPAGEURL = "urlOfGamePage";
    /**
     * The review URLs have no getters here; WmGateInfo.getMarketReviewUrl reads them directly
     * through getObject.
     */
    public static final String WM_GATE_GAMEDOMAIN_APPSTORE_REVIEW_URL = "reviewUrlOfAppStore";
    public static final String WM_GATE_GAMEDOMAIN_TSTORE_REVIEW_URL = "reviewUrlOfTStore";
    public static final String WM_GATE_GAMEDOMAIN_GOOGLESTORE_REVIEW_URL = "reviewUrlOfGoogleStore";
    public static final String WM_GATE_GAMEDOMAIN_URLSCHEME = "customURLScheme";
    public static final String WM_GATE_GAMEDOMAIN_WEBGAMECODE = "webGameCode";

    /**
     * These keys are private because only the private getters below read them.
     */
    private static final String WM_GATE_GAMEDOMAIN_REGDATE = "regDate";
    private static final String WM_GATE_GAMEDOMAIN_REGUSER = "regUser";
    private static final String WM_GATE_GAMEDOMAIN_SERVICESTATUS = "serviceStatus";

    /**
     * Package-private so only WmGateInfo builds it, from the "game_domain" sub-map of the gate
     * response.
     */
    WmGateGameDomain(Map<String, Object> json) {
        super(json);
    }

    /**
     * 게임의 구분 코드를 반환하는 함수
     *
     * @return 게임의 구분 코드
     */
    public String getGameCode() {
        // Every String getter casts directly, so a non-string value under the key throws
        // ClassCastException, while a missing key returns null.
        return (String) getObject(WM_GATE_GAMEDOMAIN_GAMECODE);
    }

    public String getGameName() { return (String) getObject(WM_GATE_GAMEDOMAIN_GAMENAME); }

    /**
     * 게임 서버들의 도메인을 반환하는 함수
     *
     * @return 게임 서버 도메인
     */
    public String getGameDomain() {
        return (String) getObject(WM_GATE_GAMEDOMAIN_GAMEDOMAIN);
    }

    /**
     * 게임 ID를 반환하는 함수
     *
     * @return 게임 ID
     */
    public String getGameId() {
        return (String) getObject(WM_GATE_GAMEDOMAIN_GAMEID);
    }

    /**
     * 애플의 App Store 주소를 반환하는 함수
     *
     * @return 애플의 App Store 주소
     */
    public String getAppStoreURL() {
        return (String) getObject(WM_GATE_GAMEDOMAIN_APPSTOREURL);
    }

    /**
     * T Store 주소를 반환하는 함수
     *
     * @return T Store 주소
     */
    public String getTStoreURL() {
        return (String) getObject(WM_GATE_GAMEDOMAIN_TSTOREURL);
    }

    /**
     * 구글의 Google Store 주소를 반환하는 함수
     *
     * @return 구글의 Google Store 주소
     */
    public String getGoogleStoreURL() {
        return (String) getObject(WM_GATE_GAMEDOMAIN_GOOGLESTOREURL);
    }

    /**
     * Custom URL Scheme 주소를 반환하는 함수
     *
     * @return Custom URL Scheme 주소
     */
    public String getUrlScheme() {
        return (String) getObject(WM_GATE_GAMEDOMAIN_URLSCHEME);
    }

    /**
     * 웹게임 코드를 반환하는 함수
     *
     * @return 웹게임 코드
     */
    public String getWebGameCode() {
        return (String) getObject(WM_GATE_GAMEDOMAIN_WEBGAMECODE);
    }

    /**
     * 게임 페이지의 주소를 반환하는 함수
     *
     * @return 게임 페이지의 주소
     */
    public String getGamePageURL() {
        return (String) getObject(WM_GATE_GAMEDOMAIN_GAMEPAGEURL);
    }

    /**
     * iOS용 AppStore를 사용하는 지의 여부를 반환하는 함수
     *
     * @return iOS용 AppStore의 사용 유무
     */
    public boolean isUseAppStore() {
        // Boolean.parseBoolean gives true only for "true" in any case; a missing key, null, "1" or
        // "yes" all give false. A JSON boolean value would throw ClassCastException at the String
        // cast instead.
        return Boolean.parseBoolean((String) getObject(WM_GATE_GAMEDOMAIN_ISUSEAPPSTORE));
    }

    /**
     * T Store를 사용하는 지의 여부를 반환하는 함수
     *
     * @return T Store의 사용 유무
     */
    public boolean isUseTStore() {
        return Boolean.parseBoolean((String) getObject(WM_GATE_GAMEDOMAIN_ISUSETSTORE));
    }

    /**
     * Google Store를 사용하는 지의 여부를 반환하는 함수
     *
     * @return Google Store의 사용 유무
     */
    public boolean isUseGoogleStore() {
        return Boolean.parseBoolean((String) getObject(WM_GATE_GAMEDOMAIN_ISUSEGOOGLESTORE));
    }

    /**
     * Weme를 이용한 인증을 사용하는 지의 여부를 반환하는 함수
     *
     * @return Weme 인증의 사용 여부
     */
    public boolean isAuthByWeme() {
        return Boolean.parseBoolean((String) getObject(WM_GATE_GAMEDOMAIN_AUTHBYWEME));
    }

    /**
     * Kakao를 이용한 인증을 사용하는 지의 여부를 반환하는 함수
     *
     * @return Kakao 인증의 사용 여부
     */
    public boolean isAuthByKakao() {
        return Boolean.parseBoolean((String) getObject(WM_GATE_GAMEDOMAIN_AUTHBYKAKAO));
    }

    /**
     * Twitter를 이용한 인증을 사용하는 지의 여부를 반환하는 함수
     *
     * @return Twitter 인증의 사용 여부
     */
    public boolean isAuthByTwitter() {
        return Boolean.parseBoolean((String) getObject(WM_GATE_GAMEDOMAIN_AUTHBYTWITTER));
    }

    /**
     * Facebook을 이용한 인증을 사용하는 지의 여부
     *
     * @return Facebook 인증의 사용 여부
     */
    public boolean isAuthByFacebook() {
        return Boolean.parseBoolean((String) getObject(WM_GATE_GAMEDOMAIN_AUTHBYFACEBOOK));
    }

    private Date getRegDate() {
        // The date string is passed to convertString14ToDate, whose name implies a 14-character
        // timestamp.
        return DateUtil.convertString14ToDate((String) getObject(WM_GATE_GAMEDOMAIN_REGDATE));
    }

    private String getRegUser() {
        return (String) getObject(WM_GATE_GAMEDOMAIN_REGUSER);
    }

    private WmGateTypes.WmGateServiceStatus getServiceStatus() {
        // Reuses the shared service status mapping, so any unrecognised value becomes
        // WM_GATE_SERVICE_UNKNOWN.
        return GateService.convertStringToServiceStatus((String) getObject(WM_GATE_GAMEDOMAIN_SERVICESTATUS));
    }

}
