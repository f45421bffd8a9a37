/*
 * Turns a push intent into a local notification. parse reads three string extras (a format
 * version, a message type and a JSON body), rejects any version other than "1", and picks one of
 * three subclasses by type. Each subclass parses the body in its constructor and leaves its fields
 * null if parsing fails, which makes show() do nothing. show() builds a MainActivity launch intent
 * carrying a date in milliseconds and a from-notification marker, wraps it in a PendingIntent and
 * hands it to NotificationUtil.
 */
package com.torbetec.android.basis.gcm;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.fasterxml.jackson.databind.JsonNode;
import com.torbetec.android.basis.Logger;
import com.torbetec.android.basis.BasisApp;
import com.torbetec.android.basis.MainActivity;
import com.torbetec.android.basis.notification.NotificationUtil;
import com.torbetec.android.basis.web.data.WebFeedItem;

import java.util.Calendar;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class GcmMessage
{
    /**
     * Returns null for an unrecognized version or message type, so callers must check for null
     * before calling show().
     */
    public static GcmMessage parse(Intent gcmIntent)
    {
        GcmMessage message = null;

        String version = gcmIntent.getExtras().getString("com.torbetec.android.basis.gcm.version");
        // The check is an exact string match, so a version such as "1.0" or "2" is rejected.
        if (!version.equals("1"))
        {
            Logger.warn("GCMMessage", "GCM message has unrecognized version number '" + version + "'.  This Android app only knows how to read message version 1");
            return message;
        }
        String messageType = gcmIntent.getExtras().getString("com.torbetec.android.basis.gcm.message_type");
        String messageBody = gcmIntent.getExtras().getString("com.torbetec.android.basis.gcm.message_body");
        Logger.debug("GCMMessage", "Creating message with message_type = " + messageType + " message_body = " + messageBody);
        // Type matching is exact and case-sensitive. Feed-item bodies are parsed with org.json,
        // while the two habit types use the app's shared Jackson mapper.
        if ( messageType.equals("notification_feed_item") )
        {
            message = new FeedItemNotification(messageBody);
        } else if (messageType.equals("notification_show_habit")) {
            message = new ShowHabitMessage(messageBody);
        } else if (messageType.equals("notification_unlock_habit")) {
            message = new UnlockHabitMessage(messageBody);
        }
        else
        {
            Logger.warn("GCMMessage", "Unrecognized GCM message type: " + messageType);
        }

        return (message);
    }

    public abstract void show();

    /**
     * Wraps a server feed-item notification. feedItem stays null when the body is not valid JSON,
     * and show() then does nothing.
     */
    public static class FeedItemNotification extends GcmMessage
    {
        WebFeedItem.Notification feedItem;

        public FeedItemNotification(String body)
        {
            try
            {
                Logger.info("GCMMessage", "Message_body = " + body);
                JSONObject jsonBody = new JSONObject(body);
                feedItem = new WebFeedItem.Notification(jsonBody);
            } catch (JSONException e)
            {
                e.printStackTrace();
            }
        }

        @Override
        public void show()
        {
            if (feedItem != null)
            {
                // Only this message type checks the user's habit-notification preference; the two
                // habit messages below are shown regardless of it.
                if (BasisApp.INSTANCE.session.isNotifyHabits())
                {
                    Context c = BasisApp.INSTANCE.getContext();
                    Intent intent = feedItem.getOnClickIntent(c);
                    // A feed item may carry no destination of its own; falling back to
                    // MainActivity means the tap still opens the app.
                    if (intent == null)
                    {
                        intent = new Intent(c, MainActivity.class);
                    }
                    // CLEAR_TOP removes any activities above an existing instance of the target,
                    // so the tap returns to that instance instead of stacking a new copy.
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("from_notification", true);
                    intent.putExtra("notification_type", feedItem.getTitle());
                    // Multiplying by 1000 turns the event time into milliseconds, as the extra
                    // name expects. The 1000L literal keeps the product in long arithmetic.
                    intent.putExtra("com.torbetec.android.basis.intent.date_millis", feedItem.getEventTime() * 1000L);

                    Random generator = new Random();
                    // A random request code keeps each PendingIntent distinct. Without
                    // FLAG_UPDATE_CURRENT, a matching earlier one would be reused with its old extras.
                    PendingIntent pending = PendingIntent.getActivity(c, generator.nextInt(), intent, PendingIntent.FLAG_IMMUTABLE);

                    NotificationUtil.showStacked(feedItem.getTitle(), feedItem.getDetailLeft(), feedItem.getHabitTemplateName(), pending);
                } else {
                    Logger.debug("GCMMessage", "Skipping notification because of user preference getNotifyHabitEvents()");
                }
            }
        }
    }

    /**
     * Needs all four keys: notification_title, notification_details, habit_name and event_time. A
     * missing key makes get() return null, and the call on that null throws. The exception is
     * caught and every field is left null or zero.
     */
    public static class ShowHabitMessage extends GcmMessage {
        private String title;
        private String details;
        private String habitName;
        private long eventTime; // seconds

        public ShowHabitMessage(String message_body) {
            try {
                JsonNode jsonBody = BasisApp.INSTANCE.jsonMapper.readValue(message_body, JsonNode.class);
                this.title = jsonBody.get("notification_title").asText();
                this.details = jsonBody.get("notification_details").asText();
                this.habitName = jsonBody.get("habit_name").asText();
                this.eventTime = jsonBody.get("event_time").asLong();
            } catch( Exception ex ) {
                Logger.error("GCMMessage", "Could not parse ShowHabitNotification "+ex);
                title = null;
                details = null;
                habitName = null;
                eventTime = 0;
            }
        }

        @Override
        public void show() {
            // If any field was left null by a failed parse, no notification is posted.
            if (title == null || details == null || habitName == null) { return; }
            Context c = BasisApp.INSTANCE.getContext();
            Intent intent = new Intent(c, MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("com.torbetec.android.basis.intent.habit_template_name", this.habitName);

            // these habits are moved back to the previous day
            long date_millis = this.eventTime*1000;
            // For these two sleep habits, the date handed to the app is moved back into the
            // previous day.
            if ( this.habitName.equals("consistent_bedtime")
                || this.habitName.equals("more_night_sleep") ) {
                // The calendar uses the device's default time zone. Only the hour field is
                // changed, so minutes and seconds are kept. For example, an event at 07:30 becomes
                // 00:30 the same day, then 23:30 the previous day.
                Calendar cal = Calendar.getInstance();
                cal.setTimeInMillis(date_millis);
                // set the date to the 0th hour
                cal.set(Calendar.HOUR_OF_DAY, 0);
                // subtract an hour
                cal.add(Calendar.HOUR_OF_DAY, -1);
                date_millis = cal.getTimeInMillis();
            }
            intent.putExtra("com.torbetec.android.basis.intent.date_millis", date_millis);
            intent.putExtra("from_notification", true);
            intent.putExtra("notification_type", title);

            Random generator = new Random();
            // Uses the same random request code scheme as the feed-item notification.
            PendingIntent pending = PendingIntent.getActivity(c, generator.nextInt(), intent, PendingIntent.FLAG_IMMUTABLE);

            NotificationUtil.showStacked(title, details, habitName, pending);
        }
    }

    /**
     * Works like ShowHabitMessage but has no habit_name. The launch intent always carries the
     * fixed template name "unlock_habit".
     */
    public static class UnlockHabitMessage extends GcmMessage {
        private String title;
        private String details;
        private long eventTime; // seconds

        public UnlockHabitMessage(String message_body) {
            try {
                JsonNode jsonBody = BasisApp.INSTANCE.jsonMapper.readValue(message_body, JsonNode.class);
                this.title = jsonBody.get("notification_title").asText();
                this.details = jsonBody.get("notification_details").asText();
                this.eventTime = jsonBody.get("event_time").asLong();
            } catch (Exception ex) {
                Logger.error("GCMMessage", "Could not parse UnlockHabitNotification " + ex);
                title = null;
                details = null;
                eventTime = 0;
            }
        }

        @Override
        public void show() {
            if (title == null || details == null) { return; }
            Context c = BasisApp.INSTANCE.getContext();
            Intent intent = new Intent(c, MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("com.torbetec.android.basis.intent.habit_template_name",
                            "unlock_habit");

            intent.putExtra("com.torbetec.android.basis.intent.date_millis", eventTime*1000);
            intent.putExtra("from_notification", true);
            intent.putExtra("notification_type", title);

            Random generator = new Random();
            PendingIntent pending = PendingIntent.getActivity(c, generator.nextInt(), intent, PendingIntent.FLAG_IMMUTABLE);

            // Posts as a plain notification with id 6 rather than in stacked form. SessionUtil
            // cancels id 6 on logout.
            NotificationUtil.show(title, details, pending, 6);
        }
    }
}
