/*
 * Holds one sign-in's credentials as an ordered string map whose "authProvider" entry names the
 * provider. Each provider factory starts from create, which stores the provider name and access
 * token, and then adds that provider's own keys; createAuthData instead copies an arbitrary map.
 * For google, naver and weme, expiresAt rewrites expires_in into an absolute expiry on the gate
 * server's clock, so the stored value depends on WmCore having been initialized and holding gate
 * info.
 */
package com.valdaria.weme;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 인증 제공자(authProvider)별 인증 정보. 모든 값은 문자열 키로 보관한다.
 */
public final class WmAuthData {
    private static final String KEY_AUTH_PROVIDER = "authProvider";

    /**
     * Insertion order is kept, so factory-built data lists authProvider and accessToken first, and
     * replacing a value with putAuthData keeps the key in its original position.
     */
    private final Map<String, String> authDataMap = new LinkedHashMap<String, String>();

    private WmAuthData() {
    }

    /**
     * Copies the given entries, so later changes to the caller's map do not reach this object; a
     * null map yields empty data whose getAuthProvider returns null.
     */
    public static WmAuthData createAuthData(Map<String, String> map) {
        WmAuthData authData = new WmAuthData();
        if (map != null) {
            authData.authDataMap.putAll(map);
        }
        return authData;
    }

    public static WmAuthData createFacebookAuthData(String accessToken, String fbUserId) {
        WmAuthData authData = create("facebook", accessToken);
        authData.putAuthData("fbUserId", fbUserId);
        return authData;
    }

    /**
     * Google and naver data share the key names refresh_token, expires_in, ClientId and
     * ClientSecret, while weme uses its own prefixed names.
     */
    public static WmAuthData createGoogleAuthData(String accessToken, String refreshToken, String expiresIn,
                                                  String googleUserId, String clientId, String clientSecret) {
        WmAuthData authData = create("google", accessToken);
        authData.putAuthData("refresh_token", refreshToken);
        authData.putAuthData("expires_in", expiresAt(expiresIn));
        authData.putAuthData("googleUserId", googleUserId);
        authData.putAuthData("ClientId", clientId);
        authData.putAuthData("ClientSecret", clientSecret);
        return authData;
    }

    public static WmAuthData createNaverAuthData(String accessToken, String refreshToken, String expiresIn,
                                                 String naverUserId, String clientId, String clientSecret) {
        WmAuthData authData = create("naver", accessToken);
        authData.putAuthData("refresh_token", refreshToken);
        authData.putAuthData("expires_in", expiresAt(expiresIn));
        authData.putAuthData("naverUserId", naverUserId);
        authData.putAuthData("ClientId", clientId);
        authData.putAuthData("ClientSecret", clientSecret);
        return authData;
    }

    public static WmAuthData createTwitterAuthData(String accessToken, String accessTokenSecret, String twitterUserId,
                                                   String consumerKey, String consumerSecret) {
        WmAuthData authData = create("twitter", accessToken);
        authData.putAuthData("accessTokenSecret", accessTokenSecret);
        authData.putAuthData("twitterUserId", twitterUserId);
        authData.putAuthData("consumerKey", consumerKey);
        authData.putAuthData("consumerSecret", consumerSecret);
        return authData;
    }

    public static WmAuthData createWemeAuthData(String accessToken, String wemeMemberNo, String expiresIn,
                                                String wemeClientId, String wemeClientSecret, String uuid) {
        WmAuthData authData = create("weme", accessToken);
        authData.putAuthData("wemeMemberNo", wemeMemberNo);
        authData.putAuthData("expires_in", expiresAt(expiresIn));
        authData.putAuthData("wemeClientId", wemeClientId);
        authData.putAuthData("wemeClientSecret", wemeClientSecret);
        authData.putAuthData("uuid", uuid);
        return authData;
    }

    /**
     * expires_in comes as a lifetime in seconds, and the refresh services compare it with the gate
     * server's clock, so it is kept as the time the token expires on that clock. A value that can't
     * be read, or no gate time yet, is kept as it came and so counts as expired.
     */
    public static String expiresAt(String expiresIn) {
        try {
            // Example: a gate timestamp whose getTime() is 1000000 and an expiresIn of "3600" give
            // 1000000 + 3600 * 1000 = "4600000", computed in long. A null expiresIn makes
            // parseLong throw, so null is stored.
            return String.valueOf(WmCore.getInstance().getGateInfo().getTimestamp().getTime() + Long.parseLong(expiresIn) * 1000L);
        } catch (Exception e) {
            return expiresIn;
        }
    }

    private static WmAuthData create(String authProvider, String accessToken) {
        WmAuthData authData = new WmAuthData();
        authData.putAuthData(KEY_AUTH_PROVIDER, authProvider);
        authData.putAuthData("accessToken", accessToken);
        return authData;
    }

    public String getAuthProvider() {
        return getAuthData(KEY_AUTH_PROVIDER);
    }

    public String getAuthData(String key) {
        return authDataMap.get(key);
    }

    public void putAuthData(String key, String value) {
        authDataMap.put(key, value);
    }

    /**
     * Returns the backing map itself, not a copy, so entries put or removed through it change this
     * object.
     */
    public Map<String, String> getAuthDataMap() {
        return authDataMap;
    }

    @Override
    public String toString() {
        return "WmAuthData " + authDataMap;
    }
}
