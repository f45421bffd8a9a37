/*
 * Drives the habit widget end to end: each test logs in and pairs through AppHarness, adds an
 * 8000-step habit, and creates one widget whose id every helper reads. The configure screen binds
 * a habit to that widget, the shadow AppWidgetManager renders the views the provider sends, and
 * broadcasts to the app's own package play the daily update, boot and package-replaced events.
 * Because the helpers read widgetId each time they run, reassigning it moves every later check to
 * the newer widget.
 */
package com.torbetec.android.basis.habit_widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import com.torbetec.android.basis.AppHarness;
import com.torbetec.android.basis.BasisApp;
import com.torbetec.android.basis.LoginActivity;
import com.torbetec.android.basis.MainActivity;
import com.torbetec.android.basis.R;
import com.torbetec.android.basis.SyncService;
import com.torbetec.android.basis.web.data.WebHabit;
import com.torbetec.android.basis.web.data.WebHabitScore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The home-screen widget: configured for a habit, drawn, refreshed, logged out; the boot receiver.
 */
@RunWith(RobolectricTestRunner.class)
public class WidgetTest {
    private AppHarness harness;
    private final Application app = RuntimeEnvironment.getApplication();
    private final AppWidgetManager widgets = AppWidgetManager.getInstance(app);
    /**
     * Set in setUp and reassigned when a test adds a second widget; configure(), widget(), text()
     * and choose() all act on whatever it holds at the time of the call.
     */
    private int widgetId;

    @Before
    public void setUp() throws Exception {
        harness = new AppHarness();
        harness.logInAndPair();
        // Through session 0 this adds the habit that position 0 of the configure list shows in
        // these tests, so a plain choose() binds steps.
        BasisApp.INSTANCE.webClient.getSession(0, null).addHabit("steps_per_day", WebHabitScore.factory(8000));
        widgetId = shadowOf(widgets).createWidget(HabitAppWidgetProvider.class, R.layout.habit_appwidget_layout);
    }

    @After
    public void tearDown() {
        harness.stop();
    }

    private HabitAppWidgetConfigure configure() {
        // The widget id goes in the standard AppWidgetManager extra, which ties the configure
        // screen to the widget made in setUp.
        Intent intent = new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        return Robolectric.buildActivity(HabitAppWidgetConfigure.class, intent).setup().get();
    }

    private View widget() {
        return shadowOf(widgets).getViewFor(widgetId);
    }

    private String text(int id) {
        return ((TextView) widget().findViewById(id)).getText().toString();
    }

    private void choose() {
        choose(0);
    }

    private void choose(int position) {
        HabitAppWidgetConfigure configure = configure();
        // The habit list fills in after the screen is set up, so the click waits up to 5 s for an
        // adapter; RESULT_OK shows the binding was accepted.
        AppHarness.waitFor(() -> configure.getListView().getAdapter() != null, 5000);
        shadowOf(configure.getListView()).performItemClick(position);
        assertEquals(Activity.RESULT_OK, shadowOf(configure).getResultCode());
    }

    private void broadcast(String action) {
        app.sendBroadcast(new Intent(action).setPackage(app.getPackageName()));
        // The condition never holds, so this waits out the full 200 ms, giving the receivers time
        // to redraw the widget before the test reads it.
        AppHarness.waitFor(() -> false, 200);
    }

    private PendingIntent refreshAlarm() {
        AlarmManager alarms = (AlarmManager) app.getSystemService(Application.ALARM_SERVICE);
        // Picks the first scheduled alarm whose saved intent carries the widget update action, or
        // null when none is left, as after a delete.
        return shadowOf(alarms).getScheduledAlarms().stream().map(a -> a.operation)
                .filter(o -> "com.torbetec.action.APPWIDGET_UPDATE".equals(shadowOf(o).getSavedIntent().getAction())).findFirst().orElse(null);
    }

    @Test
    public void aChosenHabitIsDrawnRefreshedDailyAndCleanedUpOnDelete() {
        choose();
        assertEquals("Steps Per Day", text(R.id.habit_title));
        assertEquals("8000 steps a day", text(R.id.habit_goal_text));
        // The refresh PendingIntent must state its mutability: the AND is nonzero when either
        // FLAG_IMMUTABLE or FLAG_MUTABLE is among its flags.
        assertNotEquals(0, shadowOf(refreshAlarm()).getFlags() & (PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_MUTABLE));
        widget().findViewById(R.id.widget_layout).performClick();
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        // A tap on the widget opens the main screen with the habit's template name, so the app can
        // show that habit.
        assertEquals("steps_per_day", open.getStringExtra("com.torbetec.android.basis.intent.habit_template_name"));

        // Deleting the widget through its provider must drop its stored habit name and cancel the
        // daily refresh alarm.
        shadowOf(widgets).getAppWidgetProviderFor(widgetId).onDeleted(app, new int[] { widgetId });
        assertNull(HabitAppWidgetConfigure.getPrefName(app, widgetId));
        assertNull(refreshAlarm());

        // With no refresh token and a reset client, the configure screen opens on a dialog whose
        // positive button reaches the login screen within a second.
        BasisApp.INSTANCE.session.clearRefreshToken();
        BasisApp.INSTANCE.webClient.reset();
        HabitAppWidgetConfigure configure = configure();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(LoginActivity.class.getName(), AppHarness.waitForNextActivity(configure, 1000).getComponent().getClassName());
    }

    private String openedHabit() {
        widget().findViewById(R.id.widget_layout).performClick();
        return shadowOf(app).getNextStartedActivity().getStringExtra("com.torbetec.android.basis.intent.habit_template_name");
    }

    @Test
    public void aPausedHabitsWidgetOpensItsHabitAndAFailedUpdateKeepsTheWidgetsLook() throws Exception {
        WebHabit calories = BasisApp.INSTANCE.webClient.getSession(0, null).addHabit("burn_more_calories", WebHabitScore.factory(2500));
        choose(0);
        // widgetId now names the second widget, so choose(1) binds the calories habit to it and
        // the checks below read that widget.
        widgetId = shadowOf(widgets).createWidget(HabitAppWidgetProvider.class, R.layout.habit_appwidget_layout);
        choose(1);
        BasisApp.INSTANCE.webClient.getSession(0, null).setHabitPaused(calories.id, true);

        // The daily update draws the steps widget first, then the paused one.
        broadcast("com.torbetec.action.APPWIDGET_UPDATE");
        // Waits up to 5 s for the paused text, then asserts it so that a timeout fails on this
        // line.
        AppHarness.waitFor(() -> "Paused".equals(text(R.id.today_score)), 5000);
        assertEquals("Paused", text(R.id.today_score));
        assertEquals("burn_more_calories", openedHabit());

        // No connection: the widget, rebuilt by the home screen, still shows its habit and opens it.
        BasisApp.INSTANCE.session.setServerDomain("http://127.0.0.1:1");
        BasisApp.INSTANCE.webClient.reset();
        broadcast("com.torbetec.action.APPWIDGET_UPDATE");
        AppHarness.waitFor(() -> false, 1000);
        // Rebuilding from the views last pushed shows that the failed update left the content
        // visible and its tap target on the paused habit.
        shadowOf(widgets).reconstructWidgetViewAsIfPhoneWasRotated(widgetId);
        assertEquals(View.VISIBLE, widget().findViewById(R.id.widget_content_layout).getVisibility());
        assertEquals("burn_more_calories", openedHabit());
    }

    @Test
    public void bootAndUpdateStartSyncWhenLoggedInAndRefreshTheWidget() throws Exception {
        choose();
        // Drops service starts from earlier steps, so the null check below sees only what the
        // package-replaced broadcast started.
        shadowOf(app).clearStartedServices();
        BasisApp.INSTANCE.session.clearRefreshToken();
        // Without a refresh token this broadcast starts no sync and the widget switches to its
        // logged-out layout, whose tap opens the login screen.
        broadcast(Intent.ACTION_MY_PACKAGE_REPLACED);
        assertNull(shadowOf(app).getNextStartedService());
        assertNotNull(widget().findViewById(R.id.widget_logged_out_layout));
        widget().performClick();
        assertEquals(LoginActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        harness.logInAndPair();
        // Once logged in again, boot starts SyncService and the widget is redrawn with its habit
        // within 5 s.
        broadcast(Intent.ACTION_BOOT_COMPLETED);
        assertEquals(SyncService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        AppHarness.waitFor(() -> widget().findViewById(R.id.habit_title) != null, 5000);
        assertEquals("Steps Per Day", text(R.id.habit_title));

        // commit() writes at once, so the next boot broadcast sees the setting off and starts no
        // service.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("start_service_at_boot", false).commit();
        broadcast(Intent.ACTION_BOOT_COMPLETED);
        assertNull(shadowOf(app).getNextStartedService());
    }
}
