/*
 * Tests WmPromotionUI showing popups and a banner on a Robolectric Activity, and the rejection of
 * bad arguments. Promotion data comes from PromotionTest.signedInPromotion(). Every call reports
 * through one callback that stores into shown, and awaitShown() waits for that value and clears
 * it, so each call's answer is read once.
 */
package com.valdaria.weme.promotion.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ViewFlipper;

import com.valdaria.weme.TestSupport;
import com.valdaria.weme.WmError;
import com.valdaria.weme.promotion.PromotionTest;
import com.valdaria.weme.promotion.WmPromotion;
import com.valdaria.weme.promotion.WmPromotionExpose;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class PromotionUITest {
    private static final WmPromotionExpose.WmPromotionDisplayOrientation PORTRAIT =
            WmPromotionExpose.WmPromotionDisplayOrientation.WM_PROMOTION_DISPLAY_ORIENTATION_PORTRAIT;
    private static final WmPromotionUI.WmPromotionPopupExposeStyle SINGLE =
            WmPromotionUI.WmPromotionPopupExposeStyle.WM_PROMOTION_POPUP_EXPOSE_STYLE_SINGLE_POPUP;
    private static final WmPromotionUI.WmPromotionPopupExposeStyle MULTIPLE =
            WmPromotionUI.WmPromotionPopupExposeStyle.WM_PROMOTION_POPUP_EXPOSE_STYLE_MULTIPLE_POPUP;

    private final AtomicReference<WmError> shown = new AtomicReference<WmError>();
    private final WmPromotionUI.WmPromotionUICallback callback = new WmPromotionUI.WmPromotionUICallback() {
        @Override
        public void onShow(WmError result) {
            shown.set(result);
        }
    };

    private WmError awaitShown() throws InterruptedException {
        TestSupport.idleUntil(() -> shown.get() != null);
        // getAndSet(null) clears the slot, so the next wait blocks until the next call answers.
        return shown.getAndSet(null);
    }

    private static int pictureWidth(View view) {
        // Reads the width of the bitmap drawn by a PromotionImageView; any other view type fails
        // the cast.
        return ((BitmapDrawable) ((PromotionImageView) view).getDrawable()).getBitmap().getWidth();
    }

    @Test
    public void popupsAndBannerAreShownOnTheActivity() throws Exception {
        PromotionTest.signedInPromotion();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        WmPromotionUI.showPopupPromotion(activity, PORTRAIT, SINGLE, callback);
        assertTrue(awaitShown().isSuccess());
        // In SINGLE style one PopupDialog holds every popup in a ViewFlipper, one child per popup:
        // two here.
        PopupDialog single = (PopupDialog) ShadowDialog.getLatestDialog();
        assertTrue(single.isShowing());
        ViewFlipper flipper = single.findViewById(android.R.id.content).findViewWithTag("com.valdaria.weme.promotion.ui.popup.image");
        assertEquals(2, flipper.getChildCount());
        // 240 is the pixel width of the first popup's decoded picture.
        assertEquals(240, pictureWidth(((android.view.ViewGroup) flipper.getChildAt(0)).getChildAt(0)));
        // A number view is found by its tag for the second popup, and it is visible.
        assertEquals(View.VISIBLE, single.findViewById(android.R.id.content).findViewWithTag("com.valdaria.weme.promotion.ui.popup.number.2").getVisibility());

        // Counting shown dialogs first shows that MULTIPLE style adds two dialogs, one per popup.
        int dialogs = ShadowDialog.getShownDialogs().size();
        WmPromotionUI.showPopupPromotion(activity, PORTRAIT, MULTIPLE, callback);
        assertTrue(awaitShown().isSuccess());
        assertEquals(dialogs + 2, ShadowDialog.getShownDialogs().size());

        WmPromotionUI.showBannerPromotion(activity, WmPromotionExpose.WmPromotionDisplayOrientation.WM_PROMOTION_DISPLAY_ORIENTATION_LANDSCAPE, callback);
        assertTrue(awaitShown().isSuccess());
        // The banner is added to the activity's window, not to a dialog, and is found by its tag.
        View image = activity.getWindow().getDecorView().findViewWithTag("com.valdaria.weme.promotion.ui.banner.image");
        assertNotNull(image);
        assertTrue(pictureWidth(image) > 0);
    }

    @Test
    public void argumentErrorsAreAnswered() throws Exception {
        WmPromotion promotion = PromotionTest.signedInPromotion();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        List<WmPromotionExpose> popups = promotion.getPopupExposeList();
        List<WmPromotionExpose> banners = promotion.getBannerExposeList();
        // Six copies of one popup: a list of that length is rejected.
        List<WmPromotionExpose> six = new ArrayList<WmPromotionExpose>(Collections.nCopies(6, popups.get(0)));
        List<WmPromotionExpose> empty = new ArrayList<WmPromotionExpose>();

        // Each row holds activity, list, orientation and style; the rows cover a null in each
        // slot, an empty list, six popups and banners shown as popups.
        Object[][] popupCalls = {{null, popups, PORTRAIT, SINGLE}, {activity, popups, null, SINGLE}, {activity, popups, PORTRAIT, null},
                {activity, null, PORTRAIT, SINGLE}, {activity, empty, PORTRAIT, SINGLE}, {activity, six, PORTRAIT, SINGLE},
                {activity, banners, PORTRAIT, MULTIPLE}};
        for (Object[] call : popupCalls) {
            WmPromotionUI.showPopupPromotion((Activity) call[0], (List<WmPromotionExpose>) call[1],
                    (WmPromotionExpose.WmPromotionDisplayOrientation) call[2], (WmPromotionUI.WmPromotionPopupExposeStyle) call[3], callback);
            // Every row fails with the same code, 268435458.
            assertEquals(268435458, awaitShown().getCode());
        }
        // Banner rows cover a null in each slot, an empty list and popups shown as a banner.
        Object[][] bannerCalls = {{null, banners, PORTRAIT}, {activity, banners, null}, {activity, null, PORTRAIT},
                {activity, empty, PORTRAIT}, {activity, popups, PORTRAIT}};
        for (Object[] call : bannerCalls) {
            WmPromotionUI.showBannerPromotion((Activity) call[0], (List<WmPromotionExpose>) call[1],
                    (WmPromotionExpose.WmPromotionDisplayOrientation) call[2], callback);
            assertEquals(268435458, awaitShown().getCode());
        }
        // No rejected call shows any dialog.
        assertNull(ShadowDialog.getLatestDialog());
    }
}
