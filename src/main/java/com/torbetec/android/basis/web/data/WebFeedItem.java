/*
 * Wraps each JSON entry of an activity feed in a typed item that the feed list can display and act
 * on when tapped. createItemFromJson reads the entry's "type" string and picks a nested subclass,
 * with Generic as the fallback. Each subclass supplies a title, left and right detail text, and
 * color and icon resource IDs, and may build an Intent that onClick starts. All getters read the
 * stored JSONObject when called. Times in the JSON are in seconds and are multiplied by 1000
 * wherever milliseconds are needed. The public sticky-header fields are never assigned here; only
 * the event time is read, by Sleep's click Intent.
 */
package com.torbetec.android.basis.web.data;

import android.content.Context;
import android.content.Intent;
import android.text.format.DateFormat;

import com.torbetec.android.basis.Logger;
import com.torbetec.android.basis.ChartActivity;
import com.torbetec.android.basis.MainActivity;
import com.torbetec.android.basis.R;
import com.torbetec.android.basis.SummaryActivity;
import com.torbetec.android.basis.util.DateUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The constructor is private, so only the classes nested in this one can extend it.
 */
public abstract class WebFeedItem {

    /**
     * Extra key under which the activity items pass the event's time-zone offset to ChartActivity,
     * next to their start and end times.
     */
    public static final String OFFSET_EXTRA = "offset_extra";
    private static final String LOG_TAG = "WebFeedItem";
    /**
     * Public header fields for the list view. Nothing in this class writes them.
     */
    public String stickyListHeaderDetailText;
    public String stickyListHeaderTitleText;
    public int stickyListHeaderId;
    /**
     * In seconds: Sleep subtracts one and multiplies by 1000 to get the selected day in
     * milliseconds.
     */
    public long stickyListHeaderEventTime;
    /**
     * The raw feed entry that every getter reads. It is null only in NoData, whose overrides
     * return constants and never touch it.
     */
    protected JSONObject json;

    private WebFeedItem(JSONObject json) {
        this.json = json;
    }

    /**
     * Any exception while building any element, such as an element that is not an object, throws
     * away the whole array and returns null instead of a partial array. Entries with an unknown or
     * missing "type" do not fail; they become Generic items.
     */
    public static WebFeedItem[] createArrayFromJson(JSONArray jsonArray) {
        try {
            WebFeedItem[] items = new WebFeedItem[jsonArray.length()];
            for (int i = 0; i < jsonArray.length(); i++) {
                items[i] = createItemFromJson(jsonArray.getJSONObject(i));
            }
            return items;
        } catch (Exception e) {
            Logger.error(LOG_TAG, "Could not parse json array " + e);
            return null;
        }
    }

    /**
     * A missing "type" key makes getString throw JSONException, which is caught and also yields
     * Generic. So does any string outside the eight matched here. Note that "exercise" maps to
     * GenericActivity, while "bike", "run" and "walk" get their own subclasses.
     */
    public static WebFeedItem createItemFromJson(JSONObject json) {
        WebFeedItem item;
        try {
            String type = json.getString("type");
            if (type.equals("day")) {
                item = new Day(json);
            } else if (type.equals("week")) {
                item = new Week(json);
            } else if (type.equals("exercise")) {
                item = new GenericActivity(json);
            } else if (type.equals("sleep")) {
                item = new Sleep(json);
            } else if (type.equals("notification")) {
                item = new Notification(json);
            } else if (type.equals("bike")) {
                item = new Bike(json);
            } else if (type.equals("run")) {
                item = new Run(json);
            } else if (type.equals("walk")) {
                item = new Walk(json);
            } else {
                item = new Generic(json);
            }
        } catch (JSONException e) {
            item = new Generic(json);
        }
        return item;
    }

    public abstract int getColorResourceId();

    public String getDay() {
        return json.optString("day");
    }

    public abstract String getDetailLeft();

    public abstract String getDetailRight();

    public int getDetailRightColorId() {
        return R.color.dark_grey;
    }

    /**
     * Each timestamp is truncated to whole minutes before subtracting: start 90 s and end 150 s
     * give 2 - 1 = 1 minute, while start 119 s and end 121 s also give 1. If either key is
     * missing, the exception is swallowed and an empty string is returned.
     */
    protected String getDurationString() {
        String duration = "";
        try {
            long durationInMin =
                    (json.getLong("end_time") / 60) - (json.getLong("start_time") / 60);
            if (durationInMin <= 0) {
                // make 0-minutes exercise show 1 minute display
                durationInMin = 1;
            }
            duration = DateUtils.formatDurationMinutes(durationInMin);
        } catch (JSONException e) {
        }
        return duration;
    }

    /**
     * Reads "end". This is a different key from "end_time" below, and it throws when absent rather
     * than defaulting.
     */
    protected long getEndSecs() throws JSONException {
        return json.getLong("end");
    }

    protected long getEndTimeSecs() throws JSONException {
        return json.getLong("end_time");
    }

    /**
     * Converts the seconds to milliseconds and formats them with the entry's "tzoffset". If
     * "end_time" is missing, the result is an empty string.
     */
    protected String getEndTimeString() {
        String s = "";
        try {
            s = DateUtils.formatHourOffset(getEndTimeSecs() * 1000, getEventTimeZoneOffset());
        } catch (JSONException e) {
        }
        return s;
    }

    /**
     * Seconds since the epoch. It is 0 when the key is absent or not numeric.
     */
    public long getEventTime() {
        return json.optLong("event_time");
    }

    /**
     * optDouble returns NaN when "tzoffset" is absent or not numeric, and that NaN is passed on to
     * the formatters and intents.
     */
    public double getEventTimeZoneOffset() {
        return json.optDouble("tzoffset");
    }

    public abstract int getIconResourceId();

    public String getId() {
        return json.optString("id");
    }

    /**
     * Null means tapping the item does nothing. Subclasses override this to open a screen.
     */
    public Intent getOnClickIntent(Context context) {
        return null;
    }

    /**
     * Reads "start", which only Notification uses. Activity and sleep spans use "start_time".
     */
    protected long getStartSecs() throws JSONException {
        return json.getLong("start");
    }

    protected long getStartTimeSecs() throws JSONException {
        return json.getLong("start_time");
    }

    protected String getStartTimeString() {
        String s = "";
        try {
            s = DateUtils.formatHourOffset(getStartTimeSecs() * 1000, getEventTimeZoneOffset());
        } catch (JSONException e) {
        }
        return s;
    }

    public abstract String getTitle();

    /**
     * Starts the Intent only when the subclass builds one, so items with no target stay inert.
     */
    public void onClick(Context context) {
        Intent intent = getOnClickIntent(context);
        if (intent != null) {
            context.startActivity(intent);
        }
    }

    /**
     * A daily summary entry. The "day" string, in year-month-day form, drives both its title and
     * its left detail.
     */
    public static class Day extends WebFeedItem {

        public Day(JSONObject json) {
            super(json);
        }

        public int getActivityCalories() {
            return json.optInt("calories");
        }

        public int getActivityMinutes() {
            return json.optInt("activity");
        }

        public int getActivitySteps() {
            return json.optInt("steps");
        }

        public int getBikeDuration() {
            return json.optInt("bike_duration");
        }

        @Override
        public int getColorResourceId() {
            return R.color.dark_beige;
        }

        @Override
        public String getDetailLeft() {
            // The single "d" still parses two-digit days, so "2014-03-05" and "2014-03-5" both
            // parse. Output is like "5 Mar 2014". On a parse failure the error is logged and null
            // is returned.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-d", Locale.getDefault());

            String dateString = null;
            try {
                Date date = sdf.parse(getDay());
                dateString = DateFormat.format("d MMM yyyy", date).toString();
            } catch (ParseException e) {
                Logger.error(LOG_TAG, "ParseException " + e);
            }

            return dateString;
        }

        @Override
        public String getDetailRight() {
            return "";
        }

        public int getHabitsHit() {
            return json.optInt("habits_hit");
        }

        public int getHabitsTotal() {
            return json.optInt("habits_total");
        }

        @Override
        public int getIconResourceId() {
            return R.drawable.feed_generic;
        }

        @Override
        public Intent getOnClickIntent(Context context) {
            // Passes every daily metric to SummaryActivity. habits_date receives getTitle(), the
            // weekday name, not a full date.
            Intent intent = new Intent(context, SummaryActivity.class);

            // extras for launching SummaryActivity
            intent.putExtra("habits_hit", getHabitsHit());
            intent.putExtra("habits_total", getHabitsTotal());
            intent.putExtra("habits_date", getTitle());

            intent.putExtra("points", getPoints());
            intent.putExtra("resting_hr", getRestingHeartRate());
            intent.putExtra("steps", getActivitySteps());
            intent.putExtra("calories", getActivityCalories());
            intent.putExtra("exercise_minutes", getActivityMinutes());
            intent.putExtra("sleep_minutes", getSleepMinutes());
            intent.putExtra("bike_duration", getBikeDuration());
            intent.putExtra("run_duration", getRunDuration());
            intent.putExtra("walk_duration", getWalkDuration());

            // Passed in seconds, without conversion to milliseconds.
            intent.putExtra("summary_date_seconds", this.getEventTime());

            return intent;
        }

        public int getPoints() {
            return json.optInt("points");
        }

        /**
         * Becomes NaN when "resting_heartrate" is absent, because optDouble's NaN default survives
         * the cast to float.
         */
        public float getRestingHeartRate() {
            return (float) json.optDouble("resting_heartrate");
        }

        public int getRunDuration() {
            return json.optInt("run_duration");
        }

        public int getSleepMinutes() {
            return json.optInt("sleep");
        }

        public float getSleepQuality() {
            return (float) json.optDouble("sleep_quality");
        }

        public int getSleepTimesAwoken() {
            return json.optInt("times_awoken");
        }

        @Override
        public String getTitle() {
            // Same parse as getDetailLeft, but formatted as the full weekday name, for example
            // "Wednesday". It returns null if "day" cannot be parsed.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-d", Locale.getDefault());

            String dateString = null;
            try {
                Date date = sdf.parse(getDay().toString());
                dateString = DateFormat.format("EEEE", date).toString();
            } catch (ParseException e) {
                Logger.error(LOG_TAG, "ParseException " + e);
            }

            return dateString;
        }

        public int getWalkDuration() {
            return json.optInt("walk_duration");
        }
    }

    /**
     * The fallback for entries with an unrecognised or missing type. It shows the raw type in its
     * title.
     */
    public static class Generic extends WebFeedItem {

        public Generic(JSONObject json) {
            super(json);
        }

        @Override
        public int getColorResourceId() {
            return R.color.general_yellow;
        }

        @Override
        public String getDetailLeft() {
            return "See Web for Details";
        }

        @Override
        public String getDetailRight() {
            Date date = new Date(json.optLong("event_time") * 1000 /* convert seconds to millis */);
            // The left detail is fixed text, so this date, taken from "event_time" (0 when
            // missing), is the only entry-specific detail.
            return DateUtils.formatShortDate(date);
        }

        @Override
        public int getIconResourceId() {
            return R.drawable.feed_generic;
        }

        @Override
        public String getTitle() {
            String type = json.optString("type");
            // "Event - " followed by the type string; a missing type leaves just "Event - ".
            return String.format("Event - %s", type);
        }
    }

    /**
     * An exercise span. The right detail is "start - end" in local time, and tapping opens
     * ChartActivity over the span.
     */
    public static class GenericActivity extends WebFeedItem {

        public GenericActivity(JSONObject json) {
            super(json);
        }

        @Override
        public int getColorResourceId() {
            return R.color.basis_orange;
        }

        @Override
        public String getDetailLeft() {
            return getDurationString();
        }

        @Override
        public String getDetailRight() {
            return getStartTimeString() + " - " + getEndTimeString();
        }

        /**
         * Unlike getEndTimeSecs, this defaults to 0 instead of throwing.
         */
        public long getEndTime() {
            return json.optLong("end_time");
        }

        @Override
        public int getIconResourceId() {
            return R.drawable.feed_activity;
        }

        /**
         * The start and end times go to ChartActivity in seconds, unconverted, along with the
         * offset and an "exercise" chart style. Bike, Run and Walk repeat this and change only the
         * style string.
         */
        @Override
        public Intent getOnClickIntent(Context context) {
            Intent intent = new Intent(context, ChartActivity.class);
            intent.putExtra("com.torbetec.android.basis.intent.start_time", getStartTime());
            intent.putExtra("com.torbetec.android.basis.intent.end_time", getEndTime());
            intent.putExtra(OFFSET_EXTRA, getEventTimeZoneOffset());
            intent.putExtra("com.torbetec.android.basis.intent.chart_style", "exercise");
            return intent;
        }

        public long getStartTime() {
            return json.optLong("start_time");
        }

        @Override
        public String getTitle() {
            return "ACTIVITY";
        }
    }

    /**
     * A placeholder item built without JSON. Every override returns a constant, so its
     * JSON-reading getters are not used.
     */
    public static class NoData extends WebFeedItem {

        public NoData() {
            super(null);
        }

        @Override
        public int getColorResourceId() {
            return R.color.general_yellow;
        }

        @Override
        public String getDetailLeft() {
            return "Wear your watch to upload some data";
        }

        @Override
        public String getDetailRight() {
            return "";
        }

        @Override
        public int getIconResourceId() {
            return R.drawable.feed_generic;
        }

        @Override
        public String getTitle() {
            return "No Data";
        }
    }

    /**
     * Reads its text from a nested "notification" object. Each getter falls back to its own
     * default when that object or the field is missing.
     */
    public static class Notification extends WebFeedItem {

        public Notification(JSONObject json) {
            super(json);
        }

        @Override
        public int getColorResourceId() {
            return R.color.general_yellow;
        }

        @Override
        public String getDetailLeft() {
            String message = "See website for details";
            try {
                message = json.getJSONObject("notification").getString("message");
            } catch (JSONException e) {
            }
            return message;
        }

        @Override
        public String getDetailRight() {
            String points = "";
            try {
                // A points value of 5 gives "+5". When the field is missing, the result is an
                // empty string.
                int notificationPoints = json.getJSONObject("notification").getInt("points");
                points = String.format("+%d", notificationPoints);
            } catch (JSONException e) {
            }
            return points;
        }

        @Override
        public int getDetailRightColorId() {
            return R.color.win_green;
        }

        /**
         * Returns an empty string, not null, when the "habit" object or its "name" is absent.
         */
        public String getHabitTemplateName() {
            String templateName = "";
            try {
                templateName = json.getJSONObject("habit").getString("name");
            } catch (JSONException e) {
            }
            return templateName;
        }

        @Override
        public int getIconResourceId() {
            return R.drawable.feed_generic;
        }

        /**
         * Builds an intent only when a habit name is present. Otherwise it returns null, so
         * onClick does nothing. CLEAR_TOP brings back an existing MainActivity instead of stacking
         * a new one.
         */
        @Override
        public Intent getOnClickIntent(Context context) {
            Intent intent = null;
            String habitTemplateName = getHabitTemplateName();
            if (habitTemplateName != null && !habitTemplateName.isEmpty()) {
                intent = new Intent(context, MainActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("com.torbetec.android.basis.intent.habit_template_name", habitTemplateName);
                long timeMillis;
                try {
                    // "start" is in seconds and is converted to milliseconds for the date extra.
                    timeMillis = getStartSecs() * 1000;
                } catch (JSONException e) {
                    // no "start" time: fall back to now
                    timeMillis = new Date().getTime();
                }
                intent.putExtra("com.torbetec.android.basis.intent.date_millis", timeMillis);
            }
            return intent;
        }

        @Override
        public String getTitle() {
            String title = "Notification";
            try {
                title = json.getJSONObject("notification").getString("title");
            } catch (JSONException e) {
            }
            return title;
        }

    }

    /**
     * A sleep span. It shares the duration and time-range formatting with GenericActivity, but
     * tapping opens MainActivity instead of a chart.
     */
    public static class Sleep extends WebFeedItem {

        public Sleep(JSONObject json) {
            super(json);
        }

        @Override
        public int getColorResourceId() {
            return R.color.sleep_blue;
        }

        @Override
        public String getDetailLeft() {
            return getDurationString();
        }

        @Override
        public String getDetailRight() {
            return getStartTimeString() + " - " + getEndTimeString();
        }

        public int getDurationAwoken() {
            return json.optInt("duration_awoken");
        }

        public long getEndTime() {
            return json.optLong("end_time");
        }

        public int getHeartRate() {
            return json.optInt("heart_rate");
        }

        @Override
        public int getIconResourceId() {
            return R.drawable.feed_sleep;
        }

        @Override
        public Intent getOnClickIntent(Context context) {
            Intent intent = new Intent(context, MainActivity.class);
            // setFlags replaces all flags, where Notification uses addFlags; the result is the
            // same on a fresh Intent.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // "start_time" in seconds times 1000; a missing key gives 0.
            intent.putExtra("sleepStartTime", getStartTime() * 1000);
            // one second before the header's event time, in millis
            intent.putExtra("sleepSelectedDay", (stickyListHeaderEventTime - 1) * 1000);
            return intent;
        }

        public long getStartTime() {
            return json.optLong("start_time");
        }

        public int getTimesAwoken() {
            return json.optInt("times_awoken");
        }

        @Override
        public String getTitle() {
            return "Sleep";
        }
    }

    /**
     * A weekly summary that shows only its point total.
     */
    public static class Week extends WebFeedItem {

        public Week(JSONObject json) {
            super(json);
        }

        @Override
        public int getColorResourceId() {
            return R.color.dark_beige;
        }

        @Override
        public String getDetailLeft() {
            // Gives "0 points" when "points" is missing.
            return String.format("%d points", json.optInt("points"));
        }

        @Override
        public String getDetailRight() {
            return "";
        }

        @Override
        public int getIconResourceId() {
            return R.drawable.feed_generic;
        }

        @Override
        public String getTitle() {
            return "Week";
        }
    }

    /**
     * Inherits the duration and time-range text from GenericActivity and changes only the color,
     * the icon, the title and the chart style.
     */
    public static class Bike extends GenericActivity {

        public Bike(JSONObject json) {
            super(json);
        }

        @Override
        public int getColorResourceId() {
            return R.color.feed_bike;
        }

        @Override
        public int getIconResourceId() {
            return R.drawable.feed_cycling;
        }

        /**
         * The same extras as GenericActivity, with "bike" as the chart style.
         */
        @Override
        public Intent getOnClickIntent(Context context) {
            Intent intent = new Intent(context, ChartActivity.class);
            intent.putExtra("com.torbetec.android.basis.intent.start_time", getStartTime());
            intent.putExtra("com.torbetec.android.basis.intent.end_time", getEndTime());
            intent.putExtra(OFFSET_EXTRA, getEventTimeZoneOffset());
            intent.putExtra("com.torbetec.android.basis.intent.chart_style", "bike");
            return intent;
        }

        @Override
        public String getTitle() {
            return "BIKE";
        }

    }

    /**
     * Same as Bike except for the color, the icon, the "RUN" title and the "run" chart style.
     */
    public static class Run extends GenericActivity {

        public Run(JSONObject json) {
            super(json);
        }

        @Override
        public int getColorResourceId() {
            return R.color.feed_run;
        }

        @Override
        public int getIconResourceId() {
            return R.drawable.feed_running;
        }

        @Override
        public Intent getOnClickIntent(Context context) {
            Intent intent = new Intent(context, ChartActivity.class);
            intent.putExtra("com.torbetec.android.basis.intent.start_time", getStartTime());
            intent.putExtra("com.torbetec.android.basis.intent.end_time", getEndTime());
            intent.putExtra(OFFSET_EXTRA, getEventTimeZoneOffset());
            intent.putExtra("com.torbetec.android.basis.intent.chart_style", "run");
            return intent;
        }

        @Override
        public String getTitle() {
            return "RUN";
        }
    }

    /**
     * Same as Bike except for the color, the icon, the "WALK" title and the "walk" chart style.
     */
    public static class Walk extends GenericActivity {

        public Walk(JSONObject json) {
            super(json);
        }

        @Override
        public int getColorResourceId() {
            return R.color.feed_walk;
        }

        @Override
        public int getIconResourceId() {
            return R.drawable.feed_walking;
        }

        @Override
        public Intent getOnClickIntent(Context context) {
            Intent intent = new Intent(context, ChartActivity.class);
            intent.putExtra("com.torbetec.android.basis.intent.start_time", getStartTime());
            intent.putExtra("com.torbetec.android.basis.intent.end_time", getEndTime());
            intent.putExtra(OFFSET_EXTRA, getEventTimeZoneOffset());
            intent.putExtra("com.torbetec.android.basis.intent.chart_style", "walk");
            return intent;
        }

        @Override
        public String getTitle() {
            return "WALK";
        }
    }

}
