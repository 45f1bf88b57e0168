package com.valdaria.weme.common;

import android.os.Handler;
import android.os.Looper;

/**
 * 작업을 메인(UI) 스레드에서 실행한다. 호출 스레드와 상관없이 항상 나중에 실행되도록 post 한다.
 */
public final class UiThreadManager {
    private UiThreadManager() {
    }

    public static void runOnUiThread(Runnable runnable) {
        // The main looper is used, so this can be called from pool threads that have no looper of
        // their own.
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
