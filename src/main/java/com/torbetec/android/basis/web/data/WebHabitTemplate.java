/*
 * Holds one habit template as its fields are bound from JSON, with goal limits, category, display
 * text and any user enrollment in nested classes. The string constants name known templates and
 * categories for comparison with name and category.primary. getGoalOptions is the only behaviour:
 * it expands the criteria's min, max and step into a list of choosable goals.
 */
package com.torbetec.android.basis.web.data;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;

public class WebHabitTemplate {

	public static final String CONSISTENT_BEDTIME = "consistent_bedtime";
	public static final String MORE_NIGHT_SLEEP = "more_night_sleep";
	public static final String REGULAR_RISING = "regular_rising";

	public static final String AFTERNOON_STROLL = "afternoon_stroll";
	public static final String BIKE_RIDE = "bike_ride";
	public static final String STEPS_PER_DAY = "steps_per_day";

	public static final String EVENING_STROLL = "evening_stroll";
	public static final String HABIT_REDUCE_INACTIVITY = "reduce_inactivity";
	public static final String MORE_DAY_ACTIVITY = "more_day_activity";

	public static final String BURN_MORE_CALORIES = "burn_more_calories";
	public static final String MORNING_STROLL = "morning_stroll";
	public static final String RUN = "run";
	public static final String WEAR = "wear_and_sync_full_time";
	public static final String NEW_HABIT_WALK = "new_habit_walk";

	public String name;
	public String title;
	public String goal_type;
	public String goal_units;
	public Criteria criteria;
	public Category category;
	public Copy copy;
	public boolean active;
	public UserHabit user_habit;

	public static class Criteria {
		public WebHabitScore goal;
		public WebHabitScore goal_min;
		public WebHabitScore goal_max;
		/**
		 * "default" is a Java keyword, so the JSON key of that name is bound to defaultValue
		 * through the annotation.
		 */
		@JsonProperty("default")
		public WebHabitScore defaultValue;
		/**
		 * getGoalOptions adds this amount to the running goal after each option it records.
		 */
		public Float goal_step;
	}

	public static class Category {
		public static final String EXERCISE = "activity";
		public static final String SLEEP = "sleep";
		public static final String AWARENESS = "awareness";

		public String primary;
		public String render_as;
		public ArrayList<String> tags;
	}

	public static class Copy {
		public String title;
		public String short_desc;
		public String long_desc;
		public String requirement;
		public String justification;
		public String goal_choice;
		public String status_preface;
	}

	public static class UserHabit {
		public String id;
		public int tier;
		public String paused;
	}

	/**
	 * Starts at goal_min and records the value while it compares no greater than goal_max, so the
	 * max is included; if add raises the value by the step, min 6, max 8, step 1 yields 6, 7, 8.
	 * It needs criteria, goal_min and goal_max to be set.
	 */
	public WebHabitScore[] getGoalOptions() {
		ArrayList<WebHabitScore> options = new ArrayList<WebHabitScore>();

		// goal_min is cloned so the repeated add calls change a copy and leave the template's
		// criteria unchanged.
		WebHabitScore goal = criteria.goal_min.clone();
		while (goal.compareTo(criteria.goal_max) <= 0) {
			// Each entry is cloned because goal keeps changing. Without the clone, every entry
			// would be the same object holding the last value.
			options.add(goal.clone());
			goal.add(criteria.goal_step);
		}

		return options.toArray(new WebHabitScore[options.size()]);
	}

}
