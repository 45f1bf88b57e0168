/*
 * Stand-in for Google Play services' GoogleCloudMessaging (the push service client), which no
 * Maven registry here serves. Only the members this project calls. A message is an intent with the
 * push RECEIVE action (its "message_type" extra, when present, names another kind); register
 * computes the registration id on the device from the package name and the sender ids instead of
 * asking the push service.
 */
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;

import java.io.IOException;
import java.math.BigInteger;
import java.security.MessageDigest;

public class GoogleCloudMessaging {
    public static final String MESSAGE_TYPE_MESSAGE = "gcm";

    private static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";

    private static GoogleCloudMessaging instance;

    private final Context context;

    private GoogleCloudMessaging(Context context) {
        this.context = context;
    }

    public static synchronized GoogleCloudMessaging getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleCloudMessaging(context.getApplicationContext() != null ? context.getApplicationContext() : context);
        }
        return instance;
    }

    /** @return the message type of a received push intent, or null for any other intent */
    public String getMessageType(Intent intent) {
        if (intent == null || !ACTION_RECEIVE.equals(intent.getAction())) {
            return null;
        }
        String type = intent.getStringExtra("message_type");
        return type != null ? type : MESSAGE_TYPE_MESSAGE;
    }

    public String register(String... senderIds) throws IOException {
        if (senderIds == null || senderIds.length == 0) {
            throw new IllegalArgumentException("No senderIds");
        }
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            digest.update(context.getPackageName().getBytes("UTF-8"));
            for (String senderId : senderIds) {
                digest.update((":" + senderId).getBytes("UTF-8"));
            }
            // The same package and sender ids, in the same order, always give the same id. Google
            // Play services gets the id from the push service instead.
            return "APA91" + new BigInteger(1, digest.digest()).toString(36);
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    /** The stand-in keeps no registration, so there is nothing to drop. */
    public void unregister() throws IOException {
    }
}
