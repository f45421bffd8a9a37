package com.torbetec.android.basis.preference;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.AttributeSet;

/**
 * A UI/preference widget that allows users to choose their height from a set of values.
 */
public class HeightPreference extends ListPreferenceWithEntryAsSummary {

    // Use imperial values by default
    public static boolean useImperial = true;

    // Height values in imperial units (stored as inches)
    private final static int MIN_HEIGHT_FT = 1;
    private final static int MIN_HEIGHT_IN = 0;
    private final static int MAX_HEIGHT_FT = 8;
    private final static int MAX_HEIGHT_IN = 0;
    private final static int IN_PER_FT = 12;

    // Height values in metric units (stored as centimeters)
    private final static int MIN_HEIGHT_CM = 30;
    private final static int MAX_HEIGHT_CM = 244;

    /**
     * Initializes the Widget and sets sensible defaults for a ListPreference
     *
     * @param context
     * @param attrs
     */
    public HeightPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The list is built here, so useImperial must be set before the preference is created;
        // changing it later does not rebuild the entries.
        setupEntries();
        setPositiveButtonText(android.R.string.ok);
        setNegativeButtonText(android.R.string.cancel);

        setDialogIcon(null);
    }

    /**
     * Convenience method for retrieving the stored height preference value.
     *
     * @param sp:   the Context's shared preferences
     * @param key:  the key for the height preference
     *
     * @return the height in centimeters
     */
    public static float getHeight(SharedPreferences sp, String key) {
        // A missing key reads as "0" and yields 0; a non-integer string makes Integer.valueOf
        // throw NumberFormatException.
        String height = sp.getString(key, "0");
        if(useImperial) {
            // Imperial values are whole inches, e.g. "70" gives 70 * 2.54 = 177.8 cm. The mode
            // must match the one used when the value was stored.
            return Integer.valueOf(height)*2.54f;
        } else {
            return Integer.valueOf(height);
        }
    }

    /**
     * Add the actual entries for the height dialog
     */
    private void setupEntries() {
        CharSequence[] entries;
        CharSequence[] entryValues;

        // Imperial-specific views
        if(useImperial) {
            // Entries run from 12 to 96 inches, 85 in all; e.g. 70 shows as "5 ft 10 in" with the
            // value "70".
            int minInches = ((MIN_HEIGHT_FT) * IN_PER_FT) + (MIN_HEIGHT_IN);
            int maxInches = ((MAX_HEIGHT_FT) * IN_PER_FT) + (MAX_HEIGHT_IN);
            int numEntries = (maxInches - minInches + 1);
            entries = new CharSequence[numEntries];
            entryValues = new CharSequence[numEntries];
            int tempInches;
            int index = 0;

            for (tempInches = minInches; tempInches <= maxInches; ++tempInches, index++) {
                int feet = tempInches/IN_PER_FT;
                int inches = tempInches%IN_PER_FT;
                String heightStr = String.format("%d ft %d in", feet, inches);
                entries[index] = heightStr;
                entryValues[index] = String.valueOf(tempInches);
            }

        // Metric-specific views
        } else {
            // Metric entries run from 30 to 244 cm, 215 in all.
            int numEntries = (MAX_HEIGHT_CM - MIN_HEIGHT_CM + 1);
            entries = new CharSequence[numEntries];
            entryValues = new CharSequence[numEntries];
            int tempCM;
            int index = 0;

            for (tempCM = MIN_HEIGHT_CM; tempCM <= MAX_HEIGHT_CM; ++tempCM, index++) {
                String heightStr = String.format("%d cm", tempCM);
                entries[index] = heightStr;
                entryValues[index] = String.valueOf(tempCM);
            }
        }
        setEntries(entries);
        setEntryValues(entryValues);
    }

    /**
     * value is in centimeters; in imperial mode it is stored as rounded inches, e.g. 178 / 2.54 =
     * 70.08 stores "70".
     */
    public static void putHeight(SharedPreferences.Editor ed, String key, Integer value) {
        if(useImperial) {
            ed.putString(key, Integer.valueOf(Math.round(value / 2.54f)).toString());
        } else {
            ed.putString(key, value.toString());
        }
    }

}
