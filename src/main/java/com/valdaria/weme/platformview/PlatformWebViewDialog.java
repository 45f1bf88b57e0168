/*
 * Shows a dialog whose WebView loads one of three kinds of page: a terms page, a platform page
 * whose query string carries the signed-in player's identity and provider-specific auth values, or
 * a URL supplied by the caller. The constructor first clears the platform-view cookie. It then
 * builds the final URL into requestUrl, wraps the inherited webView in PlatformWebViewContainer
 * and calls show(), and onCreate loads requestUrl. When the page later navigates to a URL starting
 * with RETURN_URL, the dialog reports success instead of loading it. An unsupported zone, an
 * unsupported provider or a missing custom URL ends in handleError before anything is shown.
 */
package com.valdaria.weme.platformview;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;

import com.valdaria.weme.WmCommonTypes.WmServerZone;
import com.valdaria.weme.WmConfiguration;
import com.valdaria.weme.WmCore;
import com.valdaria.weme.WmLog;
import com.valdaria.weme.WmPlatformView.WmPlatformViewType;
import com.valdaria.weme.WmPlatformView.WmWebViewCallback;
import com.valdaria.weme.web.WebViewContainer;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class PlatformWebViewDialog extends PlatformDialog {

	private final static String TAG = "PlatformWebViewDialog";
	
	private final static String PLATFORMVIEW_URL = "/1.0/platformView?";
	private final static String TERMSVIEW_URL = "/account/pfpolicyview";
	
	/**
	 * The terms page is given this address as its return URL, and shouldOverrideUrlLoading treats
	 * any navigation starting with it as completion.
	 */
	private final static String RETURN_URL = "http://www.vendor.example/sdkreturn";
	
	/**
	 * Holds the caller's URL until the constructor replaces it with the URL that onCreate loads.
	 */
	private String requestUrl;
	/**
	 * Extra query parameters for the PLATFORM type, added after the provider pairs; may be null.
	 */
	private final Map<String, String> params;
	
	private final String webViewType;
	private final WmPlatformViewType platformType;
	
	private final WmWebViewCallback callback;
	
	/**
	 * Values matched case-insensitively against webViewType to choose how the URL is built.
	 */
	public static class WmPlatformViewDialogType {
		public final static String TERMS = "Terms";
		public final static String PLATFORM = "Platform";
		public final static String CUSTOM = "Custom";
		public final static String AGREEMENT = "Agreement";
	}
	
	public PlatformWebViewDialog(Activity activity, String webViewType,
			boolean closeable, WmPlatformViewType platformType,
			String url, Map<String, String> params, WmWebViewCallback callback) {
		super(activity, closeable, callback);

		this.webViewType = webViewType;
		this.platformType = platformType;
		this.requestUrl = url;
		this.callback = callback;
		this.params = params;
		
        WmLog.d(TAG, "PlatformWebViewDialog");
		
		// Runs before the URL is built and for every type, using the zone's platform-view host.
		removePlatformViewCookie(activity);
		
		// target activity 
		this.setOwnerActivity(activity);
			
		
		//generate request String
        //terms
		String viewUrl = null;
		// A zone without a terms host yields null here, so the constructor returns through
		// handleError and the dialog is never shown.
		if( WmPlatformViewDialogType.TERMS.equalsIgnoreCase(webViewType) ) {
			viewUrl = getTermsViewUrl();
			if( TextUtils.isEmpty(viewUrl) ) {
				// not supported by zone
				super.handleError(
						268435459, 
						"not supported serverzone : " + WmCore.getInstance().getConfiguration().getServerZone().getName());
				return;
			}
			viewUrl = viewUrl + TERMSVIEW_URL;
			// The return URL is appended as it is, without encoding.
			viewUrl = viewUrl + "?returnurl=" + RETURN_URL;
		}
		else if( WmPlatformViewDialogType.PLATFORM.equalsIgnoreCase(webViewType) ) {
			viewUrl = getPlatformViewUrl();
			
			if( TextUtils.isEmpty(viewUrl) ) {
				// not supported by zone
				super.handleError(
						268435459, 
						"not supported serverzone : " + WmCore.getInstance().getConfiguration().getServerZone().getName());
				return;
			}
			// PLATFORMVIEW_URL ends in '?', so the first pair follows it directly.
			viewUrl = viewUrl + PLATFORMVIEW_URL;			
			
			
			// AuthProvider 별로 request string의 데이터가 틀려지므로 해당 데이터 미리 확보해놓기 
			List<NameValuePair> nvPairsForAuthProvider = getListForAuthProvider();
			// Null means getListForAuthProvider has no branch for the signed-in provider.
			if( nvPairsForAuthProvider == null ) {
				// not supported AuthProvider
				WmLog.d(TAG, "not supported authProvider : " + WmCore.getInstance().getAuthData().getAuthProvider());
				super.handleError(
						268435459, 
						"not supported authProvider : " + WmCore.getInstance().getAuthData().getAuthProvider());
				return;			
			}
			
			//type
			if( WmPlatformViewType.WM_PLATFORM_VIEW_EVENT == platformType ) { //event
				nvPairsForAuthProvider.add(new BasicNameValuePair("viewType", "evnet"));
			}
			else if(WmPlatformViewType.WM_PLATFORM_VIEW_MAIN == platformType ) { //main
				nvPairsForAuthProvider.add(new BasicNameValuePair("viewType", "plat"));
			}
						
			//params
			if( this.params != null ) {
				for(Entry<String, String> ent : this.params.entrySet() ) {
					nvPairsForAuthProvider.add(new BasicNameValuePair(ent.getKey(), ent.getValue()));
				}
			}
			
			// nv pair(&, =) -> String ("&"-> 제거), 값은 URL 인코딩
			for(NameValuePair pair : nvPairsForAuthProvider) {
				// Only values are encoded; names go in raw. Example: the pairs idp="a b" and
				// viewType="plat" append idp=a%20b&viewType=plat&.
				viewUrl += pair.getName() + "=" + Uri.encode(pair.getValue()) + "&";				
			}		
			// Drops the trailing '&' left by the loop. The list holds at least the four base
			// pairs, so the last character cut is always an '&'.
			viewUrl = viewUrl.substring(0, viewUrl.length() - 1);			
			
		}
		else if(WmPlatformViewDialogType.CUSTOM.equalsIgnoreCase(this.webViewType) ) {
			// CUSTOM uses the passed url unchanged and requires it to be non-empty.
			if( TextUtils.isEmpty(this.requestUrl) ){
				// url is required
				super.handleError(
						268435458, 
						"url must not null");
				return;
			}			
			viewUrl = this.requestUrl;
		}
		
		// Must be assigned before show(), because show() leads to onCreate, which loads
		// requestUrl. Only CUSTOM keeps the caller's value; a type matching none of the branches
		// leaves viewUrl null.
		this.requestUrl = viewUrl;
			
		
		// Wraps the inherited webView with the return-URL handling; the instance is not kept in a
		// field.
		new PlatformWebViewContainer(activity, webView);
		
		// show
		this.show();
		
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		WmLog.d(TAG, "onCreate"); 
		
    	this.requestWebView();
	}
	
	/**
	 * Intercepts navigation so that reaching RETURN_URL completes the dialog, while every other
	 * URL goes to WebViewContainer's own handling.
	 */
	private class PlatformWebViewContainer extends WebViewContainer {


		public PlatformWebViewContainer(Activity activity, WebView webview) {
			super(activity, webview);
		}
		
		@Override
		protected boolean shouldOverrideUrlLoading(WebView view, String url) {
			WmLog.d(TAG, "shouldOverrideUrlLoading: "+url); 
			boolean result = false;
			// This is a prefix match, so any path or query after RETURN_URL still counts. The URL
			// is then reported as handled rather than passed on.
			if( url.startsWith(RETURN_URL) ) {
				handleSuccess();
				result = true;
			}
			else {
				result = super.shouldOverrideUrlLoading(view, url);
			}
			
			return result;
		}	
		

		
	}

	private void requestWebView() {
		webView.loadUrl(requestUrl);
	}
	
	/**
	 * Maps the configured server zone to a terms host. Only the two KR zones have one; every other
	 * zone, listed or not, gets null.
	 */
	private static String getTermsViewUrl() {
		WmConfiguration configuration = WmCore.getInstance().getConfiguration();
		WmServerZone serverZone = configuration.getServerZone();
		
		String url = null;
		if (serverZone == WmServerZone.WM_SERVER_ZONE_KR_BETA) { //KOR BETA
			url = "https://m.beta-account.vendor.example";
		}
		else if (serverZone == WmServerZone.WM_SERVER_ZONE_KR_REAL) { //KOR REAL
			url = "https://m.account.vendor.example" ;
		}
		else if (serverZone == WmServerZone.WM_SERVER_ZONE_JP_BETA) { //JAPAN BETA
			url =  null;
		}
		else if (serverZone == WmServerZone.WM_SERVER_ZONE_JP_REAL) { //JAPAN REAL
			url =  null;
		}
		else if (serverZone == WmServerZone.WM_SERVER_ZONE_CUS_BETA) { //CUS BETA
			url =  null;
		}
		else if (serverZone == WmServerZone.WM_SERVER_ZONE_CUS_REAL) { //CUS REAL			
			url =  null;
		}
		else if (serverZone == WmServerZone.WM_SERVER_ZONE_CJP_BETA) { //CJP BETA
			url =  null;
		}
		else if (serverZone == WmServerZone.WM_SERVER_ZONE_CJP_REAL) { //CJP REAL
			url =  null;
		}
		return url;
	}
	
	/**
	 * Uses the same zone mapping for the platform-view host, which serves both for building the
	 * PLATFORM URL and for removing the cookie.
	 */
	private static String getPlatformViewUrl() {
		WmConfiguration configuration = WmCore.getInstance().getConfiguration();
		WmServerZone serverZone = configuration.getServerZone();
		
		String url = null;
		if (serverZone == WmServerZone.WM_SERVER_ZONE_KR_BETA) { //KOR BETA
			url = "https://m.contentstest.vendor.example";
		}
		else if (serverZone == WmServerZone.WM_SERVER_ZONE_KR_REAL) { //KOR REAL
			url = "https://m.contents.vendor.example" ;
		}
		else if (serverZone == WmServerZone.WM_SERVER_ZONE_JP_BETA) { //JAPAN BETA
			url =  null;
		}
		else if (serverZone == WmServerZone.WM_SERVER_ZONE_JP_REAL) { //JAPAN REAL
			url =  null;
		}
		else if (serverZone == WmServerZone.WM_SERVER_ZONE_CUS_BETA) { //CUS BETA
			url =  null;
		}
		else if (serverZone == WmServerZone.WM_SERVER_ZONE_CUS_REAL) { //CUS REAL			
			url =  null;
		}
		else if (serverZone == WmServerZone.WM_SERVER_ZONE_CJP_BETA) { //CJP BETA
			url =  null;
		}
		else if (serverZone == WmServerZone.WM_SERVER_ZONE_CJP_REAL) { //CJP REAL
			url =  null;
		}
		return url;
	}
	
	
	/**
	 * Builds the identity pairs for the PLATFORM query. Every provider gets four pairs, and extra
	 * pairs are chosen by a case-insensitive match on the provider name. An unrecognised or null
	 * provider makes the method return null, which the constructor turns into an error.
	 */
	private static List<NameValuePair> getListForAuthProvider() {					
		List<NameValuePair> nvPairs = new ArrayList<NameValuePair>(2);
		
		// 어떤 데이터가 붙어야하는지는 authProvider에 따라 결정된다.
		String authProvider = WmCore.getInstance().getAuthData().getAuthProvider();
		
		// authProvider & playerKey & gameId & accessToken는 기본 제공 데이터

		nvPairs.add(new BasicNameValuePair("idp", authProvider));
		nvPairs.add(new BasicNameValuePair("playerKey", WmCore.getInstance().getPlayerKey()));
		nvPairs.add(new BasicNameValuePair("gameId", WmCore.getInstance().getGameId()));
		nvPairs.add(new BasicNameValuePair("accessToken", WmCore.getInstance().getAuthData().getAuthData("accessToken")));
		
		// Each branch reads its own auth-data keys, and several providers send their user id under
		// the same query name, userId.
		if( "weme".equalsIgnoreCase(authProvider) ) {
			//wemeMemberNo & wemeClientSecret 추가 제공			
			nvPairs.add(new BasicNameValuePair("member_no", WmCore.getInstance().getAuthData().getAuthData("wemeMemberNo")));
			nvPairs.add(new BasicNameValuePair("wemeClientSecret", WmCore.getInstance().getAuthData().getAuthData("wemeClientSecret")));
		}
		else if( "twitter".equalsIgnoreCase(authProvider) ) {
			//userId & accessTokenSecret & consumerKey & consumerSecret 추가 제공			
			nvPairs.add(new BasicNameValuePair("userId", WmCore.getInstance().getAuthData().getAuthData("twitterUserId")));
			nvPairs.add(new BasicNameValuePair("twitterAccessTokenSecret", WmCore.getInstance().getAuthData().getAuthData("accessTokenSecret")));		
			nvPairs.add(new BasicNameValuePair("twitterConsumerKey", WmCore.getInstance().getAuthData().getAuthData("consumerKey")));
			nvPairs.add(new BasicNameValuePair("twitterConsumerSecret", WmCore.getInstance().getAuthData().getAuthData("consumerSecret")));			
		}
		else if( "kakao".equalsIgnoreCase(authProvider) ) {		
			//userId & kakaoClientId & kakaoVer 추가 제공	
			nvPairs.add(new BasicNameValuePair("userId", WmCore.getInstance().getAuthData().getAuthData("kakaoUserId")));
			nvPairs.add(new BasicNameValuePair("kakaoClientId", WmCore.getInstance().getAuthData().getAuthData("kakaoClientId")));
			nvPairs.add(new BasicNameValuePair("kakaoVer", WmCore.getInstance().getAuthData().getAuthData("kakaoSdkVer")));			
		}
		else if( "facebook".equalsIgnoreCase(authProvider) ) {
			//userId 추가 제공			
			nvPairs.add(new BasicNameValuePair("userId", WmCore.getInstance().getAuthData().getAuthData("fbUserId")));			
		}
		else if( "device".equalsIgnoreCase(authProvider) ) {
			//deviceSeq 추가 제공			
			nvPairs.add(new BasicNameValuePair("deviceSeq", WmCore.getInstance().getAuthData().getAuthData("deviceSeq")));			
		}
		else if( "naver".equalsIgnoreCase(authProvider) ) {
			//userId 추가 제공			
			nvPairs.add(new BasicNameValuePair("userId", WmCore.getInstance().getAuthData().getAuthData("naverUserId")));						
		}
		else if( "google".equalsIgnoreCase(authProvider) ) {
			//userId 추가 제공			
			nvPairs.add(new BasicNameValuePair("userId", WmCore.getInstance().getAuthData().getAuthData("googleUserId")));						
		}
		else {
			// Returning null instead of the four base pairs tells the caller the provider is
			// unsupported.
			nvPairs = null;
		}
		
		return nvPairs;
	}
	
	private static void removePlatformViewCookie(Context context) {
		WmLog.d(TAG, "removePlatformViewCookie");
		// createInstance must run before the getInstance() call at the end.
		CookieSyncManager.createInstance(context); 
	    CookieManager cookieManager = CookieManager.getInstance();
	    
	    String url = getPlatformViewUrl();
	    // a zone without a platform view has no cookies to remove
	    if (!TextUtils.isEmpty(url)) {
	    	removeCookie(cookieManager, url, "empty");
	    }
	    
	    CookieSyncManager.getInstance().sync(); 
	}
	
	/**
	 * Writes the given string as a cookie for both the base URL and its platform-view path, then
	 * logs the cookies left for the base URL.
	 */
	private static void removeCookie(CookieManager cookieManager, String url, String name) {
		Log.d(TAG, "removeCookie: " + name);
        cookieManager.setCookie(url, name);
        cookieManager.setCookie(url + "/1.0/platformView", name);
        Log.d(TAG, "removeCookie: " + cookieManager.getCookie(url));
	  }	
	
}
