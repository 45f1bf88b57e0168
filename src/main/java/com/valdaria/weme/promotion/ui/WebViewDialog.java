/*
 * Shows a promotion's web page in a full-screen translucent dialog. The constructor inflates the
 * layout and wires its WebView and close button. The URL is loaded in onCreate, which runs when
 * the dialog is first shown. Back walks the WebView's history first and closes the dialog only
 * when there is nothing to go back to.
 */
package com.valdaria.weme.promotion.ui;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

import com.valdaria.weme.util.ResourceUtil;
import com.valdaria.weme.web.WebViewContainer;

/**
 * 프로모션 웹페이지 표시를 위한 다이얼로그
 *
 */
class WebViewDialog extends Dialog {
    private static final String TAG = "WebDialog";

    private final View mainView;
    private final WebView webView;
    private final String webUrl;

    private final Activity activity;

    protected WebViewDialog(Activity activity, String webUrl) {
        super(activity, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);

        this.activity = activity;
        this.webUrl = webUrl;

        // Inflate weme_platform_view_dialog
        mainView = ResourceUtil.getLayout(activity, "weme_platform_view_dialog");

        // WebView 및 TopBar 설정
        webView = (WebView)mainView.findViewWithTag("weme_platform_view_dialog_webview");

        // The container is built around the activity and this WebView, and the instance is not
        // kept by the dialog.
        new WebViewContainer(activity, webView);

        View button = mainView.findViewWithTag("weme_platform_view_dialog_topbar_close_button");

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                WebViewDialog.this.dismiss();
            }
        });

        // 화면 전환 애니메이션 설정
        getWindow().getAttributes().windowAnimations = android.R.style.Animation_Dialog;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The page loads when the dialog is created rather than in the constructor, so nothing
        // loads until show is called.
        webView.loadUrl(webUrl);
        setContentView(mainView);
    }

    @Override
    public void onBackPressed() {
        // Back steps through the pages visited inside the dialog before it closes the dialog.
        if (webView.canGoBack())
            webView.goBack();
        else
            dismiss();
    }
}
