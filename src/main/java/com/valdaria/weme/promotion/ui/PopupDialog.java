/*
 * Presents one or more promotions in a full-screen translucent dialog, one page per PromotionData
 * in a ViewFlipper. Numbered page markers appear only when there are two or more pages. The
 * constructor builds all views up front, and onCreate highlights the first marker and installs the
 * content. Touches on the flipper turn a horizontal drag into a page change and a tap that does
 * not move into the current promotion's click action. currentIndex follows the flipper's displayed
 * child, so the markers and the tapped promotion match what is on screen.
 */
package com.valdaria.weme.promotion.ui;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.valdaria.weme.WmError;
import com.valdaria.weme.WmLog;
import com.valdaria.weme.promotion.WmPromotionExpose;
import com.valdaria.weme.util.ResourceUtil;

import java.util.List;

/**
 * 팝업 프로모션 대화상자
 */
class PopupDialog extends Dialog implements View.OnTouchListener {
    private static final String TAG = "PopupDialog";

    private final Activity activity;
    private final List<PromotionData> promotionDataList;
    private final View contentView;
    private final ViewFlipper flipper;
    /**
     * Filled only when there is more than one page; with a single page every entry stays null and
     * updateIndexes never reads it.
     */
    private final TextView[] indexButtons;
    private final int countIndexes;

    /**
     * Zero-based index of the page on screen; it moves only together with showNext or
     * showPrevious, so it stays within 0..countIndexes-1.
     */
    private int currentIndex = 0;

    /**
     * X of the last ACTION_DOWN, compared with upX on release to tell a swipe from a tap.
     */
    private float downX;
    private float upX;

    PopupDialog(final Activity activity, final WmPromotionExpose.WmPromotionDisplayOrientation orientation, final List<PromotionData> promotionDataList) {
        // Using the activity as context and a translucent full-screen theme lets the activity stay
        // visible behind the popup images.
        super(activity, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
        setOwnerActivity(activity);

        this.activity = activity;
        this.promotionDataList = promotionDataList;
        this.countIndexes = promotionDataList.size();

        // 화면 방향에 맞는 레이아웃 추출
        if (orientation == WmPromotionExpose.WmPromotionDisplayOrientation.WM_PROMOTION_DISPLAY_ORIENTATION_PORTRAIT) {
            contentView = ResourceUtil.getLayout(activity, "weme_promotion_ui_popup_port");
        } else {
            contentView = ResourceUtil.getLayout(activity, "weme_promotion_ui_popup_land");
        }

        // ViewFlipper에 프로모션 이미지 추가
        flipper = (ViewFlipper)contentView.findViewWithTag("com.valdaria.weme.promotion.ui.popup.image");
        // Pages are added in list order, so flipper child i shows promotionDataList entry i, which
        // the tap handler relies on.
        for (PromotionData promotionData: promotionDataList) {
            // ViewFlipper에 추가할 이미지를 감싸는 레이아웃 생성
            RelativeLayout layout = new RelativeLayout(activity);

            // 프로모션 이미지 설정
            PromotionImageView view = new PromotionImageView(activity);
            view.setImageBitmap(promotionData.getImageBitmap());
            // FIT_CENTER with adjustViewBounds shows the whole image scaled to fit, unlike the
            // banner's crop.
            view.setScaleType(ImageView.ScaleType.FIT_CENTER);
            view.setAdjustViewBounds(true);

            // 이미지를 감싸는 레이아웃 중앙 정렬로 설정하여 이미지를 중앙으로 이동
            RelativeLayout.LayoutParams layoutParam = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            layoutParam.addRule(RelativeLayout.CENTER_HORIZONTAL);
            layoutParam.addRule(RelativeLayout.CENTER_VERTICAL);

            layout.addView(view);
            layout.setGravity(Gravity.CENTER);

            // ViewFlipper에 프로모션 이미지를 포함한 레이아웃 추가
            flipper.addView(layout, layoutParam);
            flipper.setOnTouchListener(this);
        }

        // 하단 페이지 숫자 리스트 설정
        indexButtons = new TextView[countIndexes];
        // The layout must hold a TextView tagged number.1 through number.N for each page, and they
        // are revealed only for two or more pages.
        if (countIndexes > 1) {
            for(int i = 0; i < countIndexes; ++i) {
                indexButtons[i] = (TextView)contentView.findViewWithTag("com.valdaria.weme.promotion.ui.popup.number." + (i+1));
                indexButtons[i].setVisibility(View.VISIBLE);
            }
        }

        // 닫기 버튼 설정
        View button = contentView.findViewWithTag("com.valdaria.weme.promotion.ui.popup.close");
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PopupDialog.this.dismiss();
            }
        });

        // 화면 전환 애니메이션 설정
        getWindow().getAttributes().windowAnimations = android.R.style.Animation_Dialog;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before the content is set so the first page's marker is already highlighted when
        // the dialog appears.
        updateIndexes();
        setContentView(contentView);
    }

    @Override
    public void onBackPressed() {
        dismiss();
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        if (view == flipper) {
            if(event.getAction() == MotionEvent.ACTION_DOWN) {
            // 터치된 좌표 값 유지
                downX = event.getX();
            } else if(event.getAction() == MotionEvent.ACTION_UP) {
            // 이전에 터치된 좌표값과 탭이 종료된 좌표값 비교
                upX = event.getX();
                // Any difference in X counts as a swipe. For example, down at 300 and up at 120
                // moves left and shows the next page, unless the last page is already showing.
                if (upX < downX) {
                // 오른쪽 -> 왼쪽
                    WmLog.d(TAG, "Left -> Right ");
                    // The slide animations are set before the bounds check, so at the last page
                    // they are set but no page change happens.
                    flipper.setInAnimation(activity, ResourceUtil.getResourceId(activity, "weme_promotion_ui_slide_left_in", "anim"));
                    flipper.setOutAnimation(activity, ResourceUtil.getResourceId(activity, "weme_promotion_ui_slide_left_out", "anim"));
                    if (currentIndex < countIndexes - 1) {
                        flipper.showNext();
                        currentIndex += 1;
                        updateIndexes();
                    }
                } else if (upX > downX) {
                // 왼쪽 -> 오른쪽
                    WmLog.d(TAG, "Left <- Right ");
                    flipper.setInAnimation(activity, ResourceUtil.getResourceId(activity, "weme_promotion_ui_slide_right_in", "anim"));
                    flipper.setOutAnimation(activity, ResourceUtil.getResourceId(activity, "weme_promotion_ui_slide_right_out", "anim"));
                    // At the first page a rightward swipe does nothing, so the flipper never wraps
                    // around to the end.
                    if(currentIndex > 0) {
                        flipper.showPrevious();
                        currentIndex -= 1;
                        updateIndexes();
                    }
                } else {
                // 현재 표시 중인 프로모션 처리 (웹 페이지 이동, 마켓으로 이동 등)
                    PromotionData promotionData = promotionDataList.get(currentIndex);

                    WmLog.d(TAG, "onClick: " + promotionData.getPromotionExpose());
                    // Passing this dialog lets PromotionData dismiss the popup after starting the
                    // action.
                    promotionData.handleOnClickEvent(activity, this);

                    promotionData.getPromotionExpose().sendOnClickedBI(new WmPromotionExpose.WmPromotionBICallback() {
                        @Override
                        public void onSendBI(WmError error) {
                            WmLog.d(TAG, "sendOnClickedBI: " + error);
                        }
                    });
                }
            }
        }
        return true;
    }

    /**
     * 하단 페이지 숫자 리스트에서 현재 페이지 번호에 맞는 항목의 표시
     */
    private void updateIndexes() {
        // With zero or one page there are no visible markers to update.
        if (countIndexes > 1) {
            final int indexOffColor = ResourceUtil.getColor(activity, "purple");
            final int indexOnColor = ResourceUtil.getColor(activity, "white");
            final int indexOffDrawable = ResourceUtil.getDrawableId(activity, "weme_promotion_ui_popup_num_off");
            final int indexOnDrawable = ResourceUtil.getDrawableId(activity, "weme_promotion_ui_popup_num_on");

            // Exactly one marker, the one at currentIndex, gets the on color and background; all
            // the others are reset to off.
            for(int i = 0; i < countIndexes; ++i) {
                if(i == currentIndex) {
                    indexButtons[i].setTextColor(indexOnColor);
                    indexButtons[i].setBackgroundResource(indexOnDrawable);
                } else {
                    indexButtons[i].setTextColor(indexOffColor);
                    indexButtons[i].setBackgroundResource(indexOffDrawable);
                }
            }
        }
    }
}
