package com.torbetec.android.basis.web.data;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.torbetec.android.basis.json.DateJsonDeserializer;
import com.torbetec.android.basis.util.FloatStats;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Represents data returned from the chart endpoint
 */
public class WebChartData {

    public static class AllMetrics {
        public Metric calories;
        public Metric steps;
        public Metric heartrate;
        public Metric gsr;
        public Metric skin_temp;

        public static class Metric {
            public float avg;
            public float min;
            public float max;
            public float sum;
            public List<Float> values;
        }
    }

    @JsonDeserialize(using = DateJsonDeserializer.class)
    public Date starttime;
    @JsonDeserialize(using = DateJsonDeserializer.class)
    public Date endtime;
    public int interval;
    public AllMetrics metrics;

    private long[] mTimestamps = null;

    /**
     * Computes the ms timestamp for each value in each metric. Used by other methods.
     */
    private void computeTimestamps() {
        // The heartrate sample count sets the number of timestamps for every metric, so all
        // metrics are assumed to be the same length.
        int valuesCount = metrics.heartrate.values.size();
        mTimestamps = new long[valuesCount];

        for (int i = 0; i < valuesCount; i++) {
            long seconds = Math.round(interval * i);
            // The start time is truncated to whole seconds before the offset is added. For
            // example, a start of 1000500 ms with interval 60 and i=2 gives 1120000.
            mTimestamps[i] = (starttime.getTime() / 1000 + seconds) * 1000;
        }
    }

    private static final int RESAMPLE_SUM = 0;
    private static final int RESAMPLE_AVERAGE = 1;

    /**
     * @param metric The metric to transform
     * @param newInterval The desired (new) interval. Must be larger than the current interval.
     * @return A new Metric object that has been resampled to the new interval, if the old values
     * is not a multiple of the interval, then the last values that can't be represented as a multiple
     * are omitted from the result. The provided metric is not modified.
     */
    private AllMetrics.Metric getMetricForInterval(AllMetrics.Metric metric,
                                                          int newInterval, int resamplingMethod) {
        AllMetrics.Metric result = new AllMetrics.Metric();
        result.values = new ArrayList<Float>();

        // this is the number of values that we will need add togther to get a value for our new interval
        final int numOldBucketsPerNewBucket = newInterval / interval;

        // this keeps track of a values for the current new interval
        List<Float> currBucket = new ArrayList<Float>();
        for (Float value : metric.values) {
            currBucket.add(value);
            // A partial bucket left at the end is never emitted, so trailing values are dropped.
            if (currBucket.size() >= numOldBucketsPerNewBucket) {
                if (resamplingMethod == RESAMPLE_SUM) {
                    result.values.add(FloatStats.sum(currBucket));
                } else if (resamplingMethod == RESAMPLE_AVERAGE) {
                    result.values.add(FloatStats.average(currBucket));
                } else {
                    throw new IllegalArgumentException("Unrecognized resamplingMethod " + resamplingMethod);
                }
                currBucket.clear();
            }
        }
        // annoying that we have to loop twice, but it seems like the simplest thing to do
        result.sum = FloatStats.sum(metric.values);
        result.avg = FloatStats.average(metric.values);
        result.max = FloatStats.max(result.values);
        result.min = FloatStats.min(result.values);
        return result;
    }

    /**
     * Equal intervals pass this check. A currentInterval of 0 makes the modulo throw
     * ArithmeticException.
     */
    private static void verifyCanResampleWithInterval(int currentInterval, int newInterval) {
        if (newInterval < currentInterval) {
            throw new IllegalArgumentException(
                    String.format("The new interval %d is less than the old interval %d " +
                            "We can't interpolate!", newInterval, currentInterval));
        }
        if (newInterval % currentInterval != 0) {
            throw new IllegalArgumentException(
                    String.format("The new interval %d is not an even multiple of the old " +
                            "interval %d. We can't interpolate!", newInterval, currentInterval));
        }
    }

    /**
     * @param newInterval The desired (new) interval. Must be larger than the current interval.
     * @return A new WebChartData object that has been resampled to the new interval,
     * if the old values is not a multiple of the interval, then the last values that can't be
     * represented as a multiple are omitted from the result. The current WebChartData object is not modified.
     */
    public WebChartData getChartDataForInterval(int newInterval) {
        if (interval == newInterval) {
            // When the intervals are equal, the same instance is returned, not a copy.
            return this;
        }

        verifyCanResampleWithInterval(interval, newInterval);

        WebChartData result = new WebChartData();
        result.starttime = starttime;
        result.endtime = endtime;
        result.interval = newInterval;
        result.metrics = new AllMetrics();

        // Every metric is resampled by averaging, including calories and steps.
        result.metrics.calories = getMetricForInterval(metrics.calories, newInterval, RESAMPLE_AVERAGE);
        result.metrics.gsr = getMetricForInterval(metrics.gsr, newInterval, RESAMPLE_AVERAGE);
        result.metrics.heartrate = getMetricForInterval(metrics.heartrate, newInterval, RESAMPLE_AVERAGE);
        result.metrics.skin_temp = getMetricForInterval(metrics.skin_temp, newInterval, RESAMPLE_AVERAGE);
        result.metrics.steps = getMetricForInterval(metrics.steps, newInterval, RESAMPLE_AVERAGE);

        return result;
    }

    /**
     * @return Returns the time duration of this data collection
     */
    public long getDurationSecs() {
        // Whole seconds, with any leftover milliseconds truncated.
        return (endtime.getTime() - starttime.getTime()) / 1000;
    }

    /**
     * @param index index of trace
     * @return A time at the given index in epoch milliseconds based on the starttime and interval
     */
    public long getTimestamp(int index) {
        if (mTimestamps == null) {
            computeTimestamps();
        }

        // index must be below the heartrate value count, or the array access throws.
        return mTimestamps[index];
    }

}
