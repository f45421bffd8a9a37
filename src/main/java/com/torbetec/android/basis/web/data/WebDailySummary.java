/*
 * Models one day's summary: a date, step and calorie statistics, and a list of habit entries.
 * Jackson reads each habit's template_name to choose one of thirteen HabitSummary subclasses.
 * Because visible is true, it also stores that name in the field. Each subclass formats its raw
 * goal_value and actual_value strings for display through shared helpers: whole numbers, minute
 * durations, or clock times parsed from either a date-time or an "H:MM" string. When the clock
 * helpers fail to parse, they fall back to a missing-data string resource.
 */
package com.torbetec.android.basis.web.data;

import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.torbetec.android.basis.BasisApp;
import com.torbetec.android.basis.R;
import com.torbetec.android.basis.util.DateUtils;
import com.torbetec.android.basis.util.HabitResources;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class WebDailySummary {

    /**
     * Marked for string form with no pattern, so Jackson's default date handling applies.
     */
    @JsonFormat(shape = JsonFormat.Shape.STRING)
    public Date date;
    /**
     * Daily totals, kept apart from the per-habit entries.
     */
    public Statistics statistics;
    /**
     * Each element is a concrete subclass chosen by its template_name, as mapped below.
     */
    public List<HabitSummary> habits;

    /**
     * The type id is read from the template_name property. Because visible is true, the same value
     * also lands in the template_name field, where getFormattedDurationMinutes passes it to
     * HabitResources.
     */
    @JsonTypeInfo(
            use = JsonTypeInfo.Id.NAME,
            include = JsonTypeInfo.As.PROPERTY,
            visible = true,
            property = "template_name")
    @JsonSubTypes({
            // Each name maps to exactly one subclass, and subclasses in the same group below share
            // the same formatting helper.
            @JsonSubTypes.Type(value = HabitSummary.Wear.class, name = "wear_and_sync_full_time"),
            @JsonSubTypes.Type(value = HabitSummary.MoreNightSleep.class, name = "more_night_sleep"),
            @JsonSubTypes.Type(value = HabitSummary.MoreDayActivity.class, name = "more_day_activity"),
            @JsonSubTypes.Type(value = HabitSummary.ReduceInactivity.class, name = "reduce_inactivity"),
            @JsonSubTypes.Type(value = HabitSummary.ConsistentBedtime.class, name = "consistent_bedtime"),
            @JsonSubTypes.Type(value = HabitSummary.RegularRising.class, name = "regular_rising"),
            @JsonSubTypes.Type(value = HabitSummary.StepsPerDay.class, name = "steps_per_day"),
            @JsonSubTypes.Type(value = HabitSummary.MorningStroll.class, name = "morning_stroll"),
            @JsonSubTypes.Type(value = HabitSummary.AfternoonStroll.class, name = "afternoon_stroll"),
            @JsonSubTypes.Type(value = HabitSummary.EveningStroll.class, name = "evening_stroll"),
            @JsonSubTypes.Type(value = HabitSummary.BikeRide.class, name = "bike_ride"),
            @JsonSubTypes.Type(value = HabitSummary.RunHabit.class, name = "run"),
            @JsonSubTypes.Type(value = HabitSummary.BurnMoreCalories.class, name = "burn_more_calories")
    })
    public abstract static class HabitSummary {
        /**
         * These constants are the possible values for result.
         */
        public static final String RESULT_WIN = "win";
        // Values compared against result; all three are lowercase strings as sent in the response.
        public static final String RESULT_LOSE = "lose";
        public static final String RESULT_IN_PROGRESS = "in_progress";

        /**
         * The habit type name; selects the subclass when deserializing
         */
        public String template_name;

        /**
         * This is the win/lose/in_progress result
         */
        public String result;

        /**
         * This is the progress of this habit
         */
        public int progress_bar;

        /**
         * This is the goal value appropriate for this habit. For example, if this is the steps_per_day endpoint, this
         * will be set to the goal.
         */
        public String goal_value;

        /**
         * This is the actual value for this day appropriate for this habit. For example, if this is the steps_per_day,
         * this will be set to the number of steps for the day
         */
        public String actual_value;

        /**
         * This will look at actual_value for this entry, format it into a user friendly value and return it
         */
        public abstract String getActualValueToDisplay();

        /**
         * This will look at goal_value for this entry, format it into a user friendly value and return it
         */
        public abstract String getGoalValueToDisplay();

        // Parses a full date-time through DateUtils and formats it as an hour of day. Any
        // exception from parsing or formatting, including a null argument, yields the missing-data
        // text instead.
        protected String getFormattedClockFromDate(String actual) {
            String formatted = "";
            try {
                Date actualTime = DateUtils.parseDateTime(actual);
                formatted = DateUtils.formatHourLowercase(actualTime);
            } catch (Exception _ex) {
                formatted = BasisApp.INSTANCE.getContext().getString(R.string.missing_data);
            }

            return formatted;
        }

        protected String getFormattedClockFromClock(String goal) {
            String formatted = "";
            try {
                //use a fixed date for manipulation
                Calendar cal = Calendar.getInstance();
                // Splits at the first colon, so "22:30" gives hour 22 and minute 30. With no
                // colon, indexOf returns -1, substring throws, and the catch supplies the
                // missing-data text.
                int hour = Integer.valueOf(goal.substring(0, goal.indexOf(":")));
                int min = Integer.valueOf(goal.substring(goal.indexOf(":") + 1, goal.length()));
                cal.set(Calendar.HOUR_OF_DAY, hour);
                cal.set(Calendar.MINUTE, min);
                formatted = DateUtils.formatHourLowercase(cal.getTime());
            } catch (Exception _ex) {
                formatted = BasisApp.INSTANCE.getContext().getString(R.string.missing_data);
            }

            return formatted;
        }

        // A null value gives an empty string. Otherwise the value is parsed as a float and
        // truncated, so "45.7" becomes 45 minutes. A non-numeric value throws
        // NumberFormatException, which is not caught here.
        protected String getFormattedDurationMinutes(String value) {
            String formattedDuration = "";
            if (value == null) {
                formattedDuration = "";
            } else {
                int minutes = Float.valueOf(value).intValue();
                formattedDuration = DateUtils.formatDurationMinutes(minutes);
                // When DateUtils produces an empty string, a habit-specific placeholder is shown
                // instead, chosen by template_name.
                if (formattedDuration.equals("")) {
                    formattedDuration = HabitResources.getNoValueText(template_name);
                }
            }
            return formattedDuration;
        }

        // Cuts everything from the first dot onward, so "8421.0" becomes "8421" and "9999.9"
        // becomes "9999" with no rounding. A string starting with a dot is returned unchanged
        // because its index is 0, not above 0. A null value throws NullPointerException.
        protected String getFormattedNumber(String value) {
            String numStr = value;
            if (numStr.indexOf(".") > 0) {
                numStr = numStr.substring(0, numStr.indexOf("."));
            }
            return numStr;
        }

        /**
         * Steps Based Consists of
         * steps_per_day
         * morning_stroll
         * afternoon_stroll
         * evening_stroll
         */
        public static class StepsPerDay extends HabitSummary {
            /**
             * Steps are shown as whole counts, so any decimal part from the server is cut off.
             */
            @Override
            public String getActualValueToDisplay() {
                return getFormattedNumber(actual_value);
            }

            @Override
            public String getGoalValueToDisplay() {
                return getFormattedNumber(goal_value);
            }
        }

        public static class MorningStroll extends HabitSummary {

            @Override
            public String getActualValueToDisplay() {
                return getFormattedNumber(actual_value);
            }

            @Override
            public String getGoalValueToDisplay() {
                return getFormattedNumber(goal_value);
            }
        }

        public static class AfternoonStroll extends HabitSummary {

            @Override
            public String getActualValueToDisplay() {
                return getFormattedNumber(actual_value);
            }

            @Override
            public String getGoalValueToDisplay() {
                return getFormattedNumber(goal_value);
            }
        }

        public static class EveningStroll extends HabitSummary {
            @Override
            public String getActualValueToDisplay() {

                return getFormattedNumber(actual_value);
            }

            @Override
            public String getGoalValueToDisplay() {
                return getFormattedNumber(goal_value);
            }
        }

        // Ride goals and actuals are minute counts, so they go through the duration helper like
        // the minutes-based group.
        public static class BikeRide extends HabitSummary {
            @Override
            public String getActualValueToDisplay() {
                return getFormattedDurationMinutes(actual_value);
            }

            @Override
            public String getGoalValueToDisplay() {
                return getFormattedDurationMinutes(goal_value);
            }

        }

        // Formatted the same way as BikeRide, as a duration in minutes.
        public static class RunHabit extends HabitSummary {
            @Override
            public String getActualValueToDisplay() {
                return getFormattedDurationMinutes(actual_value);
            }

            @Override
            public String getGoalValueToDisplay() {
                return getFormattedDurationMinutes(goal_value);
            }
        }


        // Calories are shown as whole numbers with the decimal part cut off, the same as steps.
        public static class BurnMoreCalories extends HabitSummary {
            @Override
            public String getActualValueToDisplay() {
                return getFormattedNumber(actual_value);
            }

            @Override
            public String getGoalValueToDisplay() {
                return getFormattedNumber(goal_value);
            }
        }

        /**
         * MINUTES BASED CHECKS
         * wear_and_sync_full_time
         * more_night_sleep
         * more_day_activity
         * reduce_inactivity
         */
        public static class Wear extends HabitSummary {
            @Override
            public String getActualValueToDisplay() {
                return getFormattedDurationMinutes(actual_value);
            }

            @Override
            public String getGoalValueToDisplay() {
                return getFormattedDurationMinutes(goal_value);
            }

        }

        public static class MoreNightSleep extends HabitSummary {
            @Override
            public String getActualValueToDisplay() {
                return getFormattedDurationMinutes(actual_value);
            }

            @Override
            public String getGoalValueToDisplay() {
                return getFormattedDurationMinutes(goal_value);
            }
        }

        public static class MoreDayActivity extends HabitSummary {
            @Override
            public String getActualValueToDisplay() {
                return getFormattedDurationMinutes(actual_value);
            }

            @Override
            public String getGoalValueToDisplay() {
                return getFormattedDurationMinutes(goal_value);
            }

        }

        public static class ReduceInactivity extends HabitSummary {

            @Override
            public String getActualValueToDisplay() {
                return getFormattedDurationMinutes(actual_value);
            }

            @Override
            public String getGoalValueToDisplay() {
                return getFormattedDurationMinutes(goal_value);
            }
        }

        /**
         * CLOCK GOALS
         * consistent_bedtime
         * regular_rising
         */
        public static class ConsistentBedtime extends HabitSummary {
            /**
             * The actual value is a full date-time while the goal is an "H:MM" clock string, so
             * each side uses a different clock helper.
             */
            @Override
            public String getActualValueToDisplay() {
                return getFormattedClockFromDate(actual_value);
            }

            @Override
            public String getGoalValueToDisplay() {
                return getFormattedClockFromClock(goal_value);
            }

        }

        // Uses the same split as ConsistentBedtime: a date-time for the actual value and a clock
        // string for the goal.
        public static class RegularRising extends HabitSummary {
            @Override
            public String getActualValueToDisplay() {
                return getFormattedClockFromDate(actual_value);
            }

            @Override
            public String getGoalValueToDisplay() {
                return getFormattedClockFromClock(goal_value);
            }

        }
    }

    /**
     * resting_heartrate is an Integer, so it stays null when absent, while the int totals default
     * to 0.
     */
    public static class Statistics {
        public int steps;
        public int calories;
        public Integer resting_heartrate;
    }
}
