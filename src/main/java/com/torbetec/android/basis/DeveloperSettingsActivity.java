/*
 * Shows the developer preference screen from an XML resource, with two entries that open the sync
 * history and serial debugger screens. onResume snapshots the session's server domain, fake-data
 * flag and RFCOMM channel. onPause compares the session against that snapshot to react to whatever
 * the user changed while the screen was visible. A changed domain or fake-data flag clears user
 * data and reinitialises Mixpanel, and a changed channel notifies the app's mode listener if one
 * is set. Up navigation goes to the login screen rather than the previous one.
 */
package com.torbetec.android.basis;

import android.app.ActionBar;
import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.torbetec.android.basis.util.MixPanelUtil;
import com.torbetec.android.basis.util.SessionUtil;

public class DeveloperSettingsActivity extends PreferenceActivity {

    /**
     * Snapshot filled in onResume and read in onPause; the activity lifecycle always runs onResume
     * before onPause, so these are set before they are compared.
     */
    private String initialServerDomain;
    private boolean initialFakeData;
    private int initialMode;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        addPreferencesFromResource(R.xml.settings_developer);

        ActionBar actionBar = getActionBar();

        // Customize action bar
        LayoutInflater inflator = LayoutInflater.from(this);
        View customNav = inflator.inflate(R.layout.actionbar_layout, null);

        TextView title = (TextView) customNav.findViewById(R.id.action_bar_title);
        title.setText("Developer Settings");
        // The custom view carries the title text, and enabling home-as-up makes the icon deliver
        // android.R.id.home to onOptionsItemSelected.
        actionBar.setCustomView(customNav);
        actionBar.setDisplayHomeAsUpEnabled(true);

        //
        // Set up the sync history and serial debugger activity triggers
        //
        Preference syncHistory = findPreference("device_sync_history");
        syncHistory.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                Intent intent = new Intent(DeveloperSettingsActivity.this, SyncHistoryActivity.class);
                startActivity(intent);
                // Returning true marks the click as handled by this listener.
                return true;
            }
        });

        Preference debugger = findPreference("device_serial_debugger");
        debugger.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                Intent intent = new Intent(DeveloperSettingsActivity.this, DebugSerialActivity.class);
                startActivity(intent);
                return true;
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case android.R.id.home:

            Intent intent = new Intent(this, LoginActivity.class);
            // With CLEAR_TOP, an existing LoginActivity in the task has the activities above it
            // finished, and finish() also closes this screen.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
            return true;
        default:
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        Logger.debug("DeveloperSettings", "User finished editing Developer Settings");

        String serverDomain = BasisApp.INSTANCE.session.getServerDomain();
        // The current domain is the receiver of equals, so getServerDomain must return non-null
        // here; a null snapshot simply counts as a change.
        if (!serverDomain.equals(initialServerDomain)) {
            SessionUtil.clearUserData(this);
            // The domain read before the clear is written back, so the session holds the newly
            // chosen domain afterwards; app state and the Mixpanel token are then reset before
            // Mixpanel is initialised again.
            BasisApp.INSTANCE.session.setServerDomain(serverDomain);

            BasisApp.INSTANCE.resetState();

            BasisApp.INSTANCE.session.setMixpanelToken("");
            MixPanelUtil.initMixpanel();
        }

        boolean fakeData = BasisApp.INSTANCE.session.isWebFakeData();
        // A flip in either direction clears user data and resets the shared web client.
        if (fakeData != initialFakeData) {
            SessionUtil.clearUserData(this);
            BasisApp.INSTANCE.webClient.reset();
            MixPanelUtil.initMixpanel();
        }

        int mode = BasisApp.INSTANCE.session.getDeviceRfcommChannel();
        if (mode != initialMode) {
            // The listener is optional; a changed channel with no listener registered has no
            // effect here.
            if (BasisApp.INSTANCE.modeListener != null) {
                BasisApp.INSTANCE.modeListener.onModeChanged();
            }
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        Logger.debug("DeveloperSettings", "User is accessing Developer Settings");
        initialServerDomain = BasisApp.INSTANCE.session.getServerDomain();
        initialFakeData = BasisApp.INSTANCE.session.isWebFakeData();
        initialMode = BasisApp.INSTANCE.session.getDeviceRfcommChannel();
    }
}
