/*
 * Refreshes a Naver OAuth access token kept in a WmAuthData and checks whether the stored token
 * has expired. The expiry check compares the saved expires_in with the gate server's clock plus a
 * short margin. The refresh posts client id, secret and refresh token to the Naver token endpoint
 * and parses the JSON reply. On success it updates the same WmAuthData in place; each failure
 * becomes a ResponseData error under the NaverAuth domain.
 */
package com.valdaria.weme.auth.naver;

import android.content.Context;
import android.text.TextUtils;

import com.valdaria.weme.WmAuthData;
import com.valdaria.weme.WmCore;
import com.valdaria.weme.WmError;
import com.valdaria.weme.WmLog;
import com.valdaria.weme.common.HttpManager;
import com.valdaria.weme.common.ResponseData;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.message.BasicNameValuePair;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

public class NaverAuthService {
    private static final String TAG = "NaverAuthService";
    private static final String DOMAIN = "NaverAuth";

    /**
     * Names shared by the outgoing form and the incoming JSON. expires_in and refresh_token also
     * serve as keys inside WmAuthData.
     */
    public static class ParameterKey {
        public static final String STATE = "state";
        public static final String REDIRECT_URI = "redirect_uri";
        public static final String ACCESS_TOKEN = "access_token";
        public static final String TOKEN_TYPE = "token_type";
        public static final String EXPIRES_IN = "expires_in";

        public static final String CLIENT_ID = "client_id";
        public static final String CLIENT_SECRET = "client_secret";
        public static final String GRANT_TYPE = "grant_type";
        public static final String REFRESH_TOKEN = "refresh_token";
    }

    /**
     * The default result is true, so any exception counts as "refresh needed". That includes a
     * null or malformed expires_in and a missing gate timestamp. It returns false only when the
     * parsed expiry is at least gate time plus 2000 ms.
     */
    public static boolean isNeedRefreshToken(WmAuthData authData) {
        boolean isExpired = true;
        String expiresIn = authData.getAuthData(ParameterKey.EXPIRES_IN);

        try {
            // A null or non-numeric value makes parseLong throw NumberFormatException, which is
            // caught below.
            long refreshTime = Long.parseLong(expiresIn);
            // gate server time plus a 2 second margin
            long currentTime = WmCore.getInstance().getGateInfo().getTimestamp().getTime() + 2000L;
            WmLog.d(TAG, "expires_in:" + expiresIn);
            WmLog.d(TAG, "gate_time:" + currentTime);
            // expires_in is kept as the expiry time on the gate clock (WmAuthData.expiresAt).
            if (refreshTime < currentTime) {
                // Example: expiry 2000000 against gate time 1999000 gives currentTime 2001000. The
                // expiry is smaller, so a token with one second left is reported expired.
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
     * Performs a refresh_token grant against the Naver endpoint. The credentials come from
     * authData keys ClientId, ClientSecret and refresh_token. On success the new access token and
     * expiry overwrite those in authData, and that same object is returned in the result.
     */
    public static ResponseData requestRefreshToken(Context context, WmAuthData authData) {
        WmLog.d(TAG, "requestRefreshToken:" + authData.getAuthProvider());

        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
        nameValuePairs.add(new BasicNameValuePair(ParameterKey.CLIENT_ID, authData.getAuthData("ClientId")));
        nameValuePairs.add(new BasicNameValuePair(ParameterKey.CLIENT_SECRET, authData.getAuthData("ClientSecret")));
        nameValuePairs.add(new BasicNameValuePair(ParameterKey.REFRESH_TOKEN, authData.getAuthData(ParameterKey.REFRESH_TOKEN)));
        nameValuePairs.add(new BasicNameValuePair(ParameterKey.GRANT_TYPE, "refresh_token"));

        String url = "https://nid.naver.com/";

        ResponseData responseData = null;

        if (TextUtils.isEmpty(url)) {
            responseData = new ResponseData(WmError.getResult(DOMAIN, 268435459));
        } else {

            UrlEncodedFormEntity entity = null;
            try {
                // Form-encodes the four pairs. An encoding exception returns an error result
                // immediately, without contacting the server.
                entity = new UrlEncodedFormEntity(nameValuePairs);
            } catch (UnsupportedEncodingException e) {
                return new ResponseData(WmError.getResult(DOMAIN, 268435457));
            }

            HttpManager.HttpResponseData httpResData = HttpManager.requestPOST(context, "https://nid.naver.com/oauth2.0/token", null, entity, HttpManager.HttpResponseType.STRING);
            // A failed HTTP exchange skips parsing and is converted by HttpManager.toResponseData.
            if (httpResData.isSuccess() == true) {
                String response = (String) httpResData.getContent();
                WmLog.d(TAG, "Response status code: " + httpResData.getStatusCode());

                try {
                    // Unparsable text yields null from json-simple, and a non-object yields a
                    // failed cast. Either exception is reported as a parse failure that includes
                    // the response body.
                    JSONObject map = (JSONObject) JSONValue.parse(response);

                    // Success is judged solely by an access_token field. Any other reply, such as
                    // an error object, becomes a failure result with the raw text.
                    if (map.containsKey("access_token")) {
                        WmLog.d(TAG, "refresh token is success");

                        String accessToken = (String) map.get(ParameterKey.ACCESS_TOKEN);
                        // Here expires_in is cast to String, so the code expects it as a JSON
                        // string. A numeric value throws ClassCastException, which is caught as a
                        // parse failure before authData changes.
                        String expires_in = (String)map.get(ParameterKey.EXPIRES_IN);

                        WmLog.d(TAG, "[refresh token] accessToken received");
                        WmLog.d(TAG, "[refresh token] expires_in" + expires_in);

                        // The token is kept under accessToken, the same key the Weme service reads
                        // when building its own request.
                        authData.putAuthData("accessToken", accessToken);
                        // expiresAt converts the lifetime into the stored form that
                        // isNeedRefreshToken parses back as a long.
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
                WmLog.d(TAG, "failed Response code : " + httpResData.getStatusCode());
                responseData = httpResData.toResponseData(DOMAIN);
            }
        }


        return responseData;
    }
}
