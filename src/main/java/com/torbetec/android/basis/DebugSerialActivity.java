/*
 * Debug screen that sends one command at a time to the connected watch through the serial
 * interface and logs what comes back, next to a live hex feed of the bytes sent and received over
 * Bluetooth. The text of the spinner's selected item picks one AsyncTask subclass. Each task makes
 * its SerialInterface call off the UI thread, turns any exception into a null result, and then
 * writes a success or failure line to the log list in onPostExecute. Listeners for raw bytes and
 * for device connection changes are created and registered in onResume, removed in onPause, and
 * post every update to the UI thread. The pause check box stops device bytes from being added to
 * the raw list, and clears that list when it is unchecked.
 */
package com.torbetec.android.basis;

import android.app.ActionBar;
import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.format.Time;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Toast;

import com.torbetec.android.basis.bluetooth.BluetoothInterface;
import com.torbetec.android.basis.bluetooth.ByteList;
import com.torbetec.android.basis.bluetooth.DeviceInfo;
import com.torbetec.android.basis.bluetooth.SerialInterface;
import com.torbetec.android.basis.bluetooth.SerialNumber;
import com.torbetec.android.basis.bluetooth.SyncSchedule;
import com.torbetec.android.basis.bluetooth.UploaderData;

public class DebugSerialActivity extends Activity {
    /**
     * Raw hex feed: one line per batch of device bytes (cut to 30 bytes) and one line per command
     * sent. It is changed only on the UI thread, because the ListView redraws from it.
     */
    private ArrayAdapter<String> rawMessageAdapter;
    /**
     * Readable results: one line per finished command task and one per connection change. It is
     * added to only from onPostExecute or runOnUiThread, so both run on the UI thread.
     */
    ArrayAdapter<String> logAdapter;

    /**
     * A new listener is built in each onResume, so the instance removed in onPause is the same one
     * that was added.
     */
    private DeviceDataListener dataListener;
    private DeviceInfo.Listener connectionListener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.debug_serial);

        // Get the action bar and set the title, as well as enable the "home" button
        ActionBar actionBar = getActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle("Debug Serial");

        // Populate the spinner
        Spinner commandSpinner = (Spinner) findViewById(R.id.debug_serial_command_spinner);
        // These entries come from a string array resource. Their text must match the literals in
        // CommandClickListener exactly, or a click only shows the "not implemented" toast.
        ArrayAdapter<CharSequence> commandSpinnerAdapter =
            ArrayAdapter.createFromResource(this, R.array.debugserial_command_spinner_options,
                android.R.layout.simple_spinner_item);
        commandSpinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        commandSpinner.setAdapter(commandSpinnerAdapter);

        // Setup the log
        logAdapter =
                new ArrayAdapter<>(this, R.layout.debug_serial_message);
        ListView listLog =
               (ListView) findViewById(R.id.debug_serial_log_messages);
        listLog.setAdapter(logAdapter);

        // Setup the raw messages list
        rawMessageAdapter =
                new ArrayAdapter<>(this, R.layout.debug_serial_message);
        ListView listRawMessages =
               (ListView) findViewById(R.id.debug_serial_raw_messages);
        listRawMessages.setAdapter(rawMessageAdapter);

        // Setup the "Send" button
        Button buttonSend = (Button) findViewById(R.id.debug_serial_button_send);
        buttonSend.setOnClickListener(new CommandClickListener());

        // Setup the pause check box
        CheckBox pause = (CheckBox) findViewById(R.id.debug_serial_pause);
        pause.setOnClickListener(new PauseClickListener());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case android.R.id.home:
            // "Home" button was pressed
            finish();
            return true;

        default:
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Both listeners are removed so the Bluetooth interface and DeviceInfo stop calling into a
        // paused activity. The next onResume registers fresh instances.
        BasisApp.INSTANCE.bluetooth.removeListener(dataListener);
        DeviceInfo.current().removeListener(connectionListener);
    }

    @Override
    public void onResume() {
        super.onResume();
        dataListener = new DeviceDataListener();
        BasisApp.INSTANCE.bluetooth.addListener(dataListener);
        // Replays the last data the Bluetooth interface holds, so the raw list shows something at
        // once instead of waiting for new traffic. It goes through the same pause check and
        // 30-byte limit as live data.
        dataListener.onBytesReceived(BasisApp.INSTANCE.bluetooth.getLastData());
        connectionListener = new DeviceConnectionListener();
        DeviceInfo.current().addListener(connectionListener);
    }

    /**
     * Each click builds a new task, because an AsyncTask instance can be executed only once.
     * Adding a command needs both a resource entry and a matching branch here.
     */
    private class CommandClickListener implements View.OnClickListener {
        public void onClick(View view) {
            Spinner commandSpinner = (Spinner) findViewById(R.id.debug_serial_command_spinner);
            String selectedString = commandSpinner.getSelectedItem().toString();
            AsyncTask currentCommandTask = null;

            if (selectedString.equals("Read Device Profile")) {
                currentCommandTask = new ReadDeviceProfileTask();
            } else if (selectedString.equals("Read Battery Level")) {
                currentCommandTask = new ReadBatteryLevelTask();
            } else if (selectedString.equals("Read Uploader Data")) {
                currentCommandTask = new ReadUploaderDataTask();
            } else if (selectedString.equals("Write Uploader Data")) {
                currentCommandTask = new WriteUploaderDataTask();
            } else if (selectedString.equals("Read Data Num Bytes")) {
                currentCommandTask = new ReadPulseDataSizeTask();
            } else if (selectedString.equals("Read Data Num Containers")) {
                currentCommandTask = new ReadContainerCountTask();
            } else if (selectedString.equals("Read Data Container")) {
                currentCommandTask = new ReadPulseContainerTask();
            } else if (selectedString.equals("Erase Pulse Data")) {
                currentCommandTask = new EraseDataTask();
            } else if (selectedString.equals("Write Clock")) {
                currentCommandTask = new WriteClockTask();
            } else if (selectedString.equals("Write Sync Schedule")) {
                currentCommandTask = new WriteSyncScheduleTask();
            } else if (selectedString.equals("Write Disconnect Timer")) {
                // The 10 seconds is fixed here; the task keeps it and repeats it in its success
                // message.
                currentCommandTask = new WriteDisconnectTimerTask(10);
            }
            // Text that matches no branch leaves the task null, so the user gets a toast instead
            // of a command.
            if (currentCommandTask == null) {
                Toast.makeText(view.getContext(), R.string.debugserial_command_not_implemented,
                        Toast.LENGTH_SHORT).show();
            } else {
                currentCommandTask.execute(new Void[0]);
            }
        }
    }

    private class PauseClickListener implements View.OnClickListener {
        public void onClick(View view) {
            CheckBox pause = (CheckBox) view;

            // isChecked is read after the click has already toggled the box, so false means the
            // user just unpaused. Clearing here makes the raw list start empty after a pause.
            // While paused, sent commands were still added to it.
            if (!pause.isChecked()) {
                // Clear the raw messages list
                rawMessageAdapter.clear();
            }
        }
    }

    /**
     * Both callbacks post to the UI thread with runOnUiThread, because adapter changes redraw the
     * ListView.
     */
    private class DeviceDataListener extends BluetoothInterface.StateListener {
        @Override
        public void onBytesReceived(final ByteList data) {
            DebugSerialActivity.this.runOnUiThread(new Runnable() {
                public void run() {
                    // The pause box is read inside the runnable, when the line is about to be
                    // added, not when the bytes arrived.
                    CheckBox pause = (CheckBox) findViewById(R.id.debug_serial_pause);
                    if (!pause.isChecked()) {
                        // Add raw data message to the log.  Limit it to the first 30 bytes to avoid unnecessary processing
                        int messageLength = Math.min(data.size(), 30);
                        rawMessageAdapter.add("Device:  " + data.slice(0, messageLength).toHexString());
                    }
                }
            });
        }

        @Override
        public void onBytesSent(final ByteList data) {
            DebugSerialActivity.this.runOnUiThread(new Runnable() {
                public void run() {
                    // Add sent message to the log
                    rawMessageAdapter.add("Command:  " + data.toHexString());
                }
            });
        }
    }

    class DeviceConnectionListener extends DeviceInfo.Listener {
        private DeviceConnectionListener() {}

        @Override
        public void onChanged() {
            DebugSerialActivity.this.runOnUiThread(new Runnable() {
                public void run() {
                    // Log the versions of the connected device
                    StringBuilder connected = new StringBuilder();
                    connected.append("Connected to device running:\n");
                    connected.append("  Hardware v").append(DeviceInfo.current().getHardwareVersion());

                    // The mode decides which version follows the hardware version: Application
                    // adds the firmware version, Bootloader adds the bootloader version, and any
                    // other mode adds a fixed note.
                    switch (DeviceInfo.current().getMode()) {
                    case Application:
                        connected.append("  Firmware v").append(DeviceInfo.current().getFirmwareVersion());
                        break;
                    case Bootloader:
                        connected.append("  Bootloader v").append(DeviceInfo.current().getBootloaderVersion());
                        break;
                    default:
                        connected.append("  Unrecognized Firmware Type");
                    }

                    logAdapter.add(connected.toString());
                }
            });
        }
    }

    /**
     * Every task follows one pattern. Its helper catches any Exception and returns null, so
     * onPostExecute's null check is the only failure signal and the exception itself is dropped.
     * The result type is Object because only toString and the null check are used on it.
     */
    private class ReadDeviceProfileTask extends AsyncTask<Void, Void, Object> {
        protected SerialNumber readDeviceProfile(Void... params) {
            SerialNumber deviceProfile = null;
            try {
                // Runs on the AsyncTask worker thread, so a slow serial round trip does not block
                // the UI.
                deviceProfile = SerialInterface.getInstance().readDeviceProfile();
            } catch (Exception e) {
            }
            return deviceProfile;
        }

        @Override
        protected Object doInBackground(Void... params) {
            return readDeviceProfile(params);
        }

        @Override
        protected void onPostExecute(Object deviceProfile) {
            if (deviceProfile == null) {
                logAdapter.add("Failed to read device profile");
            } else {
                logAdapter.add("Device Profile:  " + deviceProfile.toString());
            }
        }
    }

    private class ReadBatteryLevelTask extends AsyncTask<Void, Void, Object> {
        protected Integer readBatteryLevel(Void... params) {
            Integer batteryLevel = null;
            try {
                batteryLevel = SerialInterface.getInstance().readBatteryLevel();
            } catch (Exception e) {
            }
            return batteryLevel;
        }

        @Override
        protected Object doInBackground(Void... params) {
            return readBatteryLevel(params);
        }

        @Override
        protected void onPostExecute(Object batteryLevel) {
            if (batteryLevel == null) {
                logAdapter.add("Failed to read battery level");
            } else {
                // The level is printed with a percent sign after it, for example "Battery Level:
                // 85%".
                logAdapter.add("Battery Level: " + batteryLevel.toString() + "%");
            }
        }
    }

    private class ReadUploaderDataTask extends AsyncTask<Void, Void, Object> {
        protected UploaderData readUploaderData(Void... params) {
            UploaderData uploaderData = null;
            try {
                uploaderData = SerialInterface.getInstance().readUploaderData();
            } catch (Exception e) {
            }
            return uploaderData;
        }

        @Override
        protected Object doInBackground(Void... params) {
            return readUploaderData(params);
        }

        @Override
        protected void onPostExecute(Object uploaderData) {
            if (uploaderData == null) {
                logAdapter.add("Failed to read uploader data");
            } else {
                logAdapter.add("Uploader Data:  " + uploaderData.toString());
            }
        }
    }

    private class WriteUploaderDataTask extends AsyncTask<Void, Void, Object> {
        protected Integer writeUploaderData(Void... params) {
            Integer result = null;
            try {
                // Write dummy uploader data
                UploaderData uploaderData = new UploaderData();
                uploaderData.userId = "User1234567890";
                uploaderData.refreshToken = "TokenABCDEFGHIJK";
                SerialInterface.getInstance().writeUploaderData(uploaderData);
                // The 0 only marks success by being non-null; onPostExecute never reads the value
                // itself.
                result = 0;
            } catch (Exception e) {
            }
            return result;
        }

        @Override
        protected Object doInBackground(Void... params) {
            return writeUploaderData(params);
        }

        @Override
        protected void onPostExecute(Object result) {
            if (result == null) {
                logAdapter.add("Failed to write dummy uploader data");
            } else {
                logAdapter.add("Finished writing dummy uploader data");
            }
        }
    }

    private class ReadPulseDataSizeTask extends AsyncTask<Void, Void, Object> {
        protected Long readPulseDataSize(Void... params) {
            Long pulseDataSize = null;
            try {
                // The cast to long lets the value be boxed into the Long result.
                pulseDataSize = (long) SerialInterface.getInstance().readPulseDataNumBytes();
            } catch (Exception e) {
            }
            return pulseDataSize;
        }

        @Override
        protected Object doInBackground(Void... params) {
            return readPulseDataSize(params);
        }

        @Override
        protected void onPostExecute(Object pulseDataSize) {
            if (pulseDataSize == null) {
                logAdapter.add("Failed to read pulse data num bytes");
            } else {
                logAdapter.add("Num Bytes Pulse Data:  " + pulseDataSize.toString());
            }
        }
    }

    private class ReadContainerCountTask extends AsyncTask<Void, Void, Object> {
        protected Integer readContainerCount(Void... params) {
            Integer numContainers = null;
            try {
                numContainers = SerialInterface.getInstance().readPulseDataNumContainers();
            } catch (Exception e) {
            }
            return numContainers;
        }

        @Override
        protected Object doInBackground(Void... params) {
            return readContainerCount(params);
        }

        @Override
        protected void onPostExecute(Object numContainers) {
            if (numContainers == null) {
                logAdapter.add("Failed to read pulse data num containers");
            } else {
                logAdapter.add("Num Containers:  " + numContainers.toString());
            }
        }
    }

    private class ReadPulseContainerTask extends AsyncTask<Void, Void, Object> {
        protected ByteList readPulseContainer(Void... params) {
            ByteList pulseDataContainer = null;
            try {
                // Always reads container index 0, whatever the container count is.
                pulseDataContainer = SerialInterface.getInstance().readPulseDataContainer(0);
            } catch (Exception e) {
            }
            return pulseDataContainer;
        }

        @Override
        protected Object doInBackground(Void... params) {
            return readPulseContainer(params);
        }

        @Override
        protected void onPostExecute(Object pulseDataContainer) {
            // Null here covers both a failed read and an empty result, because exceptions also
            // give null, so "No data" may also mean the read failed.
            ByteList container = (ByteList) pulseDataContainer;
            if (container == null) {
                logAdapter.add("No data in this container");
            } else {
                // Limit the data displayed to the first 30 bytes
                int length = Math.min(30, container.size());
                logAdapter.add(String.format("Pulse Data (first %d of %d bytes): %s",
                        length, container.size(), container.slice(0, length).toHexString()));
            }
        }
    }

    private class EraseDataTask extends AsyncTask<Void, Void, Object> {
        protected Integer eraseData(Void... params) {
            Integer result = null;
            try {
                // The call is blocking and throws on failure, so reaching the next line is what
                // marks the erase as done.
                SerialInterface.getInstance().erasePulseData(true);
                result = 0;
            } catch (Exception e) {
            }
            return result;
        }

        @Override
        protected Object doInBackground(Void... params) {
            return eraseData(params);
        }

        @Override
        protected void onPostExecute(Object result) {
            if (result == null) {
                logAdapter.add("Failed to erase pulse data");
            } else {
                logAdapter.add("Erased all pulse data from watch");
            }
        }
    }

    private class WriteClockTask extends AsyncTask<Void, Void, Object> {
        protected Integer writeClock(Void... params) {
            Integer result = null;
            try {
                // A new Time object starts out in the default time zone, and setToNow fills in the
                // current moment, which is then sent to the watch.
                Time currentTime = new Time();
                currentTime.setToNow();
                SerialInterface.getInstance().writeClockFromTime(currentTime);
                result = 0;
            } catch (Exception e) {
            }
            return result;
        }

        @Override
        protected Object doInBackground(Void... params) {
            return writeClock(params);
        }

        @Override
        protected void onPostExecute(Object result) {
            if (result == null) {
                logAdapter.add("Failed to update the clock on the watch");
            } else {
                logAdapter.add("Updated the clock on the watch");
            }
        }
    }

    private class WriteSyncScheduleTask extends AsyncTask<Void, Void, Object> {
        protected Integer writeSyncSchedule(Void... params) {
            Integer result = null;
            try {
                // Writes the session's stored schedule to the device as its reconnect schedule,
                // an unset first sync picked at random as a sync does. Only this task also writes
                // the error log.
                SyncSchedule schedule = BasisApp.INSTANCE.session.getDesiredSync();
                schedule.randomizeFirstSync();
                SerialInterface.getInstance().setReconnectSchedule(schedule);
                result = 0;
            } catch (Exception e) {
                // Only a fixed message is logged; the exception detail is not passed on.
                Logger.error("DebugSerialActivity", "Failed to write sync schedule");
            }
            return result;
        }

        @Override
        protected Object doInBackground(Void... params) {
            return writeSyncSchedule(params);
        }

        @Override
        protected void onPostExecute(Object result) {
            if (result == null) {
                logAdapter.add("Failed to write sync schedule");
            } else {
                logAdapter.add("Updated the sync schedule on the watch");
            }
        }
    }

    private class WriteDisconnectTimerTask extends AsyncTask<Void, Void, Object> {
        /**
         * Set once when the task is built. It is used both as the command argument and in the
         * success message, so the two always agree.
         */
        private int seconds;

        public WriteDisconnectTimerTask(int seconds) {
            super();
            this.seconds = seconds;
        }

        protected Integer writeDisconnectTimer(Void... params) {
            Integer result = null;
            try {
                // Runs off the UI thread like every other command. An exception leaves result null
                // and gives the failure line.
                SerialInterface.getInstance().setDisconnectTimer(seconds);
                result = 0;
            } catch (Exception e) {
            }
            return result;
        }

        @Override
        protected Object doInBackground(Void... params) {
            return writeDisconnectTimer(params);
        }

        @Override
        protected void onPostExecute(Object result) {
            if (result == null) {
                logAdapter.add("Failed to write disconnect timer to watch");
            } else {
                logAdapter.add("Watch should disconnect in " + seconds + " seconds");
            }
        }
    }
}
