package com.valdaria.weme;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.text.TextUtils;

import com.valdaria.weme.auth.weme.WemeAuthService;
import com.valdaria.weme.common.ThreadPoolManager;
import com.valdaria.weme.common.UiThreadManager;
import com.valdaria.weme.oauth.FacebookLoginDialog;
import com.valdaria.weme.oauth.GooglePlusLoginDialog;
import com.valdaria.weme.oauth.LoginActivity;
import com.valdaria.weme.oauth.NaverLoginDialog;
import com.valdaria.weme.oauth.TwitterLoginDialog;
import com.valdaria.weme.oauth.WemeLoginDialog;
import com.valdaria.weme.util.AndroidManifestUtil;
import com.valdaria.weme.util.MutexLock;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 각 인증의 액세스 토큰을 획득하는 클래스.
 *
 */
public final class WmOAuth {
    /**
     * WmOAuth 에서 사용하는 startActivityForResult 의 Request Code.
     */
    public static final int REQUEST_CODE = 12844;

    /**
     * WmOAuth 로그인 화면 방향
     *
     */
    public enum WmOAuthDisplayOrientation {
        /**
         * 인증 화면의 방향을 세로 모드로 변경
         */
        WM_OAUTH_DISPLAY_ORIENTATION_PORTRAIT,
        /**
         * 인증 화면의 방향을 가로 모드로 변경
         */
        WM_OAUTH_DISPLAY_ORIENTATION_LANDSCAPE
    }

    /**
     * 인증로그인 결과를 반환받을 콜백 함수 정의.
     *
     */
    public interface WmOAuthLoginCallback {
        /**
         * 로그인 결과를 처리하는 콜백 함수
         *
         * @param result 에러 정보. 새 로그인 요청으로 이전 로그인이 취소된 경우 에러 코드는 -1
         * @param authData 인증 정보
         */
        void onLogin(WmError result, WmAuthData authData);
    }

    private WmOAuth() {
    }

    /**
     * Facebook 로그인을 수행한다.
     *
     * @param activity   Activity
     * @param appId      Facebook에서 발급받은 Application ID
     * @param redirectUri Redirect URI
     * @param permissions Permission 목록
     * @param callback   로그인 결과를 반환받을 콜백 함수
     */
    public static void loginFacebook(final Activity activity, final String appId, final String redirectUri, final List<String> permissions,
                                     final WmOAuthLoginCallback callback) {
        WmLog.d(TAG, "loginFacebook: " + appId + " : " + redirectUri + " : " + permissions);
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new FacebookLoginDialog(activity, appId, redirectUri, permissions, callback).show();
            }
        });
    }

    /**
     * Facebook 로그인을 수행한다.
     *
     * @param activity   Activity
     * @param displayOrientation 로그인 화면 방향
     * @param appId      Facebook에서 발급받은 Application ID
     * @param redirectUri Redirect URI
     * @param permissions Permission 목록
     * @param callback   로그인 결과를 반환받을 콜백 함수
     */
    public static void loginFacebook(Activity activity, WmOAuthDisplayOrientation displayOrientation, String appId, String redirectUri,
                                     List<String> permissions, final WmOAuthLoginCallback callback) {
        WmLog.d(TAG, "loginFacebook: " + displayOrientation + " : " + appId + " : " + redirectUri + " : " + permissions);
        // A null orientation falls back to the dialog flow; any non-null value goes through
        // LoginActivity, whose result must be fed back via onActivityResult.
        if (displayOrientation == null) {
            loginFacebook(activity, appId, redirectUri, permissions, callback);
        } else {
            // Without LoginActivity declared in the manifest, startActivityForResult would fail,
            // so the callback gets error 268435459 with a null authData and no activity starts.
            if (!AndroidManifestUtil.checkActivity(activity, LoginActivity.class.getName())) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        callback.onLogin(WmError.getResult(DOMAIN, 268435459, LoginActivity.class.getName()+" is not defined in AndroidManifest.xml"), null);
                    }
                });
                return;
            }

            Bundle extras = new Bundle();
            extras.putInt(KEY_ACTIVITY_ORIENTATION, getActivityOrientation(displayOrientation));
            extras.putString("AuthProvider", "facebook");
            extras.putString("AppId", appId);
            extras.putString("RedirectUri", redirectUri);
            // Copying into an ArrayList is needed because a Bundle only stores ArrayList of
            // strings; a null permissions list throws NullPointerException here.
            ArrayList<String> permissionList = new ArrayList<String>(permissions);
            extras.putStringArrayList("Permissions", permissionList);

            // startLoginActivity returns at once; the callback runs later on the UI thread once
            // onActivityResult releases the lock.
            startLoginActivity(activity, extras, callback);
        }
    }

    /**
     * Twitter 로그인을 수행한다.
     *
     * @param activity     Activity
     * @param consumerKey    Twitter에서 발급받은 Consumer key
     * @param consumerSecret Twitter에서 발급받은 Consumer secret
     * @param callbackUrl    Callback URL
     * @param callback     로그인 결과를 반환받을 콜백 함수
     */
    public static void loginTwitter(final Activity activity, final String consumerKey, final String consumerSecret, final String callbackUrl,
                                    final WmOAuthLoginCallback callback) {
        WmLog.d(TAG, "loginTwitter: " + consumerKey + " : " + callbackUrl);
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new TwitterLoginDialog(activity, consumerKey, consumerSecret, callbackUrl, callback).show();
            }
        });
    }

    /**
     * Twitter 로그인을 수행한다.
     *
     * @param activity   Activity
     * @param displayOrientation 로그인 화면 방향
     * @param consumerKey    Twitter에서 발급받은 Consumer key
     * @param consumerSecret Twitter에서 발급받은 Consumer secret
     * @param callbackUrl    Callback URL
     * @param callback   로그인 결과를 반환받을 콜백 함수
     */
    public static void loginTwitter(Activity activity, WmOAuthDisplayOrientation displayOrientation, String consumerKey,
                                    String consumerSecret, String callbackUrl, final WmOAuthLoginCallback callback) {
        WmLog.d(TAG, "loginTwitter: " + displayOrientation + " : " + consumerKey + " : " + callbackUrl);
        if (displayOrientation == null) {
            loginTwitter(activity, consumerKey, consumerSecret, callbackUrl, callback);
        } else {
            if (!AndroidManifestUtil.checkActivity(activity, LoginActivity.class.getName())) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        callback.onLogin(WmError.getResult(DOMAIN, 268435459, LoginActivity.class.getName()+" is not defined in AndroidManifest.xml"), null);
                    }
                });
                return;
            }

            Bundle extras = new Bundle();
            extras.putInt(KEY_ACTIVITY_ORIENTATION, getActivityOrientation(displayOrientation));
            extras.putString("AuthProvider", "twitter");
            extras.putString("ConsumerKey", consumerKey);
            extras.putString("ConsumerSecret", consumerSecret);
            extras.putString("CallbackUrl", callbackUrl);

            startLoginActivity(activity, extras, callback);
        }
    }

    /**
     * Weme 로그인을 수행한다.
     *
     * @param activity     Activity
     * @param clientId    weme에서 정의한 인증 시스템과 1:1로 매핑 되는 인증 그룹 id
     * @param clientSecret Secret key값
     * @param callback     로그인 결과를 반환받을 콜백 함수
     */
    public static void loginWeme(final Activity activity, final String clientId, final String clientSecret,
                                 final WmOAuthLoginCallback callback) {
        WmLog.d(TAG, "loginWeme: " + clientId);
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The server URL is read inside the UI runnable, so it reflects its value when the
                // runnable runs, not when loginWeme was called.
                String authServerUrl = WemeAuthService.getWemeAuthServerUrl();
                // An empty or null server URL reports error 268435459 with no message and shows no
                // dialog.
                if (TextUtils.isEmpty(authServerUrl)) {
                    callback.onLogin(WmError.getResult(DOMAIN, 268435459), null);
                } else {
                    new WemeLoginDialog(activity, authServerUrl, clientId, clientSecret, callback).show();
                }
            }
        });
    }

    /**
     * Weme 로그인을 수행한다.
     *
     * @param activity   Activity
     * @param displayOrientation 로그인 화면 방향
     * @param clientId    weme에서 정의한 인증 시스템과 1:1로 매핑 되는 인증 그룹 id
     * @param clientSecret Secret key값
     * @param callback   로그인 결과를 반환받을 콜백 함수
     */
    public static void loginWeme(Activity activity, WmOAuthDisplayOrientation displayOrientation, String clientId,
                                 String clientSecret, final WmOAuthLoginCallback callback) {
        WmLog.d(TAG, "loginWeme: " + displayOrientation + " : " + clientId);
        if (displayOrientation == null) {
            loginWeme(activity, clientId, clientSecret, callback);
        } else {
            if (!AndroidManifestUtil.checkActivity(activity, LoginActivity.class.getName())) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        callback.onLogin(WmError.getResult(DOMAIN, 268435459, LoginActivity.class.getName()+" is not defined in AndroidManifest.xml"), null);
                    }
                });
                return;
            }

            Bundle extras = new Bundle();
            extras.putInt(KEY_ACTIVITY_ORIENTATION, getActivityOrientation(displayOrientation));
            extras.putString("AuthProvider", "weme");
            extras.putString("ClientId", clientId);
            extras.putString("ClientSecret", clientSecret);

            startLoginActivity(activity, extras, callback);
        }
    }

    /**
     * Naver 로그인을 수행한다.
     *
     * @param activity     Activity
     * @param clientId    네이버에서 발급받은 Client ID
     * @param clientSecret 네이버에서 발급받은 Client Secret
     * @param redirectUri  Redirect URL
     * @param callback     로그인 결과를 반환받을 콜백 함수
     */
    public static void loginNaver(final Activity activity, final String clientId, final String clientSecret, final String redirectUri,
                                  final WmOAuthLoginCallback callback) {
        WmLog.d(TAG, "loginNaver: " + clientId + " : " + redirectUri);
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new NaverLoginDialog(activity, clientId, clientSecret, redirectUri, callback).show();
            }
        });
    }

    /**
     * Naver 로그인을 수행한다.
     *
     * @param activity   Activity
     * @param displayOrientation 로그인 화면 방향
     * @param clientId    네이버에서 발급받은 Client ID
     * @param clientSecret 네이버에서 발급받은 Client Secret
     * @param redirectUri  Redirect URL
     * @param callback   로그인 결과를 반환받을 콜백 함수
     */
    public static void loginNaver(Activity activity, WmOAuthDisplayOrientation displayOrientation, String clientId,
                                  String clientSecret, String redirectUri, final WmOAuthLoginCallback callback) {
        WmLog.d(TAG, "loginNaver: " + displayOrientation + " : " + clientId + " : " + redirectUri);
        if (displayOrientation == null) {
            loginNaver(activity, clientId, clientSecret, redirectUri, callback);
        } else {
            if (!AndroidManifestUtil.checkActivity(activity, LoginActivity.class.getName())) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        callback.onLogin(WmError.getResult(DOMAIN, 268435459, LoginActivity.class.getName()+" is not defined in AndroidManifest.xml"), null);
                    }
                });
                return;
            }

            Bundle extras = new Bundle();
            extras.putInt(KEY_ACTIVITY_ORIENTATION, getActivityOrientation(displayOrientation));
            extras.putString("AuthProvider", "naver");
            extras.putString("ClientId", clientId);
            extras.putString("ClientSecret", clientSecret);
            extras.putString("RedirectUri", redirectUri);

            startLoginActivity(activity, extras, callback);
        }
    }

    /**
     * Google 로그인을 수행한다.
     *
     * @param activity     Activity
     * @param clientId    구글에서 발급받은 Web Client ID
     * @param clientSecret 구글에서 발급받은 Web Client Secret
     * @param scopes       Scope 목록
     * @param callback     로그인 결과를 반환받을 콜백 함수
     */
    public static void loginGoogle(final Activity activity, final String clientId, final String clientSecret, final List<String> scopes,
                                   final WmOAuthLoginCallback callback) {
        WmLog.d(TAG, "loginGooglePlus: " + clientId + " : " + scopes);
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new GooglePlusLoginDialog(activity, clientId, clientSecret, scopes, callback).show();
            }
        });
    }

    /**
     * Google 로그인을 수행한다.
     *
     * @param activity   Activity
     * @param displayOrientation 로그인 화면 방향
     * @param clientId    구글에서 발급받은 Web Client ID
     * @param clientSecret 구글에서 발급받은 Web Client Secret
     * @param scopes       Scope 목록
     * @param callback   로그인 결과를 반환받을 콜백 함수
     */
    public static void loginGoogle(Activity activity, WmOAuthDisplayOrientation displayOrientation, String clientId,
                                   String clientSecret, List<String> scopes, final WmOAuthLoginCallback callback) {
        WmLog.d(TAG, "loginGooglePlus: " + displayOrientation + " : " + clientId);
        if (displayOrientation == null) {
            loginGoogle(activity, clientId, clientSecret, scopes, callback);
        } else {
            if (!AndroidManifestUtil.checkActivity(activity, LoginActivity.class.getName())) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        callback.onLogin(WmError.getResult(DOMAIN, 268435459, LoginActivity.class.getName()+" is not defined in AndroidManifest.xml"), null);
                    }
                });
                return;
            }

            Bundle extras = new Bundle();
            extras.putInt(KEY_ACTIVITY_ORIENTATION, getActivityOrientation(displayOrientation));
            extras.putString("AuthProvider", "google");
            extras.putString("ClientId", clientId);
            extras.putString("ClientSecret", clientSecret);

            // A Bundle only stores ArrayList of strings; a null scopes list throws
            // NullPointerException before any activity starts.
            ArrayList<String> scopeList = new ArrayList<String>(scopes);
            extras.putStringArrayList("Scopes", scopeList);

            startLoginActivity(activity, extras, callback);
        }
    }

    /**
     * Activity Life Cycle 의 onActivityResult 함수를 연결하기 위한 함수로서, login 수행시 사용한 Activity 의 onActivityResult 에 연결해야 한다.
     *
     * @param requestCode  the integer request code originally supplied to
     *                     startActivityForResult(), allowing you to identify who this
     *                     result came from.
     * @param resultCode   the integer result code returned by the child activity
     *                     through its setResult().
     * @param data         an Intent, which can return result data to the caller
     *                     (various data can be attached to Intent "extras").
     */
    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
        WmLog.d(TAG, "onActivityResult: " + requestCode + " : " + resultCode + " : " + data);
        // Shares the class monitor with startLoginActivity so loginLock cannot be swapped between
        // the null check and unlock.
        synchronized (WmOAuth.class) {
            // Other request codes are ignored, so this call can sit beside handlers for other
            // codes.
            if (REQUEST_CODE == requestCode) {
                // A result arriving with no pending login, for example after the waiter has
                // already cleared loginLock, is only logged.
                if (loginLock == null) {
                    WmLog.d(TAG, "loginLock is null");
                } else {
                    // The activity result code doubles as the error code in the OAUTH domain.
                    WmError result = WmError.getResult(DOMAIN, resultCode);
                    loginLock.setData(RESULT_KEY, result);
                    // Auth data is read only on success; otherwise AUTH_DATA_KEY stays unset and
                    // the callback gets null authData.
                    if (result.isSuccess()) {
                        Serializable serializable = data.getSerializableExtra(AUTH_DATA_KEY);
                        // Assumes LoginActivity put a HashMap of strings under AUTH_DATA_KEY;
                        // another type throws ClassCastException.
                        @SuppressWarnings("unchecked") HashMap<String, String> map = (HashMap<String, String>) serializable;

                        WmAuthData authData = WmAuthData.createAuthData(map);

                        loginLock.setData(AUTH_DATA_KEY, authData);
                    }

                    // The result must be stored before unlock, because the waiting thread reads it
                    // right after lock() returns.
                    loginLock.unlock();
                }
            }
        }
    }

    /**
     * Maps PORTRAIT to 1 and LANDSCAPE to 6; null or any other value gives -1.
     */
    public static int getActivityOrientation(WmOAuthDisplayOrientation orientation) {
        int activityOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
        if (orientation == WmOAuthDisplayOrientation.WM_OAUTH_DISPLAY_ORIENTATION_PORTRAIT) {
            activityOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
        } else if (orientation == WmOAuthDisplayOrientation.WM_OAUTH_DISPLAY_ORIENTATION_LANDSCAPE) {
            activityOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;
        }

        WmLog.d(TAG, "getActivityOrientation: " + activityOrientation);
        return activityOrientation;
    }

    /**
     * Runs on a pool thread because newLock.lock() blocks until the activity result comes back.
     */
    private static void startLoginActivity(final Activity activity, final Bundle extras, final WmOAuthLoginCallback callback) {
        WmLog.d(TAG, "startLoginActivity: " + extras);
        ThreadPoolManager.run(new Runnable() {
            @Override
            public void run() {
                // Created outside the monitor so onActivityResult never sees a half-set lock; only
                // the swap is synchronized.
                MutexLock newLock = MutexLock.createLock();
                synchronized (WmOAuth.class) {
                    // a pending login is cancelled with -1 before the new one starts
                    if (loginLock != null && loginLock.isLock()) {
                        WmLog.w(TAG, "release previous lock");
                        loginLock.setData(RESULT_KEY, WmError.getResult(DOMAIN, -1));
                        loginLock.unlock();
                    }

                    // From here on, onActivityResult unlocks this lock, not the one it replaced.
                    loginLock = newLock;
                }

                Intent intent = new Intent(activity, LoginActivity.class);
                intent.putExtras(extras);
                // Called from a pool thread, not the UI thread; the result arrives through
                // WmOAuth.onActivityResult with REQUEST_CODE.
                activity.startActivityForResult(intent, REQUEST_CODE);

                // blocks until onActivityResult releases the lock
                newLock.lock();

                final WmError result = (WmError) newLock.getData(RESULT_KEY);
                final WmAuthData authData = (WmAuthData) newLock.getData(AUTH_DATA_KEY);

                // Cleared under the monitor so a late onActivityResult finds null and only logs;
                // a lock already replaced by a newer login is left to that login.
                synchronized (WmOAuth.class) {
                    if (loginLock == newLock) {
                        loginLock = null;
                    }
                }

                WmLog.d(TAG, "loginWeme> receive result: " + result);

                // The callback always runs on the UI thread, whether the result was success,
                // failure or a -1 cancel.
                UiThreadManager.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        callback.onLogin(result, authData);
                    }
                });
            }
        });
    }

    private static final String TAG = "WmOAuth";

    private static final String KEY_ACTIVITY_ORIENTATION = "Orientation";

    private static final String DOMAIN = "OAUTH";
    private static final String RESULT_KEY = "Result";
    private static final String AUTH_DATA_KEY = "AuthData";
    private static MutexLock loginLock;
}
