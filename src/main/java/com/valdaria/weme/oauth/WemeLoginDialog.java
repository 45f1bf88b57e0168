/*
 * Runs login against the configured auth server inside the dialog's WebView, with no network call
 * of its own. onCreate loads authServerUrl plus oauth/authorize with client, device and redirect
 * parameters. OAuthWebViewContainer catches the redirect to WemeAuthService's redirect URI and
 * reads the result from its query. On success the dialog is dismissed and the callback called
 * directly; failures go to handleError.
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
import com.valdaria.weme.WmSystem;
import com.valdaria.weme.auth.weme.WemeAuthService;
import com.valdaria.weme.util.StringUtil;
import com.valdaria.weme.web.WebViewContainer;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Weme login in a WebView: the auth server's authorize page redirects to the Weme redirect URI with
 * the result (error_no, error_msg, access_token, member_number, expires_in) in the query.
 */
public class WemeLoginDialog extends LoginDialog {

	private static final String TAG = "WemeLoginDialog";

	private final String authServerUrl;
	private final String clientId;
	private final String clientSecret;
	private final String uuid;

	public WemeLoginDialog(Activity activity, String authServerUrl, String clientId, String clientSecret,
			WmOAuth.WmOAuthLoginCallback callback) {

		super(activity, callback);

		WmLog.d(TAG, "WemeLoginDialog");

		setOwnerActivity(activity);

		this.authServerUrl = authServerUrl;
		this.clientId = clientId;
		this.clientSecret = clientSecret;
		// Generated once per dialog, so the same uuid is sent with the authorize request and
		// stored in the auth data.
		this.uuid = WmSystem.generateUUID(activity);

		new OAuthWebViewContainer(activity, webView);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		WmLog.d(TAG, "onCreate");

		requestLogin();
	}

	private void requestLogin() {

		// LinkedHashMap keeps the query parameters in the order they are put.
		Map<String, String> params = new LinkedHashMap<String, String>();
		params.put(WemeAuthService.ParameterKey.OSCODE, WemeAuthService.getOSCode());
		params.put(WemeAuthService.ParameterKey.OSVERSION, WmSystem.getOSVersion());
		params.put(WemeAuthService.ParameterKey.CLIENT_ID, clientId);
		params.put(WemeAuthService.ParameterKey.STATE, WemeAuthService.getState());
		params.put(WemeAuthService.ParameterKey.UUID, uuid);
		params.put(WemeAuthService.ParameterKey.REDIRECT_URI, WemeAuthService.getRedirectUri());

		// authServerUrl is joined without a separator, so it must end with a slash for the path to
		// come out as .../oauth/authorize.
		String requestUrl = StringUtil.makeRequestUrl(authServerUrl + "oauth/authorize", params);

		WmLog.v(TAG, "requestUrl: " + requestUrl);
		webView.loadUrl(requestUrl);
	}

	private class OAuthWebViewContainer extends WebViewContainer {

		public OAuthWebViewContainer(Activity activity, WebView webView) {
			super(activity, webView);
		}

		@Override
		protected boolean shouldOverrideUrlLoading(WebView view, String url) {

			WmLog.d(TAG, "shouldOverrideUrlLoading: " + url);

			boolean override = false;
			// Redirect URLs are consumed here and never loaded; all other URLs go to the base
			// container.
			if(url.startsWith(WemeAuthService.getRedirectUri())) {

				Uri uri = Uri.parse(url);
				String errorNo = uri.getQueryParameter(WemeAuthService.ParameterKey.ERROR_NO);
				String errorMsg = uri.getQueryParameter(WemeAuthService.ParameterKey.ERROR_MSG);

				// "0".equals is null-safe: a redirect without error_no goes to the error branch,
				// with a message such as null : null.
				if("0".equals(errorNo)) {

					String accessToken = uri.getQueryParameter(WemeAuthService.ParameterKey.ACCESS_TOKEN);
					String memberNo = uri.getQueryParameter(WemeAuthService.ParameterKey.MEMBER_NUMBER);
					// expires_in is not checked; it is passed on as read and is null when the
					// query lacks it.
					String expiresIn = uri.getQueryParameter(WemeAuthService.ParameterKey.EXPIRES_IN);

					if(TextUtils.isEmpty(accessToken)) {
						handleError(268435457, "failed to get access_token");
					} else if(TextUtils.isEmpty(memberNo)) {
						handleError(268435457, "failed to get member_number");
					} else {
						dismiss();

						callback.onLogin(WmError.getSuccessResult(DOMAIN),
								WmAuthData.createWemeAuthData(accessToken, memberNo, expiresIn, clientId, clientSecret, uuid));
					}
				} else {
					// The auth server's own error number and message are kept in the message.
					handleError(268435457, errorNo + " : " + errorMsg);
				}

				override = true;
			} else {
				override = super.shouldOverrideUrlLoading(view, url);
			}

			return override;
		}
	}
}
