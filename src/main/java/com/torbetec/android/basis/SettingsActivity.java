/*
 * Mirrors the server-side user profile into the default SharedPreferences so the settings XML
 * shows it, and pushes edits back. onCreate fetches the profile, converts inches to centimetres
 * and pounds to kilograms, writes the preferences and only then loads the settings XML.
 * PreferenceChangeListener is registered in onResume and unregistered in onPause, so only changes
 * made while the screen is visible reach it; it converts values back, mutates userInfo and uploads
 * it. The refresh menu item doubles as a progress spinner for both RefreshTask and
 * SaveUserInfoTask, and a successful refresh restarts the activity so onCreate reloads everything.
 */
package com.torbetec.android.basis;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.torbetec.android.basis.bluetooth.SyncSchedule;
import com.torbetec.android.basis.preference.HeightPreference;
import com.torbetec.android.basis.preference.WeightPreference;
import com.torbetec.android.basis.util.LogExporter;
import com.torbetec.android.basis.util.MixPanelUtil;
import com.torbetec.android.basis.util.SessionUtil;
import com.torbetec.android.basis.web.data.WebUserInfo;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Settings screen whose gender, units, height and weight are copied from the web user info.
 * Edits are uploaded with SaveUserInfoTask. If the fetch in onCreate failed, userInfo stays null
 * and edits only show an error toast.
 */
public class SettingsActivity extends PreferenceActivity {
    /**
     * Single mutable profile shared by the listener and the upload tasks; each edit changes fields
     * in place and uploads this same instance, so every upload carries all earlier edits too.
     */
    private WebUserInfo userInfo;

    /**
     * Assigned in onCreateOptionsMenu, so it is null until the menu exists; every use checks for
     * null first.
     */
    protected MenuItem refreshItem;

    /**
     * Kept in a field so onPause can unregister exactly the instance that onResume registered.
     */
    private SharedPreferences.OnSharedPreferenceChangeListener preferenceListener = new PreferenceChangeListener();

    private void showToast(String message) {
        Toast toast = Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT);
        toast.show();
    }

    /**
     * Uses the height in centimetres that is in the SharedPreferences to update the web data.
     * @return The new web height as text, or an empty string if the height was too small.
     */
    private String updateWebHeight(SharedPreferences settings) {
        // Stays empty when the height is rejected, so the analytics event then records an empty
        // string.
        String fieldValue = "";
        // The preference holds centimetres; values under 30 are ignored and nothing is uploaded.
        float height = HeightPreference.getHeight(settings, "web_user_height");
        if (height >= 30.0) {
            // Inverse of the conversion in onCreate: for example, 180 cm / 2.54 gives about 70.87
            // inches, which is stored and uploaded.
            userInfo.anatomy.height = height / 2.54f;
            fieldValue = String.valueOf(userInfo.anatomy.height);

            // Upload the new data to the server.
            new SaveUserInfoTask().execute(userInfo);
        }

        return fieldValue;
    }

    /**
     * Uses the weight in kilograms that is in the SharedPreferences to update the web data.
     * @return The new web weight as text, or an empty string if the weight was too small.
     */
    private String updateWebWeight(SharedPreferences settings) {
        // Stays empty when the weight is rejected; the caller logs it as is.
        String fieldValue = "";
        float weight = WeightPreference.getWeight(settings, "web_user_weight");
        if (weight >= 5.0) {
            // Kilograms to pounds, so 70 kg becomes about 154.32 lb; weights under 5 kg are
            // ignored and nothing is uploaded.
            userInfo.anatomy.weight = weight * 2.20462f;
            fieldValue = String.valueOf(userInfo.anatomy.weight);

            // Upload the new data to the server.
            new SaveUserInfoTask().execute(userInfo);
        }

        return fieldValue;
    }

    /**
     * Responds to changes to the shared preferences. Will update the web data if a web field has
     * been changed.
     */
    private class PreferenceChangeListener implements SharedPreferences.OnSharedPreferenceChangeListener {

        @Override
        public void onSharedPreferenceChanged(SharedPreferences preferences, String key) {

            // Logs Calibration data
            if (key.equals("web_user_gender") || key.equals("web_user_height") || key.equals("web_user_weight") || key.equals("web_user_units")) {
                // Null when the fetch in onCreate failed; the local preference keeps the new value
                // but the server is not updated.
                if (userInfo == null) {
                    showToast(getResources().getString(R.string.settings_connect_error));
                } else {
                    String fieldValue = "";
                    if (key.equals("web_user_gender")) {
                        fieldValue = preferences.getString(key, "");
                        // An empty gender is not written to the profile and not uploaded, but it
                        // is still logged below.
                        if (!fieldValue.equals("")) {
                            userInfo.anatomy.gender = fieldValue;

                            // Upload the new data to the server.
                            new SaveUserInfoTask().execute(userInfo);
                        }
                    } else if (key.equals("web_user_height")) {
                        fieldValue = updateWebHeight(preferences);
                    } else if (key.equals("web_user_weight")) {
                        fieldValue = updateWebWeight(preferences);
                    } else if (key.equals("web_user_units")) {
                        // Units are uploaded without any check, even when empty. HeightPreference
                        // and WeightPreference useImperial are set only in onCreate, so a unit
                        // change here reaches them only when the activity is recreated.
                        fieldValue = preferences.getString(key, "");
                        userInfo.settings.units = fieldValue;

                        // Upload the new data to the server.
                        new SaveUserInfoTask().execute(userInfo);
                    }

                    // The logged value is the converted inch or pound text for height and weight,
                    // the raw string for gender and units, or empty when rejected.
                    JSONObject data = new JSONObject();
                    try {
                        data.put(key, fieldValue);
                    } catch (JSONException e) {

                    }

                    BasisApp.INSTANCE.analytics.track("SetCalibrationCommit", data);
                }
            }

            // Show the automatic sync dialog when the desired sync schedule changes
            if (key.equals("sync_frequency_desired")) {
                // The warning appears only when the previously agreed schedule was not "never" and
                // the new desired one is, which means the user has just turned automatic syncing
                // off.
                SyncSchedule schedule = BasisApp.INSTANCE.session.getDesiredSync();
                if (!BasisApp.INSTANCE.session.getAgreedSync().isNever() && schedule.isNever()) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(SettingsActivity.this);
                    builder.setTitle(R.string.settings_dialog_automatic_sync_title)
                            .setMessage(R.string.settings_dialog_automatic_sync_message);
                    AlertDialog dialog = builder.create();
                    dialog.setCanceledOnTouchOutside(true);
                    dialog.show();
                }
            }

            // Separate chain from the block above: sync_frequency_desired can both show the dialog
            // and be tracked here.
            if (key.equals("notify_device")) {
                JSONObject data = new JSONObject();
                try {
                    data.put(key, BasisApp.INSTANCE.session.isNotifyDevice());
                } catch (JSONException e) {

                }

                BasisApp.INSTANCE.analytics.track("SetNotificationsChange", data);
            } else if (key.equals("notify_habits")) {
                JSONObject data = new JSONObject();
                try {
                    data.put(key, BasisApp.INSTANCE.session.isNotifyHabits());
                } catch (JSONException e) {

                }

                BasisApp.INSTANCE.analytics.track("SetNotificationsChange", data);
            } else if (key.equals("sync_frequency_desired")) {
                JSONObject data = new JSONObject();
                try {
                    data.put(key, BasisApp.INSTANCE.session.getDesiredSync());
                } catch (JSONException e) {

                }
                BasisApp.INSTANCE.analytics.track("SetSyncScheduleChange", data);
            }
        }
    }

    /**
     * Fetches the user information from the server asynchronously and reopens this page
     */
    private class RefreshTask extends AsyncTask<Void, Void, WebUserInfo> {
        @Override
        protected WebUserInfo doInBackground(Void... params) {
            // Every exception is swallowed; a null result is the only failure signal and leads to
            // the toast in onPostExecute.
            WebUserInfo userInfo = null;
            try {
                userInfo = BasisApp.INSTANCE.webClient.getSession(0, null).getUserInfo();
            } catch (Exception e) {
            }
            return userInfo;
        }

        @Override
        protected void onPostExecute(WebUserInfo userInfo) {
            // Clears the spinner set in onOptionsItemSelected, whether the fetch succeeded or not.
            if (refreshItem != null) {
                refreshItem.setActionView(null);
            }
            if ( userInfo == null) {
                showToast(getResources().getString(R.string.settings_connect_error));
            } else {
                // Finishing and starting a new instance makes onCreate fetch the profile again and
                // rewrite the preferences, instead of patching this screen in place.
                finish();
                Intent intent = new Intent(SettingsActivity.this, SettingsActivity.class);
                SettingsActivity.this.startActivity(intent);
            }
        }

        @Override
        protected void onPreExecute() {

        }

    }

    /**
     * Uploads the modified user information asynchronously
     */
    private class SaveUserInfoTask extends AsyncTask<WebUserInfo, Void, WebUserInfo> {
        @Override
        protected WebUserInfo doInBackground(WebUserInfo... params) {
            // Returns the argument only after updateUserInfo completes; any failure yields null
            // and shows the error toast.
            WebUserInfo userInfo = null;
            try {
                BasisApp.INSTANCE.webClient.getSession(0, null).updateUserInfo(params[0]);
                JSONObject data = MixPanelUtil.buildMixpanelProperties(params[0]);
                BasisApp.INSTANCE.analytics.registerSuperProperties(data);
                userInfo = params[0];
            } catch (Exception e) {
            }
            return userInfo;
        }

        @Override
        protected void onPostExecute(WebUserInfo user) {
            // Any save that finishes clears the spinner, even if another save is still running.
            if (refreshItem != null) {
                refreshItem.setActionView(null);
            }
            if (user == null) {
                showToast(getResources().getString(R.string.settings_connect_error));
            }
        }

        @Override
        protected void onPreExecute() {
            if (refreshItem != null) {
                refreshItem.setActionView(R.layout.actionbar_progress);
            }
        }
    }

    /**
     * Counts taps on the version row; the seventh tap opens the diagnostics dialog and resets the
     * count, so it opens again after seven more taps.
     */
    private int versionTapCount = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // On failure userInfo stays null, the preference prefill is skipped and later web-field
        // edits only show a toast.
        try {
            userInfo = BasisApp.INSTANCE.webClient.getSession(8, null).getUserInfo();
        } catch (Exception e) {
            showToast(getResources().getString(R.string.settings_connect_error));
        }

        if (userInfo != null) {
            // These flags are static, so they are shared by every HeightPreference and
            // WeightPreference instance.
            HeightPreference.useImperial = userInfo.settings.units.equals("imperial");
            WeightPreference.useImperial = userInfo.settings.units.equals("imperial");

            // The listener is not yet registered because that happens in onResume, so these writes
            // do not start any uploads.
            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
            SharedPreferences.Editor editor = settings.edit();

            // Pre populate the gender, units, height and weight fields on this page with values
            // from the web data.
            editor.putString("web_user_gender", userInfo.anatomy.gender);
            editor.putString("web_user_units", userInfo.settings.units);
            // Inches to whole centimetres: 70 in × 2.54 = 177.8, which rounds to 178;
            // updateWebHeight reverses this.
            HeightPreference.putHeight(editor, "web_user_height", Math.round(userInfo.anatomy.height * 2.54f));
            // Pounds to kilograms without rounding, so 154 lb becomes about 69.85 kg.
            WeightPreference.putWeight(editor, "web_user_weight", userInfo.anatomy.weight / 2.20462f);
            // Committed before addPreferencesFromResource, so the preferences built from the XML
            // show the server values.
            editor.commit();
        }

        try {
            // A failure here is only logged and setup continues.
            this.addPreferencesFromResource(R.xml.settings);
        } catch (Exception e) {
            Logger.error("SettingsActivity", "Failed to load preferences from XML " + e);
        }

        // Setup the ActionBar
        ActionBar actionBar = getActionBar();
        // Inflated with no parent and shown as the action bar's custom view, which carries the
        // screen title.
        View customNav = LayoutInflater.from(this).inflate(R.layout.actionbar_layout, null);
        TextView title = (TextView) customNav.findViewById(R.id.action_bar_title);
        title.setText(getResources().getString(R.string.settings));
        actionBar.setCustomView(customNav);
        actionBar.setDisplayHomeAsUpEnabled(true);
        Drawable drawable = getResources().getDrawable(R.drawable.actionbar_back_heart_icon);
        actionBar.setIcon(drawable);

        findPreference("support_email_log_files").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                LogExporter.exportLogs(SettingsActivity.this);
                return true;
            }
        });

        Preference versionPref = findPreference("version_number");
        versionPref.setSummary(BasisApp.INSTANCE.getVersionName());
        versionPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                versionTapCount++;
                // Exactly the seventh tap triggers the dialog; the counter is then reset to 0.
                if (versionTapCount == 7) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(SettingsActivity.this);
                    builder.setTitle(getResources().getString(R.string.dialog_app_settings_title));
                    StringBuilder message = new StringBuilder();
                    message.append("\nAndroid OS version: ").append(Build.VERSION.RELEASE)
                           .append("\n\nPhone model: ").append(Build.MANUFACTURER).append(" ").append(Build.MODEL)
                           .append("\n\nServer domain: ").append(BasisApp.INSTANCE.session.getServerDomain())
                           .append("\n\nServer version: ");
                    String serverVer = BasisApp.INSTANCE.session.getServerVersion();
                    // An empty stored server version is shown as "Offline".
                    message.append(serverVer.equals("") ? "Offline" : serverVer).append("\n");
                    builder.setMessage(message.toString());
                    builder.setPositiveButton(getResources().getString(android.R.string.ok),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });
                    AlertDialog dialog = builder.create();
                    dialog.setCanceledOnTouchOutside(true);
                    dialog.show();
                    versionTapCount = 0;
                }
                return true;
            }
        });

        Preference logout = findPreference("logout");
        logout.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // Logout is refused while SyncService reports an active sync; in every case the
                // LogLogout event is still tracked.
                if (SyncService.getInstance() != null && SyncService.getInstance().isSyncing()) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(SettingsActivity.this);
                    builder.setTitle(R.string.settings_dialog_cantlogout_title)
                            .setMessage(R.string.settings_dialog_cantlogout_message);
                    AlertDialog dialog = builder.create();
                    dialog.setCanceledOnTouchOutside(true);
                    dialog.show();
                } else {
                    SessionUtil.confirmLogout(preference.getContext());
                }
                BasisApp.INSTANCE.analytics.track("LogLogout", new JSONObject());
                return true;
            }
        });

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.settings_options, menu);
        // Stored so the tasks and onPause can show or clear the action-bar spinner.
        refreshItem = menu.findItem(R.id.option_refresh);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case R.id.option_refresh:
                handled = true;
                if (refreshItem != null) {
                    // The spinner is cleared later by RefreshTask.onPostExecute or by onPause.
                    refreshItem.setActionView(R.layout.actionbar_progress);
                }

                // invalidate runs before the task starts, so the user-info fetch in RefreshTask
                // runs after it.
                BasisApp.INSTANCE.webClient.invalidate(64);
                RefreshTask task = new RefreshTask();
                task.execute();

                JSONObject data = new JSONObject();
                try {
                    data.put("View", "Settings");
                } catch (JSONException e) {

                }

                BasisApp.INSTANCE.analytics.track("NavRefresh", data);
                break;
            case android.R.id.home:
                handled = true;
                BasisApp.INSTANCE.analytics.track("NavGoHome", new JSONObject());
                // Home just finishes this screen and returns to the one below it.
                finish();
                break;
            default:
                // Other items fall through to the platform handling.
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Remove the action bar progress spinner since this page is no longer in view.
        if (refreshItem != null) {
            // The spinner is removed here because a running task may finish after the screen has
            // left view.
            refreshItem.setActionView(null);
        }

        // Unregistered while paused, so preference writes made elsewhere in the meantime do not
        // trigger uploads.
        PreferenceManager.getDefaultSharedPreferences(this)
                .unregisterOnSharedPreferenceChangeListener(preferenceListener);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Registered here rather than in onCreate, so the prefill writes in onCreate are never
        // treated as user edits.
        PreferenceManager.getDefaultSharedPreferences(this)
                .registerOnSharedPreferenceChangeListener(preferenceListener);
    }

}
