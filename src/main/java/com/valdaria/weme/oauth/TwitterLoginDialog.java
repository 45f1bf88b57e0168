/*
 * Runs Twitter's three-step OAuth 1.0a login in the dialog's WebView. requestLogin fetches a
 * request token on a pool thread, stores its secret in requestTokenSecret, and loads the authorize
 * page on the UI thread. OAuthWebViewContainer catches the callback URL and passes the token and
 * verifier to requestAccessToken, which signs with the stored secret and reports the result.
 * requestToken builds the signed POST for both token calls and parses the form-encoded reply,
 * using encode for both the signature and the header. requestTokenSecret must be set before the
 * callback arrives, since the access request is signed with it.
 */
package com.valdaria.weme.oauth;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;
import android.webkit.WebView;

import com.valdaria.weme.WmAuthData;
import com.valdaria.weme.WmError;
import com.valdaria.weme.WmLog;
import com.valdaria.weme.WmOAuth;
import com.valdaria.weme.common.HttpManager;
import com.valdaria.weme.common.ThreadPoolManager;
import com.valdaria.weme.common.UiThreadManager;
import com.valdaria.weme.web.WebViewContainer;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.message.BasicNameValuePair;

/**
 * Twitter login in a WebView using OAuth 1.0a: a request token is fetched, the user authorizes it on
 * the authorize page, and the verifier from the callback URL is exchanged for the access token.
 * Every request is signed with HMAC-SHA1.
 */
public class TwitterLoginDialog extends LoginDialog {

	private static final String TAG = "TwitterLoginDialog";

	private static final String REQUEST_TOKEN_URL = "https://api.twitter.com/oauth/request_token";
	private static final String AUTHORIZE_URL = "https://api.twitter.com/oauth/authorize";
	private static final String ACCESS_TOKEN_URL = "https://api.twitter.com/oauth/access_token";

	private final String consumerKey;
	private final String consumerSecret;
	private final String callbackUrl;

	/**
	 * The request token's secret signs the access token request.
	 */
	private String requestTokenSecret;

	public TwitterLoginDialog(Activity activity, String consumerKey, String consumerSecret, String callbackUrl,
			WmOAuth.WmOAuthLoginCallback callback) {

		super(activity, callback);

		WmLog.d(TAG, "TwitterLoginDialog");

		setOwnerActivity(activity);

		this.consumerKey = consumerKey;
		this.consumerSecret = consumerSecret;
		this.callbackUrl = callbackUrl;

		new OAuthWebViewContainer(activity, webView);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		WmLog.d(TAG, "onCreate");

		requestLogin();
	}

	/**
	 * Gets a request token off the UI thread, then shows its authorize page.
	 */
	private void requestLogin() {

		ThreadPoolManager.run(new Runnable() {

			@Override
			public void run() {

				Map<String, String> oauthParams = new HashMap<String, String>();
				oauthParams.put("oauth_callback", callbackUrl);

				// The request-token call has no body parameters and no token secret yet.
				Map<String, String> response = requestToken(REQUEST_TOKEN_URL, oauthParams, null, "");
				final String requestToken = response == null ? null : response.get("oauth_token");
				// Written here on one worker thread and read later by requestAccessToken's worker.
				requestTokenSecret = response == null ? null : response.get("oauth_token_secret");

				// Both values are required: the token for the authorize page and the secret for
				// signing the next request.
				if(TextUtils.isEmpty(requestToken) || TextUtils.isEmpty(requestTokenSecret)) {
					handleError(268435457, "failed to get request token");
					return;
				}

				UiThreadManager.runOnUiThread(new Runnable() {

					@Override
					public void run() {
						String requestUrl = AUTHORIZE_URL + "?oauth_token=" + encode(requestToken);

						WmLog.v(TAG, "requestUrl: " + requestUrl);
						webView.loadUrl(requestUrl);
					}
				});
			}
		});
	}

	private void requestAccessToken(final String requestToken, final String verifier) {

		ThreadPoolManager.run(new Runnable() {

			@Override
			public void run() {

				Map<String, String> oauthParams = new HashMap<String, String>();
				oauthParams.put("oauth_token", requestToken);

				Map<String, String> bodyParams = new HashMap<String, String>();
				// The verifier goes in the form body, and requestToken also adds it to the signed
				// parameters.
				bodyParams.put("oauth_verifier", verifier);

				Map<String, String> response = requestToken(ACCESS_TOKEN_URL, oauthParams, bodyParams, requestTokenSecret);

				final WmError result;
				final WmAuthData authData;

				String accessToken = response == null ? null : response.get("oauth_token");
				String accessTokenSecret = response == null ? null : response.get("oauth_token_secret");
				String userId = response == null ? null : response.get("user_id");

				// Missing tokens and a missing user_id give different error codes; WmAuthData is
				// built with the consumer key and secret only when all three values are present.
				if(TextUtils.isEmpty(accessToken) || TextUtils.isEmpty(accessTokenSecret)) {
					result = WmError.getResult(DOMAIN, 268435457, "failed to get access token");
					authData = null;
				} else if(TextUtils.isEmpty(userId)) {
					result = WmError.getResult(DOMAIN, 268435469);
					authData = null;
				} else {
					result = WmError.getSuccessResult(DOMAIN);
					authData = WmAuthData.createTwitterAuthData(accessToken, accessTokenSecret, userId, consumerKey, consumerSecret);
				}

				UiThreadManager.runOnUiThread(new Runnable() {

					@Override
					public void run() {
						dismiss();

						callback.onLogin(result, authData);
					}
				});
			}
		});
	}

	/**
	 * Signed POST to a token endpoint; returns the form-encoded answer as a map, or null when the
	 * request fails.
	 */
	private Map<String, String> requestToken(String url, Map<String, String> oauthParams, Map<String, String> bodyParams,
			String tokenSecret) {

		// Adds the standard oauth_* values to the caller's map, so this call changes oauthParams.
		// The nonce is a random UUID with its dashes removed (32 hex digits), and the timestamp is
		// in whole seconds.
		oauthParams.put("oauth_consumer_key", consumerKey);
		oauthParams.put("oauth_nonce", UUID.randomUUID().toString().replace("-", ""));
		oauthParams.put("oauth_signature_method", "HMAC-SHA1");
		oauthParams.put("oauth_timestamp", String.valueOf(System.currentTimeMillis() / 1000));
		oauthParams.put("oauth_version", "1.0");

		// The signature covers the oauth parameters and the body parameters, sorted by name.
		Map<String, String> signedParams = new TreeMap<String, String>(oauthParams);
		// Body parameters are both signed and sent as form fields, while oauth parameters go only
		// into the header.
		List<NameValuePair> body = new ArrayList<NameValuePair>();
		if(bodyParams != null) {
			signedParams.putAll(bodyParams);
			for(Map.Entry<String, String> entry : bodyParams.entrySet()) {
				body.add(new BasicNameValuePair(entry.getKey(), entry.getValue()));
			}
		}

		StringBuilder paramString = new StringBuilder();
		// Iterates the TreeMap in key order and joins the encoded pairs with &, as in a=1&b=2.
		// Sorting on the raw names matches the encoded order because these parameter names are
		// plain letters and underscores.
		for(Map.Entry<String, String> entry : signedParams.entrySet()) {
			if(paramString.length() > 0) {
				paramString.append('&');
			}
			paramString.append(encode(entry.getKey())).append('=').append(encode(entry.getValue()));
		}

		// The whole parameter string is encoded a second time, so an & between pairs becomes %26
		// and a %20 inside a value becomes %2520.
		String baseString = "POST&" + encode(url) + "&" + encode(paramString.toString());
		// The key is the encoded consumer secret and the encoded token secret joined by &, so the
		// separator is there even before any token secret exists.
		String signingKey = encode(consumerSecret) + "&" + encode(tokenSecret);

		UrlEncodedFormEntity entity;
		try {
			Mac mac = Mac.getInstance("HmacSHA1");
			mac.init(new SecretKeySpec(signingKey.getBytes("UTF-8"), "HmacSHA1"));
			// oauth_signature is added only after the signature is computed, so it is never part
			// of the signed set.
			oauthParams.put("oauth_signature", Base64.encodeToString(mac.doFinal(baseString.getBytes("UTF-8")), Base64.NO_WRAP));

			entity = body.isEmpty() ? null : new UrlEncodedFormEntity(body, "UTF-8");
		} catch (Exception e) {
			WmLog.e(TAG, e.toString(), e);
			return null;
		}

		StringBuilder authorization = new StringBuilder("OAuth ");
		for(Map.Entry<String, String> entry : new TreeMap<String, String>(oauthParams).entrySet()) {
			// "OAuth " with its trailing space is 6 characters, so every entry after the first
			// gets a comma separator and the first does not.
			if(authorization.length() > 6) {
				authorization.append(", ");
			}
			authorization.append(encode(entry.getKey())).append("=\"").append(encode(entry.getValue())).append('"');
		}

		Map<String, String> header = new HashMap<String, String>();
		header.put("Authorization", authorization.toString());

		HttpManager.HttpResponseData responseData = HttpManager.requestPOST(getContext(), url, header, entity, HttpManager.HttpResponseType.STRING);

		WmLog.v(TAG, "twitter " + url + " status code: " + responseData.getStatusCode());

		// A failed status or missing content returns null like the other failures, so callers only
		// need to check the returned map and its values.
		if(!responseData.isSuccess() || responseData.getContent() == null) {
			return null;
		}

		Map<String, String> response = new HashMap<String, String>();
		// Parses a reply such as oauth_token=a&oauth_token_secret=b into a map; split with limit 2
		// keeps any = inside a value, and pieces with no = are skipped.
		for(String pair : ((String) responseData.getContent()).split("&")) {
			String[] keyValue = pair.split("=", 2);
			if(keyValue.length == 2) {
				try {
					response.put(keyValue[0], URLDecoder.decode(keyValue[1], "UTF-8"));
				} catch (UnsupportedEncodingException e) {
					return null;
				}
			}
		}
		return response;
	}

	/**
	 * Percent-encoding of RFC 3986, as OAuth 1.0a signs with it.
	 */
	private static String encode(String value) {
		// Null becomes an empty string, then URLEncoder's form encoding is changed into RFC 3986
		// form; for example, a b*~ becomes a+b*%7E and then a%20b%2A~.
		try {
			return URLEncoder.encode(value == null ? "" : value, "UTF-8").replace("+", "%20").replace("*", "%2A").replace("%7E", "~");
		} catch (UnsupportedEncodingException e) {
			return value;
		}
	}

	private class OAuthWebViewContainer extends WebViewContainer {

		public OAuthWebViewContainer(Activity activity, WebView webView) {
			super(activity, webView);
		}

		@Override
		protected boolean shouldOverrideUrlLoading(WebView view, String url) {

			WmLog.d(TAG, "shouldOverrideUrlLoading: " + url);

			boolean override = false;
			// Only URLs beginning with callbackUrl are handled here and never loaded; all other
			// URLs go to the base container.
			if(url.startsWith(callbackUrl)) {

				Uri uri = Uri.parse(url);
				String token = uri.getQueryParameter("oauth_token");
				String verifier = uri.getQueryParameter("oauth_verifier");

				// Twitter sends "denied" with the request token when the user refuses.
				if(!TextUtils.isEmpty(uri.getQueryParameter("denied"))) {
					handleError(268435466, null);
				} else if(TextUtils.isEmpty(token) || TextUtils.isEmpty(verifier)) {
					handleError(268435457, "failed to get oauth_verifier");
				} else {
					requestAccessToken(token, verifier);
				}

				override = true;
			} else {
				override = super.shouldOverrideUrlLoading(view, url);
			}

			return override;
		}
	}
}
