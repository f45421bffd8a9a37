/*
 * Handles a push message delivered to this service. When the session holds login credentials and
 * the intent is a regular data message with extras, it builds a GcmMessage from the intent and
 * shows it. In every other case it only logs or does nothing. The wake lock taken by
 * GCMBroadcastReceiver is released at the end on every path through onHandleIntent.
 */
package com.torbetec.android.basis.gcm;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.torbetec.android.basis.Logger;
import com.torbetec.android.basis.BasisApp;

public class GCMIntentService extends IntentService {
 
    public GCMIntentService() {
        super("GCMIntentService");
    }
 
    @Override
    protected void onHandleIntent(Intent intent) {
        // A message that arrives while the user is signed out never reaches GcmMessage.parse, so
        // no notification is posted for it.
        if (BasisApp.INSTANCE.session.hasLoginCredentials()) {
            Bundle extras = intent.getExtras();
            GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);

            // The getMessageType() intent parameter must be the intent you received
            // in your BroadcastReceiver.
            String messageType = gcm.getMessageType(intent);

            if (!extras.isEmpty()) {  // has effect of unparcelling Bundle
                // Only ordinary data messages are handled; any other message type reported by the
                // library is ignored.
                if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
                    GcmMessage message = GcmMessage.parse(intent);
                    // parse returns null for an unknown version or message type, so show() is
                    // called only for a recognized message.
                    if ( message != null ) {
                        message.show();
                    }
                }
            }
        } else {
            Logger.info("GCMIntentService", "User not logged in");
        }

        // Release the wake lock provided by the WakefulBroadcastReceiver.
        GCMBroadcastReceiver.completeWakefulIntent(intent);
    }
}
