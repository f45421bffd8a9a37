package com.torbetec.android.basis.notification;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.torbetec.android.basis.BasisApp;

/**
 * Told when the user clears the stacked notification: empties the queue it lists.
 */
public class NotificationBroadcastReceiver extends BroadcastReceiver {

    private static final String ACTION_NOTIFICATION_CLEARED = "com.torbetec.notifications.notification_cleared";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (ACTION_NOTIFICATION_CLEARED.equals(intent.getAction())) {
            BasisApp.INSTANCE.notificationQueue.clear();
        }
    }
}
