/*
 * Opens the settings screen for a logged-in, paired user and checks that profile choices reach the
 * server, that a chosen sync frequency reaches the watch at the next sync and sets the wakeup
 * alarm, and that log out is refused while a sync runs. click() is shared with
 * DeveloperSettingsTest: it taps a preference by key the way the list would.
 */
package com.torbetec.android.basis.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.widget.ListAdapter;

import com.torbetec.android.basis.AppHarness;
import com.torbetec.android.basis.BasisApp;
import com.torbetec.android.basis.LoginActivity;
import com.torbetec.android.basis.R;
import com.torbetec.android.basis.SettingsActivity;
import com.torbetec.android.basis.bluetooth.SyncSchedule;
import com.torbetec.android.basis.web.data.WebUserInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The settings screen against the stand-ins: the profile, the sync frequency and the log out.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private AppHarness harness;
    private SettingsActivity settings;

    @Before
    public void setUp() throws Exception {
        harness = new AppHarness();
        harness.logInAndPair();
        // The login leaves the user info in the cache, where the screen reads it.
        BasisApp.INSTANCE.webClient.getSession(0, null).getUserInfo();
        settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        harness.stop();
    }

    /** Taps the preference with the key, as the list does. */
    static void click(PreferenceActivity activity, String key) {
        // Walks the root adapter, which can hold rows that are not preferences, and clicks each
        // position whose key matches; with no match nothing is clicked.
        ListAdapter list = activity.getPreferenceScreen().getRootAdapter();
        for (int i = 0; i < list.getCount(); i++) {
            if (list.getItem(i) instanceof Preference && key.equals(((Preference) list.getItem(i)).getKey())) {
                activity.getPreferenceScreen().onItemClick(null, null, i, 0);
            }
        }
    }

    private static WebUserInfo serverUserInfo() {
        try {
            // Session 2 reads from the server rather than the cache; any failure gives null.
            return BasisApp.INSTANCE.webClient.getSession(2, null).getUserInfo();
        } catch (Exception e) {
            return null;
        }
    }

    @Test
    public void aProfileChangeReachesTheServer() {
        ((ListPreference) settings.findPreference("web_user_gender")).setValue("F");
        ((ListPreference) settings.findPreference("web_user_units")).setValue("metric");
        // Both choices must show on the server within 5 s.
        assertTrue(AppHarness.waitFor(() -> serverUserInfo().anatomy.gender.equals("F")
                && serverUserInfo().settings.units.equals("metric"), 5000));
    }

    @Test
    public void theSyncFrequencyReachesTheWatchAtTheNextSyncAndReschedules() {
        ((ListPreference) settings.findPreference("sync_frequency_desired")).setValue("60");
        harness.bluetooth.connect();
        assertTrue(AppHarness.waitFor(() -> harness.syncService.resultList.getCount() == 1, 60000));

        assertEquals(60, harness.watch.syncFrequency);
        SyncSchedule agreed = BasisApp.INSTANCE.session.getAgreedSync();
        assertEquals(60, agreed.getFrequency());
        AlarmManager alarms = (AlarmManager) settings.getSystemService(Context.ALARM_SERVICE);
        // The alarm fires getSyncWakeupEarly seconds before the agreed next sync, in milliseconds:
        // an early value of 30 would put it 30000 ms ahead.
        long wakeup = agreed.getNextSyncDate().getTime() - BasisApp.INSTANCE.session.getSyncWakeupEarly() * 1000L;
        assertEquals(wakeup, shadowOf(alarms).peekNextScheduledAlarm().getTriggerAtMs());
    }

    @Test
    public void logOutIsRefusedWhileASyncRunsThenLeavesNoLoginAndShowsTheLoginScreen() throws Exception {
        harness.bluetooth.connect();
        // Waits until a sync is running, so the log out below meets it.
        assertTrue(AppHarness.waitFor(() -> harness.syncService.isSyncing(), 5000));
        click(settings, "logout");
        // The refusal shows the can't-logout message and keeps the credentials.
        assertEquals(settings.getString(R.string.settings_dialog_cantlogout_message),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertTrue(BasisApp.INSTANCE.session.hasLoginCredentials());

        // After the sync ends, within 60 s, log out is allowed; the 200 ms wait lets its work
        // finish.
        assertTrue(AppHarness.waitFor(() -> !harness.syncService.isSyncing(), 60000));
        click(settings, "logout");
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHarness.waitFor(() -> false, 200);

        assertFalse(BasisApp.INSTANCE.session.hasLoginCredentials());
        assertFalse(BasisApp.INSTANCE.webClient.hasValidToken());
        assertEquals(LoginActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
        boolean widgetTold = false;
        // Scans every broadcast sent; the |= keeps the result true once any of them is the
        // logged-out action.
        for (Intent sent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            widgetTold |= "com.torbetec.action.APPWIDGET_USER_LOGGED_OUT".equals(sent.getAction());
        }
        assertTrue(widgetTold);
    }
}
