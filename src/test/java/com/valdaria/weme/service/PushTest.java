/*
 * Tests that signing in registers the device for push and that requestAllowPushMessage changes the
 * consent kept by WmPushService. allow() turns the callback into a blocking call that returns the
 * error. The sign-in uses a fresh Facebook id, so the player is new.
 */
package com.valdaria.weme.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.valdaria.weme.TestSupport;
import com.valdaria.weme.WmAuthData;
import com.valdaria.weme.WmCommonTypes;
import com.valdaria.weme.WmError;
import com.valdaria.weme.WmPushService;
import com.valdaria.weme.auth.AuthService;
import com.valdaria.weme.push.GCMPushManager;

import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private static WmError allow(boolean allow) throws InterruptedException {
        final AtomicReference<WmError> result = new AtomicReference<WmError>();
        WmPushService.requestAllowPushMessage(allow, new WmPushService.WmRequestAllowPushMessageCallback() {
            @Override
            public void onResponseAllowPushMessage(WmError error) {
                result.set(error);
            }
        });
        TestSupport.idleUntil(() -> result.get() != null);
        return result.get();
    }

    @Test
    public void signInRegistersPushAndConsentChangesIt() throws Exception {
        assertTrue(TestSupport.initialize(app, WmCommonTypes.WmServerZone.WM_SERVER_ZONE_KR_BETA).isSuccess());
        AuthService.setAuthData(WmAuthData.createFacebookAuthData("token", "fb" + System.nanoTime()));
        // autoCheckAuth performs the sign-in with the auth data just set, which starts the
        // registration.
        assertTrue(AuthService.autoCheckAuth().getResult().isSuccess());

        // the sign-in registers the device in the background and keeps the server's consent (Y for a new player)
        String register = "1.1\\/register?qid=";
        // The slash is escaped as it appears in the logged request; the closing quote keeps a
        // longer player key with the same prefix from matching.
        String player = "&src=" + AuthService.getPlayerKey() + "\"";
        // Waits until the TonicService log shows this player's register request together with its
        // response.
        TestSupport.idleUntil(() -> ShadowLog.getLogsForTag("TonicService").stream()
                .anyMatch(log -> log.msg.contains(register) && log.msg.contains(player) && log.msg.contains(", response: ")));
        assertNotNull(GCMPushManager.getRegistrationId(app));
        assertTrue(WmPushService.isAllowPushMessage());

        assertTrue(allow(false).isSuccess());
        assertFalse(WmPushService.isAllowPushMessage());
        assertTrue(allow(true).isSuccess());
        assertTrue(WmPushService.isAllowPushMessage());

        // a failed request leaves the consent as it was
        AuthService.setAuthData(null);
        // With no auth data the request fails with 268435457 and the consent stays true.
        assertEquals(268435457, allow(false).getCode());
        assertTrue(WmPushService.isAllowPushMessage());
    }
}
