package com.valdaria.weme;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.valdaria.weme.common.ThreadPoolManager;
import com.valdaria.weme.common.UiThreadManager;
import com.valdaria.weme.platformview.AgreementWebViewDialog;
import com.valdaria.weme.platformview.PlatformViewActivity;
import com.valdaria.weme.platformview.PlatformWebViewDialog;
import com.valdaria.weme.util.AndroidManifestUtil;
import com.valdaria.weme.util.MutexLock;
import com.valdaria.weme.util.PreferenceUtil;

import java.util.Map;

/**
 * weme에서 제공하는 platform view를 노출시킬 수 있도록 하는 클래스.
 *
 */
public class WmPlatformView {
    /**
     * Must stay different from WmOAuth.REQUEST_CODE (12844) so each onActivityResult picks only
     * its own results.
     */
    public static final int REQUEST_CODE = 12895;

    /**
     * Platform View의 타입 지정 플래그. Main과 Event Type 2가지로 구성되어 있다.
     *
     */
    public enum WmPlatformViewType {
        /**
         *  MAIN
         */
        WM_PLATFORM_VIEW_MAIN,
        /**
         * EVENT
         */
        WM_PLATFORM_VIEW_EVENT
    }

    /**
     * WebView호출에 응답을 전달받을 callback.
     *
     */
    public interface WmWebViewCallback {
        /**
         * 개별 WebView 호출에 대한 응답 콜백
         *
         * @param result WebView 호출의 성공 또는 실패 처리 시, 해당 result에 대한 결과 정보.
         */
        void onResponse(WmError result);
    }

    /**
     * 약관 동의 여부에 대한 응답을 전달받을 callback.
     *
     */
    public interface WmAgreementCallback {
        /**
         * 약관 동의 WebView 호출에 대한 응답 콜백
         *
         * @param optionAgree  동의 여부
         * @param result 처리 결과
         * @see WmError
         */
        void onResponse(boolean optionAgree, WmError result);
    }

    private WmPlatformView() {
    }

    /**
     * 약관 동의 여부를 받기 위한 webview생성에 사용하는 API.
     *
     * @param activity              Activity
     * @param callback              결과를 반환받을 콜백 함수
     * @see WmAgreementCallback
     * @see WmError
     */
    public static void showAgreementView(Activity activity, WmAgreementCallback callback) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The dialog is built but show() is not called here; display and the callback
                // follow from the dialog itself.
                new AgreementWebViewDialog(activity, false, callback);
            }
        });
    }

    /**
     * 약관 동의 여부를 받기 위한 webview생성에 사용하는 API. 화면 방향이 있으면 PlatformViewActivity 로 표시하며,
     * 결과는 onActivityResult 를 통해 전달된다.
     *
     * @param activity              Activity
     * @param displayOrientation    화면 방향, null 이면 Dialog 로 표시
     * @param callback              결과를 반환받을 콜백 함수
     */
    public static void showAgreementView(final Activity activity, WmOAuth.WmOAuthDisplayOrientation displayOrientation,
                                         final WmAgreementCallback callback) {
        if (displayOrientation == null) {
            showAgreementView(activity, callback);
            return;
        }
        if (!AndroidManifestUtil.checkActivity(activity, PlatformViewActivity.class.getName())) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    callback.onResponse(false, WmError.getResult(DOMAIN, 268435459, PlatformViewActivity.class.getName() + " is not defined in AndroidManifest.xml"));
                }
            });
            return;
        }

        final Bundle extras = new Bundle();
        extras.putInt(PlatformViewActivity.Keys.COMMON_ORIENTATION, WmOAuth.getActivityOrientation(displayOrientation));
        extras.putString(PlatformViewActivity.Keys.COMMON_TYPE, PlatformViewActivity.Keys.AGREEMENT);

        // As in WmOAuth: blocks a pool thread until onActivityResult releases the lock.
        ThreadPoolManager.run(new Runnable() {
            @Override
            public void run() {
                MutexLock newLock = MutexLock.createLock();
                synchronized (WmPlatformView.class) {
                    if (platformLock != null && platformLock.isLock()) {
                        platformLock.setData(RESULT_KEY, WmError.getResult(DOMAIN, -1));
                        platformLock.unlock();
                    }
                    platformLock = newLock;
                }

                Intent intent = new Intent(activity, PlatformViewActivity.class);
                intent.putExtras(extras);
                activity.startActivityForResult(intent, REQUEST_CODE);

                newLock.lock();

                final WmError result = (WmError) newLock.getData(RESULT_KEY);
                final boolean agreement = Boolean.TRUE.equals(newLock.getData(AGREEMENT_KEY));
                synchronized (WmPlatformView.class) {
                    if (platformLock == newLock) {
                        platformLock = null;
                    }
                }

                UiThreadManager.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        callback.onResponse(agreement, result);
                    }
                });
            }
        });
    }

    /**
     * 서버를 거치지 않고 이용 확인/거부 여부(Agreement)를 담고 있는 변수 값을 반환한다.
     *
     * @return              기존에 저장되어 있던, "이용 완료/거부" 여부  <br>
     *                      true : 이용 완료 <br>
     *                      false : 이용 거부 <br>
     */
    public static boolean checkAgreement() {

        // Shares the "Agreement" key with setAgreement in the "WmPlatform" preferences; a change
        // must be made in both.
        final String PREF_KEY = "Agreement";

        // Reads the preference twice, once for the log and once for the return; both calls go to
        // the same store.
        WmLog.d(TAG, "get " + PREF_KEY + " " + PreferenceUtil.getBoolean(WmCore.getInstance().getContext(), PREF_NAME, PREF_KEY));
        return PreferenceUtil.getBoolean(WmCore.getInstance().getContext(), PREF_NAME, PREF_KEY);
    }

    /**
     * 이용자 동의/거부 여부인 Agreement 변수값을 로컬(Shared Preference)에 저장한다.
     *
     * @param value           동의/거부 여부 <br>
     *                        true : 이용 완료 <br>
     *                        false : 이용 거부 <br>
     */
    public static void setAgreement(boolean value) {
        final String PREF_KEY = "Agreement";

        WmLog.d(TAG, "set " + PREF_KEY + " " + value);
        PreferenceUtil.setBoolean(WmCore.getInstance().getContext(), PREF_NAME, PREF_KEY, value);
    }

    /**
     * weme platform webview에서 이용약관만 제공하기 위한 webview생성에 사용하는 API.
     *
     * @param activity              Activity
     * @param callback              결과를 반환받을 콜백 함수
     * @see WmWebViewCallback
     * @see WmError
     */
    public static void showTermsView(final Activity activity, final WmWebViewCallback callback) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // "Terms" picks the terms page; view type, URL and extra parameters are null
                // because this page does not use them.
                new PlatformWebViewDialog(activity, PlatformWebViewDialog.WmPlatformViewDialogType.TERMS, true, null, null, null, callback);
            }
        });
    }

    /**
     * 타입 별로 platform webview를 생성하여 상세 페이지를 제공하기 위한 API.
     *
     * @param activity              Activity
     * @param viewType              Platform View의 타입 지정 플래그. Main과 Event Type
     * @param additionalParameters  Platform View 호출 시 추가적으로 전달할 Parameter
     * @param callback              결과를 반환받을 콜백 함수
     * @see WmWebViewCallback
     * @see WmPlatformViewType
     * @see WmError
     */
    public static void showPlatformView(final Activity activity, final WmPlatformViewType viewType, final Map<String, String> additionalParameters,
                                        final WmWebViewCallback callback) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The viewType chooses which platform page opens; the URL is null because the page
                // is derived from the type.
                new PlatformWebViewDialog(activity, PlatformWebViewDialog.WmPlatformViewDialogType.PLATFORM, true, viewType, null, additionalParameters, callback);
            }
        });
    }

    /**
     * URL 문자열을 입력받아 해당 URL로 접속 가능한 webview를 생성하는 API.
     *
     * @param activity              Activity
     * @param url                   platform webview 오픈시 접속을 위한 URL 문자열.
     * @param callback              결과를 반환받을 콜백 함수
     * @see WmWebViewCallback
     * @see WmError
     */
    public static void showPlatformView(final Activity activity, final String url, final WmWebViewCallback callback) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The caller's URL is passed as is, with no view type or parameters.
                new PlatformWebViewDialog(activity, PlatformWebViewDialog.WmPlatformViewDialogType.CUSTOM, true, null, url, null, callback);
            }
        });
    }

    /**
     * Webview Activity를 활용하기 위해서 호출해야 하는 함수로, Activity Life Cycle의 onActivityResult 함수를 연결하기 위하여 사용.
     *
     * @param requestCode  the integer request code originally supplied to
     *                     startActivityForResult(), allowing you to identify who this
     *                     result came from.
     * @param resultCode   the integer result code returned by the child activity
     *                     through its setResult().
     * @param data         an Intent, which can return result data to the caller
     *                     (various data can be attached to Intent "extras").
     * @see Activity
     */
    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
        WmLog.d(TAG, "onActivityResult: " + requestCode + " : " + resultCode + " : " + data);
        // Same pattern as WmOAuth: the result is stored before unlock so the waiter reads it right
        // after release.
        synchronized (WmPlatformView.class) {
            if (REQUEST_CODE == requestCode) {
                if (platformLock == null) {
                    WmLog.d(DOMAIN, "loginLock is null");
                } else {
                    WmError result = WmError.getResult(DOMAIN, resultCode);
                    platformLock.setData(RESULT_KEY, result);
                    // The agreement flag is set only on success and defaults to false when the
                    // extra is missing.
                    if (result.isSuccess()) {
                        boolean value = data.getBooleanExtra(AGREEMENT_KEY, false);
                        platformLock.setData(AGREEMENT_KEY, value);
                    }

                    platformLock.unlock();
                }
            }
        }
    }

    private static final String TAG = "WmPlatformView";
    private static final String DOMAIN = "WmPlatformView";
    private static final String RESULT_KEY = "Result";
    private static final String AGREEMENT_KEY = "Agreement";
    private static final String PREF_NAME = "WmPlatform";
    private static MutexLock platformLock;
}
