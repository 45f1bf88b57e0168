/*
 * Tests drive WmOAuth logins under Robolectric through three helpers. open() starts a login and
 * returns the WebView of the LoginDialog it shows, param() reads the query of the URL that WebView
 * loaded, and redirect() hands a callback URL to the WebView client and waits for the shared
 * callback. That callback writes into the result and authData references, which open() clears
 * before each login, so every check reads only the latest login's outcome. The google(), naver()
 * and weme() helpers each finish one full sign-in and return its data, which the refresh tests
 * then reuse.
 */
package com.valdaria.weme.oauth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.text.TextUtils;
import android.webkit.WebView;

import com.valdaria.weme.TestSupport;
import com.valdaria.weme.WmAuthData;
import com.valdaria.weme.WmCommonTypes.WmServerZone;
import com.valdaria.weme.WmCore;
import com.valdaria.weme.WmError;
import com.valdaria.weme.WmOAuth;
import com.valdaria.weme.WmOAuth.WmOAuthDisplayOrientation;
import com.valdaria.weme.auth.google.GoogleAuthService;
import com.valdaria.weme.auth.naver.NaverAuthService;
import com.valdaria.weme.auth.weme.WemeAuthService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

/**
 * Sign-in through each provider's dialog and through LoginActivity, against the provider stand-in;
 * the test plays each provider's page by handing the WebView client its redirect.
 */
@RunWith(RobolectricTestRunner.class)
public class OAuthLoginTest {
    /**
     * Redirects are built from the same constants the logins are given, so a played redirect
     * always matches the callback URL passed to loginNaver and loginTwitter.
     */
    private static final String NAVER_CB = "https://naver.example/cb";
    private static final String TWITTER_CB = "https://twitter.example/cb";

    private final Context context = RuntimeEnvironment.getApplication();
    private Activity activity;
    /**
     * The waits poll these references; a non-null result is the signal that a login has finished.
     */
    private final AtomicReference<WmError> result = new AtomicReference<WmError>();
    private final AtomicReference<WmAuthData> authData = new AtomicReference<WmAuthData>();
    private final WmOAuth.WmOAuthLoginCallback callback = (error, data) -> {
        // authData is set before result, so a wait that sees a non-null result also sees this
        // login's data, which is null on failure.
        authData.set(data);
        result.set(error);
    };

    @Before
    public void setUp() throws Exception {
        // setup() takes the Activity through create, start and resume, so it can host the login
        // dialogs.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        assertTrue(TestSupport.initialize(context, WmServerZone.WM_SERVER_ZONE_KR_BETA).isSuccess());
    }

    @Test
    public void eachProviderSignsInThroughItsDialog() throws Exception {
        // Facebook's answer carries its token in the URL fragment after '#', not in the query, and
        // the URL starts with the redirect URI given to loginFacebook.
        WebView page = open(() -> WmOAuth.loginFacebook(activity, "fb-app", "https://fb.example/done",
                Arrays.asList("user_friends"), callback));
        assertTrue(redirect(page, "https://fb.example/done#access_token=fb-token&expires=5183999").isSuccess());
        assertKeys("facebook", "fbUserId");

        // Google and Naver data must also hold the refresh token, its expiry and the client
        // credentials, which the refresh tests need.
        assertKeys(google(), "google", "googleUserId", "refresh_token", "expires_in", "ClientId", "ClientSecret");
        assertKeys(naver(), "naver", "naverUserId", "refresh_token", "expires_in", "ClientId", "ClientSecret");

        page = open(() -> WmOAuth.loginTwitter(activity, "t-key", "t-secret", TWITTER_CB, callback));
        // The request token comes from the authorize page the dialog loaded; the redirect echoes
        // it with a verifier, as in the OAuth 1.0a flow.
        String requestToken = param(page, "oauth_token");
        assertTrue(redirect(page, TWITTER_CB + "?oauth_token=" + requestToken + "&oauth_verifier=t-verifier").isSuccess());
        assertKeys("twitter", "twitterUserId", "accessTokenSecret", "consumerKey", "consumerSecret");
        // The stored access token differs from the request token, so the verifier was exchanged
        // rather than the request token kept.
        assertNotEquals(requestToken, authData.get().getAuthData("accessToken"));

        WmAuthData weme = weme();
        assertKeys(weme, "weme", "wemeMemberNo", "expires_in", "wemeClientId", "wemeClientSecret", "uuid");
        // The member number comes from the member_number parameter that weme() puts in its
        // redirect.
        assertEquals("1001", weme.getAuthData("wemeMemberNo"));
    }

    @Test
    public void userCancelAndProviderErrorsReachTheCallback() throws Exception {
        open(() -> WmOAuth.loginWeme(activity, "w-client", "w-secret", callback));
        // The close button is found by its tag; clicking it ends the login without any redirect,
        // so the callback gets 268435466 and null data.
        ShadowDialog.getLatestDialog().getWindow().getDecorView()
                .findViewWithTag("wemesdk_dialog_topbar_close_button").performClick();
        TestSupport.idleUntil(() -> result.get() != null);
        assertEquals(268435466, result.get().getCode());
        assertNull(authData.get());

        WebView page = open(() -> WmOAuth.loginWeme(activity, "w-client", "w-secret", callback));
        // A nonzero error_no on the weme redirect URI ends the login with 268435457, and the
        // error_msg text is carried into the message.
        WmError error = redirect(page, WemeAuthService.getRedirectUri() + "?error_no=3&error_msg=blocked");
        assertEquals(268435457, error.getCode());
        assertTrue(error.getMessage().contains("blocked"));

        page = open(() -> WmOAuth.loginTwitter(activity, "t-key", "t-secret", TWITTER_CB, callback));
        // Twitter's denied parameter, echoing the request token, gives the same code as the close
        // button.
        assertEquals(268435466, redirect(page, TWITTER_CB + "?denied=" + param(page, "oauth_token")).getCode());

        page = open(() -> WmOAuth.loginNaver(activity, "n-client", "n-secret", NAVER_CB, callback));
        // Naver's error parameter also gives 268435457 and delivers no auth data.
        assertEquals(268435457, redirect(page, NAVER_CB + "?error=server_error&error_description=down").getCode());
        assertNull(authData.get());
    }

    @Test
    public void loginActivityPathDeliversAndStoresTheAuthData() throws Exception {
        // With an orientation argument the login is started as an activity for result; the
        // portrait choice arrives as the Orientation extra.
        WmOAuth.loginNaver(activity, WmOAuthDisplayOrientation.WM_OAUTH_DISPLAY_ORIENTATION_PORTRAIT,
                "n-client", "n-secret", NAVER_CB, callback);
        Intent started = TestSupport.awaitStartedForResult(activity);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, started.getIntExtra("Orientation", -1));

        AtomicReference<LoginActivity> login = new AtomicReference<LoginActivity>();
        // Building LoginActivity from the started intent shows its LoginDialog, so open() can wait
        // for it as it does for a direct login.
        WebView page = open(() -> login.set(Robolectric.buildActivity(LoginActivity.class, started).setup().get()));
        // The redirect is played without redirect(), because here the answer goes into the
        // activity's result and the callback stays silent until onActivityResult.
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, NAVER_CB + "?code=n-code&state=" + param(page, "state"));
        TestSupport.idleUntil(() -> login.get().isFinishing());
        assertNull(result.get());

        // Handing the finished activity's result code and intent to onActivityResult plays the
        // host activity; only this call runs the callback.
        WmOAuth.onActivityResult(WmOAuth.REQUEST_CODE, shadowOf(login.get()).getResultCode(), shadowOf(login.get()).getResultIntent());
        TestSupport.idleUntil(() -> result.get() != null);
        assertTrue(result.get().isSuccess());
        assertKeys("naver", "naverUserId", "refresh_token", "expires_in", "ClientId", "ClientSecret");
        // The delivered data is also kept as WmCore's current auth data.
        assertEquals(authData.get().getAuthDataMap(), WmCore.getInstance().getAuthData().getAuthDataMap());
    }

    @Test
    public void secondLoginCancelsThePendingOneWithMinusOne() throws Exception {
        List<WmError> results = Collections.synchronizedList(new ArrayList<WmError>());
        // Landscape is passed on as SENSOR_LANDSCAPE, so either landscape side is allowed.
        WmOAuth.loginWeme(activity, WmOAuthDisplayOrientation.WM_OAUTH_DISPLAY_ORIENTATION_LANDSCAPE,
                "w-client", "w-secret", (error, data) -> results.add(error));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, TestSupport.awaitStartedForResult(activity).getIntExtra("Orientation", -1));

        // Starting a second login while the first awaits its activity result makes the first
        // callback answer -1 at once; the second stays pending.
        WmOAuth.loginTwitter(activity, WmOAuthDisplayOrientation.WM_OAUTH_DISPLAY_ORIENTATION_PORTRAIT,
                "t-key", "t-secret", TWITTER_CB, (error, data) -> results.add(error));
        assertEquals("twitter", TestSupport.awaitStartedForResult(activity).getStringExtra("AuthProvider"));
        TestSupport.idleUntil(() -> results.size() == 1);
        assertEquals(-1, results.get(0).getCode());

        // the second login still gets its own result (here the user's cancel in LoginActivity)
        WmOAuth.onActivityResult(WmOAuth.REQUEST_CODE, 268435466, new Intent());
        TestSupport.idleUntil(() -> results.size() == 2);
        assertEquals(268435466, results.get(1).getCode());
    }

    @Test
    public void refreshServicesRenewTokensAndReportFailedAnswers() throws Exception {
        WmAuthData google = google();
        // a new token counts as expired only when its lifetime has passed on the gate clock
        assertFalse(GoogleAuthService.isNeedRefreshToken(google));
        String token = google.getAuthData("accessToken");
        // The refresh writes the new access token into the same WmAuthData object, so the caller's
        // object changes in place.
        assertTrue(GoogleAuthService.requestRefreshToken(context, google).getResult().isSuccess());
        assertNotEquals(token, google.getAuthData("accessToken"));
        assertFalse(GoogleAuthService.isNeedRefreshToken(google));
        // The new token must appear in no log message.
        assertFalse(logged(google.getAuthData("accessToken")));
        google.putAuthData("refresh_token", "never-issued");
        // A refresh token the server never issued fails the Google refresh with 268435462; Naver
        // answers the same case with 268435457.
        assertEquals(268435462, GoogleAuthService.requestRefreshToken(context, google).getResult().getCode());

        WmAuthData naver = naver();
        token = naver.getAuthData("accessToken");
        assertTrue(NaverAuthService.requestRefreshToken(context, naver).getResult().isSuccess());
        assertNotEquals(token, naver.getAuthData("accessToken"));
        assertFalse(NaverAuthService.isNeedRefreshToken(naver));
        assertFalse(logged(naver.getAuthData("accessToken")));
        naver.putAuthData("refresh_token", "never-issued");
        assertEquals(268435457, NaverAuthService.requestRefreshToken(context, naver).getResult().getCode());

        WmAuthData weme = weme();
        assertTrue(WemeAuthService.requestRefreshToken(context, weme).getResult().isSuccess());
        assertNotEquals("w-token", weme.getAuthData("accessToken"));
        // The weme refresh keeps the member number from the login.
        assertEquals("1001", weme.getAuthData("wemeMemberNo"));
        assertFalse(WemeAuthService.isNeedRefreshToken(weme));
        assertFalse(logged(weme.getAuthData("accessToken")));
        // With no access token the weme refresh fails, so it needs the current access token.
        weme.putAuthData("accessToken", null);
        assertEquals(268435457, WemeAuthService.requestRefreshToken(context, weme).getResult().getCode());
    }

    @Test
    public void isNeedRefreshTokenComparesExpiresInWithTheGateTime() throws Exception {
        // expires_in holds a point in time in milliseconds, not a lifetime, so "3600" lies far
        // before the gate clock and every service asks for a refresh.
        WmAuthData data = WmAuthData.createAuthData(Collections.singletonMap("expires_in", "3600"));
        assertTrue(GoogleAuthService.isNeedRefreshToken(data));
        assertTrue(NaverAuthService.isNeedRefreshToken(data));
        assertTrue(WemeAuthService.isNeedRefreshToken(data));

        long gateTime = WmCore.getInstance().getGateInfo().getTimestamp().getTime();
        // Example: gate time plus 60000 is one minute ahead of the gate clock, so no service asks
        // for a refresh yet.
        data.putAuthData("expires_in", String.valueOf(gateTime + 60000L));
        assertFalse(GoogleAuthService.isNeedRefreshToken(data));
        assertFalse(NaverAuthService.isNeedRefreshToken(data));
        assertFalse(WemeAuthService.isNeedRefreshToken(data));
    }

    private WmAuthData google() throws Exception {
        WebView page = open(() -> WmOAuth.loginGoogle(activity, "g-client", "g-secret", Arrays.asList("openid"), callback));
        // a refresh token comes again only when consent is asked again
        assertEquals("offline", param(page, "access_type"));
        assertEquals("consent", param(page, "prompt"));
        // the code comes URL-encoded, here with an encoded "="
        assertTrue(redirect(page, "http://localhost?code=4%2Fg%3Dcode").isSuccess());
        return authData.get();
    }

    private static boolean logged(String text) {
        // Scans every captured log line, whatever its tag, for the given text.
        return ShadowLog.getLogs().stream().anyMatch(item -> item.msg.contains(text));
    }

    private WmAuthData naver() throws Exception {
        WebView page = open(() -> WmOAuth.loginNaver(activity, "n-client", "n-secret", NAVER_CB, callback));
        // Naver's state value is read from the authorize URL and echoed back in the redirect.
        assertTrue(redirect(page, NAVER_CB + "?code=n-code&state=" + param(page, "state")).isSuccess());
        return authData.get();
    }

    private WmAuthData weme() throws Exception {
        WebView page = open(() -> WmOAuth.loginWeme(activity, "w-client", "w-secret", callback));
        // In the KR beta zone the weme authorize page is loaded from the beta host.
        assertTrue(shadowOf(page).getLastLoadedUrl().startsWith("https://beta-auth.kr-service.example/oauth/authorize?"));
        String uuid = param(page, "uuid");
        assertTrue(redirect(page, param(page, "redirect_uri") + "?error_no=0&access_token=w-token&member_number=1001&expires_in=3600").isSuccess());
        // The uuid sent on the authorize URL comes back in the auth data.
        assertEquals(uuid, authData.get().getAuthData("uuid"));
        return authData.get();
    }

    /** Starts a login and waits for its new dialog to load the provider's page. */
    private WebView open(Runnable start) throws Exception {
        // Remembering the latest dialog lets the wait tell the new dialog from one left by an
        // earlier login in the same test.
        Dialog before = ShadowDialog.getLatestDialog();
        // Clearing both references keeps a previous login's answer from satisfying the waits for
        // this one.
        result.set(null);
        authData.set(null);
        start.run();
        // Waits for a loaded URL too, since param() reads the last URL the WebView loaded.
        TestSupport.idleUntil(() -> ShadowDialog.getLatestDialog() != before
                && shadowOf(((LoginDialog) ShadowDialog.getLatestDialog()).webView).getLastLoadedUrl() != null);
        return ((LoginDialog) ShadowDialog.getLatestDialog()).webView;
    }

    /** Plays the provider's page redirecting to the callback URL; waits for the dialog's one callback. */
    private WmError redirect(WebView page, String url) throws Exception {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // true means the client took the URL itself rather than letting the WebView load it.
        assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, url));
        TestSupport.idleUntil(() -> result.get() != null);
        // By the time the callback has run, the dialog is no longer showing.
        assertFalse(dialog.isShowing());
        return result.get();
    }

    private static String param(WebView page, String name) {
        // Gives null when the parameter is absent from the loaded URL.
        return Uri.parse(shadowOf(page).getLastLoadedUrl()).getQueryParameter(name);
    }

    private void assertKeys(String provider, String... keys) {
        assertKeys(authData.get(), provider, keys);
    }

    /** The provider and the keys PlatformWebViewDialog and the refresh services read. */
    private static void assertKeys(WmAuthData data, String provider, String... keys) {
        assertEquals(provider, data.getAuthProvider());
        // The access token is checked for every provider; each listed key is then checked with its
        // name as the failure message.
        assertFalse(TextUtils.isEmpty(data.getAuthData("accessToken")));
        for (String key : keys) {
            assertFalse(key, TextUtils.isEmpty(data.getAuthData(key)));
        }
    }
}
