/*
 * Keeps the most recent gate info in memory and refreshes it on a timer. loadGateInfo returns the
 * cached info while it is marked valid; otherwise it starts WmGate.requestGateInfo and blocks on a
 * MutexLock until the callback has stored its result. A successful reply is checked for its game,
 * game domain and client sections, cached, and announced to listeners on the UI thread. Each
 * reply, successful or not, schedules RefreshTimerTask, which marks the cache invalid and loads
 * again while auto refresh is on.
 */
package com.valdaria.weme.gate;

import android.content.Context;

import com.valdaria.weme.WmConfiguration;
import com.valdaria.weme.WmCore;
import com.valdaria.weme.WmError;
import com.valdaria.weme.WmLog;
import com.valdaria.weme.common.ResponseData;
import com.valdaria.weme.common.UiThreadManager;
import com.valdaria.weme.gate.info.WmGateInfo;
import com.valdaria.weme.util.MutexLock;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public final class GateInfoManager {

    private static final String TAG = "GateInfoManager";

    /**
     * Monitor shared by loadGateInfo and RefreshTimerTask; Java monitors are reentrant, so the
     * task can call loadGateInfo while holding it.
     */
    private final Object lock = new Object();
    private final Context context;
    private final WmConfiguration config;
    private final List<WmCore.WmGateInfoUpdateListener> listenerList = new ArrayList<>();
    private Timer refreshTimer;

    // cache
    private WmGateInfo cachedGateInfo;
    /**
     * Set to true by every loadGateInfo call, so stopAutoRefresh only lasts until the next load.
     */
    private boolean autoRefresh = false;
    /**
     * False until the first valid reply and again after each timer expiry; cachedGateInfo itself
     * is kept, so getGateInfo can still return the old info.
     */
    private boolean cachedDataValid = false;

    public GateInfoManager(Context context, WmConfiguration config) {
        this.context = context;
        this.config = config;
    }

    /**
     * 현재 GateInfo를 바로 반환하는 메소드
     * @return GateInfo (없으면 null)
     */
    public WmGateInfo getGateInfo() {
        return cachedGateInfo;
    }

    public ResponseData loadGateInfo() {
        synchronized (lock) {
            autoRefresh = true;

            if (cachedDataValid) {
                return new ResponseData(WmError.getSuccessResult(WmGate.WM_ERR_DOMAIN_GATE), cachedGateInfo);
            }
            else {
                final MutexLock mutexLock = MutexLock.createLock();
                WmGate.requestGateInfo(context, config.getServerZone(),
                        config.getGameCode(), config.getGameVersion(),
                        config.getDomain(), config.getMarketCode(),
                        new WmGate.WmRequestGateInfoCB() {
                            @Override
                            public void onGateInfoReceived(WmError result, WmGateInfo gateInfo) {
                                if (result.isSuccess()) {

                                    // 데이터 정합성 오류를 체크한다.
                                    if (gateInfo.getGame() == null
                                            || gateInfo.getGameDomain() == null
                                            || gateInfo.getClient() == null) {
                                        WmLog.e(TAG, "GATE Info is invalid: " + gateInfo);
                                        result = WmError.getResult(WmGate.WM_ERR_DOMAIN_GATE, 268435469);
                                    }
                                    else {
                                        cachedGateInfo = gateInfo;
                                        cachedDataValid = true;

                                        notifyUpdateEvent(gateInfo);
                                    }
                                }

                                // The result reaches the waiting thread through the MutexLock
                                // under the key result, which is read back after lock() returns.
                                mutexLock.setData("result", result);

                                // Scheduled after failures too; then cachedGateInfo may be null or
                                // stale, and setRefreshTimer falls back to 60 seconds.
                                setRefreshTimer();
                                mutexLock.unlock();
                            }
                        });

                mutexLock.lock();

                WmError result = (WmError) mutexLock.getData("result");

                // On failure this pairs the error with whatever info was cached earlier, which is
                // null if no load has ever succeeded.
                return new ResponseData(result, cachedGateInfo);
            }
        }
    }

    /**
     * The pending timer still fires once and clears cachedDataValid, so the next loadGateInfo goes
     * to the server.
     */
    public void stopAutoRefresh() {
        autoRefresh = false;
    }

    public void addGateInfoUpdateListener(WmCore.WmGateInfoUpdateListener listener) {
        synchronized (listenerList) {
            listenerList.add(listener);
        }
    }

    public void removeGateInfoUpdateListener(WmCore.WmGateInfoUpdateListener listener) {
        synchronized (listenerList) {
            listenerList.remove(listener);
        }
    }

    /**
     * Gate Info를 파싱하여 서비스 가능한 상황인지 체크한다.
     *
     * @param gateInfo Gate Info
     * @return WmError
     */
    public static WmError checkPlayable(WmGateInfo gateInfo) {
        WmError result;

        // Checks run in order and the first match wins, so maintenance is reported even when the
        // client status also requires an upgrade; getClient is assumed non-null, which
        // loadGateInfo ensures for the infos it caches.
        if (gateInfo == null) {
            result = WmError.getResult(WmGate.WM_ERR_DOMAIN_GATE, 268435469);
        }
        else if (gateInfo.getMaintenance() != null) {
            result = WmError.getResult(WmGate.WM_ERR_DOMAIN_GATE, 268435465);
        }
        else if (gateInfo.getClient().getStatus() == WmGateTypes.WmGateServiceStatus.WM_GATE_SERVICE_UPGRADE_ESSENTIAL) {
            result = WmError.getResult(WmGate.WM_ERR_DOMAIN_GATE, 268435464);
        }
        else if (gateInfo.getClient().getStatus() == WmGateTypes.WmGateServiceStatus.WM_GATE_SERVICE_FINISHED) {
            result = WmError.getResult(WmGate.WM_ERR_DOMAIN_GATE, 268435467);
        }
        else {
            result = WmError.getSuccessResult(WmGate.WM_ERR_DOMAIN_GATE);
        }

        return result;
    }

    private void notifyUpdateEvent(final WmGateInfo updatedGateInfo) {
        synchronized (listenerList) {
            // The listener monitor is held only while posting one runnable per listener; the
            // callbacks run later on the UI thread, so a listener removed after posting may still
            // be called once.
            for (final WmCore.WmGateInfoUpdateListener listener: listenerList) {
                UiThreadManager.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        listener.onGateInfoUpdated(updatedGateInfo);
                    }
                });
            }
        }
    }

    private void setRefreshTimer() {
        int timerSecond = 60;
        try {
            // A null cache, a missing game domain, a non-String value or a non-numeric string all
            // leave the 60-second default.
            String lifeTime = (String) cachedGateInfo.getGameDomain().getObject("lifeTime");
            WmLog.d(TAG, "Get lifetime from Gate: " + lifeTime);
            timerSecond = lifeTime != null ? Integer.parseInt(lifeTime) : 60;
            WmLog.d(TAG, "Set lifetime: " + timerSecond);
        }
        catch(Exception e) {
            WmLog.e(TAG, e.toString() + " in setRefreshTimer");
        }

        // Example: lifeTime "300" gives 300 * 1000 = 300000 ms; with no lifeTime the task fires
        // after 60000 ms.
        long timeout = timerSecond * 1000;

        // Each reply replaces the previous timer, so at most one refresh is pending at a time.
        if (refreshTimer != null) {
            refreshTimer.cancel();
        }

        refreshTimer = new Timer();
        TimerTask refreshTimerTask = new RefreshTimerTask();
        refreshTimer.schedule(refreshTimerTask, timeout);
    }

    /**
     * Runs once on the timer's own thread, holding lock so it cannot interleave with a caller
     * inside loadGateInfo.
     */
    private class RefreshTimerTask extends TimerTask {
        // the timer that runs this task: setRefreshTimer creates it just before the task
        private final Timer timer = refreshTimer;

        @Override
        public void run() {
            synchronized (lock) {
                cachedDataValid = false;

                if (autoRefresh) {
                    // This reload blocks the timer thread until the reply arrives, and its
                    // callback schedules the next timer.
                    loadGateInfo();
                } else {
                    // nothing more to schedule: ends the timer's thread; the next load sets a new one
                    timer.cancel();
                }
            }
        }
    }

}
