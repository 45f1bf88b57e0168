/*
 * Keeps the current sign-in in static volatile fields and turns it into a Tonic login. setAuthData
 * stores new credentials, clears playerKey and the first-login flag, and disconnects Tonic.
 * autoCheckAuth then refreshes an expired google, naver or weme token if needed, sends a login
 * request to Tonic, and on success records playerKey and firstLogin and starts push registration.
 * Both methods are synchronized on the class, so a new setAuthData waits for a login already in
 * progress.
 */
package com.valdaria.weme.auth;

import android.content.Context;

import com.valdaria.weme.WmAuthData;
import com.valdaria.weme.WmCore;
import com.valdaria.weme.WmError;
import com.valdaria.weme.WmLog;
import com.valdaria.weme.WmSystem;
import com.valdaria.weme.auth.google.GoogleAuthService;
import com.valdaria.weme.auth.naver.NaverAuthService;
import com.valdaria.weme.auth.weme.WemeAuthService;
import com.valdaria.weme.common.ResponseData;
import com.valdaria.weme.common.ThreadPoolManager;
import com.valdaria.weme.service.PushService;
import com.valdaria.weme.service.TonicService;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.simple.JSONObject;

/**
 * 로그인 세션. 인증 정보를 보관하고, Tonic 로그인으로 playerKey 와 최초 로그인 여부를 받는다.
 */
public final class AuthService {
    private static final String TAG = "AuthService";
    private static final String DOMAIN = "Auth";

    /**
     * Volatile, so the unsynchronized getters see the latest values written inside the
     * synchronized methods.
     */
    private static volatile WmAuthData authData;
    private static volatile String playerKey;
    private static volatile boolean firstLogin = false;

    private AuthService() {
    }

    /**
     * 인증 정보를 보관한다. 이전 세션은 끊기므로 다음 Tonic 요청이 이 정보로 다시 로그인한다.
     *
     * @param data 인증 정보
     */
    public static synchronized void setAuthData(WmAuthData data) {
        WmLog.i(TAG, "setAuthData: " + (data != null ? data.getAuthProvider() : null));
        authData = data;
        playerKey = null;
        firstLogin = false;
        TonicService.disconnect();
    }

    public static WmAuthData getAuthData() {
        return authData;
    }

    public static String getPlayerKey() {
        return playerKey;
    }

    public static boolean isFirstLogin() {
        return firstLogin;
    }

    /**
     * 보관한 인증 정보로 Tonic 에 로그인한다. google, naver, weme 는 토큰이 만료되었으면 먼저 갱신하고,
     * 로그인에 성공하면 Push 등록을 작업 스레드에서 시작한다. 여러 스레드가 함께 호출하면 한 번만 로그인한다.
     *
     * @return 로그인 결과, 새로 로그인했으면 서버 응답 body
     */
    public static synchronized ResponseData autoCheckAuth() {
        // Read once into a local, so the whole login works with a single auth object.
        WmAuthData data = authData;
        if (data == null) {
            WmLog.e(TAG, "autoCheckAuth: no auth data");
            return new ResponseData(WmError.getResult(DOMAIN, 268435457));
        }
        // Requires both a playerKey and a live connection. setAuthData and a failed login each
        // drop the connection, which forces a new login on the next call.
        if (playerKey != null && TonicService.isConnected()) {
            WmLog.d(TAG, "autoCheckAuth: already logged in");
            return new ResponseData(WmError.getSuccessResult(DOMAIN));
        }

        // WmCore.getInstance is dereferenced here, so WmCore.initialize must have run first.
        Context context = WmCore.getInstance().getContext();
        String authProvider = data.getAuthProvider();
        ResponseData refreshResult = null;
        if ("google".equalsIgnoreCase(authProvider) && GoogleAuthService.isNeedRefreshToken(data)) {
            refreshResult = GoogleAuthService.requestRefreshToken(context, data);
        } else if ("naver".equalsIgnoreCase(authProvider) && NaverAuthService.isNeedRefreshToken(data)) {
            refreshResult = NaverAuthService.requestRefreshToken(context, data);
        } else if ("weme".equalsIgnoreCase(authProvider) && WemeAuthService.isNeedRefreshToken(data)) {
            refreshResult = WemeAuthService.requestRefreshToken(context, data);
        }
        // A refresh runs only for a matching provider whose token needs it. A failed refresh is
        // returned as it is, and no login is attempted.
        if (refreshResult != null && !refreshResult.getResult().isSuccess()) {
            WmLog.e(TAG, "autoCheckAuth: failed to refresh token: " + refreshResult);
            return refreshResult;
        }

        // The body is built after the refresh step, and the auth map is copied, so the request
        // holds a snapshot of the values as they are at this point.
        Map<String, Object> body = new LinkedHashMap<String, Object>();
        body.put("authProvider", authProvider);
        body.put("authData", new LinkedHashMap<String, String>(data.getAuthDataMap()));
        body.put("gameId", WmCore.getInstance().getGameId());
        body.put("uuid", WmSystem.generateUUID(context));

        ResponseData response = TonicService.requestLogin("auth", "1.0", "login", body);
        WmLog.d(TAG, "autoCheckAuth: " + response);
        if (response.getResult().isSuccess()) {
            JSONObject answer = (JSONObject) response.getResponse();
            playerKey = (String) answer.get("playerKey");
            // Boolean.TRUE.equals treats a missing or non-boolean firstLogin as false.
            firstLogin = Boolean.TRUE.equals(answer.get("firstLogin"));

            // Push registration runs on a pool thread, so this method returns without waiting for
            // it.
            ThreadPoolManager.run(new Runnable() {
                @Override
                public void run() {
                    PushService.register();
                }
            });
        } else {
            // TonicService 는 연결되어 있으면 로그인된 것으로 보므로, 로그인하지 못한 연결은 끊는다.
            TonicService.disconnect();
        }
        return response;
    }
}
