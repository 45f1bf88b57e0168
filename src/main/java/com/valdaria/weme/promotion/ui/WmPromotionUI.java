/*
 * Shows promotion images over an Activity, either as popup dialogs or as a single banner. Each
 * public entry point either fetches the current promotion through WmPromotion.getPromotion and
 * takes its popup or banner expose list, or takes such a list directly. The list overloads check
 * their arguments on the calling thread, then load bitmaps on a ThreadPoolManager thread through
 * PromotionImageCacheManager. They then switch back through UiThreadManager to build the
 * PopupDialog or BannerView, report the result and log the exposure with WmPromotion.logExpose.
 * Every onShow call is posted through UiThreadManager.runOnUiThread, and the class keeps no state
 * beyond its two constants.
 */
package com.valdaria.weme.promotion.ui;

import android.app.Activity;
import android.graphics.Bitmap;
import android.text.TextUtils;

import com.valdaria.weme.WmError;
import com.valdaria.weme.WmLog;
import com.valdaria.weme.common.ResponseData;
import com.valdaria.weme.common.ThreadPoolManager;
import com.valdaria.weme.common.UiThreadManager;
import com.valdaria.weme.promotion.PromotionImageCacheManager;
import com.valdaria.weme.promotion.WmPromotion;
import com.valdaria.weme.promotion.WmPromotionExpose;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class WmPromotionUI {
    /**
     * Log tag for every WmLog call in this class; DOMAIN below is the domain passed to each
     * WmError this class creates.
     */
    private static final String TAG = "WmPromotionUI";
    private static final String DOMAIN = "PROMOTION UI";
    
    /**
     * Only static methods are offered, so instances are never needed.
     */
    private WmPromotionUI() {}

    /**
     * SINGLE_POPUP puts every loaded bitmap into one PopupDialog, while MULTIPLE_POPUP builds a
     * separate PopupDialog holding one bitmap for each entry.
     */
    public enum WmPromotionPopupExposeStyle {
        WM_PROMOTION_POPUP_EXPOSE_STYLE_SINGLE_POPUP, /** All images in one popup dialog. */
        WM_PROMOTION_POPUP_EXPOSE_STYLE_MULTIPLE_POPUP /** Launch all images. */
    }

    /**
     * The methods below post one onShow for each outcome they reach: a validation error, a load
     * error, or a success result built from DOMAIN.
     */
    public interface WmPromotionUICallback {
        void onShow(WmError result);
    }
    
    /**
     * Fetches the current promotion first; on success it hands its popup expose list to the list
     * overload with the same arguments, and on failure it relays getPromotion's own error
     * unchanged.
     */
    public static void showPopupPromotion(final Activity activity, WmPromotionExpose.WmPromotionDisplayOrientation displayOrientation, WmPromotionPopupExposeStyle exposeStyle, WmPromotionUICallback callback) {
        WmLog.i(TAG, "showPopupPromotion: " + displayOrientation + " : " + exposeStyle);

        WmPromotion.getPromotion(new WmPromotion.WmPromotionCallback() {
            @Override
            public void onResult(WmError result, WmPromotion promotion) {
                if (result.isSuccess()) {
                    showPopupPromotion(activity, promotion.getPopupExposeList(), displayOrientation, exposeStyle, callback);
                } else {
                    if (callback != null) {
                        UiThreadManager.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                callback.onShow(result);
                            }
                        });
                    }
                }
            }
        });
    }

    /**
     * Checks run in a fixed order: activity, orientation, style, list null, list empty, list size,
     * then each entry's type. The first failing check reports its message and returns, so later
     * checks and image loading never run. All of these checks use DOMAIN and the same code
     * 268435458 and differ only in message.
     */
    public static void showPopupPromotion(final Activity activity, final List<WmPromotionExpose> popupPromotionList, final WmPromotionExpose.WmPromotionDisplayOrientation displayOrientation, final WmPromotionPopupExposeStyle exposeStyle, final WmPromotionUICallback callback) {
        WmLog.i(TAG, "showPopupPromotion: " + popupPromotionList + " : " + displayOrientation + " : " + exposeStyle);

        if (activity == null) {
            WmLog.e(TAG, "showPopupPromotion: activity is null");
            if (callback != null) {
                UiThreadManager.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        callback.onShow(WmError.getResult(DOMAIN, 268435458, "activity is null"));
                    }
                });
            }
            return;
        }

        if (displayOrientation == null) {
            WmLog.e(TAG, "showPopupPromotion: displayOrientation is null");
            if (callback != null) {
                UiThreadManager.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        callback.onShow(WmError.getResult(DOMAIN, 268435458, "displayOrientation is null"));
                    }
                });
            }
            return;
        }

        if (exposeStyle == null) {
            WmLog.e(TAG, "showPopupPromotion: exposeStyle is null");
            if (callback != null) {
                UiThreadManager.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        callback.onShow(WmError.getResult(DOMAIN, 268435458, "exposeStyle is null"));
                    }
                });
            }
            return;
        }

        if (popupPromotionList == null) {
            WmLog.e(TAG, "showPopupPromotion: popupPromotionList is null");
            if (callback != null) {
                UiThreadManager.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        callback.onShow(WmError.getResult(DOMAIN, 268435458, "popupPromotionList is null"));
                    }
                });
            }
            return;
        }

        if (popupPromotionList.size() == 0) {
            WmLog.e(TAG, "showPopupPromotion: popupPromotionList is empty");
            if (callback != null) {
                UiThreadManager.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        callback.onShow(WmError.getResult(DOMAIN, 268435458, "popupPromotionList is empty"));
                    }
                });
            }
            return;
        }

        // At most five entries are accepted: a list of 5 passes, a list of 6 is rejected with its
        // size in the message.
        if (popupPromotionList.size() > 5) {
            WmLog.e(TAG, "showPopupPromotion: popupPromotionList size is over 5: " + popupPromotionList.size());
            if (callback != null) {
                UiThreadManager.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        callback.onShow(WmError.getResult(DOMAIN, 268435458, "popupPromotionList size is over 5: " + popupPromotionList.size()));
                    }
                });
            }
            return;
        }

        // Every entry must be of popup type; the first entry that is not is passed along to
        // WmError.getResult and the method stops before any image is loaded.
        for (WmPromotionExpose popupPromotion : popupPromotionList) {
            if (popupPromotion.getExposeType() != WmPromotionExpose.WmPromotionExposeType.WM_PROMOTION_EXPOSE_TYPE_POPUP) {
                WmLog.e(TAG, "showPopupPromotion: popupPromotionList contains other type promotion: " + popupPromotion.getExposeType());
                if (callback != null) {
                    UiThreadManager.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            callback.onShow(WmError.getResult(DOMAIN, 268435458, "popupPromotionList contains other type promotion", popupPromotion));
                        }
                    });
                }
                return;
            }
        }

        // Bitmap loading happens on a pool thread; only dialog creation, the callback and logging
        // are posted back to the UI thread.
        ThreadPoolManager.run(new Runnable() {
            @Override
            public void run() {
                // Filled in list order with one PromotionData per entry, so its indices match
                // popupPromotionList.
                final List<PromotionData> promotionDataList = new ArrayList<>();

                for (WmPromotionExpose popupPromotion : popupPromotionList) {
                    String imageUrl = popupPromotion.getImageUrl(displayOrientation);
                    // An entry with no image URL for the requested orientation aborts the whole
                    // request; bitmaps already loaded for earlier entries are dropped and no
                    // dialog is shown.
                    if (TextUtils.isEmpty(imageUrl)) {
                        if (callback != null) {
                            UiThreadManager.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    callback.onShow(WmError.getResult(DOMAIN, 268435458, "image url is null"));
                                }
                            });
                        }
                        return;
                    }

                    // On success the response is cast to Bitmap; a failed load ends the request
                    // with the cache manager's own result, again before any dialog exists.
                    final ResponseData responseData = PromotionImageCacheManager.getImageBitmap(activity, popupPromotion, displayOrientation);
                    if (responseData.getResult().isSuccess()) {
                        promotionDataList.add(new PromotionData(popupPromotion, (Bitmap) responseData.getResponse()));
                    } else {
                        if (callback != null) {
                            UiThreadManager.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    callback.onShow(responseData.getResult());
                                }
                            });
                        }
                        return;
                    }
                }

                // MULTIPLE_POPUP is tested explicitly, so SINGLE_POPUP and any other value take
                // the else branch.
                if (exposeStyle == WmPromotionPopupExposeStyle.WM_PROMOTION_POPUP_EXPOSE_STYLE_MULTIPLE_POPUP) {
                    WmLog.d(TAG, "showPopupPromotion: WM_PROMOTION_POPUP_EXPOSE_STYLE_MULTIPLE_POPUP");

                    // Walks backwards, so with three entries the dialogs are posted for indices 2,
                    // 1, 0 and the dialog for the first list entry is the last one shown.
                    for (int i = promotionDataList.size() - 1; i >= 0; i--) {
                        // A new one-element list for each iteration gives each posted runnable its
                        // own data; the dialogs are built later, so one reused list would be seen
                        // in its final state by all of them.
                        final List<PromotionData> promotionDataSingleList = new ArrayList<>();
                        promotionDataSingleList.add(promotionDataList.get(i));

                        UiThreadManager.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                PopupDialog popupDialog = new PopupDialog(activity, displayOrientation, promotionDataSingleList);
                                popupDialog.show();
                            }
                        });
                    }

                    // Posted after all the dialog runnables, then logs exposure for the whole
                    // input list, not one entry at a time.
                    if (callback != null) {
                        UiThreadManager.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                callback.onShow(WmError.getSuccessResult(DOMAIN));
                                WmPromotion.logExpose(popupPromotionList, new WmPromotion.WmPromotionLogCallback() {
                                    @Override
                                    public void onLog(WmError result) {
                                        WmLog.d(TAG, "show popup logExpose: " + result);
                                    }
                                });
                            }
                        });
                    }

                } else {
                    WmLog.d(TAG, "showPopupPromotion: WM_PROMOTION_POPUP_EXPOSE_STYLE_SINGLE_POPUP");

                    // One dialog gets the full list; showing it, reporting success and logging
                    // exposure all happen in this single UI-thread runnable, in that order.
                    UiThreadManager.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            PopupDialog popupDialog = new PopupDialog(activity, displayOrientation, promotionDataList);
                            popupDialog.show();

                            if (callback != null) {
                                callback.onShow(WmError.getSuccessResult(DOMAIN));
                                WmPromotion.logExpose(popupPromotionList, new WmPromotion.WmPromotionLogCallback() {
                                    @Override
                                    public void onLog(WmError result) {
                                        WmLog.d(TAG, "show popup logExpose: " + result);
                                    }
                                });
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * Banner counterpart of the fetching overload above: it takes the promotion's banner expose
     * list, or relays getPromotion's error as-is.
     */
    public static void showBannerPromotion(final Activity activity, WmPromotionExpose.WmPromotionDisplayOrientation displayOrientation, WmPromotionUICallback callback) {
        WmLog.i(TAG, "showBannerPromotion: " + displayOrientation);

        WmPromotion.getPromotion(new WmPromotion.WmPromotionCallback() {
            @Override
            public void onResult(WmError result, WmPromotion promotion) {
                if (result.isSuccess()) {
                    showBannerPromotion(activity, promotion.getBannerExposeList(), displayOrientation, callback);
                } else {
                    if (callback != null) {
                        UiThreadManager.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                callback.onShow(result);
                            }
                        });
                    }
                }
            }
        });
    }

    /**
     * Same checks as the popup overload except that there is no style to check and no upper limit
     * on list size; any list with one or more banner-type entries passes.
     */
    public static void showBannerPromotion(final Activity activity, final List<WmPromotionExpose> bannerPromotionList, final WmPromotionExpose.WmPromotionDisplayOrientation displayOrientation, final WmPromotionUICallback callback) {
        WmLog.i(TAG, "showBannerPromotion: " + bannerPromotionList + " : " + displayOrientation);

        if (activity == null) {
            WmLog.e(TAG, "showBannerPromotion: activity is null");
            if (callback != null) {
                UiThreadManager.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        callback.onShow(WmError.getResult(DOMAIN, 268435458, "activity is null"));
                    }
                });
            }
            return;
        }

        if (displayOrientation == null) {
            WmLog.e(TAG, "showBannerPromotion: displayOrientation is null");
            if (callback != null) {
                UiThreadManager.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        callback.onShow(WmError.getResult(DOMAIN, 268435458, "displayOrientation is null"));
                    }
                });
            }
            return;
        }

        if (bannerPromotionList == null) {
            WmLog.e(TAG, "showBannerPromotion: bannerPromotionList is null");
            if (callback != null) {
                UiThreadManager.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        callback.onShow(WmError.getResult(DOMAIN, 268435458, "bannerPromotionList is null"));
                    }
                });
            }
            return;
        }

        if (bannerPromotionList.size() == 0) {
            WmLog.e(TAG, "showBannerPromotion: bannerPromotionList is empty");
            if (callback != null) {
                UiThreadManager.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        callback.onShow(WmError.getResult(DOMAIN, 268435458, "bannerPromotionList is empty"));
                    }
                });
            }
            return;
        }

        // Each entry must be of banner type; the first mismatch is passed to WmError.getResult and
        // nothing is loaded.
        for (WmPromotionExpose bannerPromotion : bannerPromotionList) {
            if (bannerPromotion.getExposeType() != WmPromotionExpose.WmPromotionExposeType.WM_PROMOTION_EXPOSE_TYPE_BANNER) {
                WmLog.e(TAG, "showBannerPromotion: bannerPromotionList contains other type promotion");
                if (callback != null) {
                    UiThreadManager.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            callback.onShow(WmError.getResult(DOMAIN, 268435458, "bannerPromotionList contains other type promotion", bannerPromotion));
                        }
                    });
                }
                return;
            }
        }

        // Only one banner from the list is shown, picked at random on the pool thread, and only
        // its image is loaded.
        ThreadPoolManager.run(new Runnable() {
            @Override
            public void run() {
                // choose a banner promotion
                final int listSize = bannerPromotionList.size();
                // Seeded from the current time; nextInt(listSize) returns 0 to listSize - 1, so a
                // list of 3 yields index 0, 1 or 2. The empty-list check above guarantees listSize
                // is at least 1, which nextInt requires.
                Random rand = new Random(System.currentTimeMillis());
                final int index = rand.nextInt(listSize);
                WmLog.d(TAG, "select index: " + index + " in " + listSize);

                final WmPromotionExpose bannerPromotion = bannerPromotionList.get(index);
                WmLog.d(TAG, "select banner: " + bannerPromotion);

                // Only the chosen banner's URL is checked, so other entries with missing URLs
                // never cause a failure unless they are picked.
                String imageUrl = bannerPromotion.getImageUrl(displayOrientation);
                if (TextUtils.isEmpty(imageUrl)) {
                    if (callback != null) {
                        UiThreadManager.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                callback.onShow(WmError.getResult(DOMAIN, 268435458, "image url is null"));
                            }
                        });
                    }
                    return;
                }

                // Loaded on the pool thread; on success the bitmap is used on the UI thread, and
                // on failure the cache manager's result is relayed to the callback.
                final ResponseData responseData = PromotionImageCacheManager.getImageBitmap(activity, bannerPromotion, displayOrientation);
                if (responseData.getResult().isSuccess()) {
                    UiThreadManager.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The chosen entry and its bitmap are wrapped in one PromotionData for
                            // BannerView.
                            BannerView.showBannerView(activity, displayOrientation, new PromotionData(bannerPromotion, (Bitmap) responseData.getResponse()));

                            if (callback != null) {
                                callback.onShow(WmError.getSuccessResult(DOMAIN));

                                // logExpose takes a list, so the displayed banner is wrapped
                                // alone; unlike the popup path, the other entries of the input
                                // list are not logged.
                                List<WmPromotionExpose> logExposes = new ArrayList<>();
                                logExposes.add(bannerPromotion);
                                WmPromotion.logExpose(logExposes, new WmPromotion.WmPromotionLogCallback() {
                                    @Override
                                    public void onLog(WmError result) {
                                        WmLog.d(TAG, "show banner logExpose: " + result);
                                    }
                                });
                            }
                        }
                    });
                } else {
                    if (callback != null) {
                        UiThreadManager.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                callback.onShow(responseData.getResult());
                            }
                        });
                    }
                }
            }
        });
    }
}
