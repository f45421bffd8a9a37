/*
 * Session helpers: a gender-letter-to-code mapping, a logout confirmation dialog, and the logout
 * sequence. confirmLogout calls logout, which calls clearUserData, so both paths go through the
 * same cleanup. The cleanup queues push unregistration, drops the refresh token, resets the web
 * client, stops sync and cancels notifications before the login screen is opened.
 */
package com.torbetec.android.basis.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import com.torbetec.android.basis.BasisApp;
import com.torbetec.android.basis.LoginActivity;
import com.torbetec.android.basis.R;
import com.torbetec.android.basis.SyncService;
import com.torbetec.android.basis.gcm.GcmUtil;
import com.torbetec.android.basis.habit_widget.HabitAppWidgetProvider;
import com.torbetec.android.basis.notification.NotificationUtil;

public class SessionUtil
{
    /**
     * "M" maps to 0, "F" to 1, and any other string, including lowercase letters, maps to 2. A
     * null gender throws, because equals is called on it.
     */
    public static int genderCode(String gender) {
        return (gender.equals("M") ? 0 : ((gender.equals("F")) ? 1 : 2));
    }

    public static void confirmLogout(final Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        builder.setMessage(context.getResources().getString(R.string.logout_dialog_message));

        // On confirm, the user is logged out first. An explicit broadcast with the logged-out
        // action then goes to the habit widget provider.
        builder.setPositiveButton(context.getResources().getString(android.R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                logout(context);
                Intent intent = new Intent(context, HabitAppWidgetProvider.class);
                intent.setAction("com.torbetec.action.APPWIDGET_USER_LOGGED_OUT");
                context.sendBroadcast(intent);
            }
        });

        builder.setNegativeButton(context.getResources().getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });

        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }
    
	/**
	 * GcmUtil.unregister only queues its work on the executor, so it may finish after this method
	 * has returned and the web client has been reset.
	 */
	public static void clearUserData(Context context) {
		// clear user data from local storage, cancel posting notifications etc...

	    GcmUtil.unregister();

        BasisApp.INSTANCE.session.clearRefreshToken();

        BasisApp.INSTANCE.webClient.reset();

        Intent intent = new Intent(context, SyncService.class);

		// syncService is null when no sync service instance is registered. The intent is built
		// only to be passed to stop().
		if (BasisApp.INSTANCE.syncService != null) {
			BasisApp.INSTANCE.syncService.stop(intent);
		}
        // Cancels notification ids 5, 6 and 7. Id 6 is the one UnlockHabitMessage posts with.
        NotificationUtil.cancelNotification(5);
        NotificationUtil.cancelNotification(6);
        NotificationUtil.cancelNotification(7);
	}

	/*
	 * Logout and return the user to the login screen clearing the activity back stack and
	 * cancelling notification if appropriate
	 */
	public static void logout(Context context) {
		clearUserData(context);
	    
		Intent intent = new Intent(context, LoginActivity.class);

		// CLEAR_TASK together with NEW_TASK empties the back stack, so Back from the login screen
		// cannot return to signed-in screens. CLEAR_TASK only takes effect together with NEW_TASK.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);	
		context.startActivity(intent);
	}
}
