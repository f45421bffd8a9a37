/*
 * Shows the paired watch's serial number, bootloader and firmware versions, Bluetooth state and
 * next sync time, fetched from the web client by a background task. The task shows progress in the
 * refresh action or in a loading layout, and when it finishes it fills the views through
 * showDevice or shows a failure dialog. loadTask is shared by onResume, the refresh option,
 * onPause and the setup button, and startLoad will not start a second task while one runs. The
 * setup button either resets the pairing and reloads, or opens the device setup screen.
 */
package com.torbetec.android.basis.habit;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.torbetec.android.basis.Logger;
import com.torbetec.android.basis.BasisApp;
import com.torbetec.android.basis.MainActivity;
import com.torbetec.android.basis.R;
import com.torbetec.android.basis.SetupDeviceActivity;
import com.torbetec.android.basis.SyncHistoryActivity;
import com.torbetec.android.basis.bluetooth.SyncSchedule;
import com.torbetec.android.basis.util.LoadingViews;
import com.torbetec.android.basis.web.WebClient2.ProgressListener;
import com.torbetec.android.basis.web.data.WebUserInfo;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceFragment extends Fragment {
    /**
     * Taps on the next-sync prompt since the sync history was last opened.
     */
    private int   nextSyncClickCount = 0;

    /**
     * showActionBarProgress selects the indicator: the menu's refresh action view, or the
     * loading layout.
     */
    private class FetchDataTask extends AsyncTask<Void, Void, Boolean> {
        private boolean    showActionBarProgress;
        /**
         * Written by the progress listener during the fetch and read in onPostExecute.
         */
        private boolean    failed    = false;
        /**
         * Set only when getUserInfo returns, and read only when doInBackground reports success.
         */
        private WebUserInfo deviceInfo;

        FetchDataTask(boolean showActionBarProgress) {
            this.showActionBarProgress = showActionBarProgress;
        }

        @Override
        protected void onPreExecute() {
            if (showActionBarProgress) {
                // Only the refresh option starts a task with showActionBarProgress, and that
                // option exists only after onCreateOptionsMenu has set refreshMenuItem.
                refreshMenuItem.setActionView(R.layout.actionbar_progress);
                // the loading layout of a load that the refresh cancelled goes
                LoadingViews.hide(loadingLayout);
            } else {
                LoadingViews.showLoading(loadingLayout);
            }
        }

        /**
         * A progress of 0 marks the fetch as failed even if getUserInfo still returns data.
         * The failure dialog then appears on top of the shown data.
         */
        ProgressListener progressListener = new ProgressListener() {
            @Override
            public void onProgress(int progress) {
                if (progress == 0) {
                    failed = true;
                }
            }
        };

        @Override
        protected Boolean doInBackground(Void... params) {
            boolean success = false;
            // Any exception, including one from getSession, is logged and turns into a false
            // result, which leads to the failure dialog.
            try {
                deviceInfo = BasisApp.INSTANCE.webClient.getSession(0, progressListener).getUserInfo();
                success = true;
            } catch (Exception e) {
                Logger.error("DeviceFragment", "Failed to fetch data " + e);
            }
            return success;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            if (showActionBarProgress) {
                // clearRefreshAction checks for a null menu item.
                clearRefreshAction();
                showActionBarProgress = false;
            } else {
                LoadingViews.hide(loadingLayout);
            }
            // On success the device data is shown first, and then a dialog if a progress of 0 was
            // reported.
            if (success) {
                showDevice(deviceInfo.device);
                if (failed) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setTitle(R.string.loading_title_failed).setMessage(
                            R.string.loading_details_failed);
                    AlertDialog alertDialog = builder.create();
                    alertDialog.setCanceledOnTouchOutside(true);
                    alertDialog.show();
                }
            } else {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(R.string.loading_title_failed).setMessage(
                        R.string.loading_details_failed);
                AlertDialog alertDialog = builder.create();
                alertDialog.setCanceledOnTouchOutside(true);
                alertDialog.show();
            }
        }

        /**
         * onPostExecute is not called after a cancel, so the refresh action view is cleared here
         * instead, unless a refresh took this task's place and shows it.
         */
        @Override
        protected void onCancelled() {
            if (loadTask == null) {
                clearRefreshAction();
            }
        }
    }

    /**
     * Chooses its action from the pairing state at the time of the click, not from the state
     * showDevice last drew.
     */
    private class PairClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            if (BasisApp.INSTANCE.bluetooth.hasPairedWatch()) {
                Logger.info("DeviceFragment",
                        "User clicked 'Unpair' button");
                // After the connection is reset, the reload makes showDevice redraw the pairing
                // text and button label. That reload is skipped if a task is still running.
                BasisApp.INSTANCE.bluetooth.resetConnection();
                startLoad(false);
                BasisApp.INSTANCE.analytics.track("BndNewDevice",
                        new JSONObject());
            } else {
                Logger.info("DeviceFragment",
                        "User clicked 'Setup Bluetooth' button");
                Intent setupIntent = new Intent(getActivity(), SetupDeviceActivity.class);
                startActivity(setupIntent);
                BasisApp.INSTANCE.analytics.track("BndPairingScreen",
                        new JSONObject());
            }
        }
    }

    /**
     * The task last started. It is set to null when a refresh or onPause cancels it.
     */
    private FetchDataTask loadTask;
    private View          loadingLayout;
    /**
     * Null until onCreateOptionsMenu runs. That is why clearRefreshAction checks it.
     */
    protected MenuItem    refreshMenuItem;

    public DeviceFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.device_fragment, container,
                false);
        Button setupButton = (Button) rootView
                .findViewById(R.id.device_setup_button);
        // Casting to MainActivity means this fragment must be hosted by MainActivity. A disabled
        // button still gets its text and listener in showDevice.
        if (((MainActivity) getActivity()).isDeviceSetupDisabled()) {
            setupButton.setEnabled(false);
        }
        loadingLayout = rootView.findViewById(R.id.loading_progress_layout);
        return rootView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.device_options, menu);
        // Kept so the task can swap the refresh action for a progress view and back.
        refreshMenuItem = menu.findItem(R.id.option_refresh);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case R.id.option_refresh:
            // Cancels and drops the current task (a cancelled one still reports RUNNING) before
            // starting a load that shows progress in the refresh action.
            BasisApp.INSTANCE.webClient.invalidate(64);
            loadTask.cancel(true);
            // Dropping the reference lets startLoad create a new task, because the cancelled one
            // would still block it.
            loadTask = null;
            startLoad(true);
            JSONObject props = new JSONObject();
            try {
                props.put("View", "Device");
            } catch (JSONException e) {
            }
            BasisApp.INSTANCE.analytics.track("NavRefresh", props);
            return true;
        }
        return false;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Without this, onCreateOptionsMenu would not run and refreshMenuItem would stay null.
        setHasOptionsMenu(true);
    }

    @Override
    public void onResume() {
        super.onResume();

        BasisApp.INSTANCE.analytics.track("VewDevice",
                new JSONObject());
        // Device info is fetched again on every resume unless a task is still running.
        startLoad(false);
    }

    @Override
    public void onPause() {
        super.onPause();
        // A task that has finished or was never started is left alone. After a cancel, loadTask is
        // null, so the next onResume starts a new task.
        if (loadTask != null
                && loadTask.getStatus().equals(AsyncTask.Status.RUNNING)) {
            loadTask.cancel(true);
            loadTask = null;
            // onPostExecute does not run for a cancelled task, so the refresh progress view is
            // removed here.
            clearRefreshAction();
        }  
    }

    /**
     * Starts nothing while a task is RUNNING, so repeat calls keep the running task and its
     * indicator. The refresh drops the running task first.
     */
    private synchronized void startLoad(boolean showActionBarProgress) {
        // PENDING or FINISHED tasks are replaced. A new FetchDataTask is created each time because
        // an AsyncTask can execute only once.
        if (loadTask == null
                || !loadTask.getStatus().equals(AsyncTask.Status.RUNNING)) {
            loadTask = new FetchDataTask(showActionBarProgress);
            loadTask.execute();
        }
    }

    private void clearRefreshAction() {
        if (refreshMenuItem != null) {        
            refreshMenuItem.setActionView(null);        
        }
    }

    /**
     * Called from onPostExecute on the main thread. It needs the fragment's view to exist, because
     * it looks every widget up through getView().
     */
    private void showDevice(WebUserInfo.Device device) {
        View rootView = getView();
        TextView serialView = (TextView) rootView
                .findViewById(R.id.serial_number);
        TextView bootloaderView = (TextView) rootView
                .findViewById(R.id.bootloader_version);
        TextView firmwareView = (TextView) rootView
                .findViewById(R.id.firmware_version);
        TextView bluetoothView = (TextView) rootView
                .findViewById(R.id.bluetooth_status);
        TextView nextSyncView = (TextView) rootView
                .findViewById(R.id.next_sync);
        Button setupButton = (Button) rootView
                .findViewById(R.id.device_setup_button);
        TextView firmwareUsbUpdateStatus = (TextView) rootView
                .findViewById(R.id.firmware_version_usb_update);
        TextView firmwareTitle = (TextView) rootView
                .findViewById(R.id.firmware_version_title);
        serialView.setText(device.serial_number);
        bootloaderView.setText(device.bootloader_version);
        // A pending firmware update version replaces the device's own version. The version and
        // title turn red and the USB update notice becomes visible. Otherwise the colors and
        // notice are reset, since the same views are reused on each load.
        if (BasisApp.INSTANCE.session.getFirmwareUpdateVersion() != null) {
            firmwareView.setText(BasisApp.INSTANCE.session.getFirmwareUpdateVersion());
            firmwareView.setTextColor(Color.RED);
            firmwareTitle.setTextColor(Color.RED);
            firmwareUsbUpdateStatus.setVisibility(View.VISIBLE);
        } else {
            firmwareView.setText(device.firmware_version);
            firmwareView.setTextColor(getResources().getColor(
                    R.color.dark_brown));
            firmwareTitle.setTextColor(getResources().getColor(R.color.dark_brown));
            firmwareUsbUpdateStatus.setVisibility(View.GONE);
        }

        if (BasisApp.INSTANCE.bluetooth.hasPairedWatch()) {
            Logger.info(
                    "DeviceFragment",
                    "The phone is paired with watch Bluetooth address "
                            + BasisApp.INSTANCE.session.getPairedDeviceAddress());
            bluetoothView.setText(getResources()
                    .getString(R.string.device_activity_paired));
            setupButton.setText(getResources().getString(
                    R.string.device_activity_new_device));
        } else {
            bluetoothView.setText(getResources().getString(
                    R.string.device_activity_needs_setup));
            setupButton.setText(getResources().getString(
                    R.string.device_activity_setup_bluetooth));
        }
        
        SyncSchedule desiredSchedule = BasisApp.INSTANCE.session.getDesiredSync();
        SyncSchedule agreedSchedule = BasisApp.INSTANCE.session.getAgreedSync();
        // A time appears only when the agreed schedule is set and neither schedule is never.
        // "h:mma" gives, for example, 3:05PM.
        if (!agreedSchedule.isNever() && !desiredSchedule.isNever()) {            
            CharSequence timeStr = DateFormat.format("h:mma", agreedSchedule.getNextSyncDate());
            nextSyncView.setText(timeStr);
        } else {
            nextSyncView.setText(getResources().getString(
                    R.string.device_activity_not_scheduled));
        }
        // Set again on every load. Until the first successful load, the setup button has no
        // listener.
        setupButton.setOnClickListener(new PairClickListener());
    }

    // Hidden shortcut: the fifth tap opens the sync history.
    public void onClickNextSyncPrompt(View unused) {
        // The check uses the count before the increment. Taps one to four raise it from 0 to 4,
        // the fifth tap sees 4 and opens the history, and the count then goes back to 0.
        if (nextSyncClickCount++ == 4) {
            Intent intent = new Intent(getActivity(), SyncHistoryActivity.class);
            startActivity(intent);
            nextSyncClickCount = 0;
        }
    }
}
