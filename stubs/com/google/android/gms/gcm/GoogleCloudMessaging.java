// Stand-in for Google Play services' GoogleCloudMessaging: register gives "gcm-" + a random UUID; nothing is pushed (a push is an Intent sent to the app's GcmBroadcastReceiver).
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {
    public static final String MESSAGE_TYPE_MESSAGE = "gcm";
    public static final String MESSAGE_TYPE_DELETED = "deleted_messages";
    public static final String MESSAGE_TYPE_SEND_ERROR = "send_error";

    private static GoogleCloudMessaging instance;

    public static synchronized GoogleCloudMessaging getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleCloudMessaging();
        }
        return instance;
    }

    public String register(String... senderIds) throws IOException {
        // Ignores senderIds and never throws; the library registers over the network and throws
        // IOException when that fails.
        return "gcm-" + UUID.randomUUID();
    }

    /** The intent's "message_type" extra; a push without one is a message. */
    public String getMessageType(Intent intent) {
        String type = intent.getStringExtra("message_type");
        return type == null ? MESSAGE_TYPE_MESSAGE : type;
    }
}
