/*
 * Opens ChartActivity on uploaded data and checks the chart kind and headline values for a walk
 * and for a night. It then tests WebChartData's resampling to a coarser interval and that an empty
 * LineChart can draw. The first test runs an AppHarness of its own and stops it in finally; the
 * other two need no server.
 */
package com.torbetec.android.basis.habit;

import static com.torbetec.android.basis.habit.SleepTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.ViewGroup;

import com.torbetec.android.basis.AppHarness;
import com.torbetec.android.basis.BasisApp;
import com.torbetec.android.basis.ChartActivity;
import com.torbetec.android.basis.R;
import com.torbetec.android.basis.view.chart.BarChart;
import com.torbetec.android.basis.view.chart.LineChart;
import com.torbetec.android.basis.web.data.WebChartData;
import com.torbetec.android.basis.web.data.WebFeedItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;

/**
 * ChartActivity: an activity's bar chart and a night's line chart over their time range, and the
 * resampling of chart data to a coarser interval.
 */
@RunWith(RobolectricTestRunner.class)
public class ChartTest {

    private static ChartActivity open(Intent intent) {
        ChartActivity chart = Robolectric.buildActivity(ChartActivity.class, intent).setup().get();
        // The chart layout appears only after its data loads, so the activity is polled for up to
        // five seconds.
        assertTrue(AppHarness.waitFor(() -> chart.findViewById(R.id.chart_view_layout) != null, 5000));
        return chart;
    }

    @Test
    public void walkOpensAsABarChartOfStepsAndANightAsALineChartOfHeartRate() throws Exception {
        AppHarness harness = new AppHarness();
        try {
            harness.logInAndPair();
            // One walk and one night, both in yesterday's feed, from the FeedTest and SleepTest
            // builders.
            harness.upload(FeedTest.walk(1, 12) + SleepTest.night(1, 1, "llllllllll"));
            Calendar yesterday = Calendar.getInstance();
            yesterday.add(Calendar.DAY_OF_YEAR, -1);
            WebFeedItem walk = null;
            // The last Walk in yesterday's feed is kept; its own click intent opens its chart.
            for (WebFeedItem item : BasisApp.INSTANCE.webClient.getSession(0, null).getFeedItems(yesterday.getTime())) {
                if (item instanceof WebFeedItem.Walk) walk = item;
            }
            ChartActivity chart = open(walk.getOnClickIntent(BasisApp.INSTANCE.getContext()));
            assertTrue(((ViewGroup) chart.findViewById(R.id.chart_view_layout)).getChildAt(0) instanceof BarChart);
            assertEquals("1200", text(chart, R.id.primary_metric_value));
            assertEquals("100", text(chart, R.id.secondary_metric_value));
            assertEquals("12 min", text(chart, R.id.date_duration));
            assertEquals("100.0", text(chart, R.id.chart_big_value));

            // The night is expected as the second item of yesterday's feed.
            WebFeedItem.Sleep night = (WebFeedItem.Sleep) BasisApp.INSTANCE.webClient.getSession(0, null).getFeedItems(yesterday.getTime())[1];
            // A sleep chart is opened from an explicit intent carrying its style and the night's
            // start and end times.
            chart = open(new Intent().putExtra("com.torbetec.android.basis.intent.chart_style", "sleep")
                    .putExtra("com.torbetec.android.basis.intent.start_time", night.getStartTime())
                    .putExtra("com.torbetec.android.basis.intent.end_time", night.getEndTime()));
            assertTrue(((ViewGroup) chart.findViewById(R.id.chart_view_layout)).getChildAt(0) instanceof LineChart);
            assertEquals("52", text(chart, R.id.chart_big_value));
        } finally {
            harness.stop();
        }
    }

    private static WebChartData.AllMetrics.Metric metric(Float... values) {
        WebChartData.AllMetrics.Metric metric = new WebChartData.AllMetrics.Metric();
        // Arrays.asList keeps null entries as given, so a gap in the samples can be built.
        metric.values = Arrays.asList(values);
        return metric;
    }

    @Test
    public void resamplingAveragesWholeBucketsAndKeepsTheTotals() {
        WebChartData data = new WebChartData();
        data.starttime = new Date(1000000000000L);
        // Seven 60-second samples over a span of 420 seconds.
        data.endtime = new Date(1000000420000L);
        data.interval = 60;
        data.metrics = new WebChartData.AllMetrics();
        data.metrics.steps = metric(1f, 2f, 3f, null, 5f, 6f, 7f);
        // The other four fields point at one shared single-value metric; only steps is checked.
        data.metrics.calories = data.metrics.heartrate = data.metrics.gsr = data.metrics.skin_temp = metric(1f);

        // With 120-second buckets of two samples each: (1, 2) averages to 1.5, (3, null) to 3, (5,
        // 6) to 5.5.
        WebChartData coarse = data.getChartDataForInterval(120);
        // the null is left out of its bucket's average; the last, partial bucket is dropped
        assertEquals(Arrays.asList(1.5f, 3f, 5.5f), coarse.metrics.steps.values);
        // Sum and average come from the original samples, 1+2+3+5+6+7 = 24 over six non-null
        // values giving 4, while max and min come from the new buckets.
        assertEquals(24f, coarse.metrics.steps.sum, 0);
        assertEquals(4f, coarse.metrics.steps.avg, 0);
        assertEquals(5.5f, coarse.metrics.steps.max, 0);
        assertEquals(1.5f, coarse.metrics.steps.min, 0);
        // The data's own interval returns data equal to it.
        assertEquals(data, data.getChartDataForInterval(60));
        // 30 is finer than the data's interval and 90 is not a whole multiple of 60, so both are
        // refused.
        for (int interval : new int[] {30, 90}) {
            try {
                data.getChartDataForInterval(interval);
                fail();
            } catch (IllegalArgumentException expected) {
            }
        }
    }

    @Test
    public void aChartOfNoValuesDrawsOnceRevealed() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        LineChart chart = new LineChart(activity);
        activity.setContentView(chart);
        chart.setDataValues(new ArrayList<Float>());
        // Idling the main looper runs the scheduled reveal before the draw; the test passes if
        // drawing no values throws nothing.
        chart.scheduleReveal(0);
        shadowOf(Looper.getMainLooper()).idle();
        chart.draw(new Canvas(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888)));
    }
}
