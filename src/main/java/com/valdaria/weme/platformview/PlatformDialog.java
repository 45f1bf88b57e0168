/*
 * Shows a fullscreen translucent dialog holding a WebView and reports a single result to a web
 * view callback. Views come from an inflated layout and are found by tag. The close button is
 * either wired to cancel or hidden. Back first walks the WebView history and cancels only when
 * none is left. Cancelling clears all WebView cookies and finishes through handleSuccess.
 * handleSuccess and handleError both post to the UI thread, dismiss the dialog, then pass a result
 * tagged with DOMAIN to the callback when one was given.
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

class PlatformDialog extends Dialog {
	protected static final String DOMAIN = "PlatformViewDialog";
	
	private static final String TAG = "PlatformDialog";

	private final View mainView;

	protected final Activity activity;

	protected final WebView webView;

	/**
	 * This callback takes only the result object, with no agreement flag.
	 */
	protected final WmPlatformView.WmWebViewCallback callback;

	protected PlatformDialog(final Activity activity, boolean closeable, final WmPlatformView.WmWebViewCallback callback) {
		super(activity, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);

		this.activity = activity;
		this.callback = callback;

		mainView = ResourceUtil.getLayout(activity, "wemesdk_dialog");
		// The layout must tag its WebView, close button and content view with exactly these
		// strings.
		webView = (WebView)mainView.findViewWithTag("wemesdk_dialog_webview");
		
		// When not closeable the button is set GONE, and the back key at the first page becomes
		// the user's way out.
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

		// Every dismiss, including those from handleSuccess and handleError, reaches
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
		// Each margin is 3% of the display size on its axis, truncated: on 720x1280 left and right
		// are 21 (21.6) and top and bottom are 38 (38.4).
		int left = (int) (width * 0.03);
		int top= (int) (height * 0.03);
		int right = (int) (width * 0.03);
		int bottom = (int) (height * 0.03);
		
		WmLog.d(TAG, "View margin : " + left + "x" + top);
		// The cast requires the content view's parent to be a LinearLayout; the margins are set
		// before setContentView so the first layout uses them.
		layoutParam.setMargins(left, top, right, bottom);
		dialogView.setLayoutParams(layoutParam);
		setContentView(mainView);
	}
	
	@Override
	public void onBackPressed() {
	    // Back steps through pages the WebView has visited; only at its first page does it end the
	    // dialog.
	    if( webView.canGoBack() ){
	        webView.goBack();
	    }else{
	        handleUserCanceled();
	    }

	}

	protected void handleDismiss(DialogInterface dialog) {
	}

	protected void handleUserCanceled() {
		// Cookies go before the result is posted, so a later dialog starts without this session.
		removeAllCookie();
		handleSuccess();
	}
	
	protected void handleError(final int errorCode, final String description) {
		// The description may be null, in which case the log shows the word null.
		WmLog.d(TAG, "handleError " + description);
		activity.runOnUiThread(new Runnable() {
			@SuppressWarnings("deprecation")
			@Override
			public void run() {
				dismiss();
				if (callback != null)
					callback.onResponse(WmError.getResult(DOMAIN, errorCode, description));
			}
		});
	}
	
	protected void handleSuccess() {
		WmLog.d(TAG, "handleSuccess " );
		// Running on the UI thread lets WebView callbacks call this from any thread; dismiss comes
		// before the callback.
		activity.runOnUiThread(new Runnable() {
			@SuppressWarnings("deprecation")
			@Override
			public void run() {
				dismiss();
				if (callback != null)
					callback.onResponse(WmError.getSuccessResult(DOMAIN));
			}
		});
	}
	
	@SuppressWarnings("deprecation")
	private void removeAllCookie()
	{
		// createInstance must come before CookieSyncManager.getInstance, which fails without it.
		CookieSyncManager.createInstance(activity);
		final CookieManager cookieManager = CookieManager.getInstance();
		cookieManager.removeAllCookie();
		CookieSyncManager.getInstance().sync();
	}
}
