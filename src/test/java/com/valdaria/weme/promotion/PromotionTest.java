/*
 * Tests WmPromotion loading, caching, logging calls and the image cache against the promotion data
 * served for the KR beta zone. getPromotion() turns the callback API into a blocking call that
 * returns the error and the promotion in a two-slot array. signedInPromotion() initializes the
 * SDK, signs a player in and forces a fresh load; it is public so PromotionUITest can reuse it.
 * Results set by callbacks are read back through AtomicReferences polled by TestSupport.idleUntil.
 */
package com.valdaria.weme.promotion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.valdaria.weme.TestSupport;
import com.valdaria.weme.WmAuthData;
import com.valdaria.weme.WmCommonTypes;
import com.valdaria.weme.WmCore;
import com.valdaria.weme.WmError;
import com.valdaria.weme.auth.AuthService;
import com.valdaria.weme.common.ResponseData;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class PromotionTest {
    private static final WmPromotionExpose.WmPromotionDisplayOrientation PORTRAIT =
            WmPromotionExpose.WmPromotionDisplayOrientation.WM_PROMOTION_DISPLAY_ORIENTATION_PORTRAIT;

    private final Application app = RuntimeEnvironment.getApplication();

    /** Calls getPromotion and waits for its callback; [0] is the error, [1] the promotion. */
    static Object[] getPromotion() throws InterruptedException {
        final AtomicReference<Object[]> result = new AtomicReference<Object[]>();
        WmPromotion.getPromotion(new WmPromotion.WmPromotionCallback() {
            @Override
            public void onResult(WmError error, WmPromotion promotion) {
                // The callback's error and promotion are stored together, so the wait ends with
                // both in place.
                result.set(new Object[] {error, promotion});
            }
        });
        TestSupport.idleUntil(() -> result.get() != null);
        return result.get();
    }

    /** Initializes the SDK, signs a new player in and loads the stand-in's promotion afresh. */
    public static WmPromotion signedInPromotion() throws Exception {
        assertTrue(TestSupport.initialize(RuntimeEnvironment.getApplication(), WmCommonTypes.WmServerZone.WM_SERVER_ZONE_KR_BETA).isSuccess());
        // The nanoTime suffix gives an id not used before, so the server treats the player as new
        // and the first login action is sent.
        AuthService.setAuthData(WmAuthData.createFacebookAuthData("token", "fb" + System.nanoTime()));
        // Expiring the cached data makes the load below ask the server instead of returning a
        // promotion left by an earlier test.
        PromotionService.expirePromotionData();
        Object[] result = getPromotion();
        // On failure the error's toString becomes the assertion message.
        assertTrue(result[0].toString(), ((WmError) result[0]).isSuccess());
        return (WmPromotion) result[1];
    }

    private static boolean logged(String tag, String message) {
        // Matches by prefix, only among lines logged under the given tag.
        return ShadowLog.getLogsForTag(tag).stream().anyMatch(log -> log.msg.startsWith(message));
    }

    @Test
    public void getPromotionParsesTheServerDataAndSendsLoginActions() throws Exception {
        WmPromotion promotion = signedInPromotion();
        assertEquals(1, promotion.getActionList().size());
        assertEquals("levelup", promotion.getActionList().get(0).getActionCode());
        assertEquals(1, promotion.getCompletedList().size());
        assertEquals(1, promotion.getEndingPopupExposeList().size());

        List<WmPromotionExpose> banners = promotion.getBannerExposeList();
        assertEquals(2, banners.size());
        assertEquals(1001L, banners.get(0).getPromotionId());
        assertEquals(WmPromotionExpose.WmPromotionBannerPosition.WM_PROMOTION_BANNER_POSITION_TOP, banners.get(0).getBannerPosition());
        // The first banner is placed on top and runs as a market link.
        assertEquals(WmPromotionExpose.WmPromotionRunType.WM_PROMOTION_RUN_MARKET, banners.get(0).getRunType());
        assertEquals("http://cdn.service.example:8080/images/banner_port.png", banners.get(0).getImageUrl(PORTRAIT));
        List<WmPromotionExpose> popups = promotion.getPopupExposeList();
        assertEquals(2, popups.size());
        // Popups carry no banner position, so it reads as null.
        assertNull(popups.get(0).getBannerPosition());

        // firstlogin (a new player) and login are sent to the server, not listed
        TestSupport.idleUntil(() -> logged("WmPromotion", "Send First Login Action: ResponseData [result=WmError [domain=TonicConnector, code=0")
                && logged("WmPromotion", "Send Login Action: ResponseData [result=WmError [domain=TonicConnector, code=0"));

        // cached until expired
        assertSame(promotion, getPromotion()[1]);

        final AtomicReference<WmError> logged = new AtomicReference<WmError>();
        WmPromotion.logExpose(popups, new WmPromotion.WmPromotionLogCallback() {
            @Override
            public void onLog(WmError result) {
                logged.set(result);
            }
        });
        final AtomicReference<WmError> clicked = new AtomicReference<WmError>();
        popups.get(0).sendOnClickedBI(new WmPromotionExpose.WmPromotionBICallback() {
            @Override
            public void onSendBI(WmError result) {
                clicked.set(result);
            }
        });
        TestSupport.idleUntil(() -> logged.get() != null && clicked.get() != null);
        assertTrue(logged.get().isSuccess());
        assertTrue(clicked.get().isSuccess());
        // An action code can also be sent straight through PromotionService.
        assertTrue(PromotionService.action("levelup").getResult().isSuccess());

        // a closed promotion is no longer offered to this player
        assertTrue(PromotionService.close(1102L).getResult().isSuccess());
        PromotionService.expirePromotionData();
        // After expiring, the reload asks the server again, and the closed promotion 1102 is gone
        // while 1101 stays.
        WmPromotion reloaded = (WmPromotion) getPromotion()[1];
        assertEquals(1, reloaded.getPopupExposeList().size());
        assertEquals(1101L, reloaded.getPopupExposeList().get(0).getPromotionId());
    }

    @Test
    public void getPromotionNeedsInitializeAndSignIn() throws Exception {
        // Clearing WmCore's private singleton by reflection makes the SDK look uninitialized,
        // which answers 268435470.
        Field instance = WmCore.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        assertEquals(268435470, ((WmError) getPromotion()[0]).getCode());

        assertTrue(TestSupport.initialize(app, WmCommonTypes.WmServerZone.WM_SERVER_ZONE_KR_BETA).isSuccess());
        // Initialized but with no auth data, the load fails with 268435457 and gives no promotion.
        AuthService.setAuthData(null);
        Object[] result = getPromotion();
        assertEquals(268435457, ((WmError) result[0]).getCode());
        assertNull(result[1]);
    }

    @Test
    public void imageIsReadFromTheCacheTheSecondTime() throws Exception {
        WmPromotionExpose popup = signedInPromotion().getPopupExposeList().get(0);
        // The first read downloads the image and answers with the decoded Bitmap.
        ResponseData first = PromotionImageCacheManager.getImageBitmap(app, popup, PORTRAIT);
        assertTrue(first.getResult().isSuccess());
        Bitmap downloaded = (Bitmap) first.getResponse();

        // the download is saved on a pool thread; wait until the whole PNG is written
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        downloaded.compress(Bitmap.CompressFormat.PNG, 100, png);
        // The cache file's name is the URL-encoded promotion id, an underscore and the image URL,
        // inside weme_promotion under the cache directory.
        File cached = new File(new File(app.getCacheDir(), "weme_promotion"),
                URLEncoder.encode(popup.getPromotionId() + "_" + popup.getImageUrl(PORTRAIT), "UTF-8"));
        // The wait takes the file to be this same PNG; a shorter file means the write is still
        // running.
        TestSupport.idleUntil(() -> cached.length() == png.size());

        // another picture in the cache file: the second read answers it, not the server's
        byte[] other = Files.readAllBytes(Paths.get("stubs/data/images/popup2_port.png"));
        // Overwriting the cache file with another picture shows which source the second read uses.
        Files.write(cached.toPath(), other);
        int otherPixel = BitmapFactory.decodeByteArray(other, 0, other.length).getPixel(10, 10);
        // The two pictures must differ at this pixel, or the final check could pass when the image
        // comes from the server.
        assertTrue(otherPixel != downloaded.getPixel(10, 10));
        Bitmap second = (Bitmap) PromotionImageCacheManager.getImageBitmap(app, popup, PORTRAIT).getResponse();
        assertEquals(otherPixel, second.getPixel(10, 10));
    }
}
