package com.valdaria.wememanager;

import android.app.Activity;
import android.text.TextUtils;
import android.util.Log;

import com.kakao.api.Kakao;
import com.kakao.api.KakaoResponseHandler;
import com.valdaria.weme.WmError;
import com.valdaria.weme.broker.InterfaceBrokerUtil;
import com.valdaria.weme.broker.WmInterfaceBroker.WmInterfaceBrokerCallback;
import com.valdaria.weme.broker.WmInterfaceBrokerRegistry;
import com.valdaria.weme.broker.WmInterfaceBrokerRegistry.WmInterfaceBrokerAsyncHandler;
import com.valdaria.weme.broker.WmInterfaceBrokerRegistry.WmInterfaceBrokerSyncHandler;
import com.valdaria.weme.common.UiThreadManager;
import com.valdaria.weme.util.JSONUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class KakaoInterfaceBrokerRegstry {
	/**
	 * Error domain for failures reported by the SDK's onError, paired with kakaoCode. Failures
	 * found by this class itself use the "WmInterfaceBroker" domain instead.
	 */
	private static final String DOMAIN = "KAErrorDomain";
	private static final String SCHEME = "kakao://";
	private static final String TAG = "Unity";

	/**
	 * Stays null until an init call with both credentials non-empty. Any later init that passes an
	 * empty credential leaves the earlier instance in place.
	 */
	static Kakao kakao;

	/**
	 * Everything here is static, so no instance is ever created.
	 */
	private KakaoInterfaceBrokerRegstry() {
		// noop
	}

	public static void initialize() {
		Log.d(TAG, "initialize");

		registerInit();
		registerLogin();
		registerLogout();
		registerUnregister();
		registerLocalUser();
		registerFriends();
		registerSendMessage();
		registerIsAuthorized();
		registerSdkVersion();
		registerPayment();

		Log.d(TAG, "complete");
	}

	private static void registerInit() {
		WmInterfaceBrokerRegistry.registerSyncInterface(SCHEME + "init", new WmInterfaceBrokerSyncHandler() {
			@Override
			public String handle(final Activity activity, final String uri, final Map<String, Object> params) {
				// Values are cast directly, so a non-String value under either key throws
				// ClassCastException.
				String clientId = (String) params.get("clientId");
				String clientSecret = (String) params.get("clientSecret");

				// Both credentials are needed to build a new instance. For example, a second init
				// with an empty clientSecret after a successful one still reports success, because
				// the old instance remains.
				if (!TextUtils.isEmpty(clientId) && !TextUtils.isEmpty(clientSecret)) {
					kakao = KakaoManager.getKakao(activity.getApplicationContext(), clientId, clientSecret);
				}

				// A null kakao at this point means no init has ever supplied both credentials, so
				// the not-initialised error is returned.
				return kakao != null ? InterfaceBrokerUtil.makeSuccessResponseJSONString(uri, null) : getNotInitializedSDKError(uri);
			}
		});
	}

	private static void registerLogin() {
		WmInterfaceBrokerRegistry.registerAsyncInterface(SCHEME + "login", new WmInterfaceBrokerAsyncHandler() {
			@Override
			public void handle(final Activity activity, final String uri, final String requestId, final Map<String, Object> params,
					final WmInterfaceBrokerCallback callback) {
				// The SDK calls and the callbacks that follow start from the UI thread.
				UiThreadManager.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// kakao access_token 이 있는지 파악
						if (KakaoManager.isAuthorized(activity.getApplicationContext())) {
							// This local variable shadows the static field and is fetched from the
							// context alone. An already-authorised login therefore does not read
							// the static instance.
							Kakao kakao = KakaoManager.getKakao(activity.getApplicationContext());
							// The localUser request supplies the user_id needed for the auth data.
							kakao.localUser(new KakaoResponseHandler(activity) {
								@Override
								public void onComplete(int statusCode, int kakaoCode, JSONObject responseJson) {
									// errorResult stays null only if none of the four checks below
									// finds an empty value. Every check runs, so a later failure
									// replaces any earlier error with the same result.
									WmError errorResult = null;

									Map<String, Object> addonResponse = new HashMap<String, Object>();
									Map<String, Object> authDataResponse = new HashMap<String, Object>();
									if (TextUtils.isEmpty(KakaoManager.getClientId())) {
										errorResult = WmError.getResult("WmInterfaceBroker", 268435458);
									}
									else {
										authDataResponse.put("kakaoClientId", KakaoManager.getClientId());
									}

									if (TextUtils.isEmpty(KakaoManager.getSDKVersion())) {
										errorResult = WmError.getResult("WmInterfaceBroker", 268435458);
									}
									else {
										authDataResponse.put("kakaoSdkVer", KakaoManager.getSDKVersion());
									}

									// optString with a "" default makes a missing user_id count as
									// empty instead of throwing.
									if (TextUtils.isEmpty(responseJson.optString("user_id", ""))) {
										errorResult = WmError.getResult("WmInterfaceBroker", 268435458);
									}
									else {
										authDataResponse.put("kakaoUserId", responseJson.optString("user_id", ""));
									}

									if (TextUtils.isEmpty(KakaoManager.getAccessToken(activity.getApplicationContext()))) {
										errorResult = WmError.getResult("WmInterfaceBroker", 268435458);
									}
									else {
										authDataResponse.put("accessToken", KakaoManager.getAccessToken(activity.getApplicationContext()));
									}

									// Example: client id, SDK version and user id are present but
									// the token is empty. The three filled entries are then
									// discarded and only the error response is sent.
									if (errorResult == null) {
										authDataResponse.put("authProvider", "kakao");
										addonResponse.put("authData", authDataResponse);
										// The success payload is {"authData": {kakaoClientId,
										// kakaoSdkVer, kakaoUserId, accessToken, authProvider:
										// "kakao"}}.
										callback.onResponse(InterfaceBrokerUtil.makeSuccessResponseJSONString(uri, requestId, addonResponse));
									}
									else {
										callback.onResponse(InterfaceBrokerUtil.makeResponseJSONString(uri, requestId, errorResult));
									}
								}

								@Override
								public void onError(int statusCode, int kakaoCode, JSONObject responseJson) {
									// The error message comes from the SDK reply and falls back to
									// "Unknown" when it has no "message" key.
									WmError errorResult = WmError.getResult(DOMAIN, kakaoCode, responseJson.optString("message", "Unknown"));
									callback.onResponse(InterfaceBrokerUtil.makeResponseJSONString(uri, requestId, errorResult));
								}
							});
						}
						else {
							// Not yet authorised: the handler is stored in the static loginHandler
							// before login is called. After a successful login it runs the same
							// localUser fetch as the authorised branch.
							loginHandler = new KakaoResponseHandler(activity) {
								@Override
								public void onStart() {
									// This only delegates to the superclass.
									super.onStart();
								}

								@Override
								public void onComplete(int statusCode, int kakaoCode, JSONObject responseJson) {
									// The completion is reposted to the UI thread before the
									// follow-up localUser request starts.
									UiThreadManager.runOnUiThread(new Runnable() {
										@Override
										public void run() {
											Kakao kakao = KakaoManager.getKakao(activity.getApplicationContext());
											kakao.localUser(new KakaoResponseHandler(activity) {
												@Override
												public void onComplete(int statusCode, int kakaoCode, JSONObject responseJson) {
													// These are the same four checks and the same
													// payload as the authorised branch above. A change
													// to the auth data must be made in both places to
													// keep the two login paths consistent.
													WmError errorResult = null;

													Map<String, Object> addonResponse = new HashMap<String, Object>();
													Map<String, Object> authDataResponse = new HashMap<String, Object>();
													if (TextUtils.isEmpty(KakaoManager.getClientId())) {
														errorResult = WmError.getResult("WmInterfaceBroker", 268435458);
													}
													else {
														authDataResponse.put("kakaoClientId", KakaoManager.getClientId());
													}

													if (TextUtils.isEmpty(KakaoManager.getSDKVersion())) {
														errorResult = WmError.getResult("WmInterfaceBroker", 268435458);
													}
													else {
														authDataResponse.put("kakaoSdkVer", KakaoManager.getSDKVersion());
													}

													if (TextUtils.isEmpty(responseJson.optString("user_id", ""))) {
														errorResult = WmError.getResult("WmInterfaceBroker", 268435458);
													}
													else {
														authDataResponse.put("kakaoUserId", responseJson.optString("user_id", ""));
													}

													if (TextUtils.isEmpty(KakaoManager.getAccessToken(activity.getApplicationContext()))) {
														errorResult = WmError.getResult("WmInterfaceBroker", 268435458);
													}
													else {
														authDataResponse.put("accessToken", KakaoManager.getAccessToken(activity.getApplicationContext()));
													}

													if (errorResult == null) {
														authDataResponse.put("authProvider", "kakao");
														addonResponse.put("authData", authDataResponse);
														callback.onResponse(InterfaceBrokerUtil.makeSuccessResponseJSONString(uri, requestId,
																addonResponse));
													}
													else {
														callback.onResponse(InterfaceBrokerUtil.makeResponseJSONString(uri, requestId, errorResult));
													}
												}

												@Override
												public void onError(int statusCode, int kakaoCode, JSONObject responseJson) {
													WmError errorResult = WmError.getResult(DOMAIN, kakaoCode,
															responseJson.optString("message", "Unknown"));
													callback.onResponse(InterfaceBrokerUtil.makeResponseJSONString(uri, requestId, errorResult));
												}
											});
										}
									});
								}

								@Override
								public void onError(int statusCode, int kakaoCode, JSONObject responseJson) {
									WmError errorResult = WmError.getResult(DOMAIN, kakaoCode, responseJson.optString("message", "Unknown"));
									callback.onResponse(InterfaceBrokerUtil.makeResponseJSONString(uri, requestId, errorResult));
								}
							};
							// The static kakao field is used here, so a successful init must come
							// first.
							kakao.login(activity, loginHandler);
						}
					}
				});
			}
		});
	}

	/**
	 * Holds the handler from the most recent unauthorised login and is replaced on each such call.
	 */
	public static KakaoResponseHandler loginHandler = null;
	private static void registerLogout() {
		WmInterfaceBrokerRegistry.registerAsyncInterface(SCHEME + "logout", new WmInterfaceBrokerAsyncHandler() {
			@Override
			public void handle(final Activity activity, final String uri, final String requestId, final Map<String, Object> params,
					final WmInterfaceBrokerCallback callback) {
				UiThreadManager.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// Uses the static instance set by init. On success the response has no
						// addon data.
						kakao.logout(new KakaoResponseHandler(activity) {
							@Override
							public void onComplete(int statusCode, int kakaoCode, JSONObject responseJson) {
								callback.onResponse(InterfaceBrokerUtil.makeSuccessResponseJSONString(uri, requestId));
							}

							@Override
							public void onError(int statusCode, int kakaoCode, JSONObject responseJson) {
								WmError errorResult = WmError.getResult(DOMAIN, kakaoCode, responseJson.optString("message", "Unknown"));
								callback.onResponse(InterfaceBrokerUtil.makeResponseJSONString(uri, requestId, errorResult));
							}
						});
					}
				});
			}
		});
	}

	private static void registerUnregister() {
		WmInterfaceBrokerRegistry.registerAsyncInterface(SCHEME + "unregister", new WmInterfaceBrokerAsyncHandler() {
			@Override
			public void handle(final Activity activity, final String uri, final String requestId, final Map<String, Object> params,
					final WmInterfaceBrokerCallback callback) {
				UiThreadManager.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// Works like logout: the static instance is used and success carries no
						// addon data.
						kakao.unregister(new KakaoResponseHandler(activity) {
							@Override
							public void onComplete(int statusCode, int kakaoCode, JSONObject responseJson) {
								callback.onResponse(InterfaceBrokerUtil.makeSuccessResponseJSONString(uri, requestId));
							}

							@Override
							public void onError(int statusCode, int kakaoCode, JSONObject responseJson) {
								WmError errorResult = WmError.getResult(DOMAIN, kakaoCode, responseJson.optString("message", "Unknown"));
								callback.onResponse(InterfaceBrokerUtil.makeResponseJSONString(uri, requestId, errorResult));
							}
						});
					}
				});
			}
		});
	}

	private static void registerLocalUser() {
		WmInterfaceBrokerRegistry.registerAsyncInterface(SCHEME + "localuser", new WmInterfaceBrokerAsyncHandler() {
			@Override
			public void handle(final Activity activity, final String uri, final String requestId, final Map<String, Object> params,
					final WmInterfaceBrokerCallback callback) {
				UiThreadManager.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						kakao.localUser(new KakaoResponseHandler(activity) {
							@Override
							public void onComplete(int statusCode, int kakaoCode, JSONObject responseJson) {
								// user_id is rewritten as a string before the map conversion, so
								// callers receive it as text even when the reply holds a number.
								changeToStringValues(responseJson);
								Map<String, Object> addonResponse = new HashMap<String, Object>();
								// The reply goes through its string form into a Map before being
								// placed in the response.
								addonResponse.put("localuser", JSONUtil.jsonStringToMap(responseJson.toString()));
								callback.onResponse(InterfaceBrokerUtil.makeSuccessResponseJSONString(uri, requestId, addonResponse));
							}

							@Override
							public void onError(int statusCode, int kakaoCode, JSONObject responseJson) {
								WmError errorResult = WmError.getResult(DOMAIN, kakaoCode, responseJson.optString("message", "Unknown"));
								callback.onResponse(InterfaceBrokerUtil.makeResponseJSONString(uri, requestId, errorResult));
							}
						});
					}
				});

			}
		});
	}

	/**
	 * Applies the user_id string conversion to each friend object in the array; a list missing
	 * from the reply is left out.
	 */
	private static void changeToStringValues(JSONArray friendsList) {
		// optJSONArray returns null when the reply lacks the list, which ends the method here.
		if (friendsList == null) {
			return;
		}
		for (int i = 0; i < friendsList.length(); i++) {
			JSONObject friend = friendsList.optJSONObject(i);
			Iterator<String> iter = friend.keys();
			while (iter.hasNext()) {
				String key = iter.next();
				// The match ignores case, so a key such as "USER_ID" is also converted and written
				// back under its own spelling.
				if(key.equalsIgnoreCase("user_id")) {
					// optString turns a numeric value into text; for example, 12345 becomes
					// "12345". The put below replaces the value under the same key.
					String value = friend.optString(key);
					try {
						// A JSONException is ignored, which leaves that entry as it was.
						friend.put(key, value);
					} catch (JSONException e) {
					}
				}
			}
		}
	}

	/**
	 * Converts user_id keys at the top level of the object only; nested objects and arrays are not
	 * visited.
	 */
	private static void changeToStringValues(JSONObject json) {
		Iterator<String> iter = json.keys();
		while (iter.hasNext()) {
			String key = iter.next();
			if(key.equalsIgnoreCase("user_id")) {
				String value = json.optString(key);
				try {
					json.put(key, value);
				} catch (JSONException e) {
				}
			}
		}
	}

	private static void registerFriends() {
		WmInterfaceBrokerRegistry.registerAsyncInterface(SCHEME + "friends", new WmInterfaceBrokerAsyncHandler() {
			@Override
			public void handle(final Activity activity, final String uri, final String requestId, final Map<String, Object> params,
					final WmInterfaceBrokerCallback callback) {
				UiThreadManager.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						kakao.friends(new KakaoResponseHandler(activity) {
							@Override
							public void onComplete(int statusCode, int kakaoCode, JSONObject responseJson) {
								Map<String, Object> addonResponse = new HashMap<String, Object>();
								// Both friend lists are converted in place, and either may be
								// absent from the reply.
								changeToStringValues(responseJson.optJSONArray("app_friends_info"));
								changeToStringValues(responseJson.optJSONArray("friends_info"));
								// The JSONObject is placed in the response as is, unlike
								// localuser, which converts its reply to a Map first.
								addonResponse.put("friends", responseJson);
								callback.onResponse(InterfaceBrokerUtil.makeSuccessResponseJSONString(uri, requestId, addonResponse));
							}

							@Override
							public void onError(int statusCode, int kakaoCode, JSONObject responseJson) {
								WmError errorResult = WmError.getResult(DOMAIN, kakaoCode, responseJson.optString("message", "Unknown"));
								callback.onResponse(InterfaceBrokerUtil.makeResponseJSONString(uri, requestId, errorResult));
							}
						});
					}
				});
			}
		});
	}

	private static void registerSendMessage() {
		WmInterfaceBrokerRegistry.registerAsyncInterface(SCHEME + "sendMessage", new WmInterfaceBrokerAsyncHandler() {
			@Override
			public void handle(final Activity activity, final String uri, final String requestId, final Map<String, Object> params,
					final WmInterfaceBrokerCallback callback) {
				UiThreadManager.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// Parameters are read inside the UI-thread runnable, and each is cast to
						// String.
						String friendId = (String) params.get("friendId");
						String text = (String) params.get("message");
						String execUrl = (String) params.get("executeUrl");

						// Only friendId and message are required. executeUrl is not checked and is
						// passed on even when null.
						if (TextUtils.isEmpty(friendId) || TextUtils.isEmpty(text)) {
							WmError errorResult = WmError.getResult("WmInterfaceBroker", 268435458,
									"invalid parameter");
							callback.onResponse(InterfaceBrokerUtil.makeResponseJSONString(uri, requestId, errorResult));
						}
						else {
							// Two entries are built, one for "android" and one for "ios", and both
							// carry the same executeurl.
							ArrayList<Map<String, String>> executeParams = new ArrayList<Map<String, String>>();

							Map<String, String> tmpExecParams = new HashMap<String, String>();
							tmpExecParams.put("os", "android");
							tmpExecParams.put("executeurl", execUrl);
							executeParams.add(tmpExecParams);

							Map<String, String> tmpExecParamsIos = new HashMap<String, String>();
							tmpExecParamsIos.put("os", "ios");
							tmpExecParamsIos.put("executeurl", execUrl);
							executeParams.add(tmpExecParamsIos);

							// The SDK call receives the activity, the response handler, friendId,
							// a false flag, the text and the per-OS execute parameters, in that
							// order.
							kakao.sendMessage(activity, new KakaoResponseHandler(activity) {
								@Override
								public void onComplete(int statusCode, int kakaoCode, JSONObject responseJson) {
									callback.onResponse(InterfaceBrokerUtil.makeSuccessResponseJSONString(uri, requestId));

								}

								@Override
								public void onError(int statusCode, int kakaoCode, JSONObject responseJson) {
									WmError errorResult = WmError.getResult(DOMAIN, kakaoCode, responseJson.optString("message", "Unknown"));
									callback.onResponse(InterfaceBrokerUtil.makeResponseJSONString(uri, requestId, errorResult));
								}
							}, friendId, false, text, executeParams);
						}
					}
				});
			}
		});
	}

	private static void registerIsAuthorized() {
		WmInterfaceBrokerRegistry.registerSyncInterface(SCHEME + "isAuthorized", new WmInterfaceBrokerSyncHandler() {
			@Override
			public String handle(final Activity activity, final String uri, final Map<String, Object> params) {
				Map<String, Object> addonResponse = new HashMap<String, Object>();
				// Answers from KakaoManager and does not read the static kakao field.
				addonResponse.put("authorized", KakaoManager.isAuthorized(activity.getApplicationContext()));
				return InterfaceBrokerUtil.makeSuccessResponseJSONString(uri, null, addonResponse);
			}
		});
	}

	private static void registerSdkVersion() {
		WmInterfaceBrokerRegistry.registerSyncInterface(SCHEME + "sdkVersion", new WmInterfaceBrokerSyncHandler() {
			@Override
			public String handle(final Activity activity, final String uri, final Map<String, Object> params) {
				Map<String, Object> addonResponse = new HashMap<String, Object>();
				// The key here is "kKASdkVer", which differs from the "kakaoSdkVer" key used in
				// the login payload.
				addonResponse.put("kKASdkVer", KakaoManager.getSDKVersion());
				return InterfaceBrokerUtil.makeSuccessResponseJSONString(uri, null, addonResponse);
			}
		});
	}

	private static void registerPayment() {
		WmInterfaceBrokerRegistry.registerAsyncInterface(SCHEME + "payment", new WmInterfaceBrokerAsyncHandler() {
			@Override
			public void handle(final Activity activity, final String uri, final String requestId, final Map<String, Object> params,
					final WmInterfaceBrokerCallback callback) {
				UiThreadManager.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// No SDK call is made: every payment request gets this fixed broker error,
						// sent from the UI thread.
						WmError errorResult = WmError.getResult("WmInterfaceBroker", 268435459);
						callback.onResponse(InterfaceBrokerUtil.makeResponseJSONString(uri, requestId, errorResult));
					}
				});
			}
		});
	}

	/**
	 * Used by init when no instance exists; the request id is null because sync calls have none.
	 */
	private static String getNotInitializedSDKError(String uri) {
		WmError error = WmError.getResult("WmInterfaceBroker", 268435470);
		return InterfaceBrokerUtil.makeResponseJSONString(uri, null, error);
	}
}
