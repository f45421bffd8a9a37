package com.torbetec.android.basis;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.torbetec.android.basis.gcm.GcmUtil;
import com.torbetec.android.basis.habit_widget.HabitAppWidgetProvider;
import com.torbetec.android.basis.notification.NotificationUtil;
import com.torbetec.android.basis.util.MixPanelUtil;
import com.torbetec.android.basis.web.WebClient2;
import com.torbetec.android.basis.web.data.WebDeviceInfo;
import com.torbetec.android.basis.web.data.WebUserInfo;

import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

import org.apache.http.conn.ConnectTimeoutException;
import org.json.JSONObject;

/**
 * Login screen. Fields are checked locally first, then LoginTask signs in and DestinationTask
 * picks the next screen. Cancelling the progress dialog or pausing the activity cancels both
 * tasks.
 */
public class LoginActivity extends Activity {

    private EditText emailField;
    private EditText passwordField;
    private ProgressDialog progressDialog;

    private LoginTask loginTask;
    private DestinationTask destinationTask;

    private static String defaultEmail = "user@mail.example";

    /**
     * Cancels any pending login tasks.
     */
    private void cancelPendingTasks() {
        // A cancelled task runs onCancelled instead of onPostExecute. Nulling the fields means a
        // later call never touches a finished task.
        if (loginTask != null) {
            loginTask.cancel(true);
            loginTask = null;
        }
        if (destinationTask != null) {
            destinationTask.cancel(true);
            destinationTask = null;
        }
    }

    /**
     * Convenience method for displaying an alert dialog.
     */
    private void showMessage(String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(LoginActivity.this);
        builder.setMessage(message);
        final AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    /**
     * Shows or hides the progress dialog. Cancelling the dialog cancels the pending tasks.
     */
    private void setProgressVisible(boolean visible) {
        if (visible) {
            // The dialog is created once and reused by both tasks, so its cancel listener covers
            // whichever task is running. Outside touches are ignored, but the back key still
            // cancels.
            if (progressDialog == null) {
                progressDialog = new ProgressDialog(LoginActivity.this);
                progressDialog.setMessage(getResources().getString(R.string.login_connecting));
                progressDialog.setIndeterminate(true);
                progressDialog.setCanceledOnTouchOutside(false);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        cancelPendingTasks();
                    }
                });
            }
            progressDialog.show();
        } else {
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
        }
    }

    /**
     * Handles the Login button.
     */
    public void login(View view) {
        Logger.debug("LoginActivity", "User clicked login");

        String email = emailField.getText().toString();
        String password = passwordField.getText().toString();

        // Only the first failing check is reported. The developer pair opens developer settings
        // without contacting the server.
        if (email.equals("jersey") && password.equals("shore")) {
            startActivity(new Intent(this, DeveloperSettingsActivity.class));
        } else if (email.length() == 0) {
            showMessage("Please supply your email address");
            emailField.setText(defaultEmail);
        } else if (!email.contains("@")) {
            showMessage("We need your full email address. It looks like your email address is missing an '@' symbol");
        } else if (!email.contains(".")) {
            showMessage("We need your full email address. It looks like your email address is missing a '.' symbol");
        } else if (password.length() == 0) {
            showMessage("Please supply your password");
        } else {
            // The progress dialog is shown from LoginTask.onPreExecute.
            loginTask = new LoginTask(email, password);
            loginTask.execute();

            BasisApp.INSTANCE.analytics.track("LogLoginWithCred", new JSONObject());
        }
    }

    /**
     * Launches the next activity based on the current state of the app and the web data.
     */
    private class DestinationTask extends AsyncTask<Void, Void, Class<?>> {

        private AlertDialog.Builder dialogBuilder;

        /**
         * Works out which activity should be launched next.
         * @return The class object for the activity that should be launched.
         */
        @Override
        protected Class<?> doInBackground(Void... params) {
            // This runs off the UI thread. It only prepares dialogBuilder; the dialog is created
            // and shown in onPostExecute on the UI thread.
            Class<?> destination;

            // Has the user ever paired a watch with the Android app?
            if (BasisApp.INSTANCE.bluetooth.hasPairedWatch()) {

                // Yes the user has paired a watch with this phone so now check the web data to
                // make sure that the watch the user was using belongs to them and not someone
                // else.
                WebDeviceInfo deviceInfo;
                try {
                    deviceInfo = BasisApp.INSTANCE.webClient.getSession(0, null).getDeviceInfo();
                } catch (Exception e) {
                    // Any failure fetching device info keeps the existing pairing and goes to
                    // MainActivity with a warning, rather than forcing setup.
                    Logger.warn("LoginActivity", "Could not get web device info - unclear whether setup is necessary");
                    dialogBuilder = new AlertDialog.Builder(LoginActivity.this);
                    dialogBuilder.setMessage(R.string.login_warning_no_web_device_info);
                    return MainActivity.class;
                }

                String bluetoothAddress = BasisApp.INSTANCE.bluetooth.getPairedAddress();
                // A null stored address or a null response also counts as a mismatch, and the
                // pairing is forgotten.
                if (bluetoothAddress != null && deviceInfo != null && bluetoothAddress.equals(deviceInfo.device.bluetooth_address)) {
                    // Yes, according to the web server the user does own this watch.
                    destination = MainActivity.class;
                } else {
                    // Previously-paired watch doesn't belong to the user according to the web server
                    // Server doesn't know about it or it belongs to someone else.
                    Logger.warn("LoginActivity", "According to Basis server, the user does not own the watch that is currently paired with the Android app.  Need to re-pair.");
                    dialogBuilder = new AlertDialog.Builder(LoginActivity.this);
                    dialogBuilder.setMessage(R.string.login_warning_wrong_owner);
                    BasisApp.INSTANCE.forgetPairedWatch();
                    destination = SetupDeviceActivity.class;
                }

            } else {

                // No watch has been paired with this app yet.
                destination = SetupDeviceActivity.class;
            }

            return destination;
        }

        /**
         * Launches the activity returned by doInBackground.
         */
        @Override
        protected void onPostExecute(Class<?> destination) {
            setProgressVisible(false);

            final Intent intent = new Intent(LoginActivity.this, destination);
            // If the destination is already in the back stack, the activities above it are
            // removed.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

            // dialogBuilder is non-null only when doInBackground built a warning.
            if (dialogBuilder == null) {
                startActivity(intent);

                // Terminate the login activity so it won't be reactivated when the user presses back
                LoginActivity.this.finish();
            } else {
                // Show a dialog and then launch the desired activity when the dialog is dismissed
                AlertDialog dialog = dialogBuilder.create();
                // Navigation waits for the dialog to close. Cancelling it also dismisses it, so
                // every way out of the dialog leads on.
                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialogInterface) {
                        startActivity(intent);

                        // Terminate the login activity so it won't be reactivated when the user presses back
                        LoginActivity.this.finish();
                    }
                });
                dialog.setCanceledOnTouchOutside(true);
                dialog.show();
            }

            destinationTask = null;
        }

        @Override
        protected void onPreExecute() {
            setProgressVisible(true);
        }

        @Override
        protected void onCancelled() {
            destinationTask = null;
            setProgressVisible(false);
        }

    }

    /**
     * Logs the user in with the email and password and retrieves the user's profile data.
     */
    private class LoginTask extends AsyncTask<Void, Void, WebUserInfo> {

        private String username;
        private String password;
        private String errorMessage;

        /**
         * Stores the user's email and password as temporary fields of this task.
         */
        LoginTask(String username, String password) {
            this.username = username;
            this.password = password;
        }

        /**
         * Logs the user in and extracts the user-profile data.
         * @return The user-profile data, or null if the login failed.
         */
        @Override
        protected WebUserInfo doInBackground(Void... params) {
            // userInfo is assigned before the later steps. If the second getUserInfo, getDeviceInfo or GCM
            // registration throws, the user info is still returned, and onPostExecute proceeds as
            // a success with errorMessage unused. A null return always comes with errorMessage
            // set.
            WebUserInfo userInfo = null;
            try {
                // Credentials are set before getSession so the session uses them.
                BasisApp.INSTANCE.webClient.setCredentials(username, password);

                WebClient2.WebSession session = BasisApp.INSTANCE.webClient.getSession(0, null);

                if (BasisApp.INSTANCE.session.isRefreshRequired()) {
                    BasisApp.INSTANCE.webClient.refreshToken();
                }
                userInfo = session.getUserInfo();

                JSONObject data = MixPanelUtil.buildMixpanelProperties(userInfo);

                BasisApp.INSTANCE.analytics.registerSuperProperties(data);
                BasisApp.INSTANCE.analytics.getPeople().identify(username);

                session.getUserInfo();
                session.getDeviceInfo();
                GcmUtil.register(LoginActivity.this);
            } catch (UnknownHostException e) {
                // The specific network exceptions must precede the general catch; all three map to
                // the connectivity message, and anything else maps to the generic error.
                Logger.error("LoginActivity", "UnknownHostException - Failed to fetch web data " + e);
                errorMessage = getResources().getString(R.string.login_no_connectivity_error);
            } catch (ConnectTimeoutException e) {
                Logger.error("LoginActivity", "ConnectTimeoutException - Failed to connect " + e);
                errorMessage = getResources().getString(R.string.login_no_connectivity_error);
            } catch (SocketTimeoutException e) {
                Logger.error("LoginActivity", "SocketTimeoutException - Failed to connect " + e);
                errorMessage = getResources().getString(R.string.login_no_connectivity_error);
            } catch (Exception e) {
                Logger.error("LoginActivity", "Exception - Failed to fetch web data " + e);
                errorMessage = getResources().getString(R.string.login_error);
            }
            return userInfo;
        }

        /**
         * Runs the next task using the user-profile data.
         * @param user User-profile data.
         */
        @Override
        protected void onPostExecute(WebUserInfo user) {
            if (user != null) {
                Logger.debug("LoginActivity", "Logged in as " + user.profile.full_name);
                NotificationUtil.cancelNotification(1);

                // Run this task after the users profile data has been downloaded.
                destinationTask = new DestinationTask();
                // DestinationTask.onPreExecute runs inside execute() and shows the shared progress
                // dialog, which stays up until that task ends.
                destinationTask.execute();

                // Force widget update.
                Intent intent = new Intent(LoginActivity.this, HabitAppWidgetProvider.class);
                // The explicit intent reaches HabitAppWidgetProvider directly; the action is what
                // the provider receives.
                intent.setAction("com.torbetec.action.APPWIDGET_UPDATE");
                sendBroadcast(intent);
            } else {
                showMessage(errorMessage);
            }

            loginTask = null;
            if (destinationTask == null) {
                setProgressVisible(false);
            }
        }

        /**
         * Called before doInBackground to show a progress dialog.
         */
        @Override
        protected void onPreExecute() {
            setProgressVisible(true);
        }

        /**
         * Called if the task was cancelled, e.g. when the user cancelled the progress dialog.
         */
        @Override
        protected void onCancelled() {
            loginTask = null;
            setProgressVisible(false);
        }

    }

    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setContentView(R.layout.login);

        TextView versionTextView = (TextView) this.findViewById(R.id.login_basis_version);
        versionTextView.setText("Basis v" + BasisApp.INSTANCE.getVersionName());

        // Hide the hint text when the edit boxes have the keyboard focus
        emailField = (EditText) findViewById(R.id.login_email_edit);
        // The hint is cleared on any focus change, gaining or losing, and is never restored.
        emailField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean focus) {
                EditText field = (EditText) view;
                field.setHint("");
            }
        });
        passwordField = (EditText) findViewById(R.id.login_password_edit);
        passwordField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                EditText field = (EditText) v;
                field.setHint("");
            }
        });

        // Capture the done key on the password input field so that we can treat it as a login button press.
        passwordField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView exampleView, int actionId, KeyEvent event) {
                // The user pressed done while the password field had focus so fire the login event.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    // login() never reads its view argument, so null is accepted.
                    login(null);
                }
                // Returning false leaves the default handling of the editor action to the system.
                return false;
            }
        });

        // If we already have a stored email then fill in the
        // email field when the login activity is shown.
        String email = BasisApp.INSTANCE.session.getEmail();
        // Only a non-empty stored email replaces the field's contents.
        if (email != null && !email.isEmpty()) {
            emailField = (EditText) findViewById(R.id.login_email_edit);
            emailField.setText(email);
        }

        BasisApp.INSTANCE.analytics.track("LogLoginScreen", new JSONObject());
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Cancel any tasks that are still running.
        cancelPendingTasks();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

}
