package com.torbetec.android.basis.preference;

import android.content.Context;
import android.preference.ListPreference;
import android.util.AttributeSet;

/**
 * An extension of the stock ListPreference that updates the summary dynamically with the selected item.
 * The stock ListPreference does not do this.
 */

public class ListPreferenceWithEntryAsSummary extends ListPreference {
    /**
     * Constructor empty to capture context
     *
     * @param context
     */
    public ListPreferenceWithEntryAsSummary(Context context) {
        super(context);
    }

    /**
     * Constructor to capture context and attributes
     *
     * @see android.preference.ListPreference(android.content.Context, android.util.AttributeSet)
     *
     * @param context
     * @param attrs
     */
    public ListPreferenceWithEntryAsSummary(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public CharSequence getSummary() {
        // Shows the label of the current value; this is null when the stored value matches none of
        // the entry values.
        return this.getEntry();
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        // super runs first so the new value is already stored when getEntry reads it; cancelling
        // leaves the summary unchanged.
        super.onDialogClosed(positiveResult);
        if(positiveResult) {
            setSummary(this.getEntry());
        }
    }
}
