/*
 * Registers the device with Google Cloud Messaging and keeps the returned registration id in a
 * preference store named GCMPushManager. register stores and returns the id, or returns null on
 * any exception. unregister clears the stored id, and getRegistrationId reads it back without
 * network access.
 */
package com.valdaria.weme.push;

import android.content.Context;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.valdaria.weme.WmLog;
import com.valdaria.weme.util.PreferenceUtil;

/**
 * GCM 등록. 받은 registration id 는 Local(Shared Preference)에 보관한다.
 */
public final class GCMPushManager {
    private static final String TAG = "GCMPushManager";

    private static final String PREF_NAME = "GCMPushManager";
    private static final String KEY_REGISTRATION_ID = "REGISTRATION_ID";

    private GCMPushManager() {
    }

    /**
     * 네트워크를 사용하므로 작업 스레드에서 호출한다.
     *
     * @return registration id, 실패 시 null
     */
    public static String register(Context context, String senderId) {
        try {
            String regId = GoogleCloudMessaging.getInstance(context).register(senderId);
            // Stored only after register returns, so a failed call leaves any earlier id in place.
            PreferenceUtil.setString(context, PREF_NAME, KEY_REGISTRATION_ID, regId);
            WmLog.d(TAG, "register: " + regId);
            return regId;
        } catch (Exception e) {
            WmLog.e(TAG, "register: " + e.toString(), e);
            return null;
        }
    }

    public static void unregister(Context context) {
        try {
            GoogleCloudMessaging.getInstance(context).unregister();
            // Cleared only if unregister did not throw; after a failure the stored id remains.
            PreferenceUtil.setString(context, PREF_NAME, KEY_REGISTRATION_ID, null);
        } catch (Exception e) {
            WmLog.e(TAG, "unregister: " + e.toString(), e);
        }
    }

    /**
     * @return 보관된 registration id, 없으면 null
     */
    public static String getRegistrationId(Context context) {
        return PreferenceUtil.getString(context, PREF_NAME, KEY_REGISTRATION_ID);
    }
}
