/*
 * Registers the device for push through GCM, sends the token to the server, and keeps a
 * process-wide flag for whether notifications are allowed. initialize must run first so that the
 * static context is set. register gets the sender id from gate info, obtains a registration id
 * from GCMPushManager and sends it through TonicService, then takes the server's notifyYn answer
 * as the allow flag. setAllowPush sends a new choice and stores it only when the server accepts
 * it.
 */
package com.valdaria.weme.service;

import android.content.Context;
import android.text.TextUtils;

import com.valdaria.weme.WmCore;
import com.valdaria.weme.WmLog;
import com.valdaria.weme.WmSystem;
import com.valdaria.weme.common.ResponseData;
import com.valdaria.weme.common.SdkManager;
import com.valdaria.weme.push.GCMPushManager;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.simple.JSONObject;

/**
 * This class provides PUSH registrations.
 */
public final class PushService {
    private static final String TAG = "PushService";

    private static final String SCHEME = "push";
    private static final String VERSION = "1.1";
    private static Context context;

    /**
     * Starts false and changes only after a successful register or allow response.
     */
    private static boolean allowPush = false;

    private PushService() {
    }

    public static void initialize(Context c) {
        context = c;
    }

    public static void register() {
        String senderId = WmCore.getInstance().getGateInfo().getCommon().getPushSenderId();
        WmLog.i(TAG, "register: " + senderId);

        // Without a sender id or a registration id, registration stops and allowPush keeps its
        // current value.
        if (TextUtils.isEmpty(senderId)) {
            WmLog.e(TAG, "sender id is not defined in Admin");
        } else {
            String regId = GCMPushManager.register(context, senderId);
            if (TextUtils.isEmpty(regId)) {
                WmLog.w(TAG, "GCM Push Register Failed");
            } else {
                ResponseData response = registerDeviceToken(regId);
                if (response.getResult().isSuccess()) {
                    // The response body is a JSON object; "Y" in any case enables push, and any
                    // other value, including a missing one, disables it.
                    String notification = (String) ((JSONObject) response.getResponse()).get("notifyYn");
                    if ("Y".equalsIgnoreCase(notification)) {
                        allowPush = true;
                    } else {
                        allowPush = false;
                    }
                }
            }
        }
    }

    private static void unregister() {
        WmLog.i(TAG, "unregister");
        GCMPushManager.unregister(context);
    }

    private static String getRegistrationId() {
        String regId = GCMPushManager.getRegistrationId(context);
        WmLog.d(TAG, "getRegistrationId: " + regId);
        return regId;
    }

    @SuppressWarnings("unchecked")
    private static ResponseData registerDeviceToken(String deviceToken) {
        // LinkedHashMap keeps these fields in insertion order when the body is serialised.
        Map<String, Object> jsonBody = new LinkedHashMap<String, Object>();
        jsonBody.put("playerKey", WmCore.getInstance().getPlayerKey());
        jsonBody.put("gameId", WmCore.getInstance().getGameId());
        jsonBody.put("gameVer", WmCore.getInstance().getConfiguration().getGameVersion());
        jsonBody.put("os", SdkManager.getOSName());
        jsonBody.put("osVer", WmSystem.getOSVersion());
        jsonBody.put("deviceToken", deviceToken);

        return TonicService.requestWeme(SCHEME, VERSION, "register", jsonBody);
    }

    @SuppressWarnings("unchecked")
    public static ResponseData setAllowPush(boolean allow) {
        WmLog.i(TAG, "setAllowPush: " + allow);
        // The server receives "Y" or "N" rather than a boolean.
        String notification = allow ? "Y" : "N";
        Map<String, Object> jsonBody = new LinkedHashMap<String, Object>();
        jsonBody.put("playerKey", WmCore.getInstance().getPlayerKey());
        jsonBody.put("gameId", WmCore.getInstance().getGameId());
        jsonBody.put("notification", notification);

        ResponseData response = TonicService.requestWeme(SCHEME, VERSION, "allow", jsonBody);
        if (response.getResult().isSuccess()) {
            allowPush = allow;
        }
        return response;
    }

    public static boolean isAllowPush() {
        return allowPush;
    }

}
