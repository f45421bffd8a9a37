/*
 * Holds one habit record, including its category and copy, its goal, its weekly quota and its
 * per-day score history, all as public fields read by WebHabitSlot.
 */
package com.torbetec.android.basis.web.data;

import java.util.ArrayList;

public class WebHabit {
    // units
    public static final String UNITS_TIME = "time";
    public static final String UNITS_TIME_DELTA = "timedelta";
    // Variables
    public WebHabitTemplate.Category category;
    public WebHabitTemplate.Copy copy;
    public Goal goal;
    public String goal_units;
    public String goal_type;
    /**
     * WebHabitSlot compares this against the count of performed days in the week.
     */
    public int quota;
    public int sort_order;
    /**
     * Zero-based. WebHabitSlot adds one to get the points multiplier.
     */
    public int tier;
    public int state;

    public String id;
    public String template_id;
    public String template_name;
    /**
     * WebHabitSlot indexes this by day 0 to 6.
     */
    public ArrayList<ScoreRecord> daily_scores;
    public String paused;
    public String sealed;

    public static class Goal {
        public WebHabitScore current;
        public WebHabitScore pending;
    }

    public static class ScoreRecord {
        public String day;
        public WebHabitScore goal; // the day's goal
        public WebHabitScore score; // the day's status
        /**
         * Bit 1 means the habit was performed that day and bit 4 means the day is sealed, as
         * WebHabitSlot reads them.
         */
        public int state;
    }

}
