/*
 * Builds and posts system notifications through NotificationCompat and the platform
 * NotificationManager, using the application context held by BasisApp. Single notifications are
 * posted with their type number as the id, so posting the same type again replaces the earlier
 * one, and cancelNotification removes it. showForActivity wraps an activity launch in a
 * PendingIntent and hands off to show. showStacked records each message in the shared
 * NotificationQueue and reposts one notification under id 5, which becomes an inbox summary once
 * the queue holds more than one entry.
 */
package com.torbetec.android.basis.notification;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.support.v4.app.NotificationCompat;
import android.text.Html;
import android.text.Spanned;

import com.torbetec.android.basis.BasisApp;
import com.torbetec.android.basis.Logger;
import com.torbetec.android.basis.MainActivity;
import com.torbetec.android.basis.R;
import com.torbetec.android.basis.util.HabitResources;

import java.util.List;

public class NotificationUtil {


	public static void cancelNotification(int notificationType){
		Context context = BasisApp.INSTANCE.getContext();
		NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// Takes the same number that show used as the notification id.
		mNotificationManager.cancel(notificationType);
	}

	public static void show(String title, String message,
			PendingIntent pendingIntent,int notificationType){

		Logger.debug("NotifyUtil", "Displaying notification \""+title +"\"");
		Context context = BasisApp.INSTANCE.getContext();
		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context);
		mBuilder.setContentTitle(title);
		mBuilder.setContentText(message);
		mBuilder.setSmallIcon(R.drawable.actionbar_heart_notification);
		mBuilder.setContentIntent(pendingIntent);
		// Auto-cancel dismisses the notification when the user taps it.
		mBuilder.setAutoCancel(true);
		// Add big images to notification for various types
		if(notificationType == 2){
			mBuilder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(),R.drawable.notifications_image_bluetooth_off));
		} else if(notificationType == 4){
			mBuilder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(),R.drawable.notifications_image_low_battery));
		} else if(notificationType == 6){
			mBuilder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(),R.drawable.notifications_image_unlock_habit));
		} else if(notificationType == 7){
			mBuilder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(),R.drawable.notifications_firmware_update));
		}
		NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// The type doubles as the id, so a type of 5 here would overwrite the notification that
		// showStacked posts.
		mNotificationManager.notify(notificationType, mBuilder.build());
	}

	public static void showForActivity(String title, String message, 
			Class<?> activityClass, int notificationType){

		Context context = BasisApp.INSTANCE.getContext();
		Intent intent = new Intent(context, activityClass);
		// With CLEAR_TOP, if the target activity is already in the task, the activities above it
		// are closed.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

		//If the notification is about Bluetooth being off, set a flag
		if(notificationType == 2) {
			intent.putExtra("extra_bluetooth_disabled", true);
		}

		// The type as request code keeps each type's extras apart from other notifications'
		PendingIntent pendingIntent = PendingIntent.getActivity(context, notificationType,
				intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

		show(title, message, pendingIntent, notificationType);
	}


	
	public static void showStacked(String title, String message,String templateName, PendingIntent intent){
		
		
		// The entry is recorded first, so the count read below already includes this message.
		BasisApp.INSTANCE.notificationQueue.add(title, message, templateName);
		Context context = BasisApp.INSTANCE.getContext();
		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context);
		mBuilder.setContentTitle(title);
		mBuilder.setContentText(message);
		mBuilder.setSmallIcon(R.drawable.actionbar_heart_notification);
		mBuilder.setAutoCancel(true);


		Intent deleteIntent = new Intent(context, NotificationBroadcastReceiver.class);
		deleteIntent.setAction("com.torbetec.notifications.notification_cleared");
		// This action is broadcast to NotificationBroadcastReceiver; the builder receives it
		// through setDeleteIntent().
		PendingIntent deletePendingIntent = PendingIntent.getBroadcast(context, 0,  
					deleteIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		mBuilder.setDeleteIntent(deletePendingIntent);
		
		List<NotificationQueue.NotificationEntry> entries = BasisApp.INSTANCE.notificationQueue.getEntries();
		int count = entries.size();
		// With a single entry, the plain title, text and caller's intent are used; from two
		// entries on, the notification turns into an inbox list.
		if(count>1){
			mBuilder.setContentInfo(String.valueOf(count));
			NotificationCompat.InboxStyle iBoxStyle = new NotificationCompat.InboxStyle();
			// The resource string is a format pattern that takes the count; three entries put 3
			// into its text.
			String iBoxTitle = String.format(context.getResources().getString(R.string.notifications_new), count);
			iBoxStyle.setBigContentTitle(iBoxTitle);
			// Entries run newest first because the queue inserts at the front, so the latest
			// message is the top line.
			for(NotificationQueue.NotificationEntry entry: entries){
				// Title and message are joined as HTML with the title in bold, so any markup in
				// either is rendered too.
				Spanned text = Html.fromHtml("<b>"+entry.title+"</b>"+"  "+entry.message);
				iBoxStyle.addLine(text);
			}
			mBuilder.setStyle(iBoxStyle);
			mBuilder.setSubText(BasisApp.INSTANCE.session.getStackedNotificationText());
			Intent stackedNotifIntent = new Intent(context, MainActivity.class);
			stackedNotifIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			stackedNotifIntent.putExtra("from_notification", true);
			stackedNotifIntent.putExtra("notification_type", "stacked");
			// The caller's intent is replaced, so tapping the summary opens MainActivity with
			// extras that mark a stacked notification instead of going to the last message's
			// target.
			intent = PendingIntent.getActivity(context, 0, stackedNotifIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		}
		mBuilder.setContentIntent(intent);
		// The large icon always follows the newest message's template name, even in the inbox
		// view.
		mBuilder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(),HabitResources.getNotificationImage(templateName)));

		NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		mNotificationManager.notify(5, mBuilder.build());

	}

}
