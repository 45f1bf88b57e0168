/*
 * Runs Naver's authorization-code login inside the dialog's WebView. onCreate loads the authorize
 * page, and OAuthWebViewContainer catches the redirect to redirectUri and takes the code from it.
 * requestAccessTokenWithCode trades the code for tokens on a pool thread, and loadUserId then
 * fetches the profile in another pool task. Once the profile call finishes, the dialog is
 * dismissed and the callback gets the result on the UI thread. Earlier failures go through
 * handleError, some of them from a worker thread. The state value is made once per dialog and is
 * sent with both the authorize request and the token request.
 */
package com.valdaria.weme.oauth;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.WebView;

import com.valdaria.weme.WmAuthData;
import com.valdaria.weme.WmError;
import com.valdaria.weme.WmLog;
import com.valdaria.weme.WmOAuth;
import com.valdaria.weme.common.HttpManager;
import com.valdaria.weme.common.ThreadPoolManager;
import com.valdaria.weme.common.UiThreadManager;
import com.valdaria.weme.util.JSONUtil;
import com.valdaria.weme.util.StringUtil;
import com.valdaria.weme.web.WebViewContainer;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.message.BasicNameValuePair;

/**
 * Naver login in a WebView using the authorization-code flow: the code from the redirect query is
 * exchanged for tokens, then the profile call resolves the user id.
 */
public class NaverLoginDialog extends LoginDialog {

	private static final String TAG = "NaverLoginDialog";

	private static final String LOGIN_URL = "https://nid.naver.com/oauth2.0/authorize";
	private static final String TOKEN_URL = "https://nid.naver.com/oauth2.0/token";
	private static final String PROFILE_URL = "https://openapi.naver.com/v1/nid/me";

	private final String clientId;
	private final String clientSecret;
	private final String redirectUri;

	/**
	 * Sent with the authorize request and again with the code exchange, as Naver asks.
	 */
	private final String state = UUID.randomUUID().toString();

	public NaverLoginDialog(Activity activity, String clientId, String clientSecret, String redirectUri,
			WmOAuth.WmOAuthLoginCallback callback) {

		super(activity, callback);

		WmLog.d(TAG, "NaverLoginDialog");

		setOwnerActivity(activity);

		this.clientId = clientId;
		this.clientSecret = clientSecret;
		this.redirectUri = redirectUri;

		// No reference to the container is kept; it is created only for its effect on webView.
		new OAuthWebViewContainer(activity, webView);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		WmLog.d(TAG, "onCreate");

		// Login starts as soon as the dialog is created, and nothing else calls requestLogin.
		requestLogin();
	}

	private void requestLogin() {

		// LinkedHashMap keeps insertion order, so the query lists response_type, client_id,
		// redirect_uri and state in that order.
		Map<String, String> params = new LinkedHashMap<String, String>();
		params.put("response_type", "code");
		params.put("client_id", clientId);
		params.put("redirect_uri", redirectUri);
		params.put("state", state);

		String requestUrl = StringUtil.makeRequestUrl(LOGIN_URL, params);

		WmLog.v(TAG, "requestUrl: " + requestUrl);
		webView.loadUrl(requestUrl);
	}

	/**
	 * Runs the profile request on a pool thread, then dismisses the dialog and calls the callback
	 * on the UI thread. Auth data is passed only when an id was found, and the three token values
	 * go unchanged into WmAuthData.
	 */
	private void loadUserId(final String accessToken, final String refreshToken, final String expiresIn) {

		ThreadPoolManager.run(new Runnable() {

			@Override
			public void run() {

				Map<String, String> header = new HashMap<String, String>();
				header.put("Authorization", "Bearer " + accessToken);

				HttpManager.HttpResponseData responseData = HttpManager.requestGET(getContext(), PROFILE_URL, header, HttpManager.HttpResponseType.STRING);

				WmLog.v(TAG, "naver me status code: " + responseData.getStatusCode());
				WmLog.v(TAG, "naver me content: " + responseData.getContent());

				WmError result = null;
				WmAuthData authData = null;

				if(responseData.isSuccess()) {

					// The profile is nested: {"resultcode": "00", "response": {"id": ...}}.
					Map<String, Object> map = JSONUtil.jsonStringToMap((String) responseData.getContent());
					// A null map, or a response field that is not an object, gives a null id, so
					// the code takes the failure branch instead of throwing.
					Object response = map == null ? null : map.get("response");
					String id = response instanceof Map ? (String) ((Map<?, ?>) response).get("id") : null;

					WmLog.v(TAG, "naver me id: " + id);

					if(id != null) {
						result = WmError.getSuccessResult(DOMAIN);
						authData = WmAuthData.createNaverAuthData(accessToken, refreshToken, expiresIn, id, clientId, clientSecret);
					} else {
						result = WmError.getResult(DOMAIN, 268435469);
					}
				} else {
					result = WmError.getResult(DOMAIN, 268435457);
				}

				// Copied into final locals because the anonymous Runnable below can capture only
				// final variables.
				final WmError e = result;
				final WmAuthData data = authData;

				UiThreadManager.runOnUiThread(new Runnable() {

					@Override
					public void run() {
						// The dialog is dismissed before the callback runs, so the caller already
						// sees it closed.
						dismiss();

						callback.onLogin(e, data);
					}
				});
			}
		});
	}

	/**
	 * Exchanges the code for tokens with a form POST on a pool thread. It hands off to loadUserId
	 * only when all three token fields are present, so the dialog stays open until the profile
	 * step.
	 */
	private void requestAccessTokenWithCode(final String code) {

		ThreadPoolManager.run(new Runnable() {

			@Override
			public void run() {

				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
				nameValuePairs.add(new BasicNameValuePair("grant_type", "authorization_code"));
				nameValuePairs.add(new BasicNameValuePair("client_id", clientId));
				nameValuePairs.add(new BasicNameValuePair("client_secret", clientSecret));
				nameValuePairs.add(new BasicNameValuePair("code", code));
				nameValuePairs.add(new BasicNameValuePair("state", state));

				UrlEncodedFormEntity entity;
				try {
					// Without a charset argument the entity uses the library's default charset; if
					// the checked exception is thrown, the flow stops after handleError.
					entity = new UrlEncodedFormEntity(nameValuePairs);
				} catch (UnsupportedEncodingException e) {
					handleError(268435457, "failed to encode");
					return;
				}

				HttpManager.HttpResponseData responseData = HttpManager.requestPOST(getContext(), TOKEN_URL, null, entity, HttpManager.HttpResponseType.STRING);

				WmLog.v(TAG, "naver access token status code: " + responseData.getStatusCode());

				// A non-success status skips parsing and leaves map null, the same as when parsing
				// yields null.
				Map<String, Object> map = responseData.isSuccess() ? JSONUtil.jsonStringToMap((String) responseData.getContent()) : null;

				if(map == null) {
					handleError(268435457, "failed to auth");
				} else {
					// Naver answers an error with a success status and an error field, so the
					// tokens themselves decide. expires_in arrives as a JSON string.
					String accessToken = (String) map.get("access_token");
					String refreshToken = (String) map.get("refresh_token");
					String expiresIn = (String) map.get("expires_in");

					// The fields are checked in order, so the first missing one names the error;
					// for example, a reply with access_token but no refresh_token reports the
					// refresh_token failure.
					if(TextUtils.isEmpty(accessToken)) {
						handleError(268435457, "failed to get access_token: " + map.get("error_description"));
					} else if(TextUtils.isEmpty(refreshToken)) {
						handleError(268435457, "failed to get refresh_token");
					} else if(TextUtils.isEmpty(expiresIn)) {
						handleError(268435457, "failed to get expires_in");
					} else {
						loadUserId(accessToken, refreshToken, expiresIn);
					}
				}
			}
		});
	}

	private class OAuthWebViewContainer extends WebViewContainer {

		public OAuthWebViewContainer(Activity activity, WebView webView) {
			super(activity, webView);
		}

		@Override
		protected boolean shouldOverrideUrlLoading(WebView view, String url) {

			WmLog.d(TAG, "shouldOverrideUrlLoading: " + url);

			boolean override = false;
			// Only URLs starting with redirectUri are handled here; true is returned so they are
			// never loaded, and all other URLs go to the base container.
			if(url.startsWith(redirectUri)) {

				Uri uri = Uri.parse(url);
				String error = uri.getQueryParameter("error");

				// An empty error means success is expected, but a redirect without a code is still
				// treated as a failure.
				if(TextUtils.isEmpty(error)) {

					String code = uri.getQueryParameter("code");

					if(TextUtils.isEmpty(code)) {
						handleError(268435457, "failed to get naver code");
					} else {
						requestAccessTokenWithCode(code);
					}
				} else if("access_denied".equalsIgnoreCase(error)) {
					// The user refused on Naver's page: the same code as the close button.
					handleError(268435466, uri.getQueryParameter("error_description"));
				} else {
					handleError(268435457, uri.getQueryParameter("error_description"));
				}

				override = true;
			} else {
				override = super.shouldOverrideUrlLoading(view, url);
			}

			return override;
		}
	}
}
