/*
 * Fetches gate configuration for a game by building a GET URL from the server zone and query
 * parameters, sending it through HttpManager, and parsing the JSON string body into a map that
 * WmGateInfo wraps. Every outcome is returned as a ResponseData tagged with the gate error domain,
 * and only the successful parse carries a WmGateInfo. The package-level status converter is shared
 * with WmGateGameDomain, which uses it to map its serviceStatus string.
 */
package com.valdaria.weme.gate.info;

import android.content.Context;

import com.valdaria.weme.WmCommonTypes;
import com.valdaria.weme.WmError;
import com.valdaria.weme.WmLog;
import com.valdaria.weme.WmSystem;
import com.valdaria.weme.common.HttpManager;
import com.valdaria.weme.common.ResponseData;
import com.valdaria.weme.gate.WmGate;
import com.valdaria.weme.gate.WmGateTypes;
import com.valdaria.weme.util.JSONUtil;
import com.valdaria.weme.util.StringUtil;

import java.util.LinkedHashMap;
import java.util.Map;

public final class GateService {
    private static final String TAG = "GateService";

    /**
     * Gate Server에서 게이트 정보를 가져오는 함수
     *
     * @param context - 사용중인 Android Context 객체
     * @param zone - Gate Server 주소를 가진 서버 zone 객체
     * @param gameCode - 게임 코드
     * @param gameVersion - 게임 버전
     * @param domain - 도메인
     * @param marketCode - 마켓 코드
     * @return 처리 결과와 WmGateInfo
     * @see com.valdaria.weme.gate.info.WmGateInfo
     */

    public static ResponseData requestGateInfo(
            Context context,
            WmCommonTypes.WmServerZone zone, String gameCode, String gameVersion, String domain, String marketCode) {
        WmLog.d(TAG, "requestGateInfo");

        // The port and path are appended directly to the zone URL, so that URL is expected to end
        // at the host name.
        String gateServerUrl = zone.getServerUrl() + ":8080/weme_lnc/service.json";

        // Gate Server 주소와 파라미터 정의
        Map<String, String> params = new LinkedHashMap<String, String>();
        // A LinkedHashMap keeps insertion order, so the query string lists game, version, domain,
        // market and deviceKey in that order.
        params.put("game", gameCode);
        params.put("version", gameVersion);
        params.put("domain", domain);
        params.put("market", marketCode);
        params.put("deviceKey", WmSystem.getDeviceKey(context));

        String requestUrl = StringUtil.makeRequestUrl(gateServerUrl, params);

        // Gate Server에 서버 요청
        HttpManager.HttpResponseData responseData = HttpManager.requestGET(context, requestUrl, null, HttpManager.HttpResponseType.STRING);

        // Gate Server 요청 결과
        WmLog.i(TAG, "HttpResponse: " + responseData);

        ResponseData result;
        // A missing response and an unsuccessful response share one error code, while an
        // unparseable body gets a different code, so callers can tell transport failures from
        // content failures.
        if (responseData == null) {
            result = new ResponseData(WmError.getResult(WmGate.WM_ERR_DOMAIN_GATE, 268435462));
        } else {
            if (responseData.isSuccess()) {
                // The content is a String because the request above asked for the STRING response
                // type.
                String jsonString = (String) responseData.getContent();

                Map<String, Object> gateInfoMap = JSONUtil.jsonStringToMap(jsonString);
                WmLog.d(TAG, "gateInfoMap: " + gateInfoMap);

                if (gateInfoMap != null) {
                    // WmGateInfo splits the map into its client, common, domain, game,
                    // game_domain, maintenance and notice parts.
                    WmGateInfo gateInfo = new WmGateInfo(gateInfoMap);
                    result = new ResponseData(WmError.getSuccessResult(WmGate.WM_ERR_DOMAIN_GATE), gateInfo);
                } else {
                    result = new ResponseData(WmError.getResult(WmGate.WM_ERR_DOMAIN_GATE, 268435463));
                }
            } else {
                result = new ResponseData(WmError.getResult(WmGate.WM_ERR_DOMAIN_GATE, 268435462));
            }
        }
        return result;
    }

    static WmGateTypes.WmGateServiceStatus convertStringToServiceStatus(String status) {
        WmGateTypes.WmGateServiceStatus result;

        // The literal is the receiver of equalsIgnoreCase, so a null status falls through to
        // UNKNOWN instead of throwing, and case is ignored, so "prepare" matches "Prepare".
        if ("service".equalsIgnoreCase(status)) {
            result = WmGateTypes.WmGateServiceStatus.WM_GATE_SERVICE_SERVICE;
        } else if ("Prepare".equalsIgnoreCase(status)) {
            result = WmGateTypes.WmGateServiceStatus.WM_GATE_SERVICE_PREPARE;
        } else if ("finish".equalsIgnoreCase(status)) {
            result = WmGateTypes.WmGateServiceStatus.WM_GATE_SERVICE_FINISHED;
        } else if ("test".equalsIgnoreCase(status)) {
            result = WmGateTypes.WmGateServiceStatus.WM_GATE_SERVICE_TEST;
        } else if ("upgraderecommend".equalsIgnoreCase(status)) {
            result = WmGateTypes.WmGateServiceStatus.WM_GATE_SERVICE_UPGRADE_RECOMMEND;
        } else if ("upgradeneed".equalsIgnoreCase(status)) {
            // The server string "upgradeneed" maps to the UPGRADE_ESSENTIAL value, and "finish"
            // above maps to FINISHED.
            result = WmGateTypes.WmGateServiceStatus.WM_GATE_SERVICE_UPGRADE_ESSENTIAL;
        } else {
            result = WmGateTypes.WmGateServiceStatus.WM_GATE_SERVICE_UNKNOWN;
        }
        
        return result;
    }

}
