/*
 * Reports the Wi-Fi MAC address and whether an active network is connected, reading system
 * services from the context. Each step checks for a null service or info object, so the methods
 * answer null or false instead of throwing.
 */
package com.valdaria.weme.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

/**
 * 네트워크 상태 유틸리티.
 */
public final class NetworkUtil {
    private NetworkUtil() {
    }

    /**
     * @return Wifi MAC 주소, 얻지 못하면 null
     */
    public static String getMacAddress(Context context) {
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiManager != null ? wifiManager.getConnectionInfo() : null;
        return wifiInfo != null ? wifiInfo.getMacAddress() : null;
    }

    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = manager != null ? manager.getActiveNetworkInfo() : null;
        // No active network gives a null info; a network that is present but not yet connected
        // also gives false.
        return networkInfo != null && networkInfo.isConnected();
    }
}
