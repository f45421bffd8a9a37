package com.torbetec.android.basis.settings;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.preference.Preference;

import com.torbetec.android.basis.*;
import com.torbetec.android.basis.web.data.WebUserInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ExploreTest {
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

    @Test
    public void settings() throws Exception {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(settings);
        System.out.println("GENDER " + prefs.getString("web_user_gender", "?") + " h " + prefs.getAll());
        prefs.edit().putString("web_user_gender", "F").commit();
        AppHarness.waitFor(() -> false, 2000);
        WebUserInfo info = BasisApp.INSTANCE.webClient.getSession(2, null).getUserInfo();
        System.out.println("SERVER GENDER " + info.anatomy.gender + " " + info.anatomy.height + " " + info.settings.units);
        Preference version = settings.findPreference("version_number");
        for (int i = 0; i < 7; i++) settings.getPreferenceScreen().onItemClick(null, null, indexOf(settings, "version_number"), 0);
        AppHarness.waitFor(() -> false, 200);
        System.out.println("DIALOG " + (ShadowAlertDialog.getLatestAlertDialog() != null ? shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage() : null));
        settings.getPreferenceScreen().onItemClick(null, null, indexOf(settings, "support_email_log_files"), 0);
        System.out.println("EMAIL " + shadowOf(settings).getNextStartedActivity());
        settings.getPreferenceScreen().onItemClick(null, null, indexOf(settings, "logout"), 0);
        AppHarness.waitFor(() -> false, 500);
        System.out.println("LOGOUT " + shadowOf(settings).getNextStartedActivity() + " creds " + BasisApp.INSTANCE.session.hasLoginCredentials());
    }

    static int indexOf(SettingsActivity a, String key) {
        android.widget.ListAdapter ad = a.getPreferenceScreen().getRootAdapter();
        for (int i = 0; i < ad.getCount(); i++) {
            Object o = ad.getItem(i);
            if (o instanceof Preference && key.equals(((Preference) o).getKey())) return i;
        }
        return -1;
    }
}
