/*
 * Robolectric tests of the Habits tab of MainActivity and of the screens it starts: the goal
 * picker in DailyTargetActivity, the explore list and the habit detail. setUp logs in and pairs
 * through an AppHarness and keeps the web session. Tests add or pause habits on that session
 * before openHabits builds MainActivity, opens the tab and waits for a card title. UI tests follow
 * each started intent by building the next activity from it, and several hold the server's lock so
 * that a tap, refresh or pause falls inside a pending load. The last tests call the goal-option,
 * week and view code directly: WebHabitTemplate goal steps, DateUtils week rules under a fixed
 * time zone, and HabitCardPointer's measuring.
 */
package com.torbetec.android.basis.habit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.torbetec.android.basis.AppHarness;
import com.torbetec.android.basis.BasisApp;
import com.torbetec.android.basis.DailyTargetActivity;
import com.torbetec.android.basis.HabitDetailActivity;
import com.torbetec.android.basis.HabitExploreListActivity;
import com.torbetec.android.basis.MainActivity;
import com.torbetec.android.basis.R;
import com.torbetec.android.basis.util.DateUtils;
import com.torbetec.android.basis.view.HabitCardPointer;
import com.torbetec.android.basis.web.WebSession;
import com.torbetec.android.basis.web.data.WebHabit;
import com.torbetec.android.basis.web.data.WebHabitScore;
import com.torbetec.android.basis.web.data.WebHabitScore.ClockScore;
import com.torbetec.android.basis.web.data.WebHabitTemplate;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystem;

import java.time.Duration;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

/**
 * The habits tab and the screens it opens, against the stand-ins, then the week and goal rules
 * they rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class HabitsTest {
    private AppHarness harness;
    private WebSession session;
    /**
     * Kept by openHabits so that a test can pause and resume the same activity.
     */
    private ActivityController<MainActivity> controller;
    /**
     * The activity read by text and pressForWeek, set either by openHabits or directly by a test.
     */
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        harness = new AppHarness();
        harness.logInAndPair();
        // Habits added to this session before openHabits appear on the cards that the tab loads.
        session = BasisApp.INSTANCE.webClient.getSession(2, null);
    }

    @After
    public void tearDown() {
        harness.stop();
    }

    private void openHabits() {
        // Each call builds a fresh activity and replaces controller and main, so a test that
        // changes the session can call it again to see the change.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
        main.findViewById(R.id.tab_habits).performClick();
        // The wait ends when a view with the habit_title id is found, which the tests treat as the
        // card being shown.
        assertTrue(AppHarness.waitFor(() -> main.findViewById(R.id.habit_title) != null, 10000));
    }

    private String text(int id) {
        // Reads from main, so it sees whichever activity the test assigned there last.
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    /** Presses the view and waits for the week title to read the given week. */
    private void pressForWeek(int id, Date monday) {
        main.findViewById(id).performClick();
        // The title is compared with formatWeekRange for the expected Monday, so the wait lasts
        // until the new week has loaded, not just until the tap.
        assertTrue(AppHarness.waitFor(() -> text(R.id.dateSelectorTitle).equals(DateUtils.formatWeekRange(monday)), 10000));
    }

    @Test
    public void showsTheWeeksCardsTheirDaysAndBackAndPagesThroughTheWeeks() throws Exception {
        session.addHabit("steps_per_day", WebHabitScore.factory(5000));
        harness.server.age(AppHarness.EMAIL, 14);
        openHabits();
        // This week's Monday, the week the tab opens on.
        Date monday = DateUtils.getMonday(new Date());
        assertEquals(DateUtils.formatWeekRange(monday), text(R.id.dateSelectorTitle));
        assertEquals("Take 5000 steps a day", text(R.id.habit_daily_target));
        // The current week is the latest one, so the forward arrow is disabled.
        assertFalse(main.findViewById(R.id.dateSelectorRight).isClickable());

        main.findViewById(R.id.habit_day_button_monday).performClick();
        // An offset of 0 formats the Monday itself.
        assertEquals(DateUtils.formatDateWithOffset(monday, 0), text(R.id.habit_selected_date));
        // Tapping the award area flips the card to its back, which shows as habit_reverse_layout.
        main.findViewById(R.id.habit_award_container).performClick();
        assertTrue(AppHarness.waitFor(() -> main.findViewById(R.id.habit_reverse_layout).getVisibility() == View.VISIBLE, 3000));
        assertEquals("Steps per day", text(R.id.habit_title_back));

        // back to the week the user joined, where going further back stops; then forward again
        pressForWeek(R.id.dateSelectorLeft, DateUtils.getPreviousMonday(monday));
        // One week back the arrow is still live; two weeks back, with the account aged 14, it is
        // not.
        assertTrue(main.findViewById(R.id.dateSelectorLeft).isClickable());
        pressForWeek(R.id.dateSelectorLeft, DateUtils.getPreviousMonday(DateUtils.getPreviousMonday(monday)));
        assertFalse(main.findViewById(R.id.dateSelectorLeft).isClickable());
        // Going right from two weeks back returns to last week.
        pressForWeek(R.id.dateSelectorRight, DateUtils.getPreviousMonday(monday));

        // a day picked in the calendar opens its week on that day; the card's flip moved
        // Robolectric's clock on, and the picker's today, which comes from the real clock, is not
        // to be before it
        assertTrue(AppHarness.waitFor(() -> System.currentTimeMillis() > ShadowSystem.currentTimeMillis(), 5000));
        main.findViewById(R.id.dateSelectorTitle).performClick();
        // The title tap must have made a DatePickerDialog the latest dialog, or this cast fails.
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_YEAR, -1);
        // Yesterday is picked; on a Monday that falls in last week, and the check below holds
        // either way because it reads the selected date, not the week title.
        picker.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        // Confirming with the positive button is what applies the picked day.
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(AppHarness.waitFor(() -> text(R.id.habit_selected_date).equals(DateUtils.formatDateWithOffset(day.getTime(), 0)), 10000));
    }

    @Test
    public void aPickAfterAFailedLoadAndARefreshDuringALoadShowTheHabits() {
        main = harness.pickTodayAfterAFailedLoad(R.id.tab_habits);
        // The failed-load view is fetched before the refreshes, so the assertion below checks that
        // this same view ends up hidden.
        View failed = main.findViewById(R.id.loading_failed_layout);
        // the second refresh comes while the first still loads
        synchronized (harness.server) {
            // Both refreshes are clicked while the server holds its answers, so the second starts
            // before the first has its reply.
            assertTrue(shadowOf(main).clickMenuItem(R.id.option_refresh));
            assertTrue(shadowOf(main).clickMenuItem(R.id.option_refresh));
        }
        assertTrue(AppHarness.waitFor(() -> main.findViewById(R.id.habit_title) != null, 10000));
        assertEquals(View.GONE, failed.getVisibility());
        // The week arrows come back once the habits have loaded.
        assertEquals(View.VISIBLE, main.findViewById(R.id.dateSelectorLeft).getVisibility());
    }

    @Test
    public void theBarReachesADayTappedMidAnimationAndAGoalLoadEndsWithItsCard() throws Exception {
        // last week's Monday and Tuesday met the goal of 10000 steps; the card opens on its Wednesday
        harness.server.age(AppHarness.EMAIL, 14);
        // Last week's Monday at local midnight, as the week tests below show the Monday helpers
        // return it.
        Date monday = DateUtils.getPreviousMonday(new Date());
        StringBuilder records = new StringBuilder();
        for (int i = 0; i < 200; i++) {
            // i / 100 picks the day (0 for Monday, 1 for Tuesday) and i % 100 the minute after
            // 10:00 (36000 s), so i = 150 is Tuesday 10:50. Each day gets 100 records of 100,
            // matching the 10000 the bar reaches below.
            records.append(monday.getTime() / 1000 + (i / 100) * 86400 + 36000 + (i % 100) * 60).append(",100,2.0,90,33.0,0.5,\n");
        }
        harness.upload(records.toString());
        // 60 * 3600000 ms is 60 hours, so the date falls at noon on the Wednesday after that
        // Monday.
        main = Robolectric.buildActivity(MainActivity.class, new Intent().putExtra("com.torbetec.android.basis.intent.habit_template_name", "steps_per_day")
                .putExtra("com.torbetec.android.basis.intent.date_millis", monday.getTime() + 60 * 3600000L)).setup().get();
        assertTrue(AppHarness.waitFor(() -> main.findViewById(R.id.habit_title) != null, 10000));
        ViewGroup barLayout = (ViewGroup) main.findViewById(R.id.habit_day_progressbar_layout);
        // The bar is the last child of its layout.
        ProgressBar bar = (ProgressBar) barLayout.getChildAt(barLayout.getChildCount() - 1);
        // Wednesday has no records, so its bar starts empty.
        assertEquals(0, bar.getProgress());
        main.findViewById(R.id.habit_day_button_monday).performClick();
        // The looper is not run between the two taps, so the Tuesday tap comes while Monday's
        // animation is still running.
        main.findViewById(R.id.habit_day_button_tuesday).performClick();
        // Advancing the main looper's clock by one second lets the bar animation finish.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The bar ends at Tuesday's 10000, the last day tapped.
        assertEquals(10000, bar.getProgress());

        // the goal options still load when the user taps the tab again
        synchronized (harness.server) {
            // The edit tap starts the goal options load, which cannot be answered while the lock
            // is held, so the tab tap lands during it.
            main.findViewById(R.id.edit_habit_image).performClick();
            main.findViewById(R.id.tab_habits).performClick();
            // Only a 100 ms pause: the condition never holds and the result is not checked.
            AppHarness.waitFor(() -> false, 100);
        }
        assertTrue(AppHarness.waitFor(() -> main.findViewById(R.id.habit_title) != null, 10000));
        // getLatestDialog must return the dialog shown during the load, and that dialog must be
        // closed once the card is back.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void editsAGoalFromTheCard() throws Exception {
        session.addHabit("steps_per_day", WebHabitScore.factory(5000));
        openHabits();
        main.findViewById(R.id.edit_habit_image).performClick();
        // The intent the card starts once its goal options have loaded.
        Intent edit = AppHarness.waitForNextActivity(main, 10000);
        // Index 1 is the current goal of 5000, and row 3 below gives 7000, which fits options that
        // rise by 1000 a row.
        assertEquals(1, edit.getIntExtra("selected_index", -1));

        DailyTargetActivity target = Robolectric.buildActivity(DailyTargetActivity.class, edit).setup().get();
        ListView list = (ListView) target.findViewById(R.id.daily_target_listview);
        // The view, position and id all point at row 3.
        list.performItemClick(list.getChildAt(3), 3, 3);
        target.findViewById(R.id.addHabitButton).performClick();
        // The picker finishing is the sign that the choice went through.
        assertTrue(AppHarness.waitFor(target::isFinishing, 10000));

        // not synced this week, so the goal holds at once, and the card shows it on return
        controller.pause().resume();
        assertTrue(AppHarness.waitFor(() -> text(R.id.habit_daily_target).equals("Take 7000 steps a day"), 10000));
    }

    @Test
    public void aNewUserUnlocksAndAddsHabitsUpToTheCapAndResumesAPausedOne() throws Exception {
        // a new account: its starter habit's card, and as the last page the unlock of the next habit
        openHabits();
        // A new account starts with one habit, at 10000 steps.
        assertEquals("Take 10000 steps a day", text(R.id.habit_daily_target));
        HabitExploreListActivity explore = openExplore();
        ListView templates = (ListView) explore.findViewById(R.id.habit_add_listview);
        assertEquals(12, templates.getCount()); // all but the starter habit

        // the watch has not told its firmware, so a bike ride needs an update first
        templates.performItemClick(null, position(templates, "bike_ride"), 0);
        // The alert's title is the firmware-update string, and no screen is started.
        assertEquals(explore.getString(R.string.firmware_upgrade_required), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        assertNull(shadowOf(explore).getNextStartedActivity());

        HabitDetailActivity detail = openDetail(explore, templates, "morning_stroll");
        // morning_stroll's goal as the detail shows it before any pick.
        assertEquals("1500", ((TextView) detail.findViewById(R.id.current_goal)).getText().toString());
        detail.findViewById(R.id.add_habit_button).performClick();
        // The add button starts the goal picker for a result.
        ShadowActivity.IntentForResult pick = shadowOf(detail).getNextStartedActivityForResult();
        // Robolectric also lists that start among the plain started activities, so it is taken off
        // here to keep it out of the later wait.
        shadowOf(detail).getNextStartedActivity(); // the same start, listed once more
        DailyTargetActivity target = Robolectric.buildActivity(DailyTargetActivity.class, pick.intent).setup().get();
        ListView list = (ListView) target.findViewById(R.id.daily_target_listview);
        // Row 3 gives the 2000 goal that the card shows below.
        list.performItemClick(list.getChildAt(3), 3, 3);
        target.findViewById(R.id.addHabitButton).performClick();
        // The picker's result code and intent are delivered to the detail by hand, since nothing
        // links the two built activities.
        shadowOf(detail).receiveResult(pick.intent, shadowOf(target).getResultCode(), shadowOf(target).getResultIntent());
        // After the result, the detail starts the intent for the main screen, which is then built
        // from it.
        Intent added = AppHarness.waitForNextActivity(detail, 10000);
        main = Robolectric.buildActivity(MainActivity.class, added).setup().get();
        // Waits for the morning stroll card itself, identified by its goal text, not just for any
        // card.
        assertTrue(AppHarness.waitFor(() -> main.findViewById(R.id.habit_title) != null && text(R.id.habit_daily_target).equals("Take 2000 steps before noon"), 10000));

        // at the cap of three habits for level 1 no unlock page is offered
        WebHabit evening = session.addHabit("evening_stroll", WebHabitScore.factory(1000));
        openHabits();
        ((ViewPager) main.findViewById(R.id.habit_pager)).setCurrentItem(9);
        assertEquals("Evening stroll", text(R.id.habit_title));
        // No add button on the last page means there is no unlock page.
        assertNull(main.findViewById(R.id.add_habit_button));

        // a paused habit frees its slot, and is resumed from the explore list
        session.setHabitPaused(evening.id, true);
        openHabits();
        explore = openExplore();
        detail = openDetail(explore, (ListView) explore.findViewById(R.id.habit_add_listview), "evening_stroll");
        // For a paused habit, the detail's button reads the resume text.
        assertEquals(explore.getString(R.string.explore_habit_resume), ((TextView) detail.findViewById(R.id.add_habit_button)).getText().toString());
        detail.findViewById(R.id.add_habit_button).performClick();
        assertNotNull(AppHarness.waitForNextActivity(detail, 10000));
        // Resuming clears the paused field and keeps the 1000 goal the habit had when it was
        // added.
        assertNull(session.getHabit("evening_stroll", null).paused);
        assertEquals(1000f, ((WebHabitScore.FloatScore) session.getHabit("evening_stroll", null).goal.current).value, 0f);
    }

    /** Goes to the last page, the unlock page, and opens the explore list from it. */
    private HabitExploreListActivity openExplore() {
        ((ViewPager) main.findViewById(R.id.habit_pager)).setCurrentItem(9);
        main.findViewById(R.id.add_habit_button).performClick();
        // The explore screen is built from the intent that the unlock button started.
        HabitExploreListActivity explore = Robolectric.buildActivity(HabitExploreListActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        assertTrue(AppHarness.waitFor(() -> explore.findViewById(R.id.habit_add_listview) != null, 10000));
        return explore;
    }

    private static int position(ListView templates, String name) {
        // A linear search by template name over the list's items; it returns -1 when the name is
        // absent.
        for (int i = 0; i < templates.getCount(); i++) {
            if (((WebHabitTemplate) templates.getItemAtPosition(i)).name.equals(name)) {
                return i;
            }
        }
        return -1;
    }

    private static HabitDetailActivity openDetail(HabitExploreListActivity explore, ListView templates, String name) {
        templates.performItemClick(null, position(templates, name), 0);
        // Each call consumes the intent that the template tap started on the explore screen.
        HabitDetailActivity detail = Robolectric.buildActivity(HabitDetailActivity.class, shadowOf(explore).getNextStartedActivity()).setup().get();
        assertTrue(AppHarness.waitFor(() -> detail.findViewById(R.id.add_habit_button) != null, 10000));
        return detail;
    }

    @Test
    public void theGoalPickerStartsOnTheDefaultGoalAndKeepsTheTappedRowDrawn() {
        // Three options, with 5000 as the default, the second of them.
        Intent pick = new Intent().putExtra("target_values", new String[] {"4000", "5000", "6000"}).putExtra("default_goal_value", "5000");
        DailyTargetActivity target = Robolectric.buildActivity(DailyTargetActivity.class, pick).setup().get();
        target.findViewById(R.id.addHabitButton).performClick();
        // Confirming without a tap returns the default's index, 1.
        assertEquals(1, shadowOf(target).getResultIntent().getIntExtra("new_target_value", -1));

        // a tapped row drawn again, as after scrolling it away and back, stays the chosen one
        target = Robolectric.buildActivity(DailyTargetActivity.class, pick).setup().get();
        ListView list = (ListView) target.findViewById(R.id.daily_target_listview);
        list.performItemClick(list.getChildAt(2), 2, 2);
        // A null convertView makes the adapter build row 2 again, as after scrolling, so the tag
        // has to come from the stored choice.
        assertEquals("selected", ((ImageView) list.getAdapter().getView(2, null, list).findViewById(R.id.target_radio)).getTag());
        // The default row, 1, is no longer marked.
        assertNull(((ImageView) list.getAdapter().getView(1, null, list).findViewById(R.id.target_radio)).getTag());
    }

    @Test
    public void theExploreListAndAHabitsDetailLoadWhenLeftAndResumedMidLoad() {
        ActivityController<HabitExploreListActivity> explore;
        synchronized (harness.server) { // the server answers no call until the screen is left
            // An empty title list, with its load kept unanswered by the lock until after the
            // pause.
            explore = Robolectric.buildActivity(HabitExploreListActivity.class, new Intent().putExtra("habit_titles", new String[0])).setup();
            explore.pause();
        }
        // The load must still complete after the resume, which shows as the list appearing.
        explore.resume();
        assertTrue(AppHarness.waitFor(() -> explore.get().findViewById(R.id.habit_add_listview) != null, 10000));

        ActivityController<HabitDetailActivity> detail;
        synchronized (harness.server) {
            // morning_stroll's detail, paused in the same way.
            detail = Robolectric.buildActivity(HabitDetailActivity.class, new Intent().putExtra("template_name", "morning_stroll")).setup();
            detail.pause();
        }
        detail.resume();
        assertTrue(AppHarness.waitFor(() -> detail.get().findViewById(R.id.add_habit_button) != null, 10000));
    }

    @Test
    public void goalOptionsStepFromTheLowestToTheHighestGoal() throws Exception {
        WebHabitScore[] steps = BasisApp.INSTANCE.jsonMapper.readValue(
                "{\"criteria\":{\"goal_min\":4000,\"goal_max\":20000,\"goal_step\":1000}}", WebHabitTemplate.class).getGoalOptions();
        // (20000 - 4000) / 1000 + 1 = 17 options, with both ends included.
        assertEquals(17, steps.length);
        assertEquals("4000", steps[0].toString());
        assertEquals("20000", steps[16].toString());

        // clock goals carry their minutes over into the next hour
        WebHabitScore[] bedtimes = BasisApp.INSTANCE.jsonMapper.readValue(
                "{\"criteria\":{\"goal_min\":[21,0],\"goal_max\":[23,30],\"goal_step\":30}}", WebHabitTemplate.class).getGoalOptions();
        // 21:00 to 23:30 is 150 minutes, and 150 / 30 + 1 = 6 options.
        assertEquals(6, bedtimes.length);
        ClockScore third = (ClockScore) bedtimes[2];
        // Index 2 is 21:00 plus 2 * 30 minutes.
        assertEquals(22, third.hours.intValue());
        assertEquals(0, third.minutes.intValue());
        assertEquals(23, ((ClockScore) bedtimes[5]).hours.intValue());
        assertEquals(30, ((ClockScore) bedtimes[5]).minutes.intValue());
        // a step past the hour keeps its leftover minutes: 22:00 and 75 minutes is 23:15
        third.add(75);
        assertEquals(23, third.hours.intValue());
        assertEquals(15, third.minutes.intValue());
    }

    @Test
    public void weeksRunFromMondayToSundayAcrossYearsAndClockChanges() {
        TimeZone zone = TimeZone.getDefault();
        // The fixed zone has a clock change, so the week rules run across one; the default zone is
        // restored in finally so later tests keep their own.
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
        try {
            // Sunday 8 March 2026, the day the clocks go forward, belongs to the week of Monday 2 March
            Date sunday = new GregorianCalendar(2026, Calendar.MARCH, 8, 10, 0).getTime();
            // A Sunday counts toward the week before it, so weeks begin on Monday, and the Monday
            // results fall at local midnight.
            assertEquals(new GregorianCalendar(2026, Calendar.MARCH, 2).getTime(), DateUtils.getMonday(sunday));
            assertEquals(new GregorianCalendar(2026, Calendar.MARCH, 9).getTime(), DateUtils.getNextMonday(sunday));
            assertEquals(new GregorianCalendar(2026, Calendar.FEBRUARY, 23).getTime(), DateUtils.getPreviousMonday(sunday));
            // Days are indexed from Monday at 0, so Sunday is 6 and Friday is 4.
            assertEquals(6, DateUtils.getDayOfWeekIndex(sunday));
            // Friday 1 January 2027 belongs to the week of Monday 28 December 2026
            Date newYear = new GregorianCalendar(2027, Calendar.JANUARY, 1).getTime();
            // A week can span the change of year.
            assertEquals(new GregorianCalendar(2026, Calendar.DECEMBER, 28).getTime(), DateUtils.getMonday(newYear));
            assertEquals(4, DateUtils.getDayOfWeekIndex(newYear));
            // Holds on any day, since the Monday before next Monday is always this week's Monday.
            assertTrue(DateUtils.isCurrentWeek(DateUtils.getPreviousMonday(DateUtils.getNextMonday(new Date()))));
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void aCardPointerWithoutItsBitmapMeasuresToNoHeight() {
        // Built with a null attribute set, so no bitmap is set on the pointer.
        HabitCardPointer pointer = new HabitCardPointer(BasisApp.INSTANCE.getContext(), null);
        // An exact width of 700 and an unspecified height leave the height to the view, and it
        // measures to 0.
        pointer.measure(View.MeasureSpec.makeMeasureSpec(700, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        assertEquals(0, pointer.getMeasuredHeight());
    }
}
