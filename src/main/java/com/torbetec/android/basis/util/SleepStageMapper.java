/*
 * Maps a sleep-stage key to the resources and labels the sleep screens use: colors, titles, icons,
 * bullet arrays, summaries, metric info and help-event names. Each method compares the key against
 * some or all of eight fixed strings ("rem", "deep", "light", "unknown", "interruption",
 * "toss_and_turn", "modal_duration", "modal_quality") and returns a default for anything else.
 * Matching is exact and case-sensitive, and a null stage throws because equals is called on it.
 */
package com.torbetec.android.basis.util;

import com.torbetec.android.basis.R;

public class SleepStageMapper {

    /**
     * An unrecognized key gets the basis_orange color.
     */
    public static int getSleepColor(String stage) {
        return stage.equals("rem") ? R.color.sleep_rem : stage.equals("deep") ? R.color.sleep_deep :
                   stage.equals("light") ? R.color.sleep_light : stage.equals("unknown") ? R.color.sleep_unknown :
                   stage.equals("interruption") ? R.color.sleep_interruptions : stage.equals("toss_and_turn") ? R.color.sleep_tossturn :
                   stage.equals("modal_duration") ? R.color.sleep_duration : stage.equals("modal_quality") ? R.color.sleep_quality : R.color.basis_orange;
    }    
    
    /**
     * The two modal keys reuse the sleep_duration and sleep_score strings. An unrecognized key
     * gets unknown_title.
     */
    public static int getSleepTitle(String stage) {
        return stage.equals("rem") ? R.string.sleep_title_rem : stage.equals("deep") ? R.string.sleep_title_deep : 
                   stage.equals("light") ? R.string.sleep_title_light : stage.equals("unknown") ? R.string.sleep_title_unknown :
                   stage.equals("interruption") ? R.string.sleep_title_interruptions : stage.equals("toss_and_turn") ? R.string.sleep_title_toss_turn :
                   stage.equals("modal_duration") ? R.string.sleep_duration : stage.equals("modal_quality") ? R.string.sleep_score :  R.string.unknown_title;
    }

    /**
     * Differs from getSleepTitle only for rem, deep, light and unknown. The other four keys return
     * the same ids as there.
     */
    public static int getSleepModalTitle(String stage) {
        return stage.equals("rem") ? R.string.sleep_modal_title_rem : stage.equals("deep") ? R.string.sleep_modal_title_deep : 
                   stage.equals("light") ? R.string.sleep_modal_title_light : stage.equals("unknown") ? R.string.sleep_modal_title_unknown :
                   stage.equals("interruption") ? R.string.sleep_title_interruptions : stage.equals("toss_and_turn") ? R.string.sleep_title_toss_turn :
                   stage.equals("modal_duration") ? R.string.sleep_duration : stage.equals("modal_quality") ? R.string.sleep_score : R.string.unknown_title;
    }
    
    /**
     * Only the two stages that isRestorative accepts have a refresh title: rem maps to the mind
     * string and deep to the body string.
     */
    public static int getSleepRefreshTitle(String stage) {
        return stage.equals("rem") ? R.string.sleep_mind_refresh : stage.equals("deep") ? R.string.sleep_body_refresh : 
                   R.string.unknown_title;
    }

    public static boolean isRestorative(String stage) {
        return stage.equals("rem") || stage.equals("deep");
    }
    
    /**
     * An unrecognized key gets the basis_logo drawable.
     */
    public static int getSleepIcon(String stage) {
        return stage.equals("rem") ? R.drawable.sleep_rem_icon : stage.equals("deep") ? R.drawable.sleep_deep_icon : 
                   stage.equals("light") ? R.drawable.sleep_light_icon : stage.equals("unknown") ? R.drawable.sleep_unknown_icon :
                   stage.equals("interruption") ? R.drawable.sleep_interruptions_icon : stage.equals("toss_and_turn") ? R.drawable.sleep_toss_turn_icon :
                   stage.equals("modal_duration") ? R.drawable.sleep_duration_icon : stage.equals("modal_quality") ? R.drawable.sleep_quality_icon :  R.drawable.basis_logo;
    }    

    /**
     * The id starts as the rem bullets, so an unrecognized key returns the REM bullet array rather
     * than a neutral one.
     */
    public static int getSleepBulletsArray(String stage) {
        int id = R.array.sleep_rem_bullets;
        if (stage.equals("rem"))
            id = R.array.sleep_rem_bullets;
        else if (stage.equals("deep"))
            id = R.array.sleep_deep_bullets;
        else if (stage.equals("light"))
            id = R.array.sleep_light_bullets;
        else if (stage.equals(("unknown")))
            id = R.array.sleep_unknown_bullets;
        else if (stage.equals("interruption"))
            id = R.array.sleep_interruptions_bullets;
        else if (stage.equals("toss_and_turn"))
            id = R.array.sleep_toss_turn_bullets;
        else if (stage.equals("modal_duration"))
            id = R.array.sleep_duration_bullets;
        else if (stage.equals("modal_quality"))
            id = R.array.sleep_quality_bullets;
        return id;
    }
    
    /**
     * An unrecognized key gets unknown_title.
     */
    public static int getSleepBulletTitle(String stage) {
        return stage.equals("rem") ? R.string.sleep_rem_bullet_title : stage.equals("deep") ? R.string.sleep_deep_bullet_title : 
                   stage.equals("light") ? R.string.sleep_light_bullet_title : stage.equals("unknown") ? R.string.sleep_unknown_bullet_title :
                   stage.equals("interruption") ? R.string.sleep_interruptions_bullet_title : stage.equals("toss_and_turn") ? R.string.sleep_toss_turn_bullet_title :
                   stage.equals("modal_duration") ? R.string.sleep_duration_bullet_title : stage.equals("modal_quality") ? R.string.sleep_quality_bullet_title : R.string.unknown_title;
    }

    /**
     * Unlike the other full lookups, "interruption" has no summary here and falls through to
     * unknown_title.
     */
    public static int getSleepSummary(String stage) {
        return stage.equals("rem") ? R.string.sleep_rem_summary : stage.equals("deep") ? R.string.sleep_deep_summary :
                stage.equals("light") ? R.string.sleep_light_summary : stage.equals("unknown") ? R.string.sleep_unknown_summary : stage.equals("toss_and_turn") ?
                R.string.sleep_toss_turn_summary : stage.equals("modal_duration") ? R.string.sleep_duration_summary : stage.equals("modal_quality") ?
                R.string.sleep_quality_summary : R.string.unknown_title;
    }

    /**
     * Accepts exactly the four keys that getSleepMetricInfo has entries for, so callers can check
     * this before asking for the info string.
     */
    public static boolean showsMetricInfo(String stage) {
        return stage.equals("rem") || stage.equals("deep") || stage.equals("light") || stage.equals("modal_duration");
    }

    public static int getSleepMetricInfo(String stage) {
        return stage.equals("rem") ? R.string.sleep_rem_metric_info : stage.equals("deep") ? R.string.sleep_deep_metric_info :
                stage.equals("light") ? R.string.sleep_light_metric_info : stage.equals("modal_duration") ? R.string.sleep_duration_metric_info : R.string.unknown_title;
    }

    /**
     * Returns an event name string rather than a resource id. An unrecognized key gives
     * "Undefined".
     */
    public static String getSleepHelpEvent(String stage) {
        return stage.equals("rem") ? "ClickSleepRemHelp" : stage.equals("deep") ? "ClickSleepDeepHelp" : stage.equals("light") ? "ClickSleepLightHelp" :
               stage.equals("unknown") ? "ClickSleepUnknownHelp" : stage.equals("interruption") ? "ClickSleepInterruptHelp" : stage.equals("toss_and_turn") ? "ClickSleepTossTurnHelp" :
               stage.equals("modal_duration") ? "ClickSleepDurationHelp" : stage.equals("modal_quality") ? "ClickSleepScoreHelp" : "Undefined";
    }
}
