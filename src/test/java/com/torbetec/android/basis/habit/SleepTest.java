package com.torbetec.android.basis.habit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.torbetec.android.basis.AppHarness;
import com.torbetec.android.basis.MainActivity;
import com.torbetec.android.basis.R;
import com.torbetec.android.basis.SleepLandscapeActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLegacyCanvas;

import java.util.Calendar;
import java.util.TimeZone;

/**
 * The Sleep tab: the night's chart, times and stage tiles, stepping to the night before, a tile's
 * help dialog and the landscape chart.
 */
@RunWith(RobolectricTestRunner.class)
public class SleepTest {
    private AppHarness harness;

    @Before
    public void setUp() throws Exception {
        // a zone half an hour off the hour, as the user's own
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
        harness = new AppHarness();
        harness.logInAndPair();
        harness.server.age(AppHarness.EMAIL, 3);
        // yesterday a night of 22 minutes and a nap of 10, the day before a night of 12
        harness.upload(night(1, 1, "llllldddddrrrrriilllll") + night(1, 14, "llllllllll") + night(2, 1, "llllllllllll"));
    }

    @After
    public void tearDown() {
        harness.stop();
        TimeZone.setDefault(null);
    }

    /** A sleep of the given stages, a minute each letter (l light, d deep, r rem, i interruption), from the hour days ago. */
    public static String night(int daysAgo, int hour, String stages) {
        Calendar start = Calendar.getInstance();
        start.add(Calendar.DAY_OF_YEAR, -daysAgo);
        start.set(Calendar.HOUR_OF_DAY, hour);
        start.set(Calendar.MINUTE, 0);
        start.set(Calendar.SECOND, 0);
        long t = start.getTimeInMillis() / 1000;
        StringBuilder records = new StringBuilder();
        for (char c : stages.toCharArray()) {
            String stage = c == 'l' ? "light" : c == 'd' ? "deep" : c == 'r' ? "rem" : "interruption";
            records.append(t).append(",0,1.0,52,34.0,0.1,").append(stage).append('\n');
            t += 60;
        }
        return records.toString();
    }

    public static String text(Activity activity, int id) {
        View view = activity.findViewById(id);
        return view == null ? "" : ((TextView) view).getText().toString();
    }

    @Test
    public void showsTheSleepsAndStepsBetweenThemAndTheDays() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.tab_sleep).performClick();
        // today has no sleep yet, so the tab opens on yesterday's last
        assertTrue(AppHarness.waitFor(() -> text(main, R.id.sleep_totaltime_value).equals("10min"), 5000));
        assertEquals("2 of 2", text(main, R.id.dateSelectorTitleCount));
        // the chart laid itself out on its first size
        View chart = main.findViewById(R.id.sleep_chart);
        chart.draw(new Canvas(Bitmap.createBitmap(chart.getWidth(), chart.getHeight(), Bitmap.Config.ARGB_8888)));

        View left = main.findViewById(R.id.dateSelectorLeft), right = main.findViewById(R.id.dateSelectorRight);
        left.performClick();
        assertEquals("22min", text(main, R.id.sleep_totaltime_value));
        ViewGroup stages = (ViewGroup) main.findViewById(R.id.sleep_stage_scrollview_layout);
        assertEquals(3, stages.getChildCount());
        stages.getChildAt(1).performClick();
        assertEquals("25%", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.sleep_keymetric)).getText().toString());
        ShadowDialog.getLatestDialog().dismiss();

        left.performClick();
        assertTrue(AppHarness.waitFor(() -> text(main, R.id.sleep_totaltime_value).equals("12min"), 5000));
        right.performClick();
        assertTrue(AppHarness.waitFor(() -> text(main, R.id.sleep_totaltime_value).equals("22min"), 5000));

        chart.performClick();
        Intent landscape = shadowOf(main).getNextStartedActivity();
        assertEquals(SleepLandscapeActivity.class.getName(), landscape.getComponent().getClassName());
    }

    @Test
    public void aPickAfterAFailedLoadAndARefreshDuringALoadShowTheDay() {
        MainActivity main = harness.pickTodayAfterAFailedLoad(R.id.tab_sleep);
        View failed = main.findViewById(R.id.loading_failed_layout);
        // the refresh comes while the jump to today still loads
        synchronized (harness.server) {
            assertTrue(shadowOf(main).clickMenuItem(R.id.option_jump_to_today));
            assertTrue(shadowOf(main).clickMenuItem(R.id.option_refresh));
        }
        assertTrue(AppHarness.waitFor(() -> failed.getVisibility() == View.GONE, 10000));
        assertEquals(View.GONE, main.findViewById(R.id.loading_progress_layout).getVisibility());
    }

    @Test
    @Config(qualifiers = "land")
    public void landscapeShowsTheNightAndTheScrubberNamesTheStageTouchedUntilTheFingerLifts() {
        Calendar yesterday = Calendar.getInstance();
        yesterday.add(Calendar.DAY_OF_YEAR, -1);
        Intent intent = new Intent().putExtra("sleepActivityIndex", 0).putExtra("sleepSelectedDay", yesterday.getTimeInMillis());
        SleepLandscapeActivity landscape = Robolectric.buildActivity(SleepLandscapeActivity.class, intent).setup().get();
        // the night loads once the chart and the scrubber are laid out; the loading view goes then
        View loading = landscape.findViewById(R.id.loading_progress_layout);
        assertTrue(AppHarness.waitFor(() -> loading.getVisibility() == View.GONE, 5000));

        // the night starts with 5 minutes of light sleep at 1:00
        View scrubber = landscape.findViewById(R.id.sleep_scrubber);
        touch(scrubber, MotionEvent.ACTION_DOWN, 50);
        Canvas canvas = new Canvas(Bitmap.createBitmap(scrubber.getWidth(), scrubber.getHeight(), Bitmap.Config.ARGB_8888));
        scrubber.draw(canvas);
        ShadowLegacyCanvas drawn = Shadow.extract(canvas);
        assertEquals("Light", drawn.getDrawnTextEvent(0).text);
        assertEquals("1:02a", drawn.getDrawnTextEvent(1).text);
        assertEquals("5 min", drawn.getDrawnTextEvent(2).text);

        // the box goes when the finger lifts or the gesture is cancelled, also on later draws
        for (int end : new int[] {MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL}) {
            touch(scrubber, MotionEvent.ACTION_DOWN, 50);
            touch(scrubber, end, 50);
            textsDrawn(scrubber);
            assertEquals(0, textsDrawn(scrubber));
        }
        // the night's stages of 5, 5, 5, 2 and 5 minutes take 100, 100, 100, 40 and 100 px from
        // the 16 px margin, so it ends at 456 px: a touch there is past its last stage
        touch(scrubber, MotionEvent.ACTION_DOWN, 456);
        assertEquals(0, textsDrawn(scrubber));
    }

    private static void touch(View view, int action, float x) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, view.getHeight() / 2, 0));
    }

    private static int textsDrawn(View view) {
        Canvas canvas = new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888));
        view.draw(canvas);
        return ((ShadowLegacyCanvas) Shadow.extract(canvas)).getTextHistoryCount();
    }

    @Test
    @Config(qualifiers = "land")
    public void landscapeLoadsTheNightWhenLeftAndResumedMidLoad() {
        Intent intent = new Intent().putExtra("sleepSelectedDay", System.currentTimeMillis() - 24 * 3600 * 1000L);
        ActivityController<SleepLandscapeActivity> landscape;
        synchronized (harness.server) { // the server answers no call until the screen is left
            landscape = Robolectric.buildActivity(SleepLandscapeActivity.class, intent).setup();
            landscape.pause();
        }
        landscape.resume();
        View loading = landscape.get().findViewById(R.id.loading_progress_layout);
        assertTrue(AppHarness.waitFor(() -> loading.getVisibility() == View.GONE, 5000));
    }
}
