/*
 * Singleton entry point that ties the SDK together. initialize stores a new core in a static field
 * and initializes the shared, push and promotion services. On a pool thread it then loads gate
 * info and checks whether play is allowed, and only when both succeed does it initialize
 * TonicService; the outcome reaches the caller on the UI thread. Other code reaches the core
 * through getInstance, which returns null until initialize runs, and reads context, configuration
 * and gate info from it, while auth data and playerKey come from AuthService.
 */
package com.valdaria.weme;

import android.content.Context;

import com.valdaria.weme.auth.AuthService;
import com.valdaria.weme.common.ResponseData;
import com.valdaria.weme.common.SdkManager;
import com.valdaria.weme.common.ThreadPoolManager;
import com.valdaria.weme.common.UiThreadManager;
import com.valdaria.weme.gate.GateInfoManager;
import com.valdaria.weme.gate.info.WmGateInfo;
import com.valdaria.weme.promotion.PromotionService;
import com.valdaria.weme.service.PushService;
import com.valdaria.weme.service.TonicService;

/**
 * SDK 의 시작점. initialize 로 생성되며 그 전에는 getInstance 가 null 을 반환한다.
 */
public final class WmCore {
    private static final String TAG = "WmCore";

    /**
     * Static, and replaced on every initialize call, so a second call swaps in a new core with its
     * own GateInfoManager.
     */
    private static WmCore instance;

    private final Context context;
    private final WmConfiguration configuration;
    private final GateInfoManager gateInfoManager;

    /**
     * Gate 정보가 갱신될 때마다 UI 스레드에서 호출된다.
     */
    public interface WmGateInfoUpdateListener {
        void onGateInfoUpdated(WmGateInfo gateInfo);
    }

    /**
     * SDK 초기화 결과를 UI 스레드에서 반환받는 콜백.
     */
    public interface WmInitializeCallback {
        void onInitialize(WmError result);
    }

    private WmCore(Context context, WmConfiguration configuration) {
        this.context = context;
        this.configuration = configuration;
        this.gateInfoManager = new GateInfoManager(context, configuration);
    }

    /**
     * SDK 를 초기화한다. Gate 정보를 받아 서비스 가능 여부를 확인하고 Tonic 연결을 준비한다.
     *
     * @param context       Context
     * @param configuration SDK 설정
     * @param callback      초기화 결과 콜백
     */
    public static void initialize(Context context, WmConfiguration configuration, final WmInitializeCallback callback) {
        // configuration is dereferenced here, so a null configuration throws before any service
        // starts.
        WmLog.i(TAG, "initialize: " + configuration.getServerZone() + " : " + configuration.getGameCode());

        // The application context is kept when available, so the SDK holds the app-wide context
        // rather than the one passed in.
        final Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        SdkManager.initialize(appContext);
        PushService.initialize(appContext);
        PromotionService.intialize(appContext);

        final WmCore core = new WmCore(appContext, configuration);
        // Set before the gate load starts, so getInstance already returns this core while that
        // load is still running.
        instance = core;

        // loadGateInfo waits for a UI-thread callback, so it must not run on the UI thread.
        ThreadPoolManager.run(new Runnable() {
            @Override
            public void run() {
                ResponseData responseData = core.gateInfoManager.loadGateInfo();
                WmError result = responseData.getResult();
                // result is overwritten step by step, so the callback gets the first failure: a
                // failed gate load, then a failed playable check. Tonic is initialized only when
                // both steps succeed.
                if (result.isSuccess()) {
                    WmGateInfo gateInfo = (WmGateInfo) responseData.getResponse();
                    result = GateInfoManager.checkPlayable(gateInfo);
                    if (result.isSuccess()) {
                        TonicService.initialize(appContext, gateInfo);
                    }
                }
                WmLog.i(TAG, "initialize result: " + result);

                // A final copy is needed because result is reassigned, and the anonymous Runnable
                // can only capture a final variable.
                final WmError result2 = result;
                if (callback != null) {
                    UiThreadManager.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            callback.onInitialize(result2);
                        }
                    });
                }
            }
        });
    }

    public static WmCore getInstance() {
        return instance;
    }

    public Context getContext() {
        return context;
    }

    public WmConfiguration getConfiguration() {
        return configuration;
    }

    public WmGateInfo getGateInfo() {
        return gateInfoManager.getGateInfo();
    }

    public WmAuthData getAuthData() {
        return AuthService.getAuthData();
    }

    public String getPlayerKey() {
        return AuthService.getPlayerKey();
    }

    /**
     * @return Gate 정보 game_domain 의 gameId, Gate 정보가 없으면 null
     */
    public String getGameId() {
        WmGateInfo gateInfo = getGateInfo();
        if (gateInfo == null || gateInfo.getGameDomain() == null) {
            return null;
        }
        return gateInfo.getGameDomain().getGameId();
    }

    /**
     * @return 인증 정보 보유 여부
     */
    public boolean isAuthorized() {
        // Checks only that auth data is stored, not that a Tonic login has produced a playerKey.
        return AuthService.getAuthData() != null;
    }

    public void addGateInfoUpdateListener(WmGateInfoUpdateListener listener) {
        gateInfoManager.addGateInfoUpdateListener(listener);
    }

    public void removeGateInfoUpdateListener(WmGateInfoUpdateListener listener) {
        gateInfoManager.removeGateInfoUpdateListener(listener);
    }
}
