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
import com.valdaria.weme.web.WebViewContainer;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.message.BasicNameValuePair;

public class GooglePlusLoginDialog extends LoginDialog {

	private static final String TAG = "GooglePlusLoginDialog";

	private static final String LOGIN_URL = "https://accounts.google.com/o/oauth2/auth";
	private static final String TOKEN_URL = "https://accounts.google.com/o/oauth2/token";

	private final String clientId;
	private final String clientSecret;
	private final List<String> scopes;

	/**
	 * Fixed redirect target: the interceptor matches it as a prefix of each navigated URL, and the
	 * token request sends the same value back as redirect_uri.
	 */
	private final String redirectUri = "http://localhost";

	public GooglePlusLoginDialog(Activity activity, String clientId, String clientSecret, List<String> scopes,
			WmOAuth.WmOAuthLoginCallback callback) {

		super(activity, callback);

		WmLog.d(TAG, "GooglePlusLoginDialog");

		setOwnerActivity(activity);

		this.clientId = clientId;
		this.clientSecret = clientSecret;
		this.scopes = scopes;

		new OAuthWebViewContainer(activity, webView);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		WmLog.d(TAG, "onCreate");

		requestLogin();
	}

	private void requestLogin() {

		// email and profile are always requested, and extra scopes are space-separated, e.g.
		// [openid] gives scope=email profile openid; a null or empty list leaves the two defaults.
		String scope = "scope=email profile";

		if(scopes != null && scopes.size() > 0) {

			for(String item : scopes) {

				scope += " ";
				scope += item;
			}

		}
		// Google returns a refresh token again only when the user is asked for consent again.
		String requestUrl = LOGIN_URL + "?client_id=" + clientId +
				"&redirect_uri=" + redirectUri +
				"&response_type=code&access_type=offline&prompt=consent&" + scope;

		WmLog.v(TAG, "requestUrl: "+ requestUrl);
		webView.loadUrl(requestUrl);

	}

	/**
	 * Called only from the token exchange, with all three values non-empty. The profile lookup
	 * needs just the access token, while the others pass straight into the auth data with the
	 * client credentials.
	 */
	private void loadUserId(final String accessToken, final String refresh_token, final String expires_in) {

		ThreadPoolManager.run(new Runnable() {

			@Override
			public void run() {

				String requestUrl = "https://www.googleapis.com/plus/v1/people/me?access_token=" + accessToken;
				HttpManager.HttpResponseData responseData = HttpManager.requestGET(getContext(), requestUrl, null, HttpManager.HttpResponseType.STRING);

				WmLog.v(TAG, "google me status code: " + responseData.getStatusCode());
				WmLog.v(TAG, "google me content: " + responseData.getContent());

				WmError result = null;
				WmAuthData authData = null;

				if(responseData.isSuccess()) {

					String id = (String) JSONUtil.jsonStringToMap((String) responseData.getContent()).get("id");

					WmLog.v(TAG, "google me id: " + id);

					// A successful response without an id gives 268435469 and a failed request
					// gives 268435457; auth data is built only when the id is present.
					if(id != null) {
						result = WmError.getSuccessResult(DOMAIN);
						authData = WmAuthData.createGoogleAuthData(accessToken, refresh_token, expires_in, id, clientId, clientSecret);
					} else {
						result = WmError.getResult(DOMAIN, 268435469);
					}
				} else {
					result = WmError.getResult(DOMAIN, 268435457);
				}

				final WmError e = result;
				final WmAuthData data = authData;

				UiThreadManager.runOnUiThread(new Runnable() {

					@Override
					public void run() {
						dismiss();

						callback.onLogin(e, data);
					}
				});

			}
		});
	}

	/**
	 * Exchanges the one-time code for tokens on the thread pool; form encoding, the POST and any
	 * follow-up profile request all run off the UI thread.
	 */
	private void requestAccessTokenWithCode(final String code) {

		ThreadPoolManager.run(new Runnable() {

			@Override
			public void run() {

				String requestUrl = TOKEN_URL;
				// The capacity of 2 is only an initial size; the list grows to hold the five form
				// fields.
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
				nameValuePairs.add(new BasicNameValuePair("code", code));
				nameValuePairs.add(new BasicNameValuePair("client_id", clientId));
				nameValuePairs.add(new BasicNameValuePair("client_secret", clientSecret));
				nameValuePairs.add(new BasicNameValuePair("redirect_uri", redirectUri));
				nameValuePairs.add(new BasicNameValuePair("grant_type", "authorization_code"));

				UrlEncodedFormEntity entity;
				try {
					entity = new UrlEncodedFormEntity(nameValuePairs);
				} catch (UnsupportedEncodingException e) {

					// Encoding failure is reported directly on the UI thread, and the method then
					// returns before any request is sent.
					final WmError result = WmError.getResult(DOMAIN, 268435457);

					UiThreadManager.runOnUiThread(new Runnable() {

						@Override
						public void run() {
							dismiss();

							callback.onLogin(result, null);
						}
					});

					return;
				}

				HttpManager.HttpResponseData responseData = HttpManager.requestPOST(getContext(), requestUrl, null, entity, HttpManager.HttpResponseType.STRING);

				WmLog.v(TAG, "google access token status code: " + responseData.getStatusCode());

				if(responseData.isSuccess()) {
					// The body is parsed once per field. expires_in is cast to Number and turned
					// into its string form, e.g. 3600 becomes "3600".
					String accessToken = (String) JSONUtil.jsonStringToMap((String) responseData.getContent()).get("access_token");
					String refresh_token = (String) JSONUtil.jsonStringToMap((String) responseData.getContent()).get("refresh_token");
					String expires_in = ((Number) JSONUtil.jsonStringToMap((String) responseData.getContent()).get("expires_in")).toString();

					// Checked in order, so the first empty value decides the message. All three
					// cases share code 268435457.
					if(TextUtils.isEmpty(accessToken)) {
						handleError(268435457, "failed to get access_token");
					} else if(TextUtils.isEmpty(refresh_token)) {
						handleError(268435457, "failed to get refresh_token");
					} else if(TextUtils.isEmpty(expires_in)) {
						handleError(268435457, "failed to get expires_in");
					} else {
						loadUserId(accessToken, refresh_token, expires_in);	
					}
				} else {
					WmError.getResult(DOMAIN, 268435457);
					// handleError posts to the UI thread itself, so it can be called from this
					// pool thread.
					handleError(268435457, "failed to auth");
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
			if(url.startsWith(redirectUri)) {

				Uri uri = Uri.parse(url);
				String error = uri.getQueryParameter("error");
				String errorReason = uri.getQueryParameter("error_reason");

				if(TextUtils.isEmpty(error)) {

					// Unlike the implicit-token flow, the authorization code arrives in the query
					// string rather than the fragment.
					String query = uri.getEncodedQuery();
					WmLog.d(TAG, "fragment: " + query);

					Map<String, String> responseDataMap = new LinkedHashMap<String, String>();

					// Only pairs splitting into exactly two parts on "=" are kept; the query is
					// split while still URL-encoded, and then the code value is decoded.
					for(String param : query.split("&")) {

						String[] keyValue = param.split("=");
						if(keyValue.length == 2) {
							String key = keyValue[0];
							String value = Uri.decode(keyValue[1]);

							responseDataMap.put(key, value);
						}
					}

					// For example, the query code=4%2Fabc&scope=email yields code 4/abc after
					// decoding, and that decoded value is what the token request sends.
					String googleCode = responseDataMap.get("code");

					if(TextUtils.isEmpty(googleCode)) {
						handleError(268435457, "failed to get google code");
					} else {
						requestAccessTokenWithCode(googleCode);	
					}
				} else {

					dismiss();

					// user_denied maps to 268435466, the code used for user cancel, and any other
					// error maps to 268435457.
					if("user_denied".equalsIgnoreCase(errorReason)) {
						callback.onLogin(WmError.getResult(DOMAIN, 268435466), null);
					} else {
						callback.onLogin(WmError.getResult(DOMAIN, 268435457), null);
					}
				}

				// Every redirect match is handled here, and only other URLs reach the base
				// container.
				override = true;
			} else {
				override = super.shouldOverrideUrlLoading(view, url);
			}

			return override;
		}
	}
}
