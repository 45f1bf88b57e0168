/*
 * Read-only view over the extras of a GCM push intent. Each getter reads one bundle key and
 * decides what a missing or bad value becomes: empty strings for text, named default resources for
 * sound and icon, an empty array for vibration, 0 for the request code, and the common type for
 * the push type. getAppPendingIntent combines the link, the extras and the request code into the
 * tap action the receiver attaches. Getters reach the app's resources and package manager through
 * the context given at construction.
 */
package com.valdaria.weme.push;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

public final class WmPushMessage {
    private static final String TAG = "WmPushMessage";

    private final Context context;
    private final Intent intent;
    /**
     * Extras of the push intent; every getter reads from this bundle.
     */
    private final Bundle bundle;

    /**
     * Bundle keys for the type-specific extras read by the getters below.
     */
    private final String WM_PUSH_MESSAGE_HTML_TEXT = "htmlText";
    private final String WM_PUSH_MESSAGE_HTML_TITLE = "htmlTitle";
    private final String WM_PUSH_MESSAGE_BIG_TEXT = "bigText";
    private final String WM_PUSH_MESSAGE_IMAGEURL = "bigImageUrl";
    private final String WM_PUSH_MESSAGE_BI_URI = "biUrl";
    private final String WM_PUSH_MESSAGE_TYPE = "type";





    /**
     * Push Message enum
     *
     */
    public enum WmPushTypes {
        WM_PUSH_TYPE_COMMON,
        WM_PUSH_TYPE_BIGTEXT,
        WM_PUSH_TYPE_BIGIMAGE,
        WM_PUSH_TYPE_HTML
    }


    /**
     * Package-private, so only code in this package, such as the receiver, can create a message
     * from a received intent.
     */
    WmPushMessage(Context context, Intent intent) {
        this.context = context;
        this.intent = intent;
        this.bundle = intent.getExtras();
    }

    public Intent getPushIntent() {
        return intent;
    }

    public Bundle getPushBundle() {
        return bundle;
    }

    public PendingIntent getAppPendingIntent() {
        Intent intent;
        // A non-empty link opens that URI with ACTION_VIEW in a new task; otherwise the app's own
        // launch activity is started.
        String link = getLinkUrl();
        if (!TextUtils.isEmpty(link)) {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        } else {
            PackageManager pm = context.getPackageManager();
            intent = pm.getLaunchIntentForPackage(context.getPackageName());
        }
        // All push extras are forwarded, so the opened activity can read the same keys as this
        // class.
        intent.putExtras(bundle);
        // a push with the same request code replaces the extras of the earlier one
        return PendingIntent.getActivity(context, getRequestCode(), intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    public String getContentTitle() {
        String title = bundle.getString("contentTitle");
        if (title == null) {
            title = "";
        }
        return title;
    }

    public String getContentText() {
        String text = bundle.getString("contentText");
        if (text == null) {
            text = "";
        }
        return text;
    }

    public String getTicker() {
        String ticker = bundle.getString("ticker");
        if (ticker == null) {
            ticker = "";
        }
        return ticker;
    }

    /**
     * A missing sound key falls back to the raw resource named wmpush; the result is a resource
     * URI, or null when no raw resource of that name exists.
     */
    public Uri getSoundUri() {
        String sound = bundle.getString("sound");
        if (sound == null) {
            sound = "wmpush";
        }

        Uri soundUri = null;
        try {
            // getIdentifier answers 0 for a resource that does not exist
            int id = context.getResources().getIdentifier(sound, "raw", context.getPackageName());
            if (id != 0) {
                // Builds an android.resource URI from the package name and the numeric resource
                // id.
                soundUri = Uri.parse("android.resource://" + context.getPackageName() + "/" + id);
            } else {
                Log.e(TAG, "sound file is not found: res/raw/" + sound);
            }
        } catch (Exception e) {
            Log.e(TAG, "sound file is not found: res/raw/" + sound);
        }
        return soundUri;
    }

    /**
     * Parses the comma-separated vibrate extra: "0,300,200,300" gives {0,300,200,300} and
     * surrounding spaces are trimmed. A single value such as "500", or a missing key, gives an
     * empty array, and any non-numeric entry discards the whole pattern.
     */
    public long[] getVibratePattern() {
        String pattern = bundle.getString("vibrate");
        if (pattern == null) {
            pattern = "";
        }
        String[] values = pattern.split(",");
        long[] vibrate;
        if (values.length > 1) {
            vibrate = new long[values.length];
            try {
                for (int i = 0; i < values.length; ++i) {
                    vibrate[i] = Long.parseLong(values[i].trim());
                }
            } catch (NumberFormatException e) {
                Log.e(TAG, "invalid vibrate: " + pattern, e);
                vibrate = new long[0];
            }
        } else {
            vibrate = new long[0];
        }
        return vibrate;
    }

    /**
     * Looks up a drawable by name, defaulting to small_icon; the result is 0 when the drawable is
     * missing, and that case is only logged.
     */
    public int getIconId() {
        String smallIcon = bundle.getString("smallIcon");
        if (smallIcon == null) {
            smallIcon = "small_icon";
        }
        int id = context.getResources().getIdentifier(smallIcon, "drawable", context.getPackageName());
        if (id == 0) {
            Log.e(TAG, "Notification icon file: " + smallIcon + " is not exist.");
        }
        return id;
    }

    /**
     * Integer.parseInt throws for a missing key (null) or for text such as "abc", so those cases
     * return 0; "42" returns 42.
     */
    public int getRequestCode() {
        String requestCodeString = bundle.getString("requestCode");
        int requestCode = 0;
        try {
            requestCode = Integer.parseInt(requestCodeString);
        } catch (Exception e) {
            Log.e(TAG, "invalid requestCode: " + requestCodeString, e);
        }
        return requestCode;
    }

    public String getBigText(){
        return bundle.getString(WM_PUSH_MESSAGE_BIG_TEXT);
    }

    public String getHTMLText(){
        return bundle.getString(WM_PUSH_MESSAGE_HTML_TEXT);
    }

    public String getBigImageUrl(){
        return bundle.getString(WM_PUSH_MESSAGE_IMAGEURL);
    }

    public String getHTMLTitle(){
        return bundle.getString(WM_PUSH_MESSAGE_HTML_TITLE);
    }

    public WmPushTypes getPushType(){
        return convertStringToWmPushTypes(bundle.getString(WM_PUSH_MESSAGE_TYPE));
    }

    public String getLinkUrl(){
        return bundle.getString("link");
    }

    public String getBIUri(){
        return bundle.getString(WM_PUSH_MESSAGE_BI_URI);
    }


    /**
     * Matching ignores case, so "BigImage" maps to WM_PUSH_TYPE_BIGIMAGE; null or any other value
     * maps to WM_PUSH_TYPE_COMMON.
     */
    private static WmPushTypes convertStringToWmPushTypes(String typeString){
        WmPushTypes type;


        if("bigtext".equalsIgnoreCase(typeString)){
            type = WmPushTypes.WM_PUSH_TYPE_BIGTEXT;
        }else if("bigimage".equalsIgnoreCase(typeString)){
            type = WmPushTypes.WM_PUSH_TYPE_BIGIMAGE;
        }else if("html".equalsIgnoreCase(typeString)){
            type = WmPushTypes.WM_PUSH_TYPE_HTML;
        }else{
            type = WmPushTypes.WM_PUSH_TYPE_COMMON;
        }
        return type;
    }


    @Override
    public String toString() {
        // Prints the whole bundle; the receiver logs this for each message.
        return "WmPushMessage [bundle=" + bundle + "]";
    }

}
