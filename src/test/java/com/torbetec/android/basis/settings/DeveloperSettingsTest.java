/*
 * Reaches the developer settings by logging in with the fixed credentials logIn is given, builds
 * that screen from the intent the login starts, and follows its entries to the screens they open.
 * openDeveloperSettings keeps the controller in developer, which open() and the pause calls need,
 * so it runs first in each test that uses them. The tests check that a server address change drops
 * the login and pairing, that the serial debugger and sync history show the watch's traffic, and
 * that the fake web data fills the dashboard while the server is stopped.
 */
package com.torbetec.android.basis.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.torbetec.android.basis.AppHarness;
import com.torbetec.android.basis.BasisApp;
import com.torbetec.android.basis.DebugSerialActivity;
import com.torbetec.android.basis.DeveloperSettingsActivity;
import com.torbetec.android.basis.LoginActivity;
import com.torbetec.android.basis.MainActivity;
import com.torbetec.android.basis.R;
import com.torbetec.android.basis.SetupDeviceActivity;
import com.torbetec.android.basis.SyncHistoryActivity;
import com.torbetec.stubs.server.WebServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The developer settings, opened from the login form, and the screens they lead to, against the
 * stand-ins.
 */
@RunWith(RobolectricTestRunner.class)
public class DeveloperSettingsTest {
    private AppHarness harness;
    /**
     * Null until openDeveloperSettings runs; open() and the pause calls read it.
     */
    private ActivityController<DeveloperSettingsActivity> developer;

    @Before
    public void setUp() throws Exception {
        harness = new AppHarness();
    }

    @After
    public void tearDown() {
        harness.stop();
    }

    /**
     * Fills both fields and calls the login handler directly rather than through a button, then
     * returns the activity so callers can read what it started.
     */
    private static LoginActivity logIn(String email, String password) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.login_email_edit)).setText(email);
        ((EditText) login.findViewById(R.id.login_password_edit)).setText(password);
        login.login(null);
        return login;
    }

    private DeveloperSettingsActivity openDeveloperSettings() {
        // For these credentials the login starts another activity at once, and that intent builds
        // the developer settings screen.
        Intent intent = shadowOf(logIn("jersey", "shore")).getNextStartedActivity();
        developer = Robolectric.buildActivity(DeveloperSettingsActivity.class, intent).setup();
        return developer.get();
    }

    /** Opens the screen that the developer settings' entry starts. */
    private <T extends Activity> T open(Class<T> type, String key) {
        // Taps the entry by key through the preference list, the same way SettingsTest does.
        SettingsTest.click(developer.get(), key);
        Intent intent = shadowOf(developer.get()).getNextStartedActivity();
        // Asserts the started class before building it, so an entry that opens the wrong screen
        // fails here.
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    @Test
    public void anEnvironmentChangePointsTheClientAtAnotherServer() throws Exception {
        harness.logInAndPair();
        // A second server with its own account; start(0) puts it on a free port, which getPort()
        // then reports.
        WebServer other = new WebServer("bob@example.com:pw");
        other.start(0);
        try {
            ((EditTextPreference) openDeveloperSettings().findPreference("server_domain")).setText("http://127.0.0.1:" + other.getPort());
            // After the screen pauses, the stored login and the pairing are both gone, so a new
            // login is needed.
            developer.pause();
            assertFalse(BasisApp.INSTANCE.session.hasLoginCredentials());
            assertFalse(BasisApp.INSTANCE.session.hasPairedDevice());

            LoginActivity login = logIn("bob@example.com", "pw");
            // The new account has no watch paired, so the login leads to device setup within 10 s.
            Intent next = AppHarness.waitForNextActivity(login, 10000);
            assertEquals(SetupDeviceActivity.class.getName(), next.getComponent().getClassName());
            // The client's session now reports the second server's account.
            assertEquals("bob@example.com", BasisApp.INSTANCE.webClient.getSession(8, null).getUserInfo().email);
        } finally {
            // Stops the second server even when an assertion fails, so its port is freed.
            other.stop();
        }
    }

    /**
     * Counts the rows whose text starts with the prefix; an empty list gives 0.
     */
    private static int rows(ListView list, String prefix) {
        int count = 0;
        for (int i = 0; i < list.getCount(); i++) {
            count += list.getItemAtPosition(i).toString().startsWith(prefix) ? 1 : 0;
        }
        return count;
    }

    @Test
    public void theSerialDebuggerSendsACommandAndShowsTheReplyAndTheRawBytes() {
        harness.bluetooth.connect();
        openDeveloperSettings();
        DebugSerialActivity debug = open(DebugSerialActivity.class, "device_serial_debugger");
        ListView log = (ListView) debug.findViewById(R.id.debug_serial_log_messages);
        ListView raw = (ListView) debug.findViewById(R.id.debug_serial_raw_messages);
        Spinner commands = (Spinner) debug.findViewById(R.id.debug_serial_command_spinner);

        // Spinner entry 1 sends the command whose reply the log shows as the battery level; the
        // raw list must hold one command row and at least one device row.
        commands.setSelection(1);
        debug.findViewById(R.id.debug_serial_button_send).performClick();
        assertTrue(AppHarness.waitFor(() -> rows(log, "Battery Level: 100%") == 1, 10000));
        assertTrue(rows(raw, "Command:  AA") == 1 && rows(raw, "Device:  AA") > 0);
        // the desired schedule's first sync is picked when it is written
        commands.setSelection(9);
        debug.findViewById(R.id.debug_serial_button_send).performClick();
        assertTrue(AppHarness.waitFor(() -> rows(log, "Updated the sync schedule on the watch") == 1, 10000));
        assertEquals(30, harness.watch.syncFrequency);

        CheckBox pause = (CheckBox) debug.findViewById(R.id.debug_serial_pause);
        pause.performClick();
        // While paused the raw list must not grow: its count is the same after 1.5 s.
        int shown = raw.getCount();
        AppHarness.waitFor(() -> false, 1500);
        assertEquals(shown, raw.getCount());
        pause.performClick();
        // Unpausing empties the raw list, so it shows no rows right after.
        assertEquals(0, raw.getCount());
    }

    @Test
    public void theSyncHistoryListsASyncAndClears() throws Exception {
        harness.logInAndPair();
        // With no processing delay on the server the first sync can finish, which the next line
        // waits up to 60 s for.
        harness.server.setProcessingMillis(0);
        harness.bluetooth.connect();
        assertTrue(AppHarness.waitFor(() -> harness.syncService.resultList.getCount() == 1, 60000));
        openDeveloperSettings();
        SyncHistoryActivity history = open(SyncHistoryActivity.class, "device_sync_history");
        ListView list = (ListView) history.findViewById(R.id.sync_history_list);
        TextView summary = (TextView) history.findViewById(R.id.sync_history_summary);
        assertEquals(1, list.getCount());
        // One successful sync of one run gives the 100% in the summary.
        assertEquals("Sync has completed successfully 1 out of 1 times (100% success).", summary.getText().toString());
        TextView battery = (TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.sync_history_item_battery);
        assertEquals("battery 100%", battery.getText().toString());

        // The clear menu item empties the list and puts the summary back to its never-run text.
        assertTrue(shadowOf(history).clickMenuItem(R.id.sync_history_option_clear));
        assertEquals(0, list.getCount());
        assertEquals("Sync has not run since the last time history was reset.", summary.getText().toString());
    }

    @Test
    public void theFakeWebDataServesTheDashboardWithNoServer() {
        ((CheckBoxPreference) openDeveloperSettings().findPreference("web_fake_data")).setChecked(true);
        developer.pause();
        harness.server.stop();

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        LinearLayout habits = (LinearLayout) main.findViewById(R.id.dashboard_habit_scroll_layout);
        // Up to 10 s for one habit row; the user name and today's score are the values the fake
        // data supplies.
        assertTrue(AppHarness.waitFor(() -> habits.getChildCount() == 1, 10000));
        assertEquals("ann", ((TextView) main.findViewById(R.id.user_name_textview)).getText().toString());
        assertEquals("15679", ((TextView) habits.findViewById(R.id.dashboard_today_score)).getText().toString());
    }
}
