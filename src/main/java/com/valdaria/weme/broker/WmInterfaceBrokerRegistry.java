package com.valdaria.weme.broker;

import android.app.Activity;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 인터페이스 브로커가 URI 별로 호출할 핸들러를 등록한다. 같은 URI 를 다시 등록하면 나중 핸들러로 바뀐다.
 */
public final class WmInterfaceBrokerRegistry {

    /**
     * Registration may happen from any thread, but ConcurrentHashMap rejects null keys and values:
     * registering a null uri or handler throws NullPointerException. get(null) throws too, which
     * is why the broker rejects a null uri before any lookup.
     */
    private static final Map<String, WmInterfaceBrokerSyncHandler> syncHandlers = new ConcurrentHashMap<String, WmInterfaceBrokerSyncHandler>();
    private static final Map<String, WmInterfaceBrokerAsyncHandler> asyncHandlers = new ConcurrentHashMap<String, WmInterfaceBrokerAsyncHandler>();

    /**
     * 동기 인터페이스 핸들러. 응답 문자열을 바로 반환한다.
     */
    public interface WmInterfaceBrokerSyncHandler {
        String handle(Activity activity, String uri, Map<String, Object> params);
    }

    /**
     * 비동기 인터페이스 핸들러. 응답 문자열은 callback 으로 전달한다.
     */
    public interface WmInterfaceBrokerAsyncHandler {
        void handle(Activity activity, String uri, String requestId, Map<String, Object> params, WmInterfaceBroker.WmInterfaceBrokerCallback callback);
    }

    private WmInterfaceBrokerRegistry() {
    }

    public static void registerSyncInterface(String uri, WmInterfaceBrokerSyncHandler handler) {
        syncHandlers.put(uri, handler);
    }

    public static void registerAsyncInterface(String uri, WmInterfaceBrokerAsyncHandler handler) {
        asyncHandlers.put(uri, handler);
    }

    /**
     * Package-private, so only the broker looks handlers up.
     */
    static WmInterfaceBrokerSyncHandler getSyncHandler(String uri) {
        return syncHandlers.get(uri);
    }

    static WmInterfaceBrokerAsyncHandler getAsyncHandler(String uri) {
        return asyncHandlers.get(uri);
    }
}
