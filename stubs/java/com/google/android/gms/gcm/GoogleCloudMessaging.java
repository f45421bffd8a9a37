// Stand-in for Google Play services' push client, com.google.android.gms.gcm.GoogleCloudMessaging.
// Registering gives a registration id worked out from the app's package and the sender ids; a
// push arrives as an intent whose "message_type" extra tells its kind, and a plain message has
// none.
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class GoogleCloudMessaging {
    public static final String MESSAGE_TYPE_MESSAGE = "gcm";

    private static GoogleCloudMessaging instance;

    private final String packageName;

    private GoogleCloudMessaging(Context context) {
        packageName = context.getPackageName();
    }

    public static synchronized GoogleCloudMessaging getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleCloudMessaging(context);
        }
        return instance;
    }

    /** The same package and senders always give the same registration id. */
    public String register(String... senderIds) throws IOException {
        String registration = packageName + "/" + String.join(",", senderIds);
        return UUID.nameUUIDFromBytes(registration.getBytes(StandardCharsets.UTF_8)).toString();
    }

    public String getMessageType(Intent intent) {
        String messageType = intent.getStringExtra("message_type");
        return messageType != null ? messageType : MESSAGE_TYPE_MESSAGE;
    }
}
