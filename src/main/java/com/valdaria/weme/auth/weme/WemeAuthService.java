/*
 * Supplies the Weme auth endpoints and fixed OAuth values, checks token expiry and refreshes a
 * Weme access token. Two address methods map the server zone configured in WmCore to a base URL
 * and return an empty string for an unknown zone. requestRefreshToken builds a GET to
 * oauth/authenticate on getWemeAuthServerUrl, sending the client id, uuid, current access token
 * and member number from WmAuthData. On an error_no of 0 it writes the new token, member number
 * and expiry into that same object. isNeedRefreshToken reads only the stored expiry against the
 * gate server clock.
 */
package com.valdaria.weme.auth.weme;

import android.content.Context;
import android.text.TextUtils;

import com.valdaria.weme.WmAuthData;
import com.valdaria.weme.WmCommonTypes;
import com.valdaria.weme.WmCore;
import com.valdaria.weme.WmError;
import com.valdaria.weme.WmLog;
import com.valdaria.weme.common.HttpManager;
import com.valdaria.weme.common.ResponseData;
import com.valdaria.weme.util.StringUtil;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

public final class WemeAuthService {
	private static final String TAG = "WemeAuthService";
	private static final String DOMAIN = "WemeAuth";
	
	/**
	 * Blocks instantiation from outside; every member is static.
	 */
	private WemeAuthService() {
	}
	
	/**
	 * Query and JSON field names. error_no is read from the server reply to decide success, and
	 * expires_in doubles as the WmAuthData key for the stored expiry.
	 */
	public static class ParameterKey {
		public static final String OSCODE = "oscode";
		public static final String OSVERSION = "osversion";
		public static final String CLIENT_ID = "client_id";
		public static final String STATE = "state";
		public static final String UUID = "uuid";
		public static final String REDIRECT_URI = "redirect_uri";
		public static final String ACCESS_TOKEN = "access_token";
		public static final String MEMBER_NUMBER = "member_number";
		public static final String EXPIRES_IN = "expires_in";
		
		public static final String ERROR_NO = "error_no";
		public static final String ERROR_MSG = "error_msg";
	}
	
	/**
	 * Returns the same constant on every call, independent of device and zone. getState and
	 * getRedirectUri below are likewise fixed strings.
	 */
	public static String getOSCode() {
		return "20";
	}
	
	public static String getState() {
		return "weme_oauth_state_aos";
	}
	
	public static String getRedirectUri() {
		return "http://service.example";
	}
	
	/**
	 * Compares the configured zone with each known zone in turn. Every mapped URL ends in a slash,
	 * so paths such as oauth/authenticate can be appended directly. An unmatched or null zone logs
	 * an error and returns the empty string, which requestRefreshToken checks before any request.
	 */
	public static String getWemeAuthServerUrl() {
		WmCommonTypes.WmServerZone serverZone = WmCore.getInstance().getConfiguration().getServerZone();
		String wemeAuthServerUrl = "";

		if (serverZone == WmCommonTypes.WmServerZone.WM_SERVER_ZONE_KR_BETA) {
			wemeAuthServerUrl = "https://beta-auth.kr-service.example/";
		} else if (serverZone == WmCommonTypes.WmServerZone.WM_SERVER_ZONE_KR_REAL) {
			wemeAuthServerUrl = "https://auth.kr-service.example/";
		} else if (serverZone == WmCommonTypes.WmServerZone.WM_SERVER_ZONE_JP_BETA) {
			wemeAuthServerUrl = "https://beta-auth.jp-service.example/";
		} else if (serverZone == WmCommonTypes.WmServerZone.WM_SERVER_ZONE_JP_REAL) {
			wemeAuthServerUrl = "https://auth.jp-service.example/";
		} else if (serverZone == WmCommonTypes.WmServerZone.WM_SERVER_ZONE_CUS_BETA) {
			wemeAuthServerUrl = "https://beta-auth-cus.service.example/";
		} else if (serverZone == WmCommonTypes.WmServerZone.WM_SERVER_ZONE_CUS_REAL) {
			wemeAuthServerUrl = "https://auth-cus.service.example/";
		} else if (serverZone == WmCommonTypes.WmServerZone.WM_SERVER_ZONE_CJP_BETA) {
			wemeAuthServerUrl = "https://beta-auth-cjp.service.example/";
		} else if (serverZone == WmCommonTypes.WmServerZone.WM_SERVER_ZONE_CJP_REAL) {
			wemeAuthServerUrl = "https://auth-cjp.service.example/";
		} else {
			WmLog.e(TAG, "Unsupported Server Zone");
		}
		return wemeAuthServerUrl;
	}
	
	/**
	 * Uses the same zone mapping for the account web domain. These values have no trailing slash,
	 * the KR and JP ones use http, and an unknown zone yields an empty string.
	 */
	public static String getWemeSignupServerDomain() {
		WmCommonTypes.WmServerZone serverZone = WmCore.getInstance().getConfiguration().getServerZone();
		String domain = "";
		if (serverZone == WmCommonTypes.WmServerZone.WM_SERVER_ZONE_KR_BETA) {
			domain = "http://m.beta-account.kr-service.example";
		} else if (serverZone == WmCommonTypes.WmServerZone.WM_SERVER_ZONE_KR_REAL) {
			domain = "http://m.account.kr-service.example";
		} else if (serverZone == WmCommonTypes.WmServerZone.WM_SERVER_ZONE_JP_BETA) {
			domain = "http://m.beta-account.jp-service.example";
		} else if (serverZone == WmCommonTypes.WmServerZone.WM_SERVER_ZONE_JP_REAL) {
			domain = "http://m.account.jp-service.example";
		} else if (serverZone == WmCommonTypes.WmServerZone.WM_SERVER_ZONE_CUS_BETA) {
			domain = "https://beta-m-account-cus.service.example";
		} else if (serverZone == WmCommonTypes.WmServerZone.WM_SERVER_ZONE_CUS_REAL) {
			domain = "https://m-account-cus.service.example";
		} else if (serverZone == WmCommonTypes.WmServerZone.WM_SERVER_ZONE_CJP_BETA) {
			domain = "https://beta-m-account-cjp.service.example";
		} else if (serverZone == WmCommonTypes.WmServerZone.WM_SERVER_ZONE_CJP_REAL) {
			domain = "https://m-account-cjp.service.example";
		} else {			
			WmLog.e(TAG, "Unsupported Server Zone");
		}
		return domain;
	}

    /**
     * Returns false only when the stored expires_in parses and is not below gate time plus 2000
     * ms. A missing or malformed value, or a failure reading gate time, leaves the default true.
     */
    public static boolean isNeedRefreshToken(WmAuthData authData) {
        boolean isExpired = true;
        String expiresIn = authData.getAuthData(ParameterKey.EXPIRES_IN);

        try {
            long refreshTime = Long.parseLong(expiresIn);
            // gate server time plus a 2 second margin
            long currentTime = WmCore.getInstance().getGateInfo().getTimestamp().getTime() + 2000L;
            WmLog.d(TAG, "expires_in:" + expiresIn);
            WmLog.d(TAG, "gate_time:" + currentTime);
            if (refreshTime < currentTime) {
                // Example: stored 5000000 against gate time 4999000 gives currentTime 5001000, so
                // the token counts as expired with one second still left.
                WmLog.d(TAG, "token is expired: " + refreshTime + " : " + currentTime);
            } else {
                WmLog.d(TAG, "token is NOT expired");
                isExpired = false;
            }

        } catch (Exception e) {
            WmLog.e(TAG, e.toString(),e);
        }
        return isExpired;
    }
    
    /**
     * Unlike the Google and Naver services, which post a refresh token, this sends the current
     * access token in a GET query and takes a replacement from the reply. The values are read from
     * authData keys wemeClientId, uuid, accessToken and wemeMemberNo, and authData is updated in
     * place.
     */
    public static ResponseData requestRefreshToken(Context context, WmAuthData authData) {
    	WmLog.d(TAG, "requestRefreshToken:" + authData.getAuthProvider());
    	 
        // LinkedHashMap keeps insertion order, so iterating the parameters yields client_id, uuid,
        // access_token, member_number in that order.
        Map<String, String> requestParams = new LinkedHashMap<String, String>();
        requestParams.put(ParameterKey.CLIENT_ID, authData.getAuthData("wemeClientId"));
        requestParams.put(ParameterKey.UUID, authData.getAuthData("uuid"));
        requestParams.put(ParameterKey.ACCESS_TOKEN, authData.getAuthData("accessToken"));
        requestParams.put(ParameterKey.MEMBER_NUMBER, authData.getAuthData("wemeMemberNo"));
        
        String wemeAuthServerUrl = getWemeAuthServerUrl();
        
        ResponseData responseData = null;

        // An empty base URL means the zone was not recognised. The method then returns an error
        // result without making any request.
        if (TextUtils.isEmpty(wemeAuthServerUrl)) {
        	responseData = new ResponseData(WmError.getResult(DOMAIN, 268435459));
        } else {
        	String requestUrl = StringUtil.makeRequestUrl(wemeAuthServerUrl + "oauth/authenticate", requestParams);
        	HttpManager.HttpResponseData httpResData = HttpManager.requestGET(context, requestUrl, null, HttpManager.HttpResponseType.STRING);
        	if (httpResData.isSuccess() == true) {
        		String response = (String) httpResData.getContent();
        		WmLog.d(TAG, "Response status code: " + httpResData.getStatusCode());
        		
        		try {
        			JSONObject map = (JSONObject) JSONValue.parse(response);
        			
        			// error_no starts at -1, so a reply that omits it is treated as a failure;
        			// only an explicit 0 succeeds.
        			int error_no = -1;
        			if (map.containsKey(ParameterKey.ERROR_NO)) {
        				// A non-numeric error_no throws ClassCastException, which is caught below
        				// and reported as a parse failure with the raw body.
        				error_no = ((Number) map.get(ParameterKey.ERROR_NO)).intValue();
        			}
        			
        			if (error_no == 0) {
        				WmLog.d(TAG, "refresh token is success");
        				
        				String accessToken = (String) map.get(ParameterKey.ACCESS_TOKEN);
        				String memberNumber = (String) map.get(ParameterKey.MEMBER_NUMBER);
        				// expires_in must be a JSON number. A missing or string value throws here,
        				// after reading but before any putAuthData, so a bad reply leaves authData
        				// unchanged.
        				String expires_in = ((Number)map.get(ParameterKey.EXPIRES_IN)).toString();
                        
        				WmLog.d(TAG, "[refresh token] accessToken received");
        				WmLog.d(TAG, "[refresh token] memberNumber" + memberNumber);
        				WmLog.d(TAG, "[refresh token] expires_in" + expires_in);
        				
        				authData.putAuthData("accessToken", accessToken);
        				// The member number from the reply replaces the stored wemeMemberNo, so
        				// the next refresh sends this returned value.
        				authData.putAuthData("wemeMemberNo", memberNumber);
        				// The lifetime is converted by WmAuthData.expiresAt into the stored form
        				// that isNeedRefreshToken parses as a long.
        				authData.putAuthData(ParameterKey.EXPIRES_IN, WmAuthData.expiresAt(expires_in));
        				responseData = new ResponseData(WmError.getSuccessResult(DOMAIN), authData);
        			} else {
        				WmLog.e(TAG, "refresh token is failed: " + response);
        				responseData = new ResponseData(WmError.getResult(DOMAIN, 268435457, response));
        			}
            	} catch (Exception e) {
            		WmLog.e(TAG, "failed to parsing: " + response, e);
            		responseData = new ResponseData(WmError.getResult(DOMAIN, 268435463, response));
            	}
        	} else {
        		// Non-success HTTP results are turned into a WemeAuth-tagged ResponseData by
        		// HttpManager, without reading the body.
        		responseData = httpResData.toResponseData(DOMAIN);
        	}
        }
        

        return responseData; 
    }
}
