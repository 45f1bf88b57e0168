package com.valdaria.weme.util;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

/**
 * 다른 스레드가 unlock 할 때까지 lock() 에서 기다리게 하는 일회용 잠금. 결과는 setData 로 전달한다.
 */
public final class MutexLock {
    /**
     * With a count of one, the first unlock releases every waiter and later unlocks do nothing.
     */
    private final CountDownLatch latch = new CountDownLatch(1);
    private final Map<String, Object> data = new HashMap<String, Object>();

    private MutexLock() {
    }

    public static MutexLock createLock() {
        return new MutexLock();
    }

    /**
     * unlock 이 호출될 때까지 기다린다. 이미 unlock 되었으면 바로 반환한다.
     */
    public void lock() {
        // lock() returns only after unlock, so every path must reach unlock or the waiter blocks
        // for good.
        while (true) {
            try {
                latch.await();
                return;
            } catch (InterruptedException e) {
                // keep waiting: the result comes only through unlock
            }
        }
    }

    public void unlock() {
        latch.countDown();
    }

    /**
     * @return 아직 unlock 되지 않았으면 true
     */
    public boolean isLock() {
        return latch.getCount() > 0;
    }

    /**
     * Data set before unlock is visible to the thread returning from lock, since countDown
     * happens-before await returns.
     */
    public synchronized void setData(String key, Object value) {
        data.put(key, value);
    }

    public synchronized Object getData(String key) {
        return data.get(key);
    }
}
