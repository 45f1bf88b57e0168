package com.valdaria.weme;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.valdaria.standin.StandIns;

import org.robolectric.shadows.ShadowActivity;

import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

/**
 * Starts the stand-in servers and the SDK the way a game does, and runs the paused main looper
 * while work on pool threads waits for it.
 */
public final class TestSupport {
    /**
     * In milliseconds, which leaves room for the two-second gate refresh GateInfoTest waits for.
     */
    public static final long TIMEOUT = 20000L;

    private TestSupport() {
    }

    /** Starts the stand-ins and WmCore for the zone; returns the initialize callback's result. */
    public static WmError initialize(Context context, WmCommonTypes.WmServerZone zone) throws Exception {
        // The servers must be up before initialize makes its first request.
        StandIns.start();
        final AtomicReference<WmError> result = new AtomicReference<WmError>();
        WmCore.initialize(context, new WmConfiguration(zone, "standin", "1.0.0", "standin.domain", "GOOGLE"),
                new WmCore.WmInitializeCallback() {
                    @Override
                    public void onInitialize(WmError error) {
                        result.set(error);
                    }
                });
        // The callback is posted to the paused main looper, so it is set only while idleUntil runs
        // that looper.
        idleUntil(() -> result.get() != null);
        return result.get();
    }

    /** Runs the main looper until the condition holds; fails after TIMEOUT. */
    public static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + TIMEOUT;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            // Runs the posted main-thread tasks; the sleep gives pool threads time between passes.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // One last pass, so tasks posted along with the awaited result also run.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits (running the main looper) for the activity's next startActivityForResult; returns its intent. */
    public static Intent awaitStartedForResult(Activity activity) throws InterruptedException {
        final AtomicReference<ShadowActivity.IntentForResult> started = new AtomicReference<ShadowActivity.IntentForResult>();
        idleUntil(() -> {
            // getNextStartedActivityForResult removes the entry it returns, so the first one found
            // is kept and not polled again.
            if (started.get() == null) {
                started.set(shadowOf(activity).getNextStartedActivityForResult());
            }
            return started.get() != null;
        });
        return started.get().intent;
    }
}
