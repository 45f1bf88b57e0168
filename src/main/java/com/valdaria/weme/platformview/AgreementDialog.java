/*
 * Builds a fullscreen translucent dialog that holds a WebView, for subclasses that load an
 * agreement page into it. Views come from an inflated layout and are found by tag; the close
 * button is either wired to cancel or hidden. Subclasses finish through handleSuccess or
 * handleError. Each of these posts to the activity's UI thread, dismisses the dialog, then passes
 * a result tagged with DOMAIN to the agreement callback when one was given. The back key is
 * ignored, so it cannot close the dialog.
 */
package com.valdaria.weme.platformview;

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
import com.valdaria.weme.WmPlatformView;
import com.valdaria.weme.util.DisplayUtil;
import com.valdaria.weme.util.ResourceUtil;

class AgreementDialog extends Dialog {
	protected static final String DOMAIN = "PlatformViewDialog";
	
	private static final String TAG = "AgreementDialog";

	/**
	 * Root view inflated from the named layout; it is searched by tag in the constructor but
	 * becomes the content view only in onCreate.
	 */
	private final View mainView;

	protected final Activity activity;

	protected final WebView webView;

	protected final WmPlatformView.WmAgreementCallback callback;

	protected AgreementDialog(final Activity activity, boolean closeable, final WmPlatformView.WmAgreementCallback callback) {
		super(activity, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);

		this.activity = activity;
		this.callback = callback;

		mainView = ResourceUtil.getLayout(activity, "wemesdk_dialog");
		// Lookups go by tag, so the layout must tag its WebView, close button and content view
		// with exactly these strings.
		webView = (WebView)mainView.findViewWithTag("wemesdk_dialog_webview");
		
		// When not closeable the button is set GONE so it takes no space, and since back is
		// ignored the user has no control that closes the dialog.
		if(closeable)
			mainView.findViewWithTag("wemesdk_dialog_topbar_close_button").setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					handleUserCanceled();
				}
			});
		else
			mainView.findViewWithTag("wemesdk_dialog_topbar_close_button").setVisibility(View.GONE);
		
		getWindow().getAttributes().windowAnimations = android.R.style.Animation_Dialog;

		// Every dismiss, including the ones made by handleSuccess and handleError, reaches
		// handleDismiss, an empty hook for subclasses.
		setOnDismissListener(new OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				handleDismiss(dialog);
			}
		});
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		final int height = DisplayUtil.getDisplayHeight(activity);
		final int width = DisplayUtil.getDisplayWidth(activity);
		WmLog.d(TAG, "View Size : " + width + "x" + height);
		
		LinearLayout dialogView = (LinearLayout) mainView.findViewWithTag("wemesdk_dialog_view");
		LinearLayout.LayoutParams layoutParam =(LinearLayout.LayoutParams)dialogView.getLayoutParams();
		// Each margin is 3% of the display size on its axis, truncated: on 1080x1920 left and
		// right are 32 (32.4) and top and bottom are 57 (57.6).
		int left = (int) (width * 0.03);
		int top= (int) (height * 0.03);
		int right = (int) (width * 0.03);
		int bottom = (int) (height * 0.03);
		
		WmLog.d(TAG, "View margin : " + left + "x" + top);
		// The params come from the inflated layout and are cast to LinearLayout params, so the
		// content view's parent must be a LinearLayout; setting them before setContentView makes
		// the first layout use the margins.
		layoutParam.setMargins(left, top, right, bottom);
		dialogView.setLayoutParams(layoutParam);
		setContentView(mainView);
	}
	
	@Override
	public void onBackPressed() {
		// Back key is ignored in the agreement dialog
	}

	protected void handleDismiss(DialogInterface dialog) {
	}

	/**
	 * Clears every WebView cookie before reporting, so a later dialog starts without this session;
	 * the error result carries no description.
	 */
	protected void handleUserCanceled() {
		removeAllCookie();
		handleError(268435466, null);
	}
	
	/**
	 * Posting to the UI thread lets WebView callbacks call this from any thread; the dialog is
	 * dismissed before the callback runs, and the callback receives true.
	 */
	protected void handleSuccess() {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				dismiss();
				if (callback != null)
					callback.onResponse(true, WmError.getSuccessResult(DOMAIN));
			}
		});
	}
	
	/**
	 * Same order as handleSuccess, but the callback receives false and a result built from the
	 * given code and description.
	 */
	protected void handleError(final int errorCode, final String description) {
		activity.runOnUiThread(new Runnable() {
			@SuppressWarnings("deprecation")
			@Override
			public void run() {
				dismiss();
				if (callback != null)
					callback.onResponse(false, WmError.getResult(DOMAIN, errorCode, description));
			}
		});
	}
	
	@SuppressWarnings("deprecation")
	private void removeAllCookie()
	{
		// createInstance must come before CookieSyncManager.getInstance, which fails without it;
		// the sync then writes the removal to storage.
		CookieSyncManager.createInstance(activity);
		final CookieManager cookieManager = CookieManager.getInstance();
		cookieManager.removeAllCookie();
		CookieSyncManager.getInstance().sync();
	}
}
