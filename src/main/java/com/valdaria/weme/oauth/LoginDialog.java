/*
 * Supplies the full-screen translucent dialog that the provider login dialogs build on. It
 * inflates a layout, finds its web view, close button and content panel by tag, and holds the
 * login callback. The cancel paths are the close button and the back key when the web view has no
 * history. Both clear cookies and report through handleError, which dismisses the dialog and calls
 * the callback on the UI thread. Subclasses load their login page into webView and report their
 * own failures through the same handleError and DOMAIN.
 */
package com.valdaria.weme.oauth;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;
import android.widget.LinearLayout;

import com.valdaria.weme.WmError;
import com.valdaria.weme.WmLog;
import com.valdaria.weme.WmOAuth;
import com.valdaria.weme.util.DisplayUtil;
import com.valdaria.weme.util.ResourceUtil;

class LoginDialog extends Dialog {

	private static final String TAG = "LoginDialog";
	/**
	 * Error domain passed with every result built here and in the subclasses.
	 */
	protected static final String DOMAIN = "OAuthLoginView";

	protected final Activity activity;
	protected final WmOAuth.WmOAuthLoginCallback callback;

	private final View mainView;
	protected final WebView webView;

	protected LoginDialog(Activity activity, WmOAuth.WmOAuthLoginCallback callback) {

		super(activity, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);

		this.activity = activity;
		this.callback = callback;

		mainView = ResourceUtil.getLayout(activity, "wemesdk_dialog");
		// Views are found by tag, so the layout must carry these exact tags; webView is assigned
		// before any subclass constructor body runs.
		webView = (WebView) mainView.findViewWithTag("wemesdk_dialog_webview");

		mainView.findViewWithTag("wemesdk_dialog_topbar_close_button").setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				handleUserCanceled();
			}
		});

		getWindow().getAttributes().windowAnimations = android.R.style.Animation_Dialog;

		setOnDismissListener(new DialogInterface.OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface dialog) {

				handleDismiss(dialog);
			}
		});
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		int height = DisplayUtil.getDisplayHeight(activity);
		int width = DisplayUtil.getDisplayWidth(activity);

		WmLog.d(TAG, "View Size : " + width + "x" + height);

		LinearLayout dialogView = (LinearLayout) mainView.findViewWithTag("wemesdk_dialog_view");

		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) dialogView.getLayoutParams();

		// Each side gets a 3% margin, truncated to int; e.g. a 1080x1920 display gives 32 px left
		// and right and 57 px top and bottom.
		int left = (int) (width * 0.03);
		int top = (int) (height * 0.03);
		int right = (int) (width * 0.03);
		int bottom = (int) (height * 0.03);

		WmLog.d(TAG, "View margin : " + left + "x" + top);

		lp.setMargins(left, top, right, bottom);
		dialogView.setLayoutParams(lp);

		setContentView(mainView);
	}

	@Override
	public void onBackPressed() {

		// Back first walks the web view's history and cancels the login only from the first page.
		if(webView.canGoBack()) {

			webView.goBack();
		} else {
			handleUserCanceled();
		}
	}

	protected void handleDismiss(DialogInterface dialog) { }

	protected void handleUserCanceled() {

		// Cookies are cleared on cancel, so the next login starts without the web view's stored
		// session cookies.
		removeAllCookie();

		handleError(268435466, null);
	}

	protected void handleError(final int errorCode, final String desc) {

		// Posting to the UI thread lets subclasses call this from pool threads. A null callback is
		// skipped, but the dialog is still dismissed.
		activity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				dismiss();

				if(callback != null) {
					callback.onLogin(WmError.getResult(DOMAIN, errorCode, desc), null);
				}
			}
		});
	}

	private void removeAllCookie() {

		CookieSyncManager cookieSyncManager = CookieSyncManager.createInstance(activity);
		CookieManager cookieManager = CookieManager.getInstance();
		cookieManager.removeAllCookie();
		cookieSyncManager.sync();
	}

}
