/*
 * Shows a promotion banner as an overlay on an activity. It inflates a portrait or landscape
 * layout and pins the banner strip to the top or bottom of that layout, following the promotion's
 * banner position. It then fills in the bitmap and adds the whole layout over the activity's
 * content. A tap on the image hands off to PromotionData, removes the overlay and reports a click,
 * while the close control only removes the overlay.
 */
package com.valdaria.weme.promotion.ui;

import android.app.Activity;
import android.view.View;
import android.view.ViewManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.valdaria.weme.WmError;
import com.valdaria.weme.WmLog;
import com.valdaria.weme.promotion.WmPromotionExpose;
import com.valdaria.weme.util.ResourceUtil;

/**
 * Android WMPOP Library - WMPromotion용 배너 광고
 */
class BannerView {
    private static final String TAG = "BannerView";

    /**
     * 배너 광고 출력
     *
     * @param promotionData 광고 정보 컨테이너
     */
    static void showBannerView(final Activity activity, final WmPromotionExpose.WmPromotionDisplayOrientation orientation, final PromotionData promotionData) {
        // 배너 광고 레이아웃 추출
        View bannerView;
        // Only the portrait value picks the portrait layout; every other orientation value falls
        // through to the landscape one.
        if (orientation == WmPromotionExpose.WmPromotionDisplayOrientation.WM_PROMOTION_DISPLAY_ORIENTATION_PORTRAIT) {
            bannerView = ResourceUtil.getLayout(activity, "weme_promotion_ui_banner_port");
        } else {
            bannerView = ResourceUtil.getLayout(activity, "weme_promotion_ui_banner_land");
        }

        // 외곽선 구분 후 배너 위치 설정
        final WmPromotionExpose.WmPromotionBannerPosition position = promotionData.getPromotionExpose().getBannerPosition();

        // The banner strip is a tagged child of the inflated root; the root itself fills the
        // screen and only positions this strip.
        View banner = bannerView.findViewWithTag("com.valdaria.weme.promotion.ui.banner");
        // At the top, the separator line is shown on the strip's bottom edge, facing the content
        // below it, and the top line is hidden.
        if (position == WmPromotionExpose.WmPromotionBannerPosition.WM_PROMOTION_BANNER_POSITION_TOP) {
            bannerView.findViewWithTag("com.valdaria.weme.promotion.ui.banner.topline").setVisibility(View.GONE);
            bannerView.findViewWithTag("com.valdaria.weme.promotion.ui.banner.bottomline").setVisibility(View.VISIBLE);

            // New params replace whatever the layout file set, so the strip is full width, only as
            // tall as its content, and anchored by this single rule.
            RelativeLayout.LayoutParams layoutParam = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            layoutParam.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            banner.setLayoutParams(layoutParam);
        } else {
            // The else branch covers the bottom position and any other value, mirroring the top
            // case with the line on the strip's top edge.
            bannerView.findViewWithTag("com.valdaria.weme.promotion.ui.banner.topline").setVisibility(View.VISIBLE);
            bannerView.findViewWithTag("com.valdaria.weme.promotion.ui.banner.bottomline").setVisibility(View.GONE);

            RelativeLayout.LayoutParams layoutParam = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            layoutParam.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            banner.setLayoutParams(layoutParam);
        }

        // 배너 이미지 설정
        PromotionImageView image = (PromotionImageView)bannerView.findViewWithTag("com.valdaria.weme.promotion.ui.banner.image");
        image.setImageBitmap(promotionData.getImageBitmap());
        // CENTER_CROP fills the full-width strip and trims the image edges rather than leaving
        // empty bands.
        image.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // The tap order is: run the promotion's action, remove the overlay, then report the click,
        // so the banner is gone even if the report is slow.
        image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 선택된 상품 광고 중 실행 가능한 링크 처리
                promotionData.handleOnClickEvent(activity, null);
                BannerView.closeView(bannerView, position);

                // The report's result is only logged, so a failed report does not change what the
                // user sees.
                promotionData.getPromotionExpose().sendOnClickedBI(new WmPromotionExpose.WmPromotionBICallback() {
                    @Override
                    public void onSendBI(WmError error) {
                        WmLog.d(TAG, "sendOnClickedBI: " + error);
                    }
                });
            }
        });

        // 닫기 버튼 설정
        View close = bannerView.findViewWithTag("com.valdaria.weme.promotion.ui.banner.close");
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closing removes the whole inflated root from the parent that addContentView
                // attached it to, not just the banner strip.
                BannerView.closeView(bannerView, position);
            }
        });

        // MATCH_PARENT makes the overlay cover the whole content area, so the strip's top or
        // bottom rule refers to the screen edges.
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        activity.addContentView(bannerView, lp);
    }

    /**
     * 배너 광고 닫기
     */
    static void closeView(final View bannerView, WmPromotionExpose.WmPromotionBannerPosition position) {
        if (position == WmPromotionExpose.WmPromotionBannerPosition.WM_PROMOTION_BANNER_POSITION_TOP) {
        }
        ((ViewManager)bannerView.getParent()).removeView(bannerView);
    }
}
