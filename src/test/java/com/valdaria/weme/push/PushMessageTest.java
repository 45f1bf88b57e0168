/*
 * Tests the push receiver and the notifications it posts. push() sends a push-receive broadcast to
 * the app's own package with the shared title, text and request code plus any extras, waits until
 * exactly one notification is posted and returns it. The test first pushes while the app counts as
 * in the foreground; it then empties the running-process list so the later pushes post full
 * notifications. Each push type is checked by what its notification carries.
 */
package com.valdaria.weme.push;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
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
        // Cancelling every notification first lets a count of one mean this push's notification.
        manager.cancelAll();
        Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(app.getPackageName());
        intent.putExtra("type", type).putExtra("contentTitle", "Title").putExtra("contentText", "Text").putExtra("requestCode", "7");
        // Extras are name-value pairs; an odd count would read past the end of the array.
        for (int i = 0; i < extras.length; i += 2) {
            intent.putExtra(extras[i], extras[i + 1]);
        }
        // The intent reaches whichever receiver in this package handles the receive action.
        app.sendOrderedBroadcast(intent, null);
        TestSupport.idleUntil(() -> notifications.size() == 1);
        return notifications.getAllNotifications().get(0);
    }

    @Test
    public void eachPushTypePostsItsNotification() throws Exception {
        // StandIns.start() runs before the first push.
        StandIns.start();
        // in the foreground: a silent notification with the same content
        Notification silent = push("common");
        assertEquals("Title", silent.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertNotNull(silent.getSmallIcon());
        assertNotNull(silent.contentIntent);
        // Only ALERT_ONCE is set, so the silent notification is not cancelled by a tap.
        assertEquals(Notification.FLAG_ONLY_ALERT_ONCE, silent.flags);

        // An empty process list makes the app look not running in the foreground, so later pushes
        // post full notifications.
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(new ArrayList<ActivityManager.RunningAppProcessInfo>());

        Notification common = push("common", "vibrate", "0, 100, 200");
        assertEquals("Title", common.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Text", common.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // Full notifications get only AUTO_CANCEL, so a tap removes them.
        assertEquals(Notification.FLAG_AUTO_CANCEL, common.flags);
        assertNotNull(common.contentIntent);
        // The vibrate extra "0, 100, 200" is parsed into the timings {0, 100, 200}.
        assertArrayEquals(new long[] {0, 100, 200}, common.vibrate);
        // no res/raw/wmpush here: the default sound
        assertNull(common.sound);
        assertEquals(Notification.DEFAULT_SOUND, common.defaults & Notification.DEFAULT_SOUND);

        Notification bigText = push("bigtext", "bigText", "A long text");
        assertEquals("A long text", bigText.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
        // the same request code: tapping it opens the app with this push's extras
        assertEquals("bigtext", shadowOf(bigText.contentIntent).getSavedIntent().getStringExtra("type"));

        Notification bigImage = push("bigimage", "bigImageUrl", "http://cdn.service.example:8080/images/banner_land.png");
        assertTrue(((Bitmap) bigImage.extras.getParcelable(Notification.EXTRA_PICTURE)).getWidth() > 0);
        // An image that fails to load still posts the notification, with no picture.
        Notification noImage = push("bigimage", "bigImageUrl", "http://cdn.service.example:8080/images/missing.png");
        assertEquals("Title", noImage.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertNull(noImage.extras.getParcelable(Notification.EXTRA_PICTURE));

        Notification html = push("html", "htmlTitle", "<b>Sale</b>", "htmlText", "<i>today</i>");
        // HTML tags are dropped from the title and text, leaving only their words.
        assertEquals("Sale", html.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("today", html.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }
}
