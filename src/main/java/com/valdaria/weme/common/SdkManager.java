/*
 * Holds process-wide SDK state in static fields: the caller's Context and the SDK version string.
 * initialize must run first. It stores the context, throws IllegalStateException if the device API
 * level or the required manifest permissions fall short, then reads an optional XML resource that
 * can replace the built-in version. The getters only return those fields, so before initialize
 * getContext returns null and getSdkVersion returns the built-in default.
 */
package com.valdaria.weme.common;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.os.Build;

import com.valdaria.weme.WmLog;
import com.valdaria.weme.util.AndroidManifestUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * WeMe SDK 설정 클래스
 *
 */
public final class SdkManager {

    private static final String OS_NAME = "android";
    private static final String DEFAULT_SDK_VERSION = "1.2.6";

    private static final String TAG = "SdkManager";

    /**
     * Starts as the default and is replaced only when loadSdkVersionFile finds a matching
     * component tag; if that tag has no version attribute, null is stored.
     */
    private static String sdkVersion = DEFAULT_SDK_VERSION;

    /**
     * Null until initialize runs; isInitialized treats any non-null value as initialized.
     */
    private static Context context;

    private SdkManager() {}

    /**
     * SDK 초기화를 위해 반드시 호출되어야 하는 메서드
     * 이 메서드가 호출되기 전에는 SDK에 정의된 다른 메서드들을 사용할 수 없다.
     *
     * @param ctx 호출 컨텍스트
     */
    public static void initialize(Context ctx) {
        // Stored before the checks because loadSdkVersionFile reads this static field rather than
        // its argument.
        context = ctx;

        checkAndroidVersion();
        checkPermissions(ctx);

        loadSdkVersionFile();
        WmLog.i(TAG, "SDK Version: " + sdkVersion);
    }

    /**
     * SdkManager가 초기화 되었는지 여부를 반환
     * @return 초기화 여부
     */
    public static boolean isInitialized() {
        return context != null;
    }

    public static String getOSName() {
        return OS_NAME;
    }

    /**
     * 현재 WeMe SDK의 버전을 반환
     * @return SDK 버전
     */
    public static String getSdkVersion() {
        return sdkVersion;
    }

    /**
     * 현재 컨텍스트를 반환
     * @return 컨텍스트
     */
    public static Context getContext() {
        return context;
    }

    /**
     * 안드로이드 버전 지원 상태를 검사한다.
     * 지원이 안 될 경우 예외를 발생한다.
     */
    private static void checkAndroidVersion() {
        // FROYO is API level 8, so on any lower level initialize throws before the permissions or
        // the version file are examined.
        int minSdkVersion = Build.VERSION_CODES.FROYO;
        WmLog.d(TAG, "checkAndroidVersion: " + minSdkVersion);

        if (Build.VERSION.SDK_INT < minSdkVersion) {
            throw new IllegalStateException("Minimum SDK version: " + minSdkVersion);
        }
    }

    private static void checkPermissions(Context context) {
        WmLog.d(TAG, "checkPermissions");

        List<String> permissions = new ArrayList<String>();
        permissions.add(android.Manifest.permission.INTERNET);
        permissions.add(android.Manifest.permission.ACCESS_WIFI_STATE);
        permissions.add(android.Manifest.permission.CHANGE_WIFI_STATE);
        permissions.add(android.Manifest.permission.ACCESS_NETWORK_STATE);

        // A single false from the helper fails the whole set, and the exception message lists all
        // four permissions.
        boolean result = AndroidManifestUtil.checkPermissions(context, permissions);
        if (!result) {
            throw new IllegalStateException("Check Permission: " + permissions);
        }
    }

    private static void loadSdkVersionFile() {
        Resources resources = context.getResources();
        // getIdentifier returns 0 when the app ships no xml resource named weme_sdk_version, and
        // then the default version is kept.
        int resId = resources.getIdentifier("weme_sdk_version", "xml", context.getPackageName());

        if (resId == 0) {
            return; // SDK 버전 파일이 없음
        }

        XmlResourceParser parser = resources.getXml(resId);
        try {
            int eventType = parser.getEventType();

            while (eventType != XmlPullParser.END_DOCUMENT) {
                // Every component tag is logged, but only one whose name equals wemeSDK, ignoring
                // case, sets the version; if several match, the last one wins.
                if (eventType == XmlPullParser.START_TAG && parser.getName().equalsIgnoreCase("component")) {
                    String name = parser.getAttributeValue(null, "name");
                    String version = parser.getAttributeValue(null, "version");

                    WmLog.d(TAG, "Version name=" + name + ", version=" + version);

                    if ("wemeSDK".equalsIgnoreCase(name)) {
                        sdkVersion = version;
                    }
                }
                eventType = parser.next();
            }
        } catch (XmlPullParserException e) {
            WmLog.e(TAG, e.toString(), e);
        } catch (IOException e) {
            WmLog.e(TAG, e.toString(), e);
        } catch (Exception e) {
            WmLog.e(TAG, e.toString(), e);
        } finally {
            if (parser != null) {
                parser.close();
            }
        }
    }

}
