/*
 * Shows one recorded activity or sleep session as a chart with summary figures. onCreate reads the
 * chart style from the intent, sets the title and starts DataLoadTask, which fetches chart data
 * for the intent's start and end times off the main thread. On success, onDataLoaded picks a
 * coarser sample interval, replaces chartData with data resampled to it, and calls showChart.
 * showChart inflates the layout, picks a line or bar chart and the metric to plot, and fills the
 * portrait or landscape views. The selection listener then shows the touched point's value, and in
 * landscape its date and time.
 */
package com.torbetec.android.basis;

import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torbetec.android.basis.util.DateUtils;
import com.torbetec.android.basis.view.chart.BarChart;
import com.torbetec.android.basis.view.chart.BaseChart;
import com.torbetec.android.basis.view.chart.LineChart;
import com.torbetec.android.basis.web.data.WebChartData;

import java.util.Calendar;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class ChartActivity extends BaseActivity {

    /**
     * Set once in onCreate from the chart_style extra. The code handles "exercise", "bike", "run",
     * "walk" and "sleep", and every comparison below is against these strings.
     */
    private String chartStyle;
    /**
     * Null until the first successful load. After that it holds the resampled data, not the raw
     * response, so point indexes from the chart line up with its timestamps.
     */
    private WebChartData chartData;
    /**
     * The series plotted by showChart and read by the selection listener: heart rate for sleep,
     * calories for exercise and bike, and steps for run and walk.
     */
    private WebChartData.AllMetrics.Metric metric;
    /**
     * Non-null only while a load is in flight. onDataLoaded and onCancelled clear it, so onDestroy
     * never cancels a task that has already finished.
     */
    private ChartActivity.DataLoadTask loadTask;

    // Coarsens the interval until the chart would show at most 30 points
    private static int computeInterval(WebChartData allData) {
        // The steps series alone sets the point count, whichever metric the style plots.
        int size = allData.metrics.steps.values.size();

        int intervals[] = {2, 5, 15, 30, 60};
        int interval = allData.interval;

        int count = size;
        // Each pass tries the next coarser candidate (2, 5, 15, 30 or 60 times 60, in
        // allData.interval's units) and estimates the new point count by scaling. With interval 60
        // and 240 points, 120 gives 120 points, 300 gives 48 and 900 gives 16, so 900 is returned.
        // If size is already 30 or less, the original interval comes back unchanged. If 3600 still
        // leaves more than 30 points, 3600 is returned anyway.
        for (int i = 0; i < intervals.length && count > 30; i++) {
            interval = 60 * intervals[i];
            // Each estimate scales from the original allData.interval, not from the previous
            // candidate, and integer division truncates.
            count = allData.interval * size / interval;
        }

        return interval;
    }

    private void showChart() {
        // The layout must be inflated first, because every findViewById below and in the bind
        // methods searches this layout.
        setContentView(R.layout.chart_activity);
        boolean isPortrait = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;

        RelativeLayout layout = (RelativeLayout) findViewById(R.id.chart_view_layout);

        BaseChart chart;
        ImageView image = (ImageView) findViewById(R.id.activity_type_icon);
        // Precondition: chartStyle is one of the five handled values, since only those branches
        // assign metric before it is read below.
        if (chartStyle.equals("sleep")) {
            chart = new LineChart(getApplicationContext());
            chart.setDataFillColor(getResources().getColor(R.color.sleep_blue));
            metric = chartData.metrics.heartrate;

            // A missing activity_type_icon view only skips setting the icon.
            if (image != null) {
                image.setImageResource(R.drawable.chart_sleep);
            }
            bindSleepMetrics();
        } else {
            chart = new BarChart(getApplicationContext());
            if (chartStyle.equals("exercise")) {
                metric = chartData.metrics.calories;
                chart.setDataFillColor(getResources().getColor(R.color.basis_orange));

                if (image != null) {
                    image.setImageResource(R.drawable.chart_activity);
                }
            } else if (chartStyle.equals("bike")) {
                metric = chartData.metrics.calories;
                chart.setDataFillColor(getResources().getColor(R.color.feed_bike));
                if (image != null) {
                    image.setImageResource(R.drawable.chart_biking);
                }
            } else if (chartStyle.equals("run")) {
                metric = chartData.metrics.steps;
                chart.setDataFillColor(getResources().getColor(R.color.feed_run));
                if (image != null) {
                    image.setImageResource(R.drawable.chart_running);
                }
            } else if (chartStyle.equals("walk")) {
                metric = chartData.metrics.steps;
                chart.setDataFillColor(getResources().getColor(R.color.feed_walk));
                if (image != null) {
                    image.setImageResource(R.drawable.chart_walking);
                }
            }
            bindActivityMetrics();
        }

        layout.addView(chart);

        chart.setYAxisMaxValue(metric.max);
        // The listener is attached after metric and chartData are assigned, and it reads both.
        chart.addListener(selectionListener);

        chart.setDataValues(metric.values);

        // The axis ends one minute past chartData.endtime, in epoch milliseconds. This value feeds
        // both the range text and the last x-axis label.
        long endTime = chartData.endtime.getTime() + 60000;

        Bundle args = getIntent().getExtras();
        // Requires the intent to carry extras. offset_extra reads as 0.0 when absent and is passed
        // with each epoch-millisecond time to formatHourOffset.
        double offset = args.getDouble("offset_extra");
        long start = chartData.starttime.getTime();
        if (isPortrait) {
            ((TextView) findViewById(R.id.chart_date)).setText(DateUtils.formatLongDate(chartData.starttime));

            String startTime = DateUtils.formatHourOffset(start, offset);
            String endTimeText = DateUtils.formatHourOffset(endTime, offset);
            ((TextView) findViewById(R.id.date_range))
                    .setText(String.format(getResources().getString(R.string.chart_activity_date_from), startTime, endTimeText));

            // Gives whole minutes plus one: 1740 s gives (1740 + 60) / 60 = 30, and 1800 s gives
            // 31.
            long duration = (chartData.getDurationSecs() + 60) / 60;
            ((TextView) findViewById(R.id.date_duration)).setText(DateUtils.formatDurationMinutes(duration));

        } else {
            TextView label1 = (TextView) findViewById(R.id.chart_label_1);
            TextView label2 = (TextView) findViewById(R.id.chart_label_2);
            TextView label3 = (TextView) findViewById(R.id.chart_label_3);
            TextView label4 = (TextView) findViewById(R.id.chart_label_4);

            TextView val1 = (TextView) findViewById(R.id.chart_value_1);
            TextView val2 = (TextView) findViewById(R.id.chart_value_2);
            TextView val3 = (TextView) findViewById(R.id.chart_value_3);
            TextView val4 = (TextView) findViewById(R.id.chart_value_4);

            label1.setText(R.string.high);
            label2.setText(R.string.low);
            label3.setText(R.string.avg);
            label4.setText(R.string.total);

            // High, low and average get one decimal, or none for sleep heart rate. The total is
            // always shown whole.
            String fmt = "%.1f";

            if (chartStyle.equals("sleep")) {
                fmt = "%.0f";
            }

            val1.setText(String.format(fmt, metric.max));
            val2.setText(String.format(fmt, metric.min));
            val3.setText(String.format(fmt, metric.avg));

            val4.setText(String.format("%.0f", metric.sum));
        }

        String timeLabels[] = new String[3];
        timeLabels[0] = DateUtils.formatHourOffset(start, offset);
        // The middle label is the midpoint of start and the extended end, both in epoch
        // milliseconds.
        timeLabels[1] = DateUtils.formatHourOffset((start + endTime) / 2, offset);
        timeLabels[2] = DateUtils.formatHourOffset(endTime, offset);

        TextView x1 = (TextView) findViewById(R.id.chart_label_0x);
        TextView x2 = (TextView) findViewById(R.id.chart_label_1x);
        TextView x3 = (TextView) findViewById(R.id.chart_label_2x);

        x1.setText(timeLabels[0]);
        x2.setText(timeLabels[1]);
        x3.setText(timeLabels[2]);

        chart.scheduleReveal(200);
    }

    /**
     * In portrait this fills the primary and secondary figures and the units label; in landscape
     * it sets only the units text and colour.
     */
    private void bindActivityMetrics() {
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            TextView primaryValue = (TextView) findViewById(R.id.primary_metric_value);
            TextView primaryLabel = (TextView) findViewById(R.id.primary_metric_text);

            // Bike leads with total calories, and every other activity style, exercise included,
            // leads with total steps. The int cast truncates, so 412.8 shows as 412.
            if (chartStyle.equals("bike")) {
                int val = (int) chartData.metrics.calories.sum;
                primaryValue.setText(String.valueOf(val));

                primaryValue.setTextColor(getResources().getColor(R.color.feed_bike));

                primaryLabel.setText(getResources().getString(R.string.chart_activity_calories));
                primaryLabel.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.chart_metrics_cal, 0);
            } else {
                int val = (int) chartData.metrics.steps.sum;
                primaryValue.setText(String.valueOf(val));

                primaryLabel.setText(getResources().getString(R.string.chart_activity_steps));
                primaryLabel.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.chart_metrics_steps, 0);

                if (chartStyle.equals("run")) {
                    primaryValue.setTextColor(getResources().getColor(R.color.feed_run));
                } else if (chartStyle.equals("walk")) {
                    primaryValue.setTextColor(getResources().getColor(R.color.feed_walk));
                } else
                {
                    // Reached for exercise, which shows its step total in the exercise colour.
                    primaryValue.setTextColor(getResources().getColor(R.color.basis_orange));
                }

            }

            TextView secondaryValue = (TextView) findViewById(R.id.secondary_metric_value);
            TextView secondaryLabel = (TextView) findViewById(R.id.secondary_metric_text);

            TextView text = (TextView) findViewById(R.id.min_avg);
            TextView units = (TextView) findViewById(R.id.chart_units);

            // Bike, run and walk show a per-minute average and make min_avg visible. Exercise
            // shows total calories instead and leaves min_avg's visibility as the layout sets it.
            if (chartStyle.equals("bike")) {
                text.setVisibility(View.VISIBLE);

                secondaryValue.setTextColor(getResources().getColor(R.color.feed_bike));
                secondaryValue.setText(String.valueOf((int) chartData.metrics.calories.avg));

                secondaryLabel.setText(getResources().getString(R.string.chart_activity_cal));
                secondaryLabel.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.chart_metrics_cal, 0);

                units.setText(R.string.chart_activity_cal);
                units.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.chart_metrics_cal, 0);
            } else if (chartStyle.equals("run")) {
                text.setVisibility(View.VISIBLE);

                secondaryValue.setTextColor(getResources().getColor(R.color.feed_run));
                secondaryValue.setText(String.valueOf((int) chartData.metrics.steps.avg));

                secondaryLabel.setText(getResources().getString(R.string.chart_activity_steps));
                secondaryLabel.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.chart_metrics_steps, 0);

                units.setText(R.string.chart_activity_steps);
                units.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.chart_metrics_steps, 0);
            } else if (chartStyle.equals("walk")) {
                text.setVisibility(View.VISIBLE);

                secondaryValue.setTextColor(getResources().getColor(R.color.feed_walk));
                secondaryValue.setText(String.valueOf((int) chartData.metrics.steps.avg));

                secondaryLabel.setText(getResources().getString(R.string.chart_activity_steps));
                secondaryLabel.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.chart_metrics_steps, 0);

                units.setText(R.string.chart_activity_steps);
                units.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.chart_metrics_steps, 0);
            } else {
                secondaryValue.setTextColor(getResources().getColor(R.color.basis_orange));
                secondaryValue.setText(String.valueOf((int) chartData.metrics.calories.sum));

                secondaryLabel.setText(getResources().getString(R.string.calories));
                secondaryLabel.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.chart_metrics_cal, 0);

                units.setText(R.string.chart_activity_cal);
                units.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.chart_metrics_cal, 0);
            }
        } else {
            TextView units = (TextView) findViewById(R.id.chart_units);
            // Only the units label changes here; the high, low, average and total values are set
            // in showChart.
            if (chartStyle.equals("bike")) {
                units.setTextColor(getResources().getColor(R.color.feed_bike));
                units.setText(R.string.calories_per_minute);
            } else if (chartStyle.equals("run")) {
                units.setTextColor(getResources().getColor(R.color.feed_run));
                units.setText(R.string.chart_activity_steps_min);
            } else if (chartStyle.equals("walk")) {
                units.setTextColor(getResources().getColor(R.color.feed_walk));
                units.setText(R.string.chart_activity_steps_min);
            } else if (chartStyle.equals("exercise")) {
                units.setTextColor(getResources().getColor(R.color.basis_orange));
                units.setText(R.string.calories_per_minute);

            }
        }
    }

    /**
     * Resting heart rate and times awoken come from intent extras, not from the chart data, and
     * each reads as 0 if its extra is missing.
     */
    private void bindSleepMetrics() {
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            TextView primaryValue = (TextView) findViewById(R.id.primary_metric_value);
            primaryValue.setTextColor(getResources().getColor(R.color.sleep_blue));
            primaryValue.setText(String.format(getResources().getString(R.string.chart_activity_bpm), getIntent().getIntExtra("resting_hr", 0)));
            TextView primaryLabel = (TextView) findViewById(R.id.primary_metric_text);
            primaryLabel.setText(getResources().getString(R.string.chart_sleep_rhr));
            primaryLabel.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.chart_metrics_heart, 0);

            TextView secondaryValue = (TextView) findViewById(R.id.secondary_metric_value);

            secondaryValue.setTextColor(getResources().getColor(R.color.sleep_blue));
            secondaryValue.setText(String.format(getResources().getString(R.string.chart_activity_times), getIntent().getIntExtra("times_awoken", 0)));
            TextView secondaryLabel = (TextView) findViewById(R.id.secondary_metric_text);
            secondaryLabel.setText(getResources().getString(R.string.chart_sleep_interrupted));
            secondaryLabel.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.chart_interrupted, 0);

            TextView units = (TextView) findViewById(R.id.chart_min);
            units.setText(R.string.chart_activity_bpm_text);
            units.setCompoundDrawablesWithIntrinsicBounds(R.drawable.chart_metrics_heart, 0, 0, 0);
        } else {
            RelativeLayout layout = (RelativeLayout) findViewById(R.id.total_values_layout);
            // INVISIBLE keeps the totals layout's space, so the surrounding views keep their
            // positions.
            layout.setVisibility(View.INVISIBLE);

            TextView units = (TextView) findViewById(R.id.chart_units);
            units.setText(R.string.beats_per_minute);
            units.setTextColor(getResources().getColor(R.color.sleep_blue));
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Requires the extras bundle and the chart_style extra, since the style is compared with
        // equals right away.
        Bundle b = getIntent().getExtras();
        chartStyle = b.getString("com.torbetec.android.basis.intent.chart_style");
        if (chartStyle.equals("exercise")) {
            showActionBarTitle(getString(R.string.chart_activity_title_exercise), true);
        } else if (chartStyle.equals("bike")) {
            showActionBarTitle(getString(R.string.chart_activity_bike), true);
        } else if (chartStyle.equals("run")) {
            showActionBarTitle(getString(R.string.chart_activity_run), true);
        } else if (chartStyle.equals("walk")) {
            showActionBarTitle(getString(R.string.chart_activity_walk), true);
        } else if (chartStyle.equals("sleep")) {
            showActionBarTitle(getString(R.string.chart_activity_title_sleep), true);
        }

        // onPreExecute reads chartData, which is still null on a fresh instance, so a first load
        // shows STATE_LOADING.
        loadTask = new ChartActivity.DataLoadTask();
        loadTask.execute();

        // Log rotation action if not portrait
        if (getResources().getConfiguration().orientation != Configuration.ORIENTATION_PORTRAIT) {
            // Only "exercise" is tagged activity; every other style, including bike, run and walk,
            // is tagged sleep. If put throws JSONException, the field is left out and the event is
            // still tracked.
            JSONObject details = new JSONObject();
            try {
                if (chartStyle.equals("exercise")) {
                    details.put("InsightType", "activity");
                } else {
                    details.put("InsightType", "sleep");
                }
            } catch (JSONException ignored) {

            }
            BasisApp.INSTANCE.analytics.track("SysScreenRotate", details);
        }
    }

    @Override
    public void onDestroy() {
        // A load still running would otherwise build views on the destroyed screen.
        if (loadTask != null) {
            loadTask.cancel(true);
        }
        super.onDestroy();
    }

    /**
     * The chart calls this with an index into metric.values. Those values come from the resampled
     * chartData, so getTimestamp(index) refers to the same sample.
     */
    private BaseChart.OnSelectedIndexListener selectionListener = new BaseChart.OnSelectedIndexListener() {
        @Override
        public void onIndexSelected(int index) {
            TextView bigValue = (TextView) findViewById(R.id.chart_big_value);

            if (chartStyle.equals("sleep")) {
                bigValue.setText(String.format("%.0f", metric.values.get(index)));
                bigValue.setTextColor(getResources().getColor(R.color.sleep_blue));
            } else {
                // Non-sleep values get one decimal. Exercise has no colour branch, so its text
                // keeps its current colour.
                bigValue.setText(String.format("%.1f", metric.values.get(index)));
                if (chartStyle.equals("bike")) {
                    bigValue.setTextColor(getResources().getColor(R.color.feed_bike));
                } else if (chartStyle.equals("run")) {
                    bigValue.setTextColor(getResources().getColor(R.color.feed_run));
                } else if (chartStyle.equals("walk")) {
                    bigValue.setTextColor(getResources().getColor(R.color.feed_walk));
                }
            }

            // The date and time views are updated only in landscape; portrait keeps the fixed
            // range set in showChart.
            if (ChartActivity.this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                ((TextView) findViewById(R.id.chart_date)).setText(DateUtils.formatShortDate(new Date(chartData.getTimestamp(index))));
                ((TextView) findViewById(R.id.chart_time)).setText(DateUtils.formatHourLowercase(new Date(chartData.getTimestamp(index))));
            }
        }
    };

    /**
     * Runs fetchChartData on a background thread and hands the result to onDataLoaded on the UI
     * thread. A cancelled task skips onPostExecute and only clears loadTask.
     */
    private class DataLoadTask extends AsyncTask<Void, Void, WebChartData> {
        @Override
        protected WebChartData doInBackground(Void... params)
        {
            return fetchChartData();
        }

        @Override
        protected void onCancelled() {
            loadTask = null;
        }

        @Override
        protected void onPreExecute()
        {
            // No data yet means a first load; if data is already present, the other state is
            // shown.
            if (chartData == null) {
                handleState(STATE_LOADING);
            } else {
                handleState(STATE_LOGGING_IN);
            }
        }

        @Override
        protected void onPostExecute(WebChartData chartData)
        {
            onDataLoaded(chartData);
        }

        protected WebChartData fetchChartData() {

            // Any exception from reading the extras or from the web call is logged and becomes a
            // null result, which onDataLoaded reports as a sync error.
            WebChartData chartData = null;

            try {
                Bundle b = getIntent().getExtras();
                long startTime = b.getLong("com.torbetec.android.basis.intent.start_time");
                long endTime = b.getLong("com.torbetec.android.basis.intent.end_time");

                // Truncate the end time to the minute, then step back one minute
                Calendar c = Calendar.getInstance();
                // The extras hold epoch seconds. endTime is scaled to milliseconds here and back
                // afterwards, while startTime is passed on as read.
                c.setTime(new Date(endTime * 1000));
                c.set(Calendar.SECOND, 0);
                // The default Calendar is lenient, so second -60 rolls back into the previous
                // minute: 10:15:42 becomes 10:15:00, then 10:14:00.
                c.set(Calendar.SECOND, -60);
                // Dividing by 1000 returns to seconds; the milliseconds are zero because the input
                // was whole seconds.
                endTime = c.getTime().getTime() / 1000;

                chartData = BasisApp.INSTANCE.webClient.getSession(0, null).getChartData(startTime, endTime);
            } catch (Exception e) {
                Log.e("ChartActivity", "Could not fetch web data feed " + e);
            }
            return chartData;
        }

        protected void onDataLoaded(WebChartData allData) {
            // Cleared first so a later onDestroy does not cancel a finished task.
            loadTask = null;

            if (allData == null) {
                // On failure no chart is built, and whatever layout is current stays on screen.
                handleState(STATE_SYNC_ERROR);
            } else {
                handleState(STATE_HAS_SERVICE);

                // The interval is chosen from the raw data, then chartData is replaced by data
                // resampled to it before showChart builds the views.
                int chartInterval = computeInterval(allData);

                chartData = allData.getChartDataForInterval(chartInterval);

                showChart();
            }
        }
    }
}
