package com.torbetec.android.basis.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.torbetec.android.basis.SyncService;
import com.torbetec.android.basis.BasisApp;
import com.torbetec.android.basis.habit_widget.HabitAppWidgetProvider;

/**
 * Receives phone restart messages and package updates to start any services
 * necessary.
 */
public class ServiceRestartReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // After boot or a package update the sync service starts only when the session has sync
        // enabled and a login is stored.
        if (intent.getAction().equals(Intent.ACTION_MY_PACKAGE_REPLACED)
                || intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED)) {
            if (BasisApp.INSTANCE.session.isStartServiceAtBoot() == true
                    && BasisApp.INSTANCE.session.hasLoginCredentials()) {
                Intent serviceIntent = new Intent(context, SyncService.class);
                context.startService(serviceIntent);
            }

            // The widget is always told to refresh, with an action chosen by the current login
            // state.
            final Intent widgetIntent = new Intent(context, HabitAppWidgetProvider.class);
            if (BasisApp.INSTANCE.session.hasLoginCredentials() == true) {
                widgetIntent.setAction("com.torbetec.action.APPWIDGET_UPDATE");
            } else {
                widgetIntent.setAction("com.torbetec.action.APPWIDGET_USER_LOGGED_OUT");
            }
            context.sendBroadcast(widgetIntent);
        }
    }
}
