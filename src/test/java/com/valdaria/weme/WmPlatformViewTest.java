/*
 * Robolectric tests for WmPlatformView: the agreement, terms and platform web views, opened in a
 * dialog or in PlatformViewActivity, with results reported through two callbacks. setUp builds a
 * bare Activity and initializes the SDK for the KR beta zone before each test. A view answers when
 * its WebViewClient is asked to load the return address, or when the dialog is closed. The
 * callback then runs on the main looper, which TestSupport.idleUntil drives until result is set.
 */
package com.valdaria.weme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.webkit.WebView;

import com.valdaria.weme.auth.AuthService;
import com.valdaria.weme.platformview.PlatformViewActivity;

import java.util.Collections;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class WmPlatformViewTest {
    private Activity activity;
    /**
     * Written by the callbacks and read in the idleUntil conditions; tests reset result to null
     * before each later step.
     */
    private final AtomicReference<WmError> result = new AtomicReference<WmError>();
    private final AtomicReference<Boolean> agreed = new AtomicReference<Boolean>();

    private final WmPlatformView.WmAgreementCallback agreementCallback = new WmPlatformView.WmAgreementCallback() {
        @Override
        public void onResponse(boolean optionAgree, WmError error) {
            agreed.set(optionAgree);
            result.set(error);
        }
    };

    private final WmPlatformView.WmWebViewCallback webViewCallback = new WmPlatformView.WmWebViewCallback() {
        @Override
        public void onResponse(WmError error) {
            result.set(error);
        }
    };

    @Before
    public void setUp() throws Exception {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        assertTrue(TestSupport.initialize(activity, WmCommonTypes.WmServerZone.WM_SERVER_ZONE_KR_BETA).isSuccess());
    }

    @Test
    public void agreementDialogStoresTheAgreementAtItsReturnAddress() throws Exception {
        // Clears any stored agreement first, so the final checkAgreement shows that this dialog
        // stored it.
        WmPlatformView.setAgreement(false);
        WmPlatformView.showAgreementView(activity, agreementCallback);

        WebView webView = latestWebView("wemesdk_dialog_webview");
        assertEquals("https://m.beta-account.vendor.example/account/pfpolicy?returnurl=http://www.vendor.example/sdk/",
                shadowOf(webView).getLastLoadedUrl());
        // A URL that is not the return address is left for the WebView to load (false). A URL
        // starting with the return address, here with a query, is intercepted (true) and ends the
        // dialog with a callback.
        assertFalse(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "https://m.beta-account.vendor.example/next"));
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "http://www.vendor.example/sdk/?agree=all"));
        TestSupport.idleUntil(() -> result.get() != null);

        assertTrue(result.get().isSuccess());
        assertTrue(agreed.get());
        assertTrue(WmPlatformView.checkAgreement());
    }

    @Test
    public void unsupportedZoneAnswersNotSupported() throws Exception {
        // Initializing again with the JP real zone changes the zone for these views. Agreement and
        // terms then fail with the same error code, and optionAgree comes back false.
        assertTrue(TestSupport.initialize(activity, WmCommonTypes.WmServerZone.WM_SERVER_ZONE_JP_REAL).isSuccess());
        WmPlatformView.showAgreementView(activity, agreementCallback);
        TestSupport.idleUntil(() -> result.get() != null);
        assertEquals(268435459, result.get().getCode());
        assertFalse(agreed.get());

        result.set(null);
        WmPlatformView.showTermsView(activity, webViewCallback);
        TestSupport.idleUntil(() -> result.get() != null);
        assertEquals(268435459, result.get().getCode());
    }

    @Test
    public void agreementThroughPlatformViewActivityComesBackThroughOnActivityResult() throws Exception {
        // With an orientation argument the view is opened in PlatformViewActivity through
        // startActivityForResult; landscape maps to SCREEN_ORIENTATION_SENSOR_LANDSCAPE in the
        // "Orientation" extra.
        WmPlatformView.showAgreementView(activity, WmOAuth.WmOAuthDisplayOrientation.WM_OAUTH_DISPLAY_ORIENTATION_LANDSCAPE,
                agreementCallback);
        Intent started = TestSupport.awaitStartedForResult(activity);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, started.getIntExtra("Orientation", -1));

        // Robolectric does not launch the started intent, so the activity is built from it here;
        // its WebView is then found in the latest dialog.
        Activity platformActivity = Robolectric.buildActivity(PlatformViewActivity.class, started).setup().get();
        WebView webView = latestWebView("wemesdk_dialog_webview");
        // Loading the bare return address makes the activity finish with a result.
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "http://www.vendor.example/sdk/");
        TestSupport.idleUntil(() -> platformActivity.isFinishing());

        // Only once the caller forwards the activity result under REQUEST_CODE to onActivityResult
        // does the agreement callback run.
        WmPlatformView.onActivityResult(WmPlatformView.REQUEST_CODE, shadowOf(platformActivity).getResultCode(),
                shadowOf(platformActivity).getResultIntent());
        TestSupport.idleUntil(() -> result.get() != null);
        assertTrue(result.get().isSuccess());
        assertTrue(agreed.get());
    }

    @Test
    public void termsAndPlatformViewsOpenAndAnswerSuccess() throws Exception {
        WmPlatformView.showTermsView(activity, webViewCallback);
        WebView terms = latestWebView("wemesdk_dialog_webview");
        assertEquals("https://m.beta-account.vendor.example/account/pfpolicyview?returnurl=http://www.vendor.example/sdkreturn",
                shadowOf(terms).getLastLoadedUrl());
        shadowOf(terms).getWebViewClient().shouldOverrideUrlLoading(terms, "http://www.vendor.example/sdkreturn?done");
        TestSupport.idleUntil(() -> result.get() != null);
        assertTrue(result.get().isSuccess());

        result.set(null);
        // Auth data is set first, because the platform view URL carries its token and user id as
        // accessToken and userId.
        AuthService.setAuthData(WmAuthData.createFacebookAuthData("fb-token", "fb-user-7"));
        WmPlatformView.showPlatformView(activity, WmPlatformView.WmPlatformViewType.WM_PLATFORM_VIEW_EVENT,
                Collections.singletonMap("lang", "ko&en"), webViewCallback);

        String url = shadowOf(latestWebView("wemesdk_dialog_webview")).getLastLoadedUrl();
        assertTrue(url, url.startsWith("https://m.contentstest.vendor.example/1.0/platformView?idp=facebook&playerKey="));
        // The URL lists idp, playerKey, gameId, accessToken, userId and viewType, which is "evnet"
        // for the event type, then the extra parameters URL-encoded, so "ko&en" becomes "ko%26en".
        assertTrue(url, url.endsWith("&gameId=1001&accessToken=fb-token&userId=fb-user-7&viewType=evnet&lang=ko%26en"));

        // Closing the dialog with the top bar close button, found by its tag in the dialog
        // content, also answers success.
        ShadowDialog.getLatestDialog().findViewById(android.R.id.content).findViewWithTag("wemesdk_dialog_topbar_close_button").performClick();
        TestSupport.idleUntil(() -> result.get() != null);
        assertTrue(result.get().isSuccess());

        result.set(null);
        // An empty view type string is rejected with 268435458, the same code GateInfoTest expects
        // for bad arguments.
        WmPlatformView.showPlatformView(activity, "", webViewCallback);
        TestSupport.idleUntil(() -> result.get() != null);
        assertEquals(268435458, result.get().getCode());
    }

    /**
     * Finds a view by tag under the latest dialog's decor view; a missing tag gives null.
     */
    private static WebView latestWebView(String tag) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog.getWindow().getDecorView().findViewWithTag(tag);
    }
}
