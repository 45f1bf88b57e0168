/*
 * Hosts a provider login started by an intent and returns its outcome as the activity result. The
 * intent names a provider and carries that provider's settings under the Keys constants.
 * handleIntent calls the matching WmOAuth login method, passing this activity and one shared
 * callback. That callback stores successful auth data in AuthService, copies its map into the
 * result intent, uses the callback's code as the result code and finishes. A transparent
 * placeholder view is the activity's own content.
 */
package com.valdaria.weme.oauth;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;

import com.valdaria.weme.WmAuthData;
import com.valdaria.weme.WmError;
import com.valdaria.weme.WmLog;
import com.valdaria.weme.WmOAuth;
import com.valdaria.weme.auth.AuthService;

import java.util.LinkedHashMap;
import java.util.List;

public class LoginActivity extends Activity {

	private static final String TAG = "LoginActivity";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		WmLog.d(TAG, "onCreate");

		View mainView = new View(this);
		mainView.setBackgroundColor(Color.TRANSPARENT);

		handleIntent();
		
		setContentView(mainView);
	}

	private void handleIntent() {

		Intent intent = getIntent();

		int defaultOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
		// Portrait is used when the caller sends no orientation extra.
		int orientation = intent.getIntExtra(Keys.COMMON_ORIENTATION, defaultOrientation);
		setRequestedOrientation(orientation);

		String authProvider = intent.getStringExtra(Keys.COMMON_AUTH_PROVIDER);

		WmOAuth.WmOAuthLoginCallback loginCallback = new WmOAuth.WmOAuthLoginCallback() {

			@Override
			public void onLogin(WmError result, WmAuthData authData) {

				WmLog.d(TAG, "onLogin: " + result);

				Intent intent = new Intent();

				// On failure the result intent carries no extras, and the result code alone
				// describes the outcome.
				if(result.isSuccess()) {
					
					AuthService.setAuthData(authData);
					// Copied into a LinkedHashMap so the extra holds its own serializable map
					// rather than the one owned by authData.
					intent.putExtra(Keys.COMMON_AUTH_DATA, new LinkedHashMap<String, String>(authData.getAuthDataMap()));
				}

				// The result code is the callback's code rather than RESULT_OK or RESULT_CANCELED,
				// so callers must compare it with those codes.
				setResult(result.getCode(), intent);
				finish();
			}
		};

		// Providers match case-insensitively, e.g. "Facebook" selects the facebook branch.
		if("weme".equalsIgnoreCase(authProvider)) {

			String clientId = intent.getStringExtra(Keys.WEME_CLIENT_ID);
			String clientSecret = intent.getStringExtra(Keys.WEME_CLIENT_SECRET);
			WmOAuth.loginWeme(this, clientId, clientSecret, loginCallback);

		} else if("facebook".equalsIgnoreCase(authProvider)) {

			String appId = intent.getStringExtra(Keys.FACEBOOK_APP_ID);
			String redirectUri = intent.getStringExtra(Keys.FACEBOOK_REDIRECT_URI);
			List<String> permissions = intent.getStringArrayListExtra(Keys.FACEBOOK_PERMISSIONS);
			WmOAuth.loginFacebook(this, appId, redirectUri, permissions, loginCallback);

		} else if("twitter".equalsIgnoreCase(authProvider)) {

			String consumerKey = intent.getStringExtra(Keys.TWITTER_CONSUMER_KEY);
			String consumerSecret = intent.getStringExtra(Keys.TWITTER_CONSUMER_SECRET);
			String callbackUrl = intent.getStringExtra(Keys.TWITTER_CALLBACK_URL);
			WmOAuth.loginTwitter(this, consumerKey, consumerSecret, callbackUrl, loginCallback);

		} else if("google".equalsIgnoreCase(authProvider)) {

			String clientId = intent.getStringExtra(Keys.GOOGLE_CLIENT_ID);
			String clientSecret = intent.getStringExtra(Keys.GOOGLE_CLIENT_SECRET);
			List<String> scopes = intent.getStringArrayListExtra(Keys.GOOGLE_SCOPES);
			WmOAuth.loginGoogle(this, clientId, clientSecret, scopes, loginCallback);

		} else if("naver".equalsIgnoreCase(authProvider)) {
			
			String clientId = intent.getStringExtra(Keys.NAVER_CLIENT_ID);
			String clientSecret = intent.getStringExtra(Keys.NAVER_CLIENT_SECRET);
			String redirectUri = intent.getStringExtra(Keys.NAVER_REDIRECT_URI);
			WmOAuth.loginNaver(this, clientId, clientSecret, redirectUri, loginCallback);
			
		} else {

			Intent intent2 = new Intent();
			// An unknown or missing provider finishes at once with code 268435458 and an empty
			// intent; equalsIgnoreCase returns false for a null provider, so null lands here too.
			setResult(268435458, intent2);
			finish();

		}

	}

	/**
	 * Several keys share the same string across providers (ClientId, ClientSecret, RedirectUri);
	 * this works because each intent carries the extras of one provider.
	 */
	public static class Keys {

		public static final String COMMON_ORIENTATION = "Orientation";
		public static final String COMMON_AUTH_PROVIDER = "AuthProvider";
		public static final String COMMON_AUTH_DATA = "AuthData";

		public static final String WEME_CLIENT_ID = "ClientId";
		public static final String WEME_CLIENT_SECRET = "ClientSecret";

		public static final String FACEBOOK_APP_ID = "AppId";
		public static final String FACEBOOK_REDIRECT_URI = "RedirectUri";
		public static final String FACEBOOK_PERMISSIONS = "Permissions";

		public static final String TWITTER_CONSUMER_KEY = "ConsumerKey";
		public static final String TWITTER_CONSUMER_SECRET = "ConsumerSecret";
		public static final String TWITTER_CALLBACK_URL = "CallbackUrl";

		public static final String GOOGLE_CLIENT_ID = "ClientId";
		public static final String GOOGLE_CLIENT_SECRET = "ClientSecret";
		public static final String GOOGLE_SCOPES = "Scopes";
		
		public static final String NAVER_CLIENT_ID = "ClientId";
		public static final String NAVER_CLIENT_SECRET = "ClientSecret";
		public static final String NAVER_REDIRECT_URI = "RedirectUri";
	}
}
