/*
 * Stand-in for Google Cloud Messaging's com.google.android.gms.gcm.GoogleCloudMessaging (Google's
 * servers can't be reached here). register answers a registration id made from the app's package
 * and the sender ids, the same one each time for the same input.
 */
package com.google.android.gms.gcm;

import android.content.Context;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class GoogleCloudMessaging {

    private final String packageName;

    private GoogleCloudMessaging(Context context) {
        packageName = context.getPackageName();
    }

    public static GoogleCloudMessaging getInstance(Context context) {
        return new GoogleCloudMessaging(context);
    }

    public String register(String... senderIds) throws IOException {
        if (senderIds.length == 0) {
            throw new IOException("INVALID_SENDER");
        }
        String key = packageName + ":" + String.join(",", senderIds);
        return "gcm-" + UUID.nameUUIDFromBytes(key.getBytes(StandardCharsets.UTF_8));
    }
}
