/*
 * Routes JSON requests to handlers looked up by uri in WmInterfaceBrokerRegistry. Both entry
 * points parse the string and reject a missing or empty uri with invalid parameter (268435458) and
 * an unregistered uri with not supported (268435459). Otherwise they hand the params map to the
 * handler, which builds the response string itself: the sync path returns that string, and the
 * async path passes the callback on to the handler.
 */
package com.valdaria.weme.broker;

import android.app.Activity;

import com.valdaria.weme.WmError;
import com.valdaria.weme.WmLog;
import com.valdaria.weme.util.JSONUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * JSON 요청 {"uri", "requestId", "params"} 을 등록된 핸들러에 전달하고 JSON 응답을 돌려준다.
 */
public final class WmInterfaceBroker {
    private static final String TAG = "WmInterfaceBroker";
    private static final String DOMAIN = "WmInterfaceBroker";

    /**
     * 비동기 요청의 응답 콜백
     */
    public interface WmInterfaceBrokerCallback {
        void onResponse(String resultString);
    }

    private WmInterfaceBroker() {
    }

    /**
     * 동기 인터페이스를 호출하고 응답 문자열을 반환한다.
     */
    public static String requestSync(Activity activity, String requestString) {
        WmLog.d(TAG, "requestSync: " + requestString);

        Map<String, Object> request = JSONUtil.jsonStringToMap(requestString);
        String uri = getUri(request);
        if (uri == null) {
            return InterfaceBrokerUtil.makeResponseJSONString(uri, null, WmError.getResult(DOMAIN, 268435458));
        }

        WmInterfaceBrokerRegistry.WmInterfaceBrokerSyncHandler handler = WmInterfaceBrokerRegistry.getSyncHandler(uri);
        if (handler == null) {
            return InterfaceBrokerUtil.makeResponseJSONString(uri, null, WmError.getResult(DOMAIN, 268435459));
        }
        return handler.handle(activity, uri, getParams(request));
    }

    /**
     * 비동기 인터페이스를 호출한다. 응답은 callback 으로 한 번 전달된다.
     */
    public static void requestAsync(Activity activity, String requestString, WmInterfaceBrokerCallback callback) {
        WmLog.d(TAG, "requestAsync: " + requestString);

        Map<String, Object> request = JSONUtil.jsonStringToMap(requestString);
        String uri = getUri(request);
        Object requestIdValue = request != null ? request.get("requestId") : null;
        // Turned into a string whatever its JSON type, so a numeric id 7 becomes "7" and the
        // response echoes it as text.
        String requestId = requestIdValue != null ? requestIdValue.toString() : null;
        if (uri == null) {
            // Error responses are delivered on the calling thread before this method returns.
            callback.onResponse(InterfaceBrokerUtil.makeResponseJSONString(uri, requestId, WmError.getResult(DOMAIN, 268435458)));
            return;
        }

        WmInterfaceBrokerRegistry.WmInterfaceBrokerAsyncHandler handler = WmInterfaceBrokerRegistry.getAsyncHandler(uri);
        if (handler == null) {
            callback.onResponse(InterfaceBrokerUtil.makeResponseJSONString(uri, requestId, WmError.getResult(DOMAIN, 268435459)));
            return;
        }
        handler.handle(activity, uri, requestId, getParams(request), callback);
    }

    private static String getUri(Map<String, Object> request) {
        Object uri = request != null ? request.get("uri") : null;
        // Only a non-empty string counts; a numeric uri, an empty string or a null request all
        // give null.
        return uri instanceof String && ((String) uri).length() > 0 ? (String) uri : null;
    }

    /**
     * params 가 없으면 빈 Map 을 전달한다.
     */
    @SuppressWarnings("unchecked")
    private static Map<String, Object> getParams(Map<String, Object> request) {
        // request is non-null here, because both callers reach this only after getUri has returned
        // a uri.
        Object params = request.get("params");
        return params instanceof Map ? (Map<String, Object>) params : new HashMap<String, Object>();
    }
}
