/*
 * Holds an activity-content response as a list of sleep activities. Each SleepActivity turns raw
 * seconds and stage minutes into whole-minute totals. On the first GetMetricSummary call it builds
 * a map of per-stage summaries whose percentages are rounded to sum to exactly 100, plus
 * count-only entries for toss-and-turn and interruptions. The map is built once and then reused,
 * so later changes to sleep do not show up in it.
 */
package com.torbetec.android.basis.web.data;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

/**
 * Represents the JSON response for an activity content request
 */
public class WebActivityContent {
    public Content content;

    public static class Content {
        public ArrayList<SleepActivity> activities;
    }

    public static class SleepActivity {
        public long actual_seconds;

        public String type;

        public String state;

        public WebDateTime end_time;
        public WebDateTime start_time;
        public ArrayList<SleepEvent> events;
        public ArrayList<SleepStage> stages;
        public Sleep sleep;
        public int version;

        /**
         * Null until the first GetMetricSummary call fills it through CalculateMetricSummaries.
         */
        private HashMap<String, MetricSummary> mMetricSummaries = null;

        /**
         * @return Length (in minutes) of this sleep activity, as calculated from actual_seconds
         */
        public int activityDurationMinutes() {
            // Dividing by 60.0 and flooring drops any partial minute: 119 seconds gives 1.
            return (int) Math.floor(actual_seconds / 60.0);
        }

        /**
         * @return Total length (in minutes) of sleep, as calculated from summing sleep stages
         */
        public int sleepDurationMinutes() {
            // Sums only the four stage minute counts, so interruption_minutes is not part of the
            // total; sleep must be non-null.
            return sleep.rem_minutes + sleep.deep_minutes + sleep.light_minutes + sleep.unknown_minutes;
        }

        /**
         * Gets a specific metric ("rem", "deep", "interruption" etc.) for this activity.
         */
        public MetricSummary GetMetricSummary(String metric) {
            // The map is built lazily on the first lookup and cached for all later ones.
            if (mMetricSummaries == null)
                CalculateMetricSummaries();

            // A name other than the six keys stored below returns null.
            return mMetricSummaries.get(metric);
        }

        /**
         * Calculates metric summaries for this activity.
         */
        private void CalculateMetricSummaries() {
            // Total sleep minutes, used as the denominator for every stage percentage.
            int denom = sleepDurationMinutes();

            // calculate floating point percentages and floor() them for sleep state metrics
            double rem_d = (double)sleep.rem_minutes / denom * 100;
            double deep_d = (double)sleep.deep_minutes / denom * 100;
            double light_d = (double)sleep.light_minutes / denom * 100;
            double unknown_d = (double)sleep.unknown_minutes / denom * 100;

            // Casting truncates toward zero, which matches floor for these non-negative values.
            int[] percents = new int[] {
                    (int)rem_d,
                    (int)deep_d,
                    (int)light_d,
                    (int)unknown_d
            };

            // if floor() doesn't get to 100%, add the missing points to the stages with the
            // largest fractional parts so that sum(percents) = 100
            int adjust = 100 - (percents[0] + percents[1] + percents[2] + percents[3]);
            // Example: rem 1, deep 1, light 1, unknown 0 gives a denominator of 3 and percentages
            // 33, 33, 33, 0, which sum to 99. That leaves adjust at 1, and the single extra point
            // goes to rem, making it 34.
            if (adjust > 0) {
                ArrayList<Double> list = new ArrayList<Double>();
                list.add(rem_d - Math.floor(rem_d));
                list.add(deep_d - Math.floor(deep_d));
                list.add(light_d - Math.floor(light_d));
                list.add(unknown_d - Math.floor(unknown_d));

                // Sorts a copy so that list keeps its positions, which line up with the indexes of
                // percents.
                Object[] sorted = Arrays.copyOf(list.toArray(), 4);
                Arrays.sort(sorted);

                for (int i = 3; i >= 0; i--) {
                    // Double equality finds the first stage with this fraction. Stages already
                    // bumped were set to null, so they are not matched again.
                    int index = list.indexOf(sorted[i]);
                    if (index >= 0) {
                        percents[index]++;
                        // mark as used so equal fractions go to different stages
                        list.set(index, null);
                        adjust--;
                        if (adjust == 0)
                            break;
                    }
                }
            }

            // stuff into map
            mMetricSummaries = new HashMap<String, MetricSummary>();
            // The keys are the names callers pass to GetMetricSummary.
            mMetricSummaries.put("rem", new MetricSummary("rem", sleep.rem_minutes, percents[0]));
            mMetricSummaries.put("deep", new MetricSummary("deep", sleep.deep_minutes, percents[1]));
            mMetricSummaries.put("light", new MetricSummary("light", sleep.light_minutes, percents[2]));
            mMetricSummaries.put("unknown", new MetricSummary("unknown", sleep.unknown_minutes, percents[3]));
            // The count-only constructor leaves the duration and percent at zero.
            mMetricSummaries.put("toss_and_turn", new MetricSummary("toss_and_turn", sleep.toss_and_turn));
            mMetricSummaries.put("interruption", new MetricSummary("interruption", sleep.interruptions));
        }
    }

    /**
     * Stage entries carry minutes and a percent with a count of 1, while event entries carry only
     * a count.
     */
    public static class MetricSummary {

        public MetricSummary(String s, int c) {
            this(s, 0, 0, c);
        }

        public MetricSummary(String s, int duration, int percent) {
            this(s, duration, percent, 1);
        }

        private MetricSummary(String s, int duration, int percent, int c) {
            type = s;
            sleepPercent = percent;
            durationMin = duration;
            count = c;
        }

        public String type;
        public int durationMin;
        public int count;
        public int sleepPercent;
    }

    public static class Sleep {
        public int interruptions;
        public int quality;
        public int interruption_minutes;
        public int toss_and_turn;
        public int unknown_minutes;
        public int light_minutes;
        public int deep_minutes;
        public int rem_minutes;
    }

    public static class SleepEvent {
        public String type;
        public WebDateTime time;
    }

    public static class SleepStage {
        public String type;
        public WebDateTime start_time;
        public WebDateTime end_time;
        public int minutes;
    }
}
