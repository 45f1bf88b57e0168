package com.valdaria.weme.web;

import android.app.Activity;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * WebView 에 JavaScript 를 켜고, URL 이동을 shouldOverrideUrlLoading 으로 넘기는 컨테이너.
 */
public class WebViewContainer {
    public WebViewContainer(Activity activity, WebView webView) {
        webView.getSettings().setJavaScriptEnabled(true);
        // Every navigation goes to the overridable method below, and returning false lets the
        // WebView load the URL itself.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return WebViewContainer.this.shouldOverrideUrlLoading(view, url);
            }
        });
    }

    /**
     * @return URL 을 직접 처리했으면 true, WebView 가 로딩하게 하려면 false
     */
    protected boolean shouldOverrideUrlLoading(WebView view, String url) {
        // By default nothing is intercepted.
        return false;
    }
}
