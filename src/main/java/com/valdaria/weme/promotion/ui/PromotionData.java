/*
 * Pairs a promotion's exposure record with its image and runs the promotion's click action
 * according to its run type. The market type opens the installed app or its market page, the
 * browser type hands the link to AppUtil.launchViewer, and the web view type shows the link in a
 * WebViewDialog. BannerView and PopupDialog both call handleOnClickEvent; the popup passes itself
 * so it is dismissed afterwards.
 */
package com.valdaria.weme.promotion.ui;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;

import com.valdaria.weme.WmLog;
import com.valdaria.weme.promotion.WmPromotionExpose;
import com.valdaria.weme.util.AppUtil;

/**
 * 현재 화면에 표시된 프로모션 정보를 유지하기 위한 컨테이너
 */
class PromotionData {
    private static final String TAG = "PromotionData";

    private final WmPromotionExpose promotionExpose;
    private final Bitmap imageBitmap;

    public PromotionData(final WmPromotionExpose promotionExpose, final Bitmap imageBitmap) {
        this.promotionExpose = promotionExpose;
        this.imageBitmap = imageBitmap;
    }

    public WmPromotionExpose getPromotionExpose() {
        return promotionExpose;
    }

    public Bitmap getImageBitmap() {
        return imageBitmap;
    }

    /**
     * A null dialog is allowed and means there is nothing to dismiss; the caller then closes its
     * own view.
     */
    void handleOnClickEvent(Activity activity, Dialog dialog) {
        final WmPromotionExpose.WmPromotionRunType runType = promotionExpose.getRunType();

        WmLog.d(TAG, "handleOnClickEvent: " + runType);
        if (runType == WmPromotionExpose.WmPromotionRunType.WM_PROMOTION_RUN_MARKET) {
            // The URL scheme is used both to check whether the app is installed and to launch it;
            // otherwise the market URL is opened instead.
            if (AppUtil.isInstalled(activity, promotionExpose.getUrlScheme())) {
                AppUtil.launchApp(activity, promotionExpose.getUrlScheme());
            } else {
                AppUtil.launchViewer(activity, promotionExpose.getMarketUrl());
            }
        } else if (runType == WmPromotionExpose.WmPromotionRunType.WM_PROMOTION_RUN_BROWSER) {
            AppUtil.launchViewer(activity, promotionExpose.getLinkUrl());
        } else if (runType == WmPromotionExpose.WmPromotionRunType.WM_PROMOTION_RUN_WEBVIEW) {
            // UI용 Dialog를 별도로 생성하고 WebView를 추가하여 페이지를 표시
            final WebViewDialog webViewDialog = new WebViewDialog(activity, promotionExpose.getLinkUrl());
            webViewDialog.show();
        } else if (runType == WmPromotionExpose.WmPromotionRunType.WM_PROMOTION_RUN_NONE) {
            // No need to handle - Do nothing.
        } else {
            WmLog.w(TAG, "handleOnClickEvent: Unknown run type: " + runType);
        }

        // 기존 대화상자를 닫음
        if (dialog != null) {
            dialog.dismiss();
        }
    }
}
