/*
 * Runs a Facebook implicit-grant login inside the shared full-screen web view dialog and reports
 * an access token plus user id through the callback. When the dialog is created, it loads the
 * authorize URL. The inner web view container then watches each navigation. When a URL starting
 * with the redirect URI appears, it either reports the error or takes the access token out of the
 * URL fragment. The token is then sent from a pooled background thread to the Graph API to fetch
 * the user id, and the outcome is handed back on the UI thread after the dialog is dismissed.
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
import com.valdaria.weme.web.WebViewContainer;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class FacebookLoginDialog extends LoginDialog {

	private static final String TAG = "FacebookLoginDialog";

	private static final String LOGIN_URL = "https://www.facebook.com/dialog/oauth";

	private final String appId;
	private final String redirectUri;
	private final List<String> permissions;

	public FacebookLoginDialog(Activity activity, String appId, String redirectUri, List<String> permissions,
			WmOAuth.WmOAuthLoginCallback callback) {

		super(activity, callback);

		WmLog.d(TAG, "FacebookLoginDialog");

		setOwnerActivity(activity);

		this.appId = appId;
		this.redirectUri = redirectUri;
		this.permissions = permissions;

		// No reference to the container is kept; its shouldOverrideUrlLoading override below is
		// what handles the redirect URL for this dialog's web view.
		new OAuthWebViewContainer(activity, webView);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		WmLog.d(TAG, "onCreate");

		// Loading starts in onCreate rather than the constructor, so the login page is requested
		// when the dialog is first shown.
		requestLogin();
	}

	private void requestLogin() {

		// email is always requested, and each extra permission is appended after a comma, e.g.
		// permissions [user_friends] gives scope=email,user_friends; a null list leaves just
		// email.
		String scope = "scope=email";

		if(permissions != null) {
			for(String permission : permissions) {
				scope += ",";
				scope += permission;
			}
		}

		// response_type=token asks for the token directly in the redirect URL, which is why the
		// handler below reads the fragment rather than the query.
		String requestUrl = LOGIN_URL + "?client_id=" + appId +
				"&redirect_uri=" + redirectUri +
				"&response_type=token&" + scope;
		
		webView.loadUrl(requestUrl);
	}

	private void loadUserId(final String accessToken) {

		// The Graph request blocks, so it runs on the thread pool; dismiss and the callback are
		// posted back to the UI thread afterwards.
		ThreadPoolManager.run(new Runnable() {

			@Override
			public void run() {

				String requestUrl = "https://graph.facebook.com/me?fields=id&access_token=" + accessToken;
				HttpManager.HttpResponseData responseData = HttpManager.requestGET(getContext(), requestUrl, null, HttpManager.HttpResponseType.STRING);

				WmLog.v(TAG, "Facebook me status code: " + responseData.getStatusCode());
				WmLog.v(TAG, "Facebook me content: " + responseData.getContent());

				WmError result = null;
				WmAuthData authData = null;

				if(responseData.isSuccess()) {

					// Only the id field of the JSON body is read. A successful response without an
					// id gives 268435469, a failed request gives 268435457, and auth data stays
					// null in both.
					String id = (String) JSONUtil.jsonStringToMap((String) responseData.getContent()).get("id");

					WmLog.v(TAG, "Facebook me id: " + id);

					if(id != null) {
						result = WmError.getSuccessResult(DOMAIN);
						authData = WmAuthData.createFacebookAuthData(accessToken, id);	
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
				
				// An error query parameter means the login was rejected; otherwise the token is
				// expected in the fragment.
				if(TextUtils.isEmpty(error)) {

					String fragment = uri.getFragment();

					Map<String, String> responseDataMap = new LinkedHashMap<String, String>();

					// A fragment such as access_token=abc&expires_in=5183999 becomes
					// {access_token=abc, expires_in=5183999}; a pair with no '=' or with more than
					// one is dropped.
					for(String param : fragment.split("&")) {

						String[] keyValue = param.split("=");
						if(keyValue.length == 2) {
							String key = keyValue[0];
							String value = keyValue[1];

							responseDataMap.put(key, value);
						}
					}

					String accessToken = responseDataMap.get("access_token");

					// An absent or empty access_token in a redirect without an error is reported
					// through handleError, which dismisses on the UI thread.
					if(TextUtils.isEmpty(accessToken)) {
						handleError(268435457, "failed to get access token");
					} else {
						loadUserId(accessToken);	
					}

				} else {
					dismiss();
					
					// A user_denied reason gets 268435466, the same code the close button and back
					// key report through handleUserCanceled, so callers see denial and cancel
					// alike.
					if("user_denied".equalsIgnoreCase(errorReason)) {
						callback.onLogin(WmError.getResult(DOMAIN, 268435466), null);
					} else {
						callback.onLogin(WmError.getResult(DOMAIN, 268435457), null);
					}
				}
				
				// The redirect URL is consumed here in every outcome and is never passed on to the
				// base container.
				override = true;
			} else {
				override = super.shouldOverrideUrlLoading(view, url);
			}

			return override;
		}
	}


}
