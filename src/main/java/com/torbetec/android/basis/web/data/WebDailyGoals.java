package com.torbetec.android.basis.web.data;

/**
 * Represents the JSON response for a daily goals GET request
 */
public class WebDailyGoals {

    /**
     * These fields are filled from JSON keys of the same names.
     */
    public int steps_goal;
    public int calories_goal;

    @Override
    public String toString() {
        return String.format("steps_goal = %d, calories_goal = %d",
                steps_goal, calories_goal);
    }
}
