package com.valdaria.weme;

import com.valdaria.weme.common.ResponseData;
import com.valdaria.weme.common.ThreadPoolManager;
import com.valdaria.weme.common.UiThreadManager;
import com.valdaria.weme.service.PushService;

/**
 * Push 수신 동의를 처리하는 클래스.
 *
 */
public class WmPushService {
    /**
     * Push 수신 동의를 처리한 결과를 반환하는 콜백.
     *
     */
    public interface WmRequestAllowPushMessageCallback {
        /**
         * Push 수신 동의를 처리한 결과를 반환하는 콜백.
         *
         * @param result 처리 결과 정보 및 실패 시, 에러 정보.
         */
        void onResponseAllowPushMessage(WmError result);
    }

    private WmPushService() {
    }

    /**
     * The network call runs on a pool thread; a null callback means the result is dropped, and a
     * given callback is called on the UI thread.
     */
    public static void requestAllowPushMessage(final boolean allow, final WmRequestAllowPushMessageCallback callback) {
        ThreadPoolManager.run(new Runnable() {
            @Override
            public void run() {
                final ResponseData responseData = PushService.setAllowPush(allow);
                if (callback != null) {
                    UiThreadManager.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            callback.onResponseAllowPushMessage(responseData.getResult());
                        }
                    });
                }
            }
        });
    }

    /**
     * Returns the value from PushService directly, without a network call on this thread.
     */
    public static boolean isAllowPushMessage() {
        return PushService.isAllowPush();
    }
}
