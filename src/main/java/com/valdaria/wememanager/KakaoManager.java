/*
 * Caches a single Kakao SDK client in a static field and ties it to a private SharedPreferences
 * file, so the access and refresh tokens outlive the process. Both getKakao overloads return the
 * cached client when there is one. Otherwise each builds a client, installs a listener that writes
 * tokens back on every onSetTokens, and restores the stored pair into the SDK. The three-argument
 * overload first stores its credentials in static fields, and the one-argument overload reads
 * whatever those fields hold. isAuthorized asks the SDK for token state, while getAccessToken
 * reads the preferences file directly.
 */
package com.valdaria.wememanager;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.kakao.api.Kakao;

class KakaoManager {

	/**
	 * Name of the preferences file; the tokens live in it under the keys access_token and
	 * refresh_token.
	 */
	private static final String PREF_KEY = "test.kakao.auth.pref.key";

	private static String CLIENT_ID = "";
	private static String CLIENT_SECRET = "";
	private static String CLIENT_REDIRECT_URI = "" + CLIENT_ID;

	static String getClientId() {
		return CLIENT_ID;
	}

	static String getSDKVersion() {
		return "1.2.4";
	}

	/**
	 * Assigned only when the Kakao constructor returns normally, so a failed construction leaves
	 * it unset and the next call tries again.
	 */
	private static Kakao kakao;

	public static boolean isAuthorized(Context context) {
		return getKakao(context).hasTokens();
	}

	static Kakao getKakao(Context context) {
		if (kakao != null) {
			return kakao;
		}

		try {
			kakao = new Kakao(context, CLIENT_ID, CLIENT_SECRET, CLIENT_REDIRECT_URI);
		} catch (Exception e) {
			return null;
		}

		final SharedPreferences pref = context.getSharedPreferences(PREF_KEY, Context.MODE_PRIVATE);

		// Keeps the stored tokens in sync with the SDK; clears them when either one is missing
		Kakao.KakaoTokenListener tokenListener = new Kakao.KakaoTokenListener() {
			@Override
			public void onSetTokens(String accessToken, String refreshToken) {
				if (TextUtils.isEmpty(accessToken) || TextUtils.isEmpty(refreshToken)) {
					pref.edit().remove("access_token").remove("refresh_token").commit();
				} else {
					pref.edit().putString("access_token", accessToken).putString("refresh_token", refreshToken).commit();
				}
			}
		};

		kakao.setLogLevel(Kakao.LogLevel.Release);

		// Installed before setTokens, so any onSetTokens callback raised by the restore below is
		// already persisted.
		kakao.setTokenListener(tokenListener);

		// Both values are null until a token pair has been saved.
		String accessToken = pref.getString("access_token", null);
		String refreshToken = pref.getString("refresh_token", null);
		kakao.setTokens(accessToken, refreshToken);
		return kakao;
	}

	/**
	 * Credentials take effect only on the first successful creation; once an instance is cached,
	 * clientId and clientSecret are ignored. The redirect URI follows the pattern "kakao" + id +
	 * "://exec".
	 */
	static Kakao getKakao(Context context, String clientId, String clientSecret) {
		if (kakao != null) {
			return kakao;
		}
		
		// These fields change even if construction then fails, and the one-argument getKakao
		// reuses them afterwards.
		CLIENT_ID = clientId;
		CLIENT_SECRET = clientSecret;
		CLIENT_REDIRECT_URI = "kakao" + CLIENT_ID + "://exec";

		try {
			kakao = new Kakao(context, CLIENT_ID, CLIENT_SECRET, CLIENT_REDIRECT_URI);
		} catch (Exception e) {

			return null;
		}

		final SharedPreferences pref = context.getSharedPreferences(PREF_KEY, Context.MODE_PRIVATE);

		// Keeps the stored tokens in sync with the SDK; clears them when either one is missing
		Kakao.KakaoTokenListener tokenListener = new Kakao.KakaoTokenListener() {
			@Override
			public void onSetTokens(String accessToken, String refreshToken) {
				if (TextUtils.isEmpty(accessToken) || TextUtils.isEmpty(refreshToken)) {
					pref.edit().remove("access_token").remove("refresh_token").commit();
				} else {
					pref.edit().putString("access_token", accessToken).putString("refresh_token", refreshToken).commit();
				}
			}
		};

		kakao.setLogLevel(Kakao.LogLevel.Release);

		kakao.setTokenListener(tokenListener);

		String accessToken = pref.getString("access_token", null);
		String refreshToken = pref.getString("refresh_token", null);
		kakao.setTokens(accessToken, refreshToken);
		return kakao;
	}

	static String getAccessToken(Context context) {
		final SharedPreferences pref = context.getSharedPreferences(PREF_KEY, Context.MODE_PRIVATE);
		// Reads the preferences file rather than the SDK, and returns an empty string when no
		// access token is stored.
		return pref.getString("access_token", "");
	}

}
