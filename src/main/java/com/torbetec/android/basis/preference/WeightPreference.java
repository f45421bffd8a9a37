package com.torbetec.android.basis.preference;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.AttributeSet;

import java.util.Locale;

/**
 * A UI/preference widget that allows users to choose their weight from a set of values.
 */
public class WeightPreference extends ListPreferenceWithEntryAsSummary {
    // Use imperial values by default
    public static boolean useImperial = true;

    // Weight values in imperial units (stored as pounds)
    private final static int MIN_WEIGHT_LB = 10;
    private final static int MAX_WEIGHT_LB = 659;

    // Weight values in metric units (stored as kilograms)
    private final static float MIN_WEIGHT_KG = 5;
    private final static float MAX_WEIGHT_KG = 300;

    /**
     * Initializes the Widget and sets sensible defaults for a ListPreference
     *
     * @param context
     * @param attrs
     */
    public WeightPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupEntries();
        setPositiveButtonText(android.R.string.ok);
        setNegativeButtonText(android.R.string.cancel);

        setDialogIcon(null);
    }

    /**
     * Convenience method for retrieving the stored weight preference value.
     *
     * @param sp:   the Context's shared preferences
     * @param key:  the key for the weight preference
     *
     * @return the weight in kilograms
     */
    public static float getWeight(SharedPreferences sp, String key) {
        String weight = sp.getString(key, "0");
        if(useImperial) {
            // Imperial values are whole pounds, e.g. "154" / 2.20462 = 69.85 kg; a decimal string
            // such as "70.0" makes Integer.valueOf throw.
            return Integer.valueOf(weight)/2.20462f;
        } else {
            // Metric values are the one-decimal strings written by formatWeight.
            return Float.valueOf(weight);
        }
    }

    /**
     * Rounds to a whole number and prints one decimal with Locale.US so Float.valueOf can read it
     * back, e.g. 72.6 gives "73.0".
     */
    private static String formatWeight(float weight) {
        float roundNum = 1.0f;
        float down = weight / roundNum;
        float round = Math.round(down) * roundNum;
        return String.format(Locale.US, "%.1f", round);
    }

    /**
     * Add the actual entries for the weight dialog
     */
    private void setupEntries() {
        CharSequence[] entries;
        CharSequence[] entryValues;
        if(useImperial) {
            // Pounds run from 10 to 659, 650 entries.
            int numEntries = (MAX_WEIGHT_LB - MIN_WEIGHT_LB + 1);
            entries = new CharSequence[numEntries];
            entryValues = new CharSequence[numEntries];
            Integer tempLB;
            int index = 0;

            for (tempLB = MIN_WEIGHT_LB; index < numEntries; ++tempLB, index++) {
                String weightString = String.format("%d lbs", tempLB);
                entries[index] = weightString;
                entryValues[index] = tempLB.toString();
            }
        } else {
            // Rounding 300 - 5 gives 295 entries, starting at 5 kg in 1 kg steps.
            int numEntries = Math.round(MAX_WEIGHT_KG - MIN_WEIGHT_KG);
            entries = new CharSequence[numEntries];
            entryValues = new CharSequence[numEntries];
            float tempKG;
            int index = 0;

            for (tempKG = MIN_WEIGHT_KG; index < numEntries; tempKG += 1, index++) {
                // The label uses the default locale, but the value goes through formatWeight, so
                // stored values keep a dot separator.
                String weightString = String.format("%.1f kg", tempKG);
                entries[index] = weightString;
                entryValues[index] = formatWeight(tempKG);
            }
        }

        setEntries(entries);
        setEntryValues(entryValues);
    }

    public static void putWeight(SharedPreferences.Editor ed, String key, float value) {
        if(useImperial) {
            // value is in kilograms; imperial mode stores rounded pounds, e.g. 70 kg * 2.20462 =
            // 154.32 stores "154".
            ed.putString(key, Integer.valueOf(Math.round(2.20462f*value)).toString());
        } else {
            ed.putString(key, formatWeight(value));
        }
    }
}
