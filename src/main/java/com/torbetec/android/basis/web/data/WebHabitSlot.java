package com.torbetec.android.basis.web.data;

public class WebHabitSlot {

    private static final int DEFAULT_PROGRESS_MAX = 100;
    private static final int NUM_DAYS_PER_WEEK = 7;
    public WebHabit habit;
    public String id;
    public int index;

    public int getBasePointsEarned(int day) {
        return isHabitPerformed(day) ? 25 : 0;
    }

    public WebHabitScore getDailyScore(int day) {
        return habit.daily_scores.get(day).score;
    }

    public WebHabitScore getGoalScore(int day) {
        return habit.daily_scores.get(day).goal;
    }

    /**
     * Today is the last of the seven days that has a non-null score, or 0 if none has one. This
     * expects daily_scores to hold at least seven entries.
     */
    public int getIndexToday() {
        int indexToday = 0;
        for (int i = 0; i < NUM_DAYS_PER_WEEK; i++) {
            if (getDailyScore(i) != null) {
                indexToday = i;
            }
        }
        return indexToday;
    }

    public String getJustification() {
        return habit.copy.justification;
    }

    public String getLongDescription() {
        return habit.copy.long_desc;
    }

    /**
     * For example, tier 2 gives three performed days 3 × 25 × 3 = 225 points.
     */
    public int getMomentumMultiplier() {
        // tier is 0-indexed and momentum multiplier starts at x1
        return habit.tier + 1;
    }

    public int getMultipliedPointsEarned(int day) {
        return getBasePointsEarned(day) * getMomentumMultiplier();
    }

    public int getNumDaysPerformed() {
        int numDaysPerformed = 0;
        for (int i = 0; i < NUM_DAYS_PER_WEEK; i++) {
            if (isHabitPerformed(i)) {
                numDaysPerformed++;
            }
        }
        return numDaysPerformed;
    }

    public int getPointsEarnedThisWeek() {
        int pointsEarnedThisWeek = 0;
        for (int i = 0; i < NUM_DAYS_PER_WEEK; i++) {
            pointsEarnedThisWeek += getMultipliedPointsEarned(i);
        }
        return pointsEarnedThisWeek;
    }

    /**
     * A FloatScore is rounded to an int. A ClockScore is all or nothing: it gives the full
     * progressMax once the day is sealed and 0 otherwise.
     */
    public int getProgress(int day) {
        int progress = 0;
        WebHabitScore webHabitScore = getDailyScore(day);
        if (webHabitScore == null) {
            return progress;
        }

        // NOTE: Could probably do a better job of determining this w/o instanceof
        if (webHabitScore instanceof WebHabitScore.FloatScore) {
            WebHabitScore.FloatScore floatScore = (WebHabitScore.FloatScore) webHabitScore;
            progress = Math.round(floatScore.value);
        } else if (webHabitScore instanceof WebHabitScore.ClockScore) {
            if (isSealed(day)) {
                progress = getProgressMax(day);
            }
        }
        return progress;
    }

    /**
     * Stays at 100 when the goal is missing or is a ClockScore.
     */
    public int getProgressMax(int day) {
        int progressMax = DEFAULT_PROGRESS_MAX;
        WebHabitScore webHabitScore = getGoalScore(day);

        if (webHabitScore == null) {
            return progressMax;
        }

        // NOTE: Could probably do a better job of determining this w/o instanceof
        if (webHabitScore instanceof WebHabitScore.FloatScore) {
            WebHabitScore.FloatScore floatScore = (WebHabitScore.FloatScore) webHabitScore;
            progressMax = Math.round(floatScore.value);
        }
        return progressMax;
    }

    public String getRequirement() {
        return this.habit.copy.requirement;
    }

    public String getShortDescription() {
        return habit.copy.short_desc;
    }

    protected int getState(int day) {
        return habit.daily_scores.get(day).state;
    }

    public String getStatusPreface() {
        return habit.copy.status_preface;
    }

    public String getTitle() {
        return habit.copy.title;
    }

    public boolean isHabitPerformed(int day) {
        return (getState(day) & 1) > 0;
    }

    /**
     * Does a quick check for if the quota has been met or can still be met.
     *
     * @return true if the quota has been met or can still be met, false otherwise
     */
    public boolean isQuotaAchievable() {
        if (isQuotaCompleted()) {
            return true;
        }
        int quota = this.habit.quota;
        int numDaysCompleted = this.getNumDaysPerformed();
        // The count includes today. For example, with quota 5, 2 days done and today at index 4,
        // there are 3 days left. Since 5 - 2 is not more than 3, the quota is still achievable.
        int numDaysLeft = (NUM_DAYS_PER_WEEK - this.getIndexToday());
        return !(quota > numDaysCompleted && quota - numDaysCompleted > numDaysLeft);
    }

    /**
     * Does a quick check for if the quota has been met.
     *
     * @return true if the quota has been met, false otherwise
     */
    public boolean isQuotaCompleted() {
        int quota = this.habit.quota;
        int numDaysCompleted = this.getNumDaysPerformed();
        return (numDaysCompleted >= quota);
    }

    public boolean isSealed(int day) {
        return (getState(day) & 4) > 0;
    }

    public boolean isSuccessToday() {
        int day = getIndexToday();
        return isHabitPerformed(day);
    }

}
