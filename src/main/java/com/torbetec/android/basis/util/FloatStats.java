package com.torbetec.android.basis.util;

import java.util.List;

/**
 * Simple statistics on lists of Float objects
 */
public class FloatStats {

    /**
     * Compute the statistical sum of the given values.  Any null or NaN values will be ignored
     * and not considered as part of the sum.
     *
     * @param values - List of Float objects.
     * @return The sum of the given values or 0 if the given value list contains only null or NaN elements.
     */
    static public float sum(List<Float> values) {
        // An empty list also returns 0.
        float sum = 0;
        for (Float value : values) {
            if (value != null && !value.isNaN()) {
                sum += value;
            }
        }
        return sum;
    }

    /**
     * Compute the statistical average of the given values.  Any null or NaN values will be ignored
     * and not considered in the calculation of the average.
     *
     * @param values - List of Float objects.
     * @return The average of the given values, ignoring any null or NaN elements.  If all elements
     * are null or NaN, then return NaN.
     */
    static public float average(List<Float> values) {
        float avg = 0;
        int count = 0;

        for (Float value : values) {
            // Count only the values that are added, so nulls and NaN do not lower the average.
            if (value != null && !value.isNaN()) {
                avg += value;
                count++;
            }
        }
        if (count != 0) {
            avg /= count;
        } else {
            avg = Float.NaN;
        }
        return avg;
    }

    /**
     * NaN never compares greater, so it is skipped. An empty or all-null list returns
     * NEGATIVE_INFINITY.
     */
    static public float max(List<Float> values) {
        float result = Float.NEGATIVE_INFINITY;
        for (Float val : values) {
            if (val != null && val > result) {
                result = val;
            }
        }
        return result;
    }
    /**
     * NaN never compares less, so it is skipped. An empty or all-null list returns
     * POSITIVE_INFINITY.
     */
    static public float min(List<Float> values) {
        float result = Float.POSITIVE_INFINITY;
        for (Float val : values) {
            if (val != null && val < result) {
                result = val;
            }
        }
        return result;
    }
}
