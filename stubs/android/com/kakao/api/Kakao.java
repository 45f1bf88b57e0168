/*
 * Stand-in for the Kakao sign-in SDK's com.kakao.api.Kakao (no registry here serves that SDK),
 * written from what the Unity bridge calls. Login starts the KakaoTalk app for a result; the result
 * carries the tokens and the account (user, friends) that signed in, and the other calls answer
 * from that account. The status and error codes are this stand-in's own.
 */
package com.kakao.api;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Kakao {
    private static final String TAG = "Kakao";

    /** Action of the intent that asks the KakaoTalk app to sign in. */
    public static final String ACTION_LOGIN = "com.kakao.api.action.LOGIN";
    /** Extras of the KakaoTalk app's result: the two tokens, and the account as JSON text
     * ({"user": {...}, "app_friends_info": [...], "friends_info": [...]}). */
    public static final String EXTRA_ACCESS_TOKEN = "access_token";
    public static final String EXTRA_REFRESH_TOKEN = "refresh_token";
    public static final String EXTRA_ACCOUNT = "account";

    private static final int REQUEST_CODE_LOGIN = 0x4B41;

    private static final int ERROR_NOT_AUTHORIZED = -401;
    private static final int ERROR_UNKNOWN_FRIEND = -404;
    private static final int ERROR_LOGIN = -500;

    public enum LogLevel {
        Release
    }

    public interface KakaoTokenListener {
        void onSetTokens(String accessToken, String refreshToken);
    }

    private final String clientId;
    private final String clientSecret;
    private final String redirectUri;
    private KakaoTokenListener tokenListener;
    private String accessToken;
    private String refreshToken;
    private JSONObject account;

    public Kakao(Context context, String clientId, String clientSecret, String redirectUri) {
        this.clientId = clientId;
        this.clientSecret = clientSecret;
        this.redirectUri = redirectUri;
    }

    /** The stand-in writes no log of its own, so the level changes nothing. */
    public void setLogLevel(LogLevel logLevel) {
    }

    public void setTokenListener(KakaoTokenListener tokenListener) {
        this.tokenListener = tokenListener;
    }

    public void setTokens(String accessToken, String refreshToken) {
        this.accessToken = accessToken;
        this.refreshToken = refreshToken;
        if (tokenListener != null) {
            tokenListener.onSetTokens(accessToken, refreshToken);
        }
    }

    public boolean hasTokens() {
        return !TextUtils.isEmpty(accessToken) && !TextUtils.isEmpty(refreshToken);
    }

    /** Asks the KakaoTalk app to sign in; its answer comes back through onActivityResult. */
    public void login(Activity activity, KakaoResponseHandler handler) {
        handler.onStart();
        Intent intent = new Intent(ACTION_LOGIN);
        intent.putExtra("client_id", clientId);
        intent.putExtra("client_secret", clientSecret);
        intent.putExtra("redirect_uri", redirectUri);
        activity.startActivityForResult(intent, REQUEST_CODE_LOGIN);
    }

    /** Takes the KakaoTalk app's answer to login; results of other requests are left alone. */
    public void onActivityResult(int requestCode, int resultCode, Intent data, Activity activity, KakaoResponseHandler handler) {
        if (requestCode != REQUEST_CODE_LOGIN) {
            return;
        }
        String access = data != null ? data.getStringExtra(EXTRA_ACCESS_TOKEN) : null;
        String refresh = data != null ? data.getStringExtra(EXTRA_REFRESH_TOKEN) : null;
        if (resultCode != Activity.RESULT_OK) {
            error(handler, 401, ERROR_LOGIN, "login cancelled");
            return;
        }
        if (TextUtils.isEmpty(access) || TextUtils.isEmpty(refresh)) {
            error(handler, 401, ERROR_LOGIN, "no tokens in the KakaoTalk answer");
            return;
        }
        try {
            String accountText = data.getStringExtra(EXTRA_ACCOUNT);
            account = new JSONObject(accountText != null ? accountText : "{}");
        } catch (JSONException e) {
            error(handler, 400, ERROR_LOGIN, "unreadable account: " + e.getMessage());
            return;
        }
        setTokens(access, refresh);
        handler.onComplete(200, 0, new JSONObject());
    }

    public void logout(KakaoResponseHandler handler) {
        account = null;
        setTokens(null, null);
        handler.onComplete(200, 0, new JSONObject());
    }

    public void unregister(KakaoResponseHandler handler) {
        if (!checkAuthorized(handler)) {
            return;
        }
        account = null;
        setTokens(null, null);
        handler.onComplete(200, 0, new JSONObject());
    }

    public void localUser(KakaoResponseHandler handler) {
        if (!checkAuthorized(handler)) {
            return;
        }
        JSONObject user = account.optJSONObject("user");
        handler.onComplete(200, 0, copy(user != null ? user : new JSONObject()));
    }

    public void friends(KakaoResponseHandler handler) {
        if (!checkAuthorized(handler)) {
            return;
        }
        JSONObject friends = new JSONObject();
        try {
            // a list the account does not have is left out of the answer
            friends.put("app_friends_info", account.optJSONArray("app_friends_info"));
            friends.put("friends_info", account.optJSONArray("friends_info"));
        } catch (JSONException e) {
            // both names are valid
        }
        handler.onComplete(200, 0, copy(friends));
    }

    /**
     * Sends text to a friend of the signed-in account. The flag is passed through by the bridge
     * (always false); the stand-in does not read it.
     */
    public void sendMessage(Activity activity, KakaoResponseHandler handler, String friendId, boolean flag, String text,
            ArrayList<Map<String, String>> executeParams) {
        if (!checkAuthorized(handler)) {
            return;
        }
        if (!isFriend(friendList("app_friends_info"), friendId) && !isFriend(friendList("friends_info"), friendId)) {
            error(handler, 404, ERROR_UNKNOWN_FRIEND, "unknown friend: " + friendId);
            return;
        }
        Log.i(TAG, "message to " + friendId + ": " + text + " " + executeParams);
        handler.onComplete(200, 0, new JSONObject());
    }

    private boolean checkAuthorized(KakaoResponseHandler handler) {
        if (hasTokens() && account != null) {
            return true;
        }
        error(handler, 401, ERROR_NOT_AUTHORIZED, "not authorized");
        return false;
    }

    private JSONArray friendList(String key) {
        JSONArray list = account.optJSONArray(key);
        return list != null ? list : new JSONArray();
    }

    private static boolean isFriend(JSONArray list, String friendId) {
        for (int i = 0; i < list.length(); i++) {
            JSONObject friend = list.optJSONObject(i);
            if (friend != null && friend.optString("user_id").equals(friendId)) {
                return true;
            }
        }
        return false;
    }

    /** Answers a copy: callers change the answer in place. */
    private static JSONObject copy(JSONObject json) {
        try {
            return new JSONObject(json.toString());
        } catch (JSONException e) {
            return new JSONObject();
        }
    }

    private static void error(KakaoResponseHandler handler, int status, int kakaoCode, String message) {
        JSONObject result = new JSONObject();
        try {
            result.put("message", message);
        } catch (JSONException e) {
            // "message" is a valid name
        }
        handler.onError(status, kakaoCode, result);
    }
}
