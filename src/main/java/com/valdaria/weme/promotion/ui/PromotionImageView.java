package com.valdaria.weme.promotion.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * 프로모션 이미지를 표시하는 ImageView. 배너 레이아웃이 inflate 하고 팝업은 직접 생성한다.
 */
public class PromotionImageView extends ImageView {

    public PromotionImageView(Context context) {
        super(context);
    }

    /**
     * This constructor is the one used when the view is inflated from an XML layout.
     */
    public PromotionImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
