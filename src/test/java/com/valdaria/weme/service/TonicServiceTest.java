/*
 * Tests TonicService's request path against the KR beta server zone. Each test sets auth data on
 * AuthService and sends "promotion" action requests through TonicService. The checks cover three
 * things: the first request signs in with that data, the connection flag follows sign-in and
 * disconnect, and server and sign-in errors come back in the ResponseData result. AuthService and
 * TonicService keep static state across tests, so each test first sets its own auth data.
 */
package com.valdaria.weme.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.valdaria.weme.TestSupport;
import com.valdaria.weme.WmAuthData;
import com.valdaria.weme.WmCommonTypes;
import com.valdaria.weme.auth.AuthService;
import com.valdaria.weme.common.ResponseData;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.simple.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TonicServiceTest {
    @Before
    public void setUp() throws Exception {
        // The init result is asserted here, so a failed init stops each test at setup instead of
        // showing up later as a confusing request error.
        assertTrue(TestSupport.initialize(RuntimeEnvironment.getApplication(), WmCommonTypes.WmServerZone.WM_SERVER_ZONE_KR_BETA).isSuccess());
    }

    private static Map<String, Object> body(String actionCode) {
        Map<String, Object> body = new LinkedHashMap<String, Object>();
        body.put("actionCode", actionCode);
        return body;
    }

    private static ResponseData action(String actionCode) {
        // Every action goes to the same service, version and path, and only actionCode varies, so
        // the tests differ by their auth data alone.
        return TonicService.requestWeme("promotion", "whitewine/1.0", "action", body(actionCode));
    }

    @Test
    public void firstRequestSignsInWithTheAuthData() {
        // With no auth data, a request and autoCheckAuth give the same error code, so no request
        // gets through without sign-in data.
        AuthService.setAuthData(null);
        assertEquals(268435457, action("levelup").getResult().getCode());
        assertEquals(268435457, AuthService.autoCheckAuth().getResult().getCode());

        // A user id built from nanoTime is new on each run, which is what lets the first sign-in
        // below be asserted as the first login.
        String userId = "fb" + System.nanoTime();
        AuthService.setAuthData(WmAuthData.createFacebookAuthData("token", userId));
        // Setting auth data does not connect by itself; the first request opens the connection and
        // signs in on the way.
        assertFalse(TonicService.isConnected());
        assertTrue(action("levelup").getResult().isSuccess());
        assertTrue(TonicService.isConnected());
        String playerKey = AuthService.getPlayerKey();
        assertNotNull(playerKey);
        assertTrue(AuthService.isFirstLogin());

        // the same user signs in again: same player, not the first sign-in
        AuthService.setAuthData(WmAuthData.createFacebookAuthData("token2", userId));
        assertTrue(action("levelup").getResult().isSuccess());
        // A new token for the same provider user id keeps the player key, so the key follows the
        // user id and not the token.
        assertEquals(playerKey, AuthService.getPlayerKey());
        assertFalse(AuthService.isFirstLogin());
    }

    @Test
    public void requestWithoutAnswerReachesTheServerAndDisconnectEndsTheSession() {
        AuthService.setAuthData(WmAuthData.createFacebookAuthData("token", "fb" + System.nanoTime()));
        // requestWithoutResponse returns nothing, so the count read from the next request's answer
        // is the only sign that it reached the server; the count is compared as a Long because
        // json-simple parses JSON integers as Long.
        TonicService.requestWithoutResponse("promotion", "whitewine/1.0", "action", body("levelup"));
        // the stand-in counts this player's actions: the one sent without answer came first
        assertEquals(2L, ((JSONObject) action("levelup").getResponse()).get("count"));

        TonicService.disconnect();
        assertFalse(TonicService.isConnected());
        // After disconnect, the next request reconnects by itself with the auth data still set.
        assertTrue(action("levelup").getResult().isSuccess());
        assertTrue(TonicService.isConnected());
    }

    @Test
    public void serverErrorCodeComesBackAsThatError() {
        AuthService.setAuthData(WmAuthData.createFacebookAuthData("token", "fb" + System.nanoTime()));
        ResponseData unknownPath = TonicService.requestWeme("promotion", "whitewine/1.0", "unknown", null);
        assertEquals(4004, unknownPath.getResult().getCode()); // the stand-in's codes: 4004 unknown path, 4001 bad auth data
        // The server's error code is passed on as the result code under TonicService.DOMAIN, with
        // a message built from that code.
        assertEquals(TonicService.DOMAIN, unknownPath.getResult().getDomain());
        assertEquals("error 4004", unknownPath.getResult().getMessage());

        // sign-in data without the provider's user id: the login answer's error, and requests fail
        AuthService.setAuthData(WmAuthData.createFacebookAuthData("token", ""));
        assertEquals(4001, AuthService.autoCheckAuth().getResult().getCode());
        // After the failed sign-in, a request gets the same code as with no auth data, not the
        // login's 4001.
        assertEquals(268435457, action("levelup").getResult().getCode());
    }

    @Test
    public void expiredGoogleTokenIsRefreshedBeforeSignIn() {
        // An expiry time in milliseconds one hour ahead, so this token counts as valid and needs
        // no refresh.
        String far = String.valueOf(System.currentTimeMillis() + 3600000L);
        AuthService.setAuthData(WmAuthData.createGoogleAuthData("token", "refresh", far, "g" + System.nanoTime(), "id", "secret"));
        assertTrue(AuthService.autoCheckAuth().getResult().isSuccess());

        // expired, and the provider does not know the refresh token: its failure stops the sign-in
        AuthService.setAuthData(WmAuthData.createGoogleAuthData("token", "unknown", "0", "g" + System.nanoTime(), "id", "secret"));
        ResponseData result = AuthService.autoCheckAuth();
        // The refresh failure is returned under its own "GoogleAuth" domain, and no connection is
        // left open.
        assertEquals("GoogleAuth", result.getResult().getDomain());
        assertFalse(result.getResult().isSuccess());
        assertFalse(TonicService.isConnected());
    }
}
