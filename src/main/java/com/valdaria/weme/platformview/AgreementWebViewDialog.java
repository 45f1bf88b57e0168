/*
 * Shows the terms page for the configured server zone and reports success once the page navigates
 * to the return address. The constructor builds the page address from the zone. If the zone has no
 * page it reports an error without ever showing the dialog. Otherwise it adds the return address
 * as a query parameter, attaches a WebView container and shows the dialog, whose onCreate loads
 * the page. The inner container checks each navigation; on reaching the return address it records
 * the agreement and finishes through handleSuccess.
 */
package com.valdaria.weme.platformview;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.WebView;

import com.valdaria.weme.WmCommonTypes;
import com.valdaria.weme.WmConfiguration;
import com.valdaria.weme.WmCore;
import com.valdaria.weme.WmLog;
import com.valdaria.weme.WmPlatformView;
import com.valdaria.weme.web.WebViewContainer;

public class AgreementWebViewDialog extends AgreementDialog {

	private static final String TAG = "AgreementWebViewDialog";
	
	private static final String PREF_NAME = "WmPlatform";

	private static final String TERMSANDCONDITIONSVIEW_URL = "/account/pfpolicy";

	/**
	 * Any navigation to a URL starting with this prefix ends the flow; the same value is sent to
	 * the server as the returnurl parameter.
	 */
	private static final String RETURN_URL = "http://www.vendor.example/sdk/";

	private String requestUrl;

	public AgreementWebViewDialog(Activity activity, boolean closeable, WmPlatformView.WmAgreementCallback callback) {
		super(activity, closeable, callback);
		
		WmLog.d(TAG, "AgreementWebViewDialog");
		setOwnerActivity(activity);

		// 호출될 페이지의 주소 생성
		String termsUrl = getTermsAndConditionsViewUrl();
		// 약관 확인 페이지를 지원하지 않는 서버존
		if (TextUtils.isEmpty(termsUrl)) {
			// Reached from the constructor, so show is never called in this branch; dismiss and
			// the callback still run on the UI thread, and the message names the zone.
			super.handleError(268435459, "not supported serverzone : "
							+ WmCore.getInstance().getConfiguration().getServerZone().getName());
		} else {
			// The return address is appended as is, without URL encoding.
			requestUrl = termsUrl + "?returnurl=" + RETURN_URL;

			new PlatformWebViewContainer(activity, webView);
			show();
		}
	}

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		WmLog.d(TAG, "onCreate");
		// requestUrl is always set here, because onCreate runs only after show, which is reached
		// only in the supported-zone branch.
		requestWebView();

	}

	/**
	 * 약관확인 WebView 를 로딩한다.
	 */
	@SuppressWarnings("deprecation")
	private void requestWebView() {
		webView.loadUrl(requestUrl);
	}

	/**
	 * Only WM_SERVER_ZONE_KR_BETA and WM_SERVER_ZONE_KR_REAL produce an address; every other zone,
	 * and null, leaves termsUrl null and sends the constructor into its error branch. With
	 * isUseSecure fixed at true, both addresses use https.
	 */
	private static String getTermsAndConditionsViewUrl() {
		String termsUrl = null;

		WmConfiguration configuration = WmCore.getInstance().getConfiguration();
		WmCommonTypes.WmServerZone serverZone = configuration.getServerZone();
		boolean isUseSecure = true;

		if (serverZone == WmCommonTypes.WmServerZone.WM_SERVER_ZONE_KR_BETA) {
			termsUrl = (isUseSecure ? "https" : "http") + "://m.beta-account.vendor.example"
					+ TERMSANDCONDITIONSVIEW_URL;
		} else if (serverZone == WmCommonTypes.WmServerZone.WM_SERVER_ZONE_KR_REAL) {
			termsUrl = (isUseSecure ? "https" : "http") + "://m.account.vendor.example"
					+ TERMSANDCONDITIONSVIEW_URL;
		} else if (serverZone == WmCommonTypes.WmServerZone.WM_SERVER_ZONE_JP_BETA) {
		} else if (serverZone == WmCommonTypes.WmServerZone.WM_SERVER_ZONE_JP_REAL) {
		} else if (serverZone == WmCommonTypes.WmServerZone.WM_SERVER_ZONE_CUS_BETA) {
		} else if (serverZone == WmCommonTypes.WmServerZone.WM_SERVER_ZONE_CUS_REAL) {
		} else if (serverZone == WmCommonTypes.WmServerZone.WM_SERVER_ZONE_CJP_BETA) {

		} else if (serverZone == WmCommonTypes.WmServerZone.WM_SERVER_ZONE_CJP_REAL) {

		}
		
		return termsUrl;
	}

	private class PlatformWebViewContainer extends WebViewContainer {

		public PlatformWebViewContainer(Activity activity, WebView webView) {
			super(activity, webView);
		}

		@Override
		protected boolean shouldOverrideUrlLoading(WebView view, String url) {
			WmLog.d(TAG, "shouldOverrideUrlLoading: " + url);

			boolean override = false;
			// This is a prefix test, so the return address followed by any path or query also
			// matches; returning true keeps the WebView from loading it.
			if (url.startsWith(RETURN_URL)) {
				override = true;
				
				// The agreement flag is set before handleSuccess, so code reacting to the callback
				// already sees it set.
				WmPlatformView.setAgreement(true);//모든 약관동의 완료
				handleSuccess();
			} 
			else {
				// Any other URL is left to the base container's handling.
				override = super.shouldOverrideUrlLoading(view, url);
			}
			return override;
		}
	}

}
