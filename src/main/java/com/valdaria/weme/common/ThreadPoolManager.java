/*
 * Runs each submitted task on one shared cached thread pool that adds threads as needed and is
 * never shut down.
 */
package com.valdaria.weme.common;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * SDK 가 공유하는 작업 스레드 풀.
 */
public final class ThreadPoolManager {
    private static final ExecutorService pool = Executors.newCachedThreadPool();

    private ThreadPoolManager() {
    }

    public static void run(Runnable runnable) {
        pool.execute(runnable);
    }
}
