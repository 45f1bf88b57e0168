/*
 * Tests gate info handling. GateService must parse a gate answer into its sections, and
 * GateInfoManager.checkPlayable must give one error code for each blocking state.
 * WmGate.requestGateInfo must reject bad arguments one by one, and GateInfoManager must cache a
 * loaded answer and refresh it on a timer. Network calls run off the test thread, and their
 * callbacks are awaited by driving the main looper through TestSupport.idleUntil.
 */
package com.valdaria.weme.gate.info;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.robolectric.RuntimeEnvironment;

import com.valdaria.standin.StandIns;
import com.valdaria.weme.TestSupport;
import com.valdaria.weme.WmCommonTypes;
import com.valdaria.weme.WmConfiguration;
import com.valdaria.weme.WmCore;
import com.valdaria.weme.WmError;
import com.valdaria.weme.common.ResponseData;
import com.valdaria.weme.common.ThreadPoolManager;
import com.valdaria.weme.gate.GateInfoManager;
import com.valdaria.weme.gate.WmGate;
import com.valdaria.weme.gate.WmGateTypes;
import com.valdaria.weme.util.JSONUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GateInfoTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void gateAnswerIsParsedIntoSections() throws Exception {
        StandIns.start();
        ResponseData response = GateService.requestGateInfo(app, WmCommonTypes.WmServerZone.WM_SERVER_ZONE_JP_BETA, "g7",
                "2.0", "d7", WmCommonTypes.WmMarketCode.TSTORE);

        assertTrue(response.getResult().isSuccess());
        WmGateInfo gateInfo = (WmGateInfo) response.getResponse();
        // The timestamp is only checked to lie within a minute of the test's clock, not against an
        // exact value.
        assertTrue(Math.abs(gateInfo.getTimestamp().getTime() - System.currentTimeMillis()) < 60000L);
        assertEquals("731006180042", gateInfo.getCommon().getPushSenderId());
        assertEquals("1001", gateInfo.getGameDomain().getGameId());
        assertEquals(2, gateInfo.getNotices().size());
        // A gate answer with no maintenance section gives null here, not an empty object.
        assertNull(gateInfo.getMaintenance());
        assertEquals(WmGateTypes.WmGateServiceStatus.WM_GATE_SERVICE_SERVICE, gateInfo.getClient().getStatus());
        assertEquals("tstore://PRODUCT_VIEW/0000000001", gateInfo.getClient().getMarketUrl());
        assertEquals("tstore://PRODUCT_REVIEW/0000000001", gateInfo.getClient().getMarketReviewUrl());
    }

    @Test
    public void checkPlayableAnswersEachBlockingState() {
        // Null gate info has its own code, and status "test" counts as playable with code 0. A
        // maintenance section, even an empty {}, blocks a "service" client. "UpgradeNeed" and
        // "finish" each map to a distinct code.
        assertEquals(268435469, GateInfoManager.checkPlayable(null).getCode());
        assertEquals(0, GateInfoManager.checkPlayable(gate("{\"client\":{\"status\":\"test\"}}")).getCode());
        assertEquals(268435465, GateInfoManager.checkPlayable(gate("{\"client\":{\"status\":\"service\"},\"maintenance\":{}}")).getCode());
        assertEquals(268435464, GateInfoManager.checkPlayable(gate("{\"client\":{\"status\":\"UpgradeNeed\"}}")).getCode());
        assertEquals(268435467, GateInfoManager.checkPlayable(gate("{\"client\":{\"status\":\"finish\"}}")).getCode());
    }

    @Test
    public void requestGateInfoReportsTheFirstBadArgument() throws Exception {
        WmCommonTypes.WmServerZone zone = WmCommonTypes.WmServerZone.WM_SERVER_ZONE_KR_BETA;
        assertEquals("context is null", requestError(null, zone, "g", "1", "d", "m"));
        assertEquals("server zone is null", requestError(app, null, "g", "1", "d", "m"));
        assertEquals("gameCode is null", requestError(app, zone, "", "1", "d", "m"));
        assertEquals("gameVersion is null", requestError(app, zone, "g", null, "d", "m"));
        assertEquals("domain is null", requestError(app, zone, "g", "1", "", "m"));
        assertEquals("marketCode is null", requestError(app, zone, "g", "1", "d", null));
    }

    @Test
    public void gateInfoManagerCachesThenRefreshesAfterLifeTime() throws Exception {
        StandIns.start();
        // Built directly rather than through WmCore, so this manager keeps its own cache,
        // listeners and refresh timer.
        final GateInfoManager manager = new GateInfoManager(app, new WmConfiguration(
                WmCommonTypes.WmServerZone.WM_SERVER_ZONE_CUS_REAL, "g", "1", "d", "GOOGLE"));
        final List<WmGateInfo> updates = new ArrayList<WmGateInfo>();
        WmCore.WmGateInfoUpdateListener listener = new WmCore.WmGateInfoUpdateListener() {
            @Override
            public void onGateInfoUpdated(WmGateInfo gateInfo) {
                updates.add(gateInfo);
            }
        };
        manager.addGateInfoUpdateListener(listener);

        WmGateInfo first = (WmGateInfo) load(manager).getResponse();
        // A second load returns the same object and fires no second update, so loadGateInfo serves
        // the cached answer while its life time lasts.
        assertSame(first, load(manager).getResponse());
        assertEquals(1, updates.size());

        // lifeTime "2" in the stand-in's gate data: the timer reloads after two seconds
        TestSupport.idleUntil(() -> updates.size() == 2);
        // After the timed reload the manager holds a newly parsed object.
        assertNotSame(first, manager.getGateInfo());
        // Removing the listener and stopping auto refresh keeps the timer from firing into later
        // tests.
        manager.removeGateInfoUpdateListener(listener);
        manager.stopAutoRefresh();
    }

    private static ResponseData load(final GateInfoManager manager) throws InterruptedException {
        final AtomicReference<ResponseData> response = new AtomicReference<ResponseData>();
        // loadGateInfo is called on a pool thread so that the test thread can keep running the
        // main looper while the load waits.
        ThreadPoolManager.run(new Runnable() {
            @Override
            public void run() {
                response.set(manager.loadGateInfo());
            }
        });
        TestSupport.idleUntil(() -> response.get() != null);
        return response.get();
    }

    private static String requestError(android.content.Context context, WmCommonTypes.WmServerZone zone, String game,
                                       String version, String domain, String market) throws InterruptedException {
        final AtomicReference<WmError> result = new AtomicReference<WmError>();
        WmGate.requestGateInfo(context, zone, game, version, domain, market, new WmGate.WmRequestGateInfoCB() {
            @Override
            public void onGateInfoReceived(WmError error, WmGateInfo gateInfo) {
                result.set(error);
            }
        });
        TestSupport.idleUntil(() -> result.get() != null);
        // Every bad argument shares this code; only the message tells them apart.
        assertEquals(268435458, result.get().getCode());
        return result.get().getMessage();
    }

    private static WmGateInfo gate(String json) {
        // Builds gate info straight from a JSON map with no server call; invalid JSON would pass a
        // null map.
        return new WmGateInfo(JSONUtil.jsonStringToMap(json));
    }
}
