package com.valdaria.weme.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;

import com.valdaria.standin.StandIns;
import com.valdaria.weme.TestSupport;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class PushMessageTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    private final ShadowNotificationManager notifications = shadowOf(manager);

    /** Sends a push message to the manifest's receiver and returns the notification it posts. */
    private Notification push(String type, String... extras) throws InterruptedException {
        manager.cancelAll();
        Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(app.getPackageName());
        intent.putExtra("type", type).putExtra("contentTitle", "Title").putExtra("contentText", "Text").putExtra("requestCode", "7");
        for (int i = 0; i < extras.length; i += 2) {
            intent.putExtra(extras[i], extras[i + 1]);
        }
        app.sendOrderedBroadcast(intent, null);
        TestSupport.idleUntil(() -> notifications.size() == 1);
        return notifications.getAllNotifications().get(0);
    }

    @Test
    public void eachPushTypePostsItsNotification() throws Exception {
        StandIns.start();
        // in the background: the foreground path posts a silent notification without content
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(new ArrayList<ActivityManager.RunningAppProcessInfo>());

        Notification common = push("common");
        assertEquals("Title", common.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Text", common.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(Notification.FLAG_AUTO_CANCEL, common.flags);
        assertNotNull(common.contentIntent);

        Notification bigText = push("bigtext", "bigText", "A long text");
        assertEquals("A long text", bigText.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());

        Notification bigImage = push("bigimage", "bigImageUrl", "http://cdn.service.example:8080/images/banner_land.png");
        assertTrue(((Bitmap) bigImage.extras.getParcelable(Notification.EXTRA_PICTURE)).getWidth() > 0);

        Notification html = push("html", "htmlTitle", "<b>Sale</b>", "htmlText", "<i>today</i>");
        assertEquals("Sale", html.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("today", html.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }
}
