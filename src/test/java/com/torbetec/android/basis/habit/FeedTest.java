/*
 * Robolectric tests of the Insights tab of MainActivity and of SummaryActivity, each run against
 * an AppHarness that is logged in and paired in setUp and stopped in tearDown. Each test sets the
 * account's age and uploads nights from SleepTest.night and walks from walk. It then opens the tab
 * with openFeed, which waits until the load-more text reports that there is no more data. header
 * reads a row's day title, so the tests can check where each day's group starts, and taps on
 * headers and items are followed through the intents they start. Other tests hold the server's
 * lock while refreshing, pausing or leaving a screen, to check that loads which overlap or outlive
 * a pause still finish.
 */
package com.torbetec.android.basis.habit;

import static com.torbetec.android.basis.habit.SleepTest.night;
import static com.torbetec.android.basis.habit.SleepTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.text.format.DateFormat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.torbetec.android.basis.AppHarness;
import com.torbetec.android.basis.BasisApp;
import com.torbetec.android.basis.ChartActivity;
import com.torbetec.android.basis.MainActivity;
import com.torbetec.android.basis.R;
import com.torbetec.android.basis.SummaryActivity;
import com.torbetec.android.basis.web.data.WebHabitScore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;
import java.util.ArrayList;
import java.util.Calendar;

/**
 * The Insights tab: the days' insights under their day headers, loaded back to the join date, and
 * what a tap on a header or an item opens.
 */
@RunWith(RobolectricTestRunner.class)
public class FeedTest {
    /**
     * A fresh harness for each test, logged in and paired in setUp before any test body runs.
     */
    private AppHarness harness;

    @Before
    public void setUp() throws Exception {
        harness = new AppHarness();
        harness.logInAndPair();
    }

    @After
    public void tearDown() {
        harness.stop();
    }

    /** Minutes of walking at 100 steps a minute from 10:00 days ago. */
    static String walk(int daysAgo, int minutes) {
        // Calendar.add on DAY_OF_YEAR rolls over month and year ends, so a daysAgo that reaches
        // back past the new year still lands on the right day.
        Calendar start = Calendar.getInstance();
        start.add(Calendar.DAY_OF_YEAR, -daysAgo);
        start.set(Calendar.HOUR_OF_DAY, 10);
        start.set(Calendar.MINUTE, 0);
        start.set(Calendar.SECOND, 0);
        StringBuilder records = new StringBuilder();
        // One line per minute, each stamped in seconds, so walk(1, 12) gives twelve lines from
        // 10:00 to 10:11 yesterday. The integer division of the millis drops any leftover
        // milliseconds of the calendar.
        for (int i = 0; i < minutes; i++) {
            records.append(start.getTimeInMillis() / 1000 + i * 60).append(",100,5.0,95,33.0,0.4,\n");
        }
        return records.toString();
    }

    /** Opens the tab and waits until the feed has reached the join date. */
    private static MainActivity openFeed() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.tab_feed).performClick();
        // The no-more-data string appears once the feed has loaded back to the join date, which is
        // the state every caller expects.
        assertTrue(AppHarness.waitFor(() -> text(main, R.id.loadMoreDataText).equals(main.getString(R.string.feed_activity_no_more_data)), 10000));
        return main;
    }

    /** The row's day header title, or null when the row opens no group. */
    private static String header(ListView list, int position) {
        ViewGroup row = (ViewGroup) list.getAdapter().getView(position, null, list);
        // A row with two children carries the header view as its first child, and any other child
        // count yields null.
        return row.getChildCount() == 2 ? ((TextView) row.getChildAt(0).findViewById(R.id.feed_header_title)).getText().toString() : null;
    }

    @Test
    public void showsTheDaysUnderTheirHeadersAndOpensWhatIsTapped() throws Exception {
        // A clock goal of 7:00, given as hours then minutes, the same shape the clock goals in
        // HabitsTest take.
        ArrayList<Integer> sevenAm = new ArrayList<Integer>(Arrays.asList(7, 0));
        BasisApp.INSTANCE.webClient.getSession(2, null).addHabit("regular_rising", WebHabitScore.factory(sevenAm));
        harness.server.age(AppHarness.EMAIL, 3);
        harness.upload(night(2, 1, "llllllllll") + night(1, 1, "lllllddddd") + walk(1, 12));
        MainActivity main = openFeed();

        // yesterday: day, sleep, walk, habit met; the day before: day, sleep, habit met
        ListView list = (ListView) main.findViewById(R.id.feed_listview);
        ListAdapter items = list.getAdapter();
        // Seven insight rows plus one further row, which every count in this class includes.
        assertEquals(7 + 1, items.getCount());
        String[] days = new String[2];
        for (int i = 0; i < 2; i++) {
            Calendar day = Calendar.getInstance();
            // i = 0 is yesterday and i = 1 is the day before, matching the headers expected at
            // positions 0 and 4.
            day.add(Calendar.DAY_OF_YEAR, -1 - i);
            days[i] = DateFormat.format("EEEE", day).toString();
        }
        // Yesterday's group covers rows 0 to 3 and the day before's covers rows 4 to 6, so only
        // rows 0 and 4 open a group.
        assertEquals(Arrays.asList(days[0], null, null, null, days[1], null, null), Arrays.asList(header(list, 0),
                header(list, 1), header(list, 2), header(list, 3), header(list, 4), header(list, 5), header(list, 6)));

        // the day header opens the day's summary
        ViewGroup row = (ViewGroup) items.getView(4, null, list);
        // The header is the first child of a group's row, and clicking that child, not the whole
        // row, starts the summary.
        row.getChildAt(0).performClick();
        Intent summary = shadowOf(main).getNextStartedActivity();
        // The started intent is replayed into a real SummaryActivity. The time slept is checked
        // straight after setup, while the quality is waited for because it arrives later.
        SummaryActivity summaryActivity = Robolectric.buildActivity(SummaryActivity.class, summary).setup().get();
        assertEquals("10 min", text(summaryActivity, R.id.time_slept));
        assertTrue(AppHarness.waitFor(() -> text(summaryActivity, R.id.quality).equals("100"), 5000));

        // the walk opens its chart
        list.performItemClick(null, 2, 0);
        Intent chart = shadowOf(main).getNextStartedActivity();
        assertEquals(ChartActivity.class.getName(), chart.getComponent().getClassName());
        assertEquals("walk", chart.getStringExtra("com.torbetec.android.basis.intent.chart_style"));

        // the day before's sleep opens that night in the Sleep tab
        list.performItemClick(null, 5, 0);
        MainActivity sleep = Robolectric.buildActivity(MainActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        assertTrue(AppHarness.waitFor(() -> text(sleep, R.id.sleep_totaltime_value).equals("10min"), 5000));

        // the met habit opens the Habits tab on it
        list.performItemClick(null, 3, 0);
        MainActivity habits = Robolectric.buildActivity(MainActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        // The habits screen is recognised by the fragment held in main_content.
        assertTrue(habits.getFragmentManager().findFragmentById(R.id.main_content) instanceof HabitFragment);
    }

    @Test
    public void aRefreshAndAPauseDuringTheFirstLoadStillLoadTheFeed() throws Exception {
        harness.server.age(AppHarness.EMAIL, 3);
        harness.upload(night(2, 1, "llllllllll") + night(1, 1, "llllllllll"));
        // the server holds its answers: the first load still runs when the user refreshes and leaves
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        synchronized (harness.server) {
            main.findViewById(R.id.tab_feed).performClick();
            // The condition never holds, so this call is only a 100 ms pause that lets the first
            // load start before the refresh; its result is ignored.
            AppHarness.waitFor(() -> false, 100);
            assertTrue(shadowOf(main).clickMenuItem(R.id.option_refresh));
            // Pausing and resuming while both loads are still pending checks that leaving the
            // screen drops neither of them.
            controller.pause().resume();
        }
        assertTrue(AppHarness.waitFor(() -> text(main, R.id.loadMoreDataText).equals(main.getString(R.string.feed_activity_no_more_data)), 10000));
        // Two days at two rows each (day and sleep) plus the one further row gives 2 * 2 + 1 = 5.
        assertEquals(2 * 2 + 1, ((ListView) main.findViewById(R.id.feed_listview)).getAdapter().getCount());
        assertEquals(View.GONE, main.findViewById(R.id.loading_progress_layout).getVisibility());
    }

    @Test
    public void scrollingDownLoadsOlderDaysBackToTheJoinDate() throws Exception {
        harness.server.age(AppHarness.EMAIL, 10);
        StringBuilder nights = new StringBuilder();
        for (int daysAgo = 1; daysAgo <= 8; daysAgo++) {
            nights.append(night(daysAgo, 1, "llllllllll"));
        }
        harness.upload(nights.toString());
        // the first load stops at ten insights; the list's showing its last rows loads the rest
        ListView list = (ListView) openFeed().findViewById(R.id.feed_listview);
        // Eight nights at two rows each plus the further row gives 17, which holds only once the
        // days beyond the first ten insights have loaded.
        assertEquals(8 * 2 + 1, list.getAdapter().getCount());
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_YEAR, -8);
        // Each day takes two rows, so the day eight days back heads row 2 * (8 - 1) = 14.
        assertEquals(DateFormat.format("EEEE", day).toString(), header(list, 14));
    }

    @Test
    public void theDaySummaryLoadsItsSleepWhenLeftAndResumedMidLoad() throws Exception {
        harness.server.age(AppHarness.EMAIL, 2);
        harness.upload(night(1, 1, "llllllllll"));
        // Yesterday, as epoch seconds 24 * 3600 before now, with ten minutes of sleep passed in.
        Intent intent = new Intent().putExtra("sleep_minutes", 10).putExtra("summary_date_seconds", System.currentTimeMillis() / 1000 - 24 * 3600);
        ActivityController<SummaryActivity> summary;
        synchronized (harness.server) { // the server answers no call until the screen is left
            summary = Robolectric.buildActivity(SummaryActivity.class, intent).setup();
            // The activity is set up and paused while the server holds its answers, so its request
            // is still outstanding at the pause.
            summary.pause();
        }
        // Resuming after the lock is released must still bring the quality in.
        summary.resume();
        assertTrue(AppHarness.waitFor(() -> text(summary.get(), R.id.quality).equals("100"), 5000));
    }
}
