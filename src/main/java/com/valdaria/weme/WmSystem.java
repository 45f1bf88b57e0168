package com.valdaria.weme;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.text.TextUtils;

import com.valdaria.weme.util.AppUtil;
import com.valdaria.weme.util.NetworkUtil;
import com.valdaria.weme.util.PreferenceUtil;
import com.valdaria.weme.util.VersionUtil;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.UUID;

/**
 * Utility 모듈.
 *
 */
public final class WmSystem {
    private WmSystem() {
    }

    /**
     * OS 버전 정보를 Major/Minor/Patch로 나누지 않고 반환한다.
     *
     * @return OS 버전 정보
     */
    public static String getOSVersion() {
        String version = VersionUtil.getOSVersion();

        WmLog.d(TAG, "getOSVersion: " + version);
        return version;
    }

    /**
     * OS 버전의 Major version 만을 반환한다.
     *
     * @return OS 버전의 Major-Version
     */
    public static String getOSMajorVersion() {
        return VersionUtil.getOSMajorVersion();
    }

    /**
     * mac address를 획득한다. 획득하지 못하면 wifi를 켜고 100ms 간격으로 최대 5번 시도하며, 켰던 wifi는 다시 끈다.
     *
     * @param context Context
     * @return MAC Address, 실패 시 빈 문자열
     */
    public static String getMacAddressWithRetry(Context context) {
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        boolean wifiEnable = false;

        try {
            String macAddress = "";
            // Five tries with 100 ms sleeps; the cached value from getMacAddress returns at once
            // without touching wifi.
            for (int i = 1; i <= 5; i++) {
                macAddress = getMacAddress(context);
                if (!TextUtils.isEmpty(macAddress)) {
                    return macAddress;
                }
                // Wifi is turned on at most once, and only when it was off, so the finally block
                // turns off only wifi that this method turned on.
                if (!wifiManager.isWifiEnabled()) {
                    wifiManager.setWifiEnabled(true);
                    wifiEnable = true;
                }
                try {
                    Thread.sleep(100);
                } catch (InterruptedException ie) {
                }
            }
        } finally {
            if (wifiEnable) {
                wifiManager.setWifiEnabled(false);
            }
        }

        return "";
    }

    /**
     * mac address를 반환한다. 처음 획득한 값은 Local(Shared Preference)에 저장하여 재사용한다.
     *
     * @param context Context
     * @return MAC Address
     */
    public static String getMacAddress(Context context) {
        String macAddress = PreferenceUtil.getString(context, PREF_NAME, KEY_MAC_ADDRESS);
        // Only null means "not cached"; an empty result is not stored, so later calls ask
        // NetworkUtil again.
        if (null == macAddress) {
            macAddress = NetworkUtil.getMacAddress(context);
            if (!TextUtils.isEmpty(macAddress)) {
                PreferenceUtil.setString(context, PREF_NAME, KEY_MAC_ADDRESS, macAddress);
            }
        }

        WmLog.d(TAG, "getMacAddress: " + macAddress);
        return macAddress;
    }

    /**
     * AndroidId 정보를 획득한다.
     *
     * @param context Context
     * @return AndroidId(SSAID)
     */
    public static String getAndroidId(Context context) {
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        WmLog.d(TAG, "getAndroidId: " + androidId);
        return androidId;
    }

    /**
     * Device key 정보를 획득한다. <br>
     * SHA-1 해시 알고리즘을 이용 MacAddress값과 AndroidId값을 이용하여 Hash 값을 생성하여 return 한다. <br>
     * return type은 String.
     *
     * @param context Context
     * @return device key
     */
    public static String getDeviceKey(Context context) {
        String macAddress = getMacAddressWithRetry(context);
        WmLog.d(TAG, "macAddress: " + macAddress);

        String deviceKey;

        // Without a MAC address no key is built; the empty string signals failure to the caller.
        if (TextUtils.isEmpty(macAddress)) {
            WmLog.e(TAG, "Failed to get Mac Address in getDeviceKey");
            return "";
        }
        String androidId = getAndroidId(context);
        WmLog.d(TAG, "androidId: " + androidId);
        // A null ANDROID_ID becomes empty, so the key depends on the MAC address alone.
        if (null == androidId) {
            androidId = "";
        }

        try {
            String text = macAddress + androidId;
            MessageDigest md = MessageDigest.getInstance("SHA-1");
            byte[] sha1hash = md.digest(text.getBytes("UTF-8"));
            // The signum 1 keeps the value positive, but leading zero nibbles are dropped, so the
            // hex key can be shorter than 40 characters; for example, a hash starting with 0x0a
            // gives a string starting with "a".
            deviceKey = new BigInteger(1, sha1hash).toString(16);
            deviceKey = deviceKey.toLowerCase();

            WmLog.d(TAG, "getDeviceKey: " + deviceKey);
        } catch (Exception e) {
            WmLog.e(TAG, "Failed to generate device key", e);
            deviceKey = "";
        }


        return deviceKey;
    }

    /**
     * UUID를 생성하여 Local(Shared Preference)에 저장한다.
     *
     * @param context Context
     * @return uuid
     */
    public static String generateUUID(Context context) {
        String uuid = PreferenceUtil.getString(context, PREF_NAME, KEY_UUID);
        // The UUID is made once and then reused from preferences, so it stays the same until app
        // data is cleared.
        if (null == uuid) {
            uuid = UUID.randomUUID().toString();
            PreferenceUtil.setString(context, PREF_NAME, KEY_UUID, uuid);
        }

        WmLog.d(TAG, "generateUUID: " + uuid);
        return uuid;
    }

    /**
     * 포그라운드에서의 어플의 실행여부를 체크한다.
     *
     * @param context Context
     * @return Foreground에서 App 실행 여부
     */
    public static boolean isAppForeground(Context context) {
        boolean result = AppUtil.isAppForeground(context);
        WmLog.d(TAG, "isAppForeground: " + result);
        return result;
    }

    private static final String TAG = "WmSystem";

    private static final String KEY_MAC_ADDRESS = "MAC_ADDRESS";
    private static final String KEY_UUID = "UUID";

    private static final String PREF_NAME = "WmSystem";
}
