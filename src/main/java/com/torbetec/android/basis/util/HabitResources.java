package com.torbetec.android.basis.util;

import com.torbetec.android.basis.BasisApp;
import com.torbetec.android.basis.R;
import com.torbetec.android.basis.web.data.WebHabitTemplate;

import java.util.HashMap;
import java.util.Map;

/**
 * The strings, drawables and colours of each habit, looked up by the habit's template_name, or by
 * its category (WebHabitTemplate.Category.primary). An unknown or null name gets the "other"
 * entry, so every lookup by name gives a usable resource.
 */
public class HabitResources {

    private static class Entry {
        final int title;
        final int scorePreface;
        final int goalFormat;
        final int noValueText;
        final int icon;

        Entry(int title, int scorePreface, int goalFormat, int noValueText, int icon) {
            this.title = title;
            this.scorePreface = scorePreface;
            this.goalFormat = goalFormat;
            this.noValueText = noValueText;
            this.icon = icon;
        }
    }

    private static final Entry OTHER = new Entry(R.string.habit_res_title_other,
            R.string.habit_res_preface_other, R.string.habit_res_goal_other,
            R.string.habit_res_none_other, R.drawable.habit_res_other);

    private static final Map<String, Entry> TABLE = new HashMap<String, Entry>();

    static {
        final int sleep = R.drawable.habit_res_sleep;
        final int activity = R.drawable.habit_res_activity;
        TABLE.put(WebHabitTemplate.CONSISTENT_BEDTIME, new Entry(R.string.habit_res_title_consistent_bedtime,
                R.string.habit_res_preface_bedtime, R.string.habit_res_goal_consistent_bedtime,
                R.string.habit_res_none_clock, sleep));
        TABLE.put(WebHabitTemplate.MORE_NIGHT_SLEEP, new Entry(R.string.habit_res_title_more_night_sleep,
                R.string.habit_res_preface_slept, R.string.habit_res_goal_more_night_sleep,
                R.string.habit_res_none_duration, sleep));
        TABLE.put(WebHabitTemplate.REGULAR_RISING, new Entry(R.string.habit_res_title_regular_rising,
                R.string.habit_res_preface_rising, R.string.habit_res_goal_regular_rising,
                R.string.habit_res_none_clock, sleep));
        TABLE.put(WebHabitTemplate.AFTERNOON_STROLL, new Entry(R.string.habit_res_title_afternoon_stroll,
                R.string.habit_res_preface_steps, R.string.habit_res_goal_afternoon_stroll,
                R.string.habit_res_none_number, activity));
        TABLE.put(WebHabitTemplate.BIKE_RIDE, new Entry(R.string.habit_res_title_bike_ride,
                R.string.habit_res_preface_time, R.string.habit_res_goal_bike_ride,
                R.string.habit_res_none_duration, activity));
        TABLE.put(WebHabitTemplate.STEPS_PER_DAY, new Entry(R.string.habit_res_title_steps_per_day,
                R.string.habit_res_preface_steps, R.string.habit_res_goal_steps_per_day,
                R.string.habit_res_none_number, activity));
        TABLE.put(WebHabitTemplate.EVENING_STROLL, new Entry(R.string.habit_res_title_evening_stroll,
                R.string.habit_res_preface_steps, R.string.habit_res_goal_evening_stroll,
                R.string.habit_res_none_number, activity));
        TABLE.put(WebHabitTemplate.HABIT_REDUCE_INACTIVITY, new Entry(R.string.habit_res_title_reduce_inactivity,
                R.string.habit_res_preface_inactive, R.string.habit_res_goal_reduce_inactivity,
                R.string.habit_res_none_duration, activity));
        TABLE.put(WebHabitTemplate.MORE_DAY_ACTIVITY, new Entry(R.string.habit_res_title_more_day_activity,
                R.string.habit_res_preface_active, R.string.habit_res_goal_more_day_activity,
                R.string.habit_res_none_duration, activity));
        TABLE.put(WebHabitTemplate.BURN_MORE_CALORIES, new Entry(R.string.habit_res_title_burn_more_calories,
                R.string.habit_res_preface_calories, R.string.habit_res_goal_burn_more_calories,
                R.string.habit_res_none_number, activity));
        TABLE.put(WebHabitTemplate.MORNING_STROLL, new Entry(R.string.habit_res_title_morning_stroll,
                R.string.habit_res_preface_steps, R.string.habit_res_goal_morning_stroll,
                R.string.habit_res_none_number, activity));
        TABLE.put(WebHabitTemplate.RUN, new Entry(R.string.habit_res_title_run,
                R.string.habit_res_preface_time, R.string.habit_res_goal_run,
                R.string.habit_res_none_duration, activity));
        TABLE.put(WebHabitTemplate.WEAR, new Entry(R.string.habit_res_title_wear,
                R.string.habit_res_preface_worn, R.string.habit_res_goal_wear,
                R.string.habit_res_none_duration, R.drawable.habit_res_awareness));
        TABLE.put(WebHabitTemplate.NEW_HABIT_WALK, new Entry(R.string.habit_res_title_new_habit_walk,
                R.string.habit_res_preface_time, R.string.habit_res_goal_new_habit_walk,
                R.string.habit_res_none_duration, activity));
        TABLE.put("unlock_habit", new Entry(R.string.habit_res_title_unlock_habit,
                R.string.habit_res_preface_other, R.string.habit_res_goal_other,
                R.string.habit_res_none_other, R.drawable.habit_res_other));
    }

    private static Entry get(String templateName) {
        Entry entry = (templateName == null) ? null : TABLE.get(templateName);
        return (entry == null) ? OTHER : entry;
    }

    /**
     * The drawable of a category; the "other" one for an unknown category.
     */
    private static int getCategoryDrawable(String category) {
        if (WebHabitTemplate.Category.EXERCISE.equals(category)) {
            return R.drawable.habit_res_activity;
        } else if (WebHabitTemplate.Category.SLEEP.equals(category)) {
            return R.drawable.habit_res_sleep;
        } else if (WebHabitTemplate.Category.AWARENESS.equals(category)) {
            return R.drawable.habit_res_awareness;
        }
        return R.drawable.habit_res_other;
    }

    public static int getTitleRes(String templateName) {
        return get(templateName).title;
    }

    public static int getScorePrefaceRes(String templateName) {
        return get(templateName).scorePreface;
    }

    /**
     * A string with one %s, the goal value, in HTML.
     */
    public static int getGoalFormatRes(String templateName) {
        return get(templateName).goalFormat;
    }

    /**
     * What today's score shows while the habit has no value.
     */
    public static String getNoValueText(String templateName) {
        return BasisApp.INSTANCE.getContext().getString(get(templateName).noValueText);
    }

    public static int getIconRes(String templateName) {
        return get(templateName).icon;
    }

    public static int getExploreIcon(String templateName) {
        return get(templateName).icon;
    }

    public static int getExploreDetailsBadge(String templateName) {
        return get(templateName).icon;
    }

    public static int getWidgetConfigIcon(String templateName) {
        return get(templateName).icon;
    }

    public static int getWidgetIcon(String templateName) {
        return get(templateName).icon;
    }

    public static int getNotificationImage(String templateName) {
        return get(templateName).icon;
    }

    /**
     * The award image of a habit card: the award once the week's quota is done, else the habit's
     * icon; 0 for an unknown habit, which keeps the layout's image.
     */
    public static int getHabitCardImage(String templateName, boolean quotaCompleted) {
        if (templateName == null || !TABLE.containsKey(templateName)) {
            return 0;
        }
        return quotaCompleted ? R.drawable.habit_res_award : get(templateName).icon;
    }

    /**
     * The colour resource of a category, or 0 for an unknown one.
     */
    public static int getCategoryColor(String category) {
        if (WebHabitTemplate.Category.EXERCISE.equals(category)) {
            return R.color.habit_res_activity;
        } else if (WebHabitTemplate.Category.SLEEP.equals(category)) {
            return R.color.habit_res_sleep;
        } else if (WebHabitTemplate.Category.AWARENESS.equals(category)) {
            return R.color.habit_res_awareness;
        }
        return 0;
    }

    /**
     * The glow behind the momentum on the card's back; the same award glow for every category.
     */
    public static int getCardBackMomentumGlow(String category) {
        return R.drawable.habit_res_award;
    }

    public static int getCardBackMomentum(String category) {
        return getCategoryDrawable(category);
    }

    public static int getCardBackBanner(String category) {
        return getCategoryDrawable(category);
    }
}
