/*
 * Turns an incoming GCM data message into a status-bar notification. onReceive wraps the intent in
 * a WmPushMessage and passes it to handlePushMessage, which subclasses can override.
 * setPushNotification reads every display field from that message and fills a
 * NotificationCompat.Builder; what it sets depends on whether the app is in the foreground and on
 * the push type. Every path ends in showNotification, which applies sound, vibration and flags to
 * the built Notification and posts it. For big-image pushes that last step runs on a pool thread
 * after the picture has been downloaded.
 */
package com.valdaria.weme.push;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.valdaria.weme.WmLog;
import com.valdaria.weme.WmSystem;
import com.valdaria.weme.common.HttpManager;
import com.valdaria.weme.common.ResponseData;
import com.valdaria.weme.common.ThreadPoolManager;

public class WmPushBroadcastReceiver extends BroadcastReceiver {
    protected static final String TAG = "WmPushBroadcastReceiver";
    /**
     * Domain name passed to toResponseData when the big-image download result is turned into a
     * ResponseData.
     */
    protected static final String DOMAIN = "WmPush";

    @Override
    public void onReceive(Context context, Intent intent) {
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(context);
        String messageType = gcm.getMessageType(intent);
        // Only regular data messages become notifications; any other GCM message type is only
        // logged.
        if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
            WmPushMessage pushMessage = new WmPushMessage(context, intent);
            Log.d(TAG, "Push Message: " + pushMessage);
            handlePushMessage(context, pushMessage);
        } else {
            Log.v(TAG, "MessageType= " + messageType);
        }
        // Set after both branches, so the broadcast result is RESULT_OK whatever the message type
        // was.
        setResultCode(Activity.RESULT_OK);
    }

    /**
     * Hook between parsing and display: the base version only posts the notification, and a
     * subclass can override it to act on the message first or instead.
     */
    protected void handlePushMessage(Context context, WmPushMessage pushMessage) {

        setPushNotification(context, pushMessage);
    }

    /**
     * Set the push notification
     */
    protected void setPushNotification(final Context context, final WmPushMessage pushMessage) {
        Log.v(TAG, "setPushNotification: " + pushMessage);
        // All values are read once up front; getSoundUri and getIconId resolve resource names, so
        // a missing resource shows up here as a null sound or an icon id of 0.
        final PendingIntent pendingIntent = pushMessage.getAppPendingIntent();
        final String ticker = pushMessage.getTicker();
        final String contentTitle = pushMessage.getContentTitle();
        final String contentText = pushMessage.getContentText();
        final int iconId = pushMessage.getIconId();
        final Uri soundUri = pushMessage.getSoundUri();
        final long[] vibratePattern = pushMessage.getVibratePattern();
        final long currentTimeMillis = System.currentTimeMillis();
        // In the foreground only the plain title and text are set: no HTML, no style and no sound.
        if (WmSystem.isAppForeground(context)) {
            // Foreground: the same content, without sound
            final android.support.v4.app.NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
            builder.setContentIntent(pendingIntent);
            builder.setTicker(ticker);
            builder.setSmallIcon(iconId);
            builder.setWhen(currentTimeMillis);
            builder.setContentTitle(contentTitle);
            builder.setContentText(contentText);
            // Passing sound=false drops both sound and vibration; FLAG_ONLY_ALERT_ONCE replaces
            // the builder's flags, so this notification is not auto-cancelled when tapped.
            showNotification(context, builder, null, vibratePattern, Notification.FLAG_ONLY_ALERT_ONCE, false);
        } else {
            final android.support.v4.app.NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
            builder.setContentIntent(pendingIntent);
            builder.setTicker(ticker);
            builder.setSmallIcon(iconId);
            builder.setWhen(currentTimeMillis);

            WmPushMessage.WmPushTypes pushType = pushMessage.getPushType();
            // HTML pushes prefer the htmlTitle and htmlText extras and fall back to contentTitle
            // and contentText, which are then also parsed as HTML; for example, an htmlTitle of
            // "<b>Sale</b>" shows "Sale" in bold.
            if (WmPushMessage.WmPushTypes.WM_PUSH_TYPE_HTML == pushType) {
                String htmlTitle = pushMessage.getHTMLTitle();
                if (TextUtils.isEmpty(htmlTitle)) {
                    builder.setContentTitle(Html.fromHtml(contentTitle));
                } else {
                    builder.setContentTitle(Html.fromHtml(htmlTitle));
                }

                String htmlText = pushMessage.getHTMLText();
                if (TextUtils.isEmpty(htmlText)) {
                    builder.setContentText(Html.fromHtml(contentText));
                } else {
                    builder.setContentText(Html.fromHtml(htmlText));
                }
                showNotification(context, builder, soundUri, vibratePattern, Notification.FLAG_AUTO_CANCEL, true);
            } else {
                // Title and text are set only when non-empty; getContentTitle returns "" for a
                // missing key, so a push without one gets no title line.
                if (!TextUtils.isEmpty(contentTitle)) {
                    builder.setContentTitle(contentTitle);
                }
                if (!TextUtils.isEmpty(contentText)) {
                    builder.setContentText(contentText);
                }

                if(WmPushMessage.WmPushTypes.WM_PUSH_TYPE_BIGTEXT == pushType){
                    String bigTextString = pushMessage.getBigText();
                    // A bigtext push without a bigText extra falls through and is shown like a
                    // common notification.
                    if (!TextUtils.isEmpty(bigTextString)) {
                        builder.setStyle(new NotificationCompat.BigTextStyle()
                                .bigText(bigTextString));

                    }
                }else if(WmPushMessage.WmPushTypes.WM_PUSH_TYPE_BIGIMAGE == pushType){
                    final String imageUrl = pushMessage.getBigImageUrl();
                    // With an empty or missing URL no download starts, and the notification is
                    // posted further down without a picture.
                    if (!TextUtils.isEmpty(imageUrl)) {
                        // The image is fetched off the calling thread; the runnable captures the
                        // builder and finishes it there.
                        ThreadPoolManager.run(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    ResponseData responseData = HttpManager.requestGET(context, imageUrl, null, HttpManager.HttpResponseType.BITMAP).toResponseData(DOMAIN);
                                    if (responseData.getResult().isSuccess() && responseData.getResponse() != null) {
                                        // The cast holds because the request asked for
                                        // HttpResponseType.BITMAP.
                                        Bitmap bitmap = (Bitmap) responseData.getResponse();
                                        builder.setStyle(new NotificationCompat.BigPictureStyle()
                                                .bigPicture(bitmap));
                                    }
                                } catch (Exception e) {
                                    WmLog.e(TAG, e.toString(), e);
                                }
                                // without the picture when it could not be loaded
                                showNotification(context, builder, soundUri, vibratePattern, Notification.FLAG_AUTO_CANCEL, true);
                            }
                        });
                        // Returning here stops the shared showNotification call below from posting
                        // a second, picture-less notification.
                        return;

                    }

                }
                // Common pushes, bigtext pushes, and bigimage pushes without a URL all end here.
                showNotification(context, builder, soundUri, vibratePattern, Notification.FLAG_AUTO_CANCEL, true );
            }
        }
    }

    /**
     * Builds the Notification and edits its fields directly: sound and vibration are applied only
     * when sound is true, and then the flags are overwritten with the given flag.
     */
    private void showNotification(Context context, NotificationCompat.Builder builder, Uri soundUri, long[] vibratePattern, int flag, boolean sound) {
        Notification notification = builder.build();

        if(sound){
            if (soundUri != null) {
                notification.sound = soundUri;
            } else {
                // No custom sound resource was found, so the system default sound is requested
                // through the defaults bitmask.
                notification.defaults |= Notification.DEFAULT_SOUND;
            }
            // getVibratePattern returns either an empty array or one with at least two entries, so
            // an empty array leaves vibration unset.
            if (vibratePattern.length >= 1) {
                notification.vibrate = vibratePattern;
            }
        }

        // This is an assignment, not an OR, so any flags that builder.build() set are replaced by
        // this one value.
        notification.flags = flag;
        showNotificationOnStatus(context, notification);




    }


    private void showNotificationOnStatus(Context context, Notification notification){
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The id is the current time in milliseconds cast to int, so each push gets its own entry
        // instead of replacing the previous one, unless two are posted in the same millisecond.
        nm.notify((int) System.currentTimeMillis(), notification);
    }

}
