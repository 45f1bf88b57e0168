/*
 * Tests the promotion UI and gate notification parts of the Unity bridge, and how it answers
 * malformed requests. It reuses KakaoBridgeTest's helpers to send requests and to read replies
 * from the UnityPlayer log. setUp builds WemeManagerActivity and initializes WemeManager before
 * every test. Only the tests that need the server initialize the SDK against the KR beta zone; the
 * parameter and bad request checks run without it.
 */
package com.valdaria.wememanager;

import static com.valdaria.wememanager.KakaoBridgeTest.async;
import static com.valdaria.wememanager.KakaoBridgeTest.code;
import static com.valdaria.wememanager.KakaoBridgeTest.messages;
import static com.valdaria.wememanager.KakaoBridgeTest.result;
import static com.valdaria.wememanager.KakaoBridgeTest.sync;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.valdaria.weme.TestSupport;
import com.valdaria.weme.WmAuthData;
import com.valdaria.weme.WmCommonTypes.WmServerZone;
import com.valdaria.weme.WmCore;
import com.valdaria.weme.auth.AuthService;
import com.valdaria.weme.util.JSONUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class WemeManagerTest {
    /**
     * Both prefixes stop after "params":, and each test appends a params object and a closing
     * brace.
     */
    private static final String BANNER = "{\"uri\":\"wemePromotionUI://showBannerPromotion\",\"requestId\":\"b\",\"params\":";
    private static final String POPUP = "{\"uri\":\"wemePromotionUI://showPopupPromotion\",\"requestId\":\"p\",\"params\":";

    private Activity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(WemeManagerActivity.class).setup().get();
        WemeManager.initialize();
    }

    private String message(String request) throws Exception {
        // Reads result.message from the async reply; the parameter error tests compare only this
        // text.
        return (String) result(async(activity, request)).get("message");
    }

    @Test
    public void promotionsShown() throws Exception {
        assertTrue(TestSupport.initialize(activity, WmServerZone.WM_SERVER_ZONE_KR_BETA).isSuccess());
        Map<String, String> authData = new HashMap<String, String>();
        authData.put("authProvider", "kakao");
        authData.put("kakaoUserId", "1234567");
        authData.put("accessToken", "kakao-at");
        // The auth map uses the same keys as the Kakao login reply's authData.
        AuthService.setAuthData(WmAuthData.createAuthData(authData));

        assertEquals(0L, code(async(activity, BANNER + "{\"orientation\":\"portrait\"}}")));
        // The banner is found by its tag in the activity window's decor view, so it is added to
        // that window.
        assertNotNull(activity.getWindow().getDecorView().findViewWithTag("com.valdaria.weme.promotion.ui.banner"));
        // "Landscape" with a capital letter is accepted here, just as "portrait" in lower case is
        // for the banner.
        assertEquals(0L, code(async(activity, POPUP + "{\"orientation\":\"Landscape\",\"style\":\"single\"}}")));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void promotionParameterErrors() throws Exception {
        // A missing orientation gives "invalid parameter", and an unknown value gives "orientation
        // invalid".
        assertEquals("invalid parameter", message(BANNER + "{}}"));
        assertEquals("orientation invalid", message(BANNER + "{\"orientation\":\"upright\"}}"));
        // The popup also needs a style; an empty orientation counts as given but invalid.
        assertEquals("invalid parameter", message(POPUP + "{\"orientation\":\"portrait\"}}"));
        assertEquals("orientation invalid", message(POPUP + "{\"orientation\":\"\",\"style\":\"single\"}}"));
        // the style check runs last and its error wins
        assertEquals("style invalid", message(POPUP + "{\"orientation\":\"upright\",\"style\":\"double\"}}"));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void gateUpdatesUntilRemoved() throws Exception {
        // The init result is not asserted here.
        TestSupport.initialize(activity, WmServerZone.WM_SERVER_ZONE_KR_BETA);
        AtomicInteger refreshes = new AtomicInteger();
        // This listener counts refreshes apart from Unity, so refreshes can still be seen after
        // the Unity notification is removed.
        WmCore.getInstance().addGateInfoUpdateListener(gateInfo -> refreshes.incrementAndGet());
        WemeManager.setEnableNotification("Gate", "onGateInfo");

        // the stand-in's gate lifeTime is 2 s: a refresh reaches Unity
        TestSupport.idleUntil(() -> messages("Gate|onGateInfo|").size() > 0);
        Map<String, Object> gate = JSONUtil.jsonStringToMap(messages("Gate|onGateInfo|").get(0));
        assertEquals("1001", ((Map<String, Object>) gate.get("game_domain")).get("gameId"));

        WemeManager.removeNotification();
        int sent = messages("Gate|onGateInfo|").size();
        int mark = refreshes.get();
        // Waits for two more refreshes, so at least one happens after removeNotification; the
        // unchanged message count shows refreshes go on but no longer reach Unity.
        TestSupport.idleUntil(() -> refreshes.get() >= mark + 2);
        assertEquals(sent, messages("Gate|onGateInfo|").size());
    }

    @Test
    public void badRequests() throws Exception {
        Map<String, Object> unknown = sync(activity, "{\"uri\":\"kakao://nothing\"}");
        // An unknown uri is answered under the "WmInterfaceBroker" domain.
        assertEquals("WmInterfaceBroker", result(unknown).get("domain"));
        assertEquals(268435459L, code(unknown));
        // Text that is not JSON and JSON without a uri give the same code, while an empty request
        // gives a null reply.
        assertEquals(268435458L, code(sync(activity, "not json")));
        assertEquals(268435458L, code(sync(activity, "{\"params\":{}}")));
        assertNull(WemeManager.requestSyncBroker(activity, ""));

        Map<String, Object> unknownAsync = async(activity, "{\"uri\":\"kakao://nothing\",\"requestId\":\"9\"}");
        assertEquals("9", unknownAsync.get("requestId"));
        assertEquals(268435459L, code(unknownAsync));
        // A JSON array instead of an object gets the same code as unreadable text.
        assertEquals(268435458L, code(async(activity, "[1, 2]")));

        // an empty argument is answered with nothing
        WemeManager.requestAsyncBroker(activity, "", "Silent", "onReply");
        WemeManager.requestAsyncBroker(activity, "{\"uri\":\"kakao://nothing\"}", "Silent", "");
        // This last request waits for its own reply, so the looper has run past the two silent
        // requests before the check.
        async(activity, "{\"uri\":\"kakao://nothing\"}");
        assertEquals(0, messages("Silent|").size());
    }
}
