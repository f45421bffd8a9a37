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
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.torbetec.android.basis.AppHarness;
import com.torbetec.android.basis.BasisApp;
import com.torbetec.android.basis.LoginActivity;
import com.torbetec.android.basis.MainActivity;
import com.torbetec.android.basis.R;
import com.torbetec.android.basis.SyncService;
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
    private int widgetId;

    @Before
    public void setUp() throws Exception {
        harness = new AppHarness();
        harness.logInAndPair();
        BasisApp.INSTANCE.webClient.getSession(0, null).addHabit("steps_per_day", WebHabitScore.factory(8000));
        widgetId = shadowOf(widgets).createWidget(HabitAppWidgetProvider.class, R.layout.habit_appwidget_layout);
    }

    @After
    public void tearDown() {
        harness.stop();
    }

    private HabitAppWidgetConfigure configure() {
        Intent intent = new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        return Robolectric.buildActivity(HabitAppWidgetConfigure.class, intent).setup().get();
    }

    private View widget() {
        return shadowOf(widgets).getViewFor(widgetId);
    }

    private String text(int id) {
        return ((TextView) widget().findViewById(id)).getText().toString();
    }

    private static boolean assertValid(PendingIntent pending) {
        assertNotEquals(0, shadowOf(pending).getFlags() & (PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_MUTABLE));
        return true;
    }

    @Test
    public void aChosenHabitIsDrawnAndTheLoggedOutLookAsksForALogin() {
        HabitAppWidgetConfigure configure = configure();
        ListView list = configure.getListView();
        AppHarness.waitFor(() -> list.getAdapter() != null, 5000);
        shadowOf(list).performItemClick(0);
        assertEquals(Activity.RESULT_OK, shadowOf(configure).getResultCode());
        assertEquals("Steps Per Day", text(R.id.habit_title));
        assertEquals("8000 steps a day", text(R.id.habit_goal_text));
        AlarmManager alarms = (AlarmManager) app.getSystemService(Application.ALARM_SERVICE);
        assertEquals(1, shadowOf(alarms).getScheduledAlarms().stream().map(a -> a.operation).filter(o -> assertValid(o)
                && "com.torbetec.action.APPWIDGET_UPDATE".equals(shadowOf(o).getSavedIntent().getAction())).count());

        widget().findViewById(R.id.widget_layout).performClick();
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("steps_per_day", open.getStringExtra("com.torbetec.android.basis.intent.habit_template_name"));

        BasisApp.INSTANCE.session.clearRefreshToken();
        BasisApp.INSTANCE.webClient.reset();
        app.sendBroadcast(new Intent(app, HabitAppWidgetProvider.class).setAction("com.torbetec.action.APPWIDGET_USER_LOGGED_OUT"));
        AppHarness.waitFor(() -> false, 100);
        assertNotNull(widget().findViewById(R.id.widget_logged_out_layout));
        widget().performClick();
        assertEquals(LoginActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        configure = configure();
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(LoginActivity.class.getName(), shadowOf(configure).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void bootStartsTheSyncServiceAndRedrawsTheWidget() {
        HabitAppWidgetConfigure configure = configure();
        AppHarness.waitFor(() -> configure.getListView().getAdapter() != null, 5000);
        shadowOf(configure.getListView()).performItemClick(0);
        app.sendBroadcast(new Intent(app, HabitAppWidgetProvider.class).setAction("com.torbetec.action.APPWIDGET_USER_LOGGED_OUT"));
        AppHarness.waitFor(() -> false, 100);

        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        AppHarness.waitFor(() -> widget().findViewById(R.id.habit_title) != null, 5000);
        assertEquals(SyncService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertEquals("Steps Per Day", text(R.id.habit_title));

        // With sync at boot off, or after an update, the same rule holds.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("start_service_at_boot", false).commit();
        app.sendBroadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));
        AppHarness.waitFor(() -> false, 100);
        assertNull(shadowOf(app).getNextStartedService());
    }
}
