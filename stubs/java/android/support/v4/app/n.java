// Stand-in for the support library's NotificationCompat as the shrunk build names it (n): n.d is
// the notification builder and n.e the inbox style, over the framework's Notification.Builder and
// Notification.InboxStyle. Since Android 8 a notification needs a channel, so the builder posts
// under one default channel, created on first use.
package android.support.v4.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;

public class n {
    public static final String CHANNEL_ID = "default";

    /** NotificationCompat.Builder */
    public static class d {
        private final Notification.Builder builder;

        public d(Context context) {
            NotificationManager manager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (manager.getNotificationChannel(CHANNEL_ID) == null) {
                manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "Notifications",
                        NotificationManager.IMPORTANCE_DEFAULT));
            }
            builder = new Notification.Builder(context, CHANNEL_ID);
        }

        /** setContentTitle */
        public d a(CharSequence title) {
            builder.setContentTitle(title);
            return this;
        }

        /** setContentText */
        public d b(CharSequence text) {
            builder.setContentText(text);
            return this;
        }

        /** setSubText */
        public d c(CharSequence text) {
            builder.setSubText(text);
            return this;
        }

        /** setContentInfo */
        public d d(CharSequence info) {
            builder.setContentInfo(info);
            return this;
        }

        /** setSmallIcon */
        public d a(int icon) {
            builder.setSmallIcon(icon);
            return this;
        }

        /** setContentIntent */
        public d a(PendingIntent intent) {
            builder.setContentIntent(intent);
            return this;
        }

        /** setDeleteIntent */
        public d b(PendingIntent intent) {
            builder.setDeleteIntent(intent);
            return this;
        }

        /** setAutoCancel */
        public d a(boolean autoCancel) {
            builder.setAutoCancel(autoCancel);
            return this;
        }

        /** setLargeIcon */
        public d a(Bitmap icon) {
            builder.setLargeIcon(icon);
            return this;
        }

        /** setStyle */
        public d a(e style) {
            builder.setStyle(style.style);
            return this;
        }

        /** build */
        public Notification a() {
            return builder.build();
        }
    }

    /** NotificationCompat.InboxStyle */
    public static class e {
        private final Notification.InboxStyle style = new Notification.InboxStyle();

        /** setBigContentTitle */
        public e a(CharSequence title) {
            style.setBigContentTitle(title);
            return this;
        }

        /** addLine */
        public e b(CharSequence line) {
            style.addLine(line);
            return this;
        }
    }
}
