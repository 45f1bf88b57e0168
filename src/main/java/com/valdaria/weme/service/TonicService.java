/*
 * Static gateway to the Tonic server through a single WebSocketManager. initialize must run first:
 * it reads the server URL from gate info, creates the manager and seeds the generator for request
 * ids. Each request method uses a do-while(false) loop whose break leaves early with an error
 * result. Inside it, the method checks in turn that the manager exists, that the network is up
 * and, where required, that the player is authorized; when the socket is down it reconnects
 * through auto login or a direct connect. requestInternal then frames the call as a JSON array of
 * URI, header and body and sends it through the manager.
 */
package com.valdaria.weme.service;

import android.content.Context;

import com.valdaria.weme.WmCore;
import com.valdaria.weme.WmError;
import com.valdaria.weme.WmLog;
import com.valdaria.weme.auth.AuthService;
import com.valdaria.weme.common.ResponseData;
import com.valdaria.weme.gate.info.WmGateInfo;
import com.valdaria.weme.server.TonicResponseData;
import com.valdaria.weme.server.websocket.WebSocketManager;
import com.valdaria.weme.util.NetworkUtil;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Random;

import org.json.simple.JSONArray;

/**
 * This class defines Tonic Service.
 */
public class TonicService {
	public static final String DOMAIN = "TonicConnector";

	private static final String TAG = "TonicService";

	private static Context context;

	/**
	 * Created in initialize; a null value means initialize has not run, and every request method
	 * checks for that first.
	 */
	private static WebSocketManager manager;

	/**
	 * Seeded with the current time; supplies the qid that makes each request URI distinct.
	 */
	private static Random requestIdGenerator;

	/**
	 * Timeout value passed to manager.connect and manager.send by the methods that take no timeout
	 * parameter.
	 */
	public final static long DEFAULT_TIMEOUT = 10000L;

	public static void initialize(Context c, WmGateInfo gateInfo) {
		String tonicServerUrl = (String) gateInfo.getGameDomain().getObject("tonic");
		WmLog.i(TAG, "init: " + tonicServerUrl);

		context = c;
		manager = new WebSocketManager(tonicServerUrl);
		requestIdGenerator = new Random(System.currentTimeMillis());
	}

	public static boolean isConnected() {
		boolean result = false;
		if (manager == null) {
			WmLog.e(TAG, "[isConnected] manager is not init");
		} else {
			result = manager.isConnected();
		}
		WmLog.d(TAG, "isConnected: " + result);
		return result;
	}

	public static void disconnect() {
		WmLog.d(TAG, "disconnect");
		if (manager != null) {
			manager.disconnect();
		}
	}

	/**
	 * After its own checks this delegates to request, so it fails unless WmCore reports the player
	 * as authorized. It then converts the Tonic response into a ResponseData.
	 */
	public static ResponseData requestWeme(final String scheme, final String version, final String path, final Map<String, Object> body) {
		WmLog.d(TAG, "requestWeme: " + scheme + " : " + version + " : " + path + " : " + body);
		ResponseData responseData;
		do {
			if (manager == null) {
				WmLog.e(TAG, "[requestWeme] manager is not init");
				responseData = new ResponseData(WmError.getResult(DOMAIN,
						(268435470)));
				break;
			}

			if (NetworkUtil.isNetworkConnected(context) == false) {
				WmLog.e(TAG, "[requestWeme] network is not connected");
				responseData = new ResponseData(WmError.getResult(DOMAIN,
						(268435460)));
				break;
			}

			String requestUri = getRequestUri(scheme, version, path);
			TonicResponseData response = request(requestUri, null, body, DEFAULT_TIMEOUT);
			responseData = WemeServerResponseData.getResponseData(response);
		} while (false);

		return responseData;
	}

	/**
	 * Skips the authorization check that request makes; if the socket is down it connects directly
	 * and fails when that connect does not succeed within DEFAULT_TIMEOUT.
	 */
	public static ResponseData requestLogin(final String scheme, final String version, final String path, final Map<String, Object> body) {
		WmLog.d(TAG, "requestLogin: " + scheme + " : " + version + " : " + path + " : " + body);
		ResponseData responseData;
		do {
			if (manager == null) {
				WmLog.e(TAG, "[requestLogin] manager is not init");
				responseData = new ResponseData(WmError.getResult(DOMAIN,
						(268435470)));
				break;
			}

			if (NetworkUtil.isNetworkConnected(context) == false) {
				WmLog.e(TAG, "[requestLogin] network is not connected");
				responseData = new ResponseData(WmError.getResult(DOMAIN,
						(268435460)));
				break;
			}

			if (manager.isConnected() == false) {
				boolean result = manager.connect(DEFAULT_TIMEOUT);
				if (result == false) {
					responseData = new ResponseData(WmError.getResult(DOMAIN, (268435462)));
					break;
				}
			}

			String requestUri = getRequestUri(scheme, version, path);
			TonicResponseData response = requestInternal(requestUri, null, body, DEFAULT_TIMEOUT);
			responseData = WemeServerResponseData.getResponseData(response);
		} while (false);

		return responseData;
	}

	/**
	 * The player must be authorized. If the socket has dropped, AuthService.autoCheckAuth is tried
	 * to restore the session before sending, and if that fails the caller gets the same error code
	 * as when not logged in.
	 */
	public static TonicResponseData request(final String requestUri, final Map<String, Object> header, final Map<String, Object> body, final long timeout) {
		WmLog.d(TAG, "request: " + requestUri + " : " + header + " : " + body);
		TonicResponseData responseData;
		do {
			if (manager == null) {
				WmLog.e(TAG, "[request] manager is not init");
				responseData = new TonicResponseData(WmError.getResult(DOMAIN,
						(268435470)));
				break;
			}

			if (NetworkUtil.isNetworkConnected(context) == false) {
				WmLog.e(TAG, "[request] network is not connected");
				responseData = new TonicResponseData(WmError.getResult(DOMAIN,
							(268435460)));
				break;
			}

			if (WmCore.getInstance().isAuthorized()) {

				if (manager.isConnected() == false) {
					ResponseData result = AuthService.autoCheckAuth();
					if (result.getResult().isSuccess() == false) {
						WmLog.e(TAG, "[request] failed to auto login");
						responseData = new TonicResponseData(WmError.getResult(DOMAIN, (268435457)));
						break;
					}
				}
				responseData = requestInternal(requestUri, header, body, timeout);
			} else {
				WmLog.e(TAG, "[request] not login");
				responseData = new TonicResponseData(WmError.getResult(DOMAIN, (268435457)));
			}
		} while (false);

		return responseData;
	}

	/**
	 * Fire-and-forget form of request: every failure is only logged and the caller gets no result.
	 */
	public static void requestWithoutResponse(final String scheme, final String version, final String path, final Map<String, Object> body) {

		do {
			if (manager == null) {
				WmLog.e(TAG, "[requestWithoutResponse] manager is not init");
				break;
			}

			if (NetworkUtil.isNetworkConnected(context) == false) {
				WmLog.e(TAG, "[requestWithoutResponse] network is not connected");
				break;
			}

			if (WmCore.getInstance().isAuthorized()) {

				if (manager.isConnected() == false) {
					ResponseData result = AuthService.autoCheckAuth();
					if (result.getResult().isSuccess() == false) {
						WmLog.e(TAG, "[requestWithoutResponse] failed to auto login: " + result);
						break;
					}
				}

				String requestUri = getRequestUri(scheme, version, path);
				String message = getRequestMessage(requestUri, null, body);
				if (message == null) {
					WmLog.e(TAG, "[requestWithoutResponse] Invalid Request: " + requestUri);
				}
				manager.sendWithoutResponse(message);
			} else {
				WmLog.e(TAG, "[requestWithoutResponse] not authorized");
				break;
			}
		} while (false);

	}

	/**
	 * Turns a null URI, a message that could not be built, or a null reply from manager.send into
	 * DOMAIN error results, so none of these cases returns null.
	 */
	private static TonicResponseData requestInternal(final String requestUri, final Map<String, Object> header, final Map<String, Object> body, final long timeout) {
		WmLog.i(TAG, "requestInternal: " + requestUri + " : " + header + " : " + body);
		TonicResponseData responseData;
		do {
			if (requestUri == null) {
				WmLog.e(TAG, "[requestInternal] Invalid RequestUri: " + requestUri);
				responseData = new TonicResponseData(WmError.getResult(DOMAIN, (268435458)));
				break;
			}

			String requestMessage = getRequestMessage(requestUri, header, body);
			if (requestMessage == null) {
				WmLog.e(TAG, "[requestInternal] Invalid Request: " + requestUri);
				responseData = new TonicResponseData(WmError.getResult(DOMAIN, (268435458)));
				break;
			}

			responseData = manager.send(requestUri, requestMessage, timeout);
			WmLog.i(TAG, "request: " + requestMessage + ", " + "response: " + responseData);
			if (responseData == null) {
				responseData = new TonicResponseData(WmError.getResult(DOMAIN, (268435461)));
			}
		} while (false);

		return responseData;
	}

	private static String getRequestUri(String scheme, String version, String path) {
		// initialize sets requestIdGenerator together with manager, and every caller of this
		// method checks manager first, so it is not null here.
		long requestId = requestIdGenerator.nextLong();
		String requestUri = scheme + "://" + version + "/" + path + "?qid=" + requestId;
		String playerKey = AuthService.getPlayerKey();
		if (playerKey != null) {
			requestUri += "&src=" + playerKey;
		}
		return requestUri;
	}

	@SuppressWarnings("unchecked")
	private static String getRequestMessage(String requestUri, Map<String, Object> requestHeader, Map<String, Object> requestBody) {
		String message = null;
		try {
			JSONArray jsonRequestMessage = new JSONArray();
			jsonRequestMessage.add(requestUri);

			Map<String, Object> jsonHeader = new LinkedHashMap<String, Object>();
			if (requestHeader != null) {
				jsonHeader.putAll(requestHeader);
			}
			Map<String, Object> jsonBody = new LinkedHashMap<String, Object>();
			if (requestBody != null) {
				jsonBody.putAll(requestBody);
			}
			jsonRequestMessage.add(jsonHeader);
			jsonRequestMessage.add(jsonBody);

			message = jsonRequestMessage.toJSONString();
			WmLog.i(TAG, "request message: " + message);
		} catch (Exception e) {
			WmLog.e(TAG, e.toString(), e);
		}
		return message;
	}

}
