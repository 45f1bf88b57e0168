/*
 * Robolectric tests for the SDK core. They check that initialize reports success and passes gate
 * info to listeners, that SdkManager reads its version resource and rejects a manifest missing a
 * permission, and that WmSystem derives the device key from the MAC address and the Android ID.
 * These classes keep static state across calls, so the tests reset a field with reflection or set
 * values through Robolectric shadows before the call under test.
 */
package com.valdaria.weme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.wifi.WifiManager;
import android.provider.Settings;

import org.robolectric.RuntimeEnvironment;

import com.valdaria.standin.StandIns;
import com.valdaria.weme.common.SdkManager;
import com.valdaria.weme.gate.info.WmGateInfo;

import java.lang.reflect.Field;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WmCoreTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void initializeLoadsGateInfoAndTellsListeners() throws Exception {
        StandIns.start();
        final AtomicReference<WmError> result = new AtomicReference<WmError>();
        final List<WmGateInfo> updates = new ArrayList<WmGateInfo>();
        WmCore.initialize(app, new WmConfiguration(WmCommonTypes.WmServerZone.WM_SERVER_ZONE_KR_REAL, "game1", "1.0", "domain1",
                "GOOGLE"), new WmCore.WmInitializeCallback() {
            @Override
            public void onInitialize(WmError error) {
                result.set(error);
            }
        });
        // The listener is added after initialize returns. The callbacks only run while idleUntil
        // drives the main looper, so registering here still catches the first update.
        WmCore.getInstance().addGateInfoUpdateListener(new WmCore.WmGateInfoUpdateListener() {
            @Override
            public void onGateInfoUpdated(WmGateInfo gateInfo) {
                updates.add(gateInfo);
            }
        });
        // Waits for both the initialize callback and the listener, since the test does not fix
        // their order.
        TestSupport.idleUntil(() -> result.get() != null && !updates.isEmpty());

        assertTrue(result.get().toString(), result.get().isSuccess());
        // assertSame: the listener receives the very object the core keeps as its gate info.
        assertSame(WmCore.getInstance().getGateInfo(), updates.get(0));
        // The game id comes from the gate data, while the game code is checked against the "game1"
        // given in the configuration.
        assertEquals("1001", WmCore.getInstance().getGameId());
        assertEquals("game1", WmCore.getInstance().getGateInfo().getGameDomain().getGameCode());
    }

    @Test
    public void sdkManagerReadsVersionResourceAndChecksPermissions() throws Exception {
        // sdkVersion is static; setting it to a marker first proves that initialize reads the
        // version again rather than keeping an earlier value.
        Field version = SdkManager.class.getDeclaredField("sdkVersion");
        version.setAccessible(true);
        version.set(null, "unread");
        SdkManager.initialize(app);
        assertEquals("1.2.6", SdkManager.getSdkVersion());

        // Replacing the requested permissions with INTERNET alone makes the manifest check fail.
        // The second initialize must then throw IllegalStateException with a message starting
        // "Check Permission".
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).requestedPermissions =
                new String[] {android.Manifest.permission.INTERNET};
        try {
            SdkManager.initialize(app);
            fail("a missing permission must fail the check");
        } catch (IllegalStateException expected) {
            assertTrue(expected.getMessage().startsWith("Check Permission"));
        }
    }

    @Test
    public void deviceKeyIsSha1OfMacAndAndroidIdAndValuesAreKept() throws Exception {
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        // An empty MAC address yields an empty key, checked before any Android ID is set.
        assertEquals("empty MAC address gives no key", "", setMacAndGetKey(wifi, ""));

        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
        String key = setMacAndGetKey(wifi, "00:11:22:33:44:55");
        // The expected key is SHA-1 of the MAC followed by the Android ID in UTF-8, as hex from
        // BigInteger, which drops leading zeros. A digest starting with byte 0x0a gives text
        // starting with "a", so the key length can be below 40.
        byte[] sha1 = MessageDigest.getInstance("SHA-1").digest("00:11:22:33:44:55a1b2c3".getBytes("UTF-8"));
        assertEquals(new BigInteger(1, sha1).toString(16), key);

        // Once a key has been made, changing the reported MAC leaves the key unchanged, because
        // the first MAC read is kept.
        assertEquals("MAC address is cached", key, setMacAndGetKey(wifi, "66:77:88:99:aa:bb"));
        // generateUUID must give the same value on repeated calls for the same app.
        assertEquals(WmSystem.generateUUID(app), WmSystem.generateUUID(app));
    }

    private String setMacAndGetKey(WifiManager wifi, String mac) {
        // Sets the MAC that the shadowed WifiInfo reports, then reads the resulting key.
        shadowOf(wifi.getConnectionInfo()).setMacAddress(mac);
        return WmSystem.getDeviceKey(app);
    }
}
