/*
 * Requests gate info from the server for a game and delivers the outcome through a callback.
 * requestGateInfo first validates its arguments in a fixed order and reports the first bad one as
 * an error. Only when all are present does it run GateService.requestGateInfo on the thread pool.
 * Every outcome, whether a validation error, the service's result or an exception, is handed to
 * the callback through UiThreadManager.runOnUiThread.
 */
package com.valdaria.weme.gate;

import android.content.Context;
import android.text.TextUtils;

import com.valdaria.weme.WmCommonTypes;
import com.valdaria.weme.WmError;
import com.valdaria.weme.WmLog;
import com.valdaria.weme.common.ResponseData;
import com.valdaria.weme.common.ThreadPoolManager;
import com.valdaria.weme.common.UiThreadManager;
import com.valdaria.weme.gate.info.GateService;
import com.valdaria.weme.gate.info.WmGateInfo;

/**
 * Gate 서비스
 * <br>Gate 서버와의 interaction 수행
 *
 */
public final class WmGate {

    private static final String TAG = "WmGate";

    /**
     * Error domain passed to every WmError built here and in GateInfoManager.
     */
    public static final String WM_ERR_DOMAIN_GATE = "WmGate";

    private WmGate() {}

    /**
     * Receives the result and, on success, the parsed gate info; for validation failures and
     * exceptions the info is null.
     */
    public interface WmRequestGateInfoCB {
        void onGateInfoReceived(WmError result, WmGateInfo gateInfo);
    }

    /**
     * Gate 정보 요청 API
     *
     * @param context 호출 컨텍스트
     * @param zone 서비스 할 WeMe 영역
     * @param gameCode 게임 코드
     * @param gameVersion 게임 버전
     * @param domain 게임 도메인
     * @param marketCode 마켓 코드
     * @param callback 게임 정보 요청 결과 콜백 함수
     */
    public static void requestGateInfo(final Context context, final WmCommonTypes.WmServerZone zone,
                                       final String gameCode, final String gameVersion,
                                       final String domain, final String marketCode,
                                       final WmRequestGateInfoCB callback) {
        WmLog.i(TAG, "requestGateInfo: " + context + "," + zone + "," + gameCode + "," + gameVersion + "," + domain + ","
                + marketCode);

        // The checks stop at the first failure, so only one problem is reported per call; each
        // uses the same code 268435458 and differs only in the message.
        if (context == null) {
            // With a null callback, a failed validation is dropped silently and no request is
            // made.
            if (callback != null) {
                UiThreadManager.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        callback.onGateInfoReceived(WmError.getResult(WM_ERR_DOMAIN_GATE,
                                268435458, "context is null"), null);
                    }
                });
            }
        }
        else if (zone == null) {
            if (callback != null) {
                UiThreadManager.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        callback.onGateInfoReceived(WmError.getResult(WM_ERR_DOMAIN_GATE,
                                268435458, "server zone is null"), null);
                    }
                });
            }
        }
        else if (TextUtils.isEmpty(gameCode)) {
            if (callback != null) {
                UiThreadManager.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        callback.onGateInfoReceived(WmError.getResult(WM_ERR_DOMAIN_GATE,
                                268435458, "gameCode is null"), null);
                    }
                });
            }
        }
        else if (TextUtils.isEmpty(gameVersion)) {
            if (callback != null) {
                UiThreadManager.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        callback.onGateInfoReceived(WmError.getResult(WM_ERR_DOMAIN_GATE,
                                268435458, "gameVersion is null"), null);
                    }
                });
            }
        }
        else if (TextUtils.isEmpty(domain)) {
            if (callback != null) {
                UiThreadManager.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        callback.onGateInfoReceived(WmError.getResult(WM_ERR_DOMAIN_GATE,
                                268435458, "domain is null"), null);
                    }
                });
            }
        }
        else if (TextUtils.isEmpty(marketCode)) {
            if (callback != null) {
                UiThreadManager.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        callback.onGateInfoReceived(WmError.getResult(WM_ERR_DOMAIN_GATE,
                                268435458, "marketCode is null"), null);
                    }
                });
            }
        }
        else {
            // The server call runs off the calling thread, so requestGateInfo returns before any
            // result is known.
            ThreadPoolManager.run(new Runnable() {
                @Override
                public void run() {
                    try {
                        final ResponseData responseData = GateService.requestGateInfo(context, zone,
                                gameCode, gameVersion, domain, marketCode);

                        // With a null callback the request is still sent, but its result is
                        // discarded.
                        if (callback != null) {
                            UiThreadManager.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // The result and the response, cast to WmGateInfo, are passed
                                    // through as the service produced them.
                                    callback.onGateInfoReceived(responseData.getResult(),
                                            (WmGateInfo) responseData.getResponse());
                                }
                            });
                        }
                    }
                    catch (final Exception e) {
                        WmLog.e(TAG, e.toString(), e);

                        if (callback != null) {
                            UiThreadManager.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    callback.onGateInfoReceived(WmError.getResult(WM_ERR_DOMAIN_GATE, -1, e.toString()), null);
                                }
                            });
                        }
                    }
                }
            });
        }
    }

}
