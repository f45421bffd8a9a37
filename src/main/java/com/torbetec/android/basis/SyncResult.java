package com.torbetec.android.basis;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.torbetec.android.basis.util.StackTraces;

import java.util.Date;

/**
 * Holds information about the results of a sync attempt. The saved history holds the getters'
 * values too (stageName, statusName, duration), which reading back skips.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class SyncResult {

    /**
     * Stored as plain ints and written into the saved sync history by SyncResultList, so an
     * existing code must keep its number. getStatusName maps any int without a case to "unknown".
     */
    public static class Status {
        public static final int SUCCESS = 0;
        public static final int FAILED = 1;
        public static final int NO_DATA = 2;
        public static final int LOGGED_OUT = 3;
        public static final int NO_WATCH = 4;
        public static final int SERVER_CONNECTION_FAILED = 5;
        public static final int BLUETOOTH_DISABLED = 6;
        public static final int NOT_USERS_REGISTERED_WATCH = 8;
        public static final int USER_CANCELLED = 9;
        public static final int UNSUPPORTED_FIRMWARE = 10;
        public static final int SERVER_ERROR_RESPONSE = 11;
        public static final int UPLOAD_LIMIT_EXCEEDED = 12;
        public static final int SYNC_DATA_FILE_ERROR = 13;
    }

    /**
     * Also saved as ints. getStageName returns "Unknown" for any value without a case, such as 6.
     */
    public static class Stage {
        public static final int WAIT_FOR_BROADCAST = 0;
        public static final int READ_WATCH_BATTERY_LEVEL = 1;
        public static final int READ_VERSION = 2;
        public static final int READ_PROFILE = 3;
        public static final int VERIFY_OWNER = 4;
        public static final int VERIFY_FIRMWARE = 5;
        public static final int UPDATE_CLOCK = 7;
        public static final int UPDATE_SYNC_SCHEDULE = 8;
        public static final int UPDATE_USER_PROFILE = 9;
        public static final int UPDATE_DAILY_GOALS = 10;
        public static final int PREP_UPLOAD = 11;
        public static final int READ_DATA = 12;
        public static final int UPLOAD_DATA = 13;
        public static final int ERASE_DATA = 14;
        public static final int SERVER_PROCESSING = 15;
        public static final int FETCH_PROCESSED_DATA = 16;
    }

    // Whether the sync attempt succeeded or how it failed.  A local Status.*.
    public int status = Status.SUCCESS;

    // The stage of the sync the attempt reached.  A local Stage.*.
    public int stage;

    // The start time of the sync attempt.
    public Date startTime;

    // The end time of the sync attempt.
    public Date endTime;

    // Where the sync was initiated from.
    public String source = "other";

    // The reason why the sync was started.
    public String category = "other";

    // The name of the user for which this sync was run.
    public String userName;

    // Whether the sync uploaded data successfully.
    public boolean dataUploaded;

    // The number of bytes uploaded in this sync.
    public long uploadedBytes;

    // The number of milliseconds that elapsed for the upload.
    public long elapsedMillis;

    // The battery level of the watch, or null.
    public Integer batteryLevel;

    // The name of the device that was synced.
    public String deviceName;

    // The firmware version of the device that was synced.
    public String firmwareVersion;

    // Additional notes about the sync.
    public String notes = new String();

    // A message describing the success/failure of the sync.
    public String message = new String();

    // The local date associated with the sync.
    public Date date;

    // The progress at the end of the sync, if known.
    public Float progress;

    // The average progress over the course of the sync, if known.
    public Float averageProgress;

    // The number of records downloaded during the sync, if known.
    public Integer recordCount;

    // The number of syncs completed, if known.
    public Integer syncCount;

    // The number of sync errors, if known.
    public Integer errorCount;

    // Current number of retries for this sync.
    public int retryCount;

    // Upper retry limit for the current sync stage.
    public Integer retryLimit;

    // Total number of records reported by the watch.
    public Integer totalRecords;

    // Flag bits for which the message is shown as dialog details.
    public static int dialogFlags = 1;
    /**
     * Passes no flag bits, so message never appears as details here; only the fixed summaries and
     * details are shown.
     */
    public void showDialog(final Context context) {
        showDialogWithFlags(context, 0);
    }

    public void showDialogWithFlags(final Context context, int flags) {
        // Details come from message only when flags shares a bit with the static dialogFlags. With
        // dialogFlags 1, flags 1 shows them and flags 2 does not.
        final boolean showDetails = ((dialogFlags & flags) != 0);
        final Resources resources = context.getResources();
        final ErrorDialog errorDialog = new ErrorDialog(context);
        errorDialog.setTitle("Sync Failed");
        switch (status) {
        case Status.FAILED:
            // The stage name is appended directly after the summary text with no separator, e.g.
            // the summary followed by "UploadData".
            errorDialog.setSummary(resources.getString(R.string.error_sync_failed_summary) + getStageName());
            if (showDetails) {
                errorDialog.setDetails(message);
            }
            break;
        case Status.NO_DATA:
            errorDialog.setSummary(R.string.error_sync_no_data_summary);
            if (showDetails) {
                errorDialog.setDetails(message);
            }
            break;
        case Status.LOGGED_OUT:
            errorDialog.setSummary(R.string.error_sync_login_expired_summary);
            errorDialog.setDetails(R.string.error_sync_login_expired_details);
            errorDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    Intent intent = new Intent(context, LoginActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); // to start outside the activity scope
                    context.startActivity(intent);
                }
            });
            break;
        case Status.NO_WATCH:
            errorDialog.setSummary(R.string.error_sync_no_watch_connected_summary);
            if (showDetails) {
                errorDialog.setDetails(message);
            }
            break;
        case Status.BLUETOOTH_DISABLED:
            errorDialog.setSummary(R.string.error_sync_bluetooth_disabled_summary);
            errorDialog.setDetails(R.string.error_sync_bluetooth_disabled_details);
            errorDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    // Because this runs in the dismiss listener, the Bluetooth enable request
                    // appears only after the error is closed, and only when isActive()
                    // returns false.
                    if (!BasisApp.INSTANCE.bluetooth.isActive()) {
                        Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                        context.startActivity(intent);
                    }
                }
            });
            break;
        case Status.SERVER_CONNECTION_FAILED:
            errorDialog.setSummary(R.string.error_sync_no_server_connection_summary);
            if (showDetails) {
                errorDialog.setDetails(message);
            }
            break;
        case Status.NOT_USERS_REGISTERED_WATCH:
            errorDialog.setSummary(R.string.login_warning_wrong_owner);
            if (showDetails) {
                errorDialog.setDetails(message);
            }
            break;
        case Status.USER_CANCELLED:
            errorDialog.setSummary(R.string.error_sync_stopped_by_request_summary);
            if (showDetails) {
                errorDialog.setDetails(message);
            }
            break;
        case Status.UNSUPPORTED_FIRMWARE:
            errorDialog.setSummary(R.string.error_sync_unsupported_firmware_summary);
            if (showDetails) {
                errorDialog.setDetails(message);
            }
            break;
        case Status.SERVER_ERROR_RESPONSE:
            errorDialog.setSummary(R.string.error_sync_server_error_summary);
            if (showDetails) {
                errorDialog.setDetails(message);
            }
            break;
        case Status.UPLOAD_LIMIT_EXCEEDED:
            errorDialog.setSummary(R.string.error_sync_upload_limit_summary);
            errorDialog.setDetails(R.string.error_sync_upload_limit_details);
            break;
        case Status.SYNC_DATA_FILE_ERROR:
            errorDialog.setSummary(R.string.error_sync_insufficient_space_summary);
            errorDialog.setDetails("");
            break;

        case Status.SUCCESS:
        default:
            break;
        }
        errorDialog.show();
    }

    /**
     * Record an exception in the result.
     */
    public void recordException(Exception e) {
        // The exception text and its stack trace are both logged and kept in message, so they can
        // reach the dialog details and the saved history.
        String value = StackTraces.formatWithStackTrace(e);
        Logger.error("SyncResult", value);
        appendMessage(value);
    }

    /**
     * Append a new line to the result if there is already text, then append the specified message.
     */
    public void appendMessage(String value) {
        if (message != null && !message.isEmpty()) {
            message += "\n";
        }
        message += value;
    }

    /**
     * The JSON mapper needs this no-argument constructor to rebuild saved results. Times stay
     * null, so getDuration returns 0 until they are set.
     */
    public SyncResult() {
    }

    /**
     * Start and end are the same instant, so getDuration gives 0 for a result that is created
     * already finished.
     */
    public SyncResult(int status) {
        this.status = status;
        startTime = new Date();
        endTime = new Date();
    }

    /**
     * Get the name of the current sync stage as a string.
     */
    public String getStageName() {
        switch (stage) {
        case Stage.WAIT_FOR_BROADCAST:
            return "WaitForBroadcast";
        case Stage.READ_WATCH_BATTERY_LEVEL:
            return "ReadWatchBatteryLevel";
        case Stage.READ_VERSION:
            return "ReadVersion";
        case Stage.READ_PROFILE:
            return "ReadProfile";
        case Stage.VERIFY_OWNER:
            return "VerifyOwner";
        case Stage.UPDATE_CLOCK:
            return "UpdateClock";
        case Stage.VERIFY_FIRMWARE:
            return "VerifyFirmware";
        case Stage.UPDATE_SYNC_SCHEDULE:
            return "UpdateSyncSchedule";
        case Stage.UPDATE_USER_PROFILE:
            return "UpdateUserProfile";
        case Stage.UPDATE_DAILY_GOALS:
            return "UpdateDailyGoals";
        case Stage.PREP_UPLOAD:
            return "PrepUpload";
        case Stage.READ_DATA:
            return "ReadData";
        case Stage.UPLOAD_DATA:
            return "UploadData";
        case Stage.ERASE_DATA:
            return "EraseData";
        case Stage.SERVER_PROCESSING:
            return "ServerProcessing";
        case Stage.FETCH_PROCESSED_DATA:
            return "FetchProcessedData";
        default:
            break;
        }
        return "Unknown";
    }

    /**
     * Get the status as a string.
     */
    public String getStatusName() {
        switch (status) {
        case Status.SUCCESS:
            return "success";
        case Status.FAILED:
            return "failed";
        case Status.NO_DATA:
            return "noData";
        case Status.LOGGED_OUT:
            return "loggedOut";
        case Status.NO_WATCH:
            return "noWatch";
        case Status.BLUETOOTH_DISABLED:
            return "bluetoothDisabled";
        case Status.SERVER_CONNECTION_FAILED:
            return "serverConnectionFailed";
        case Status.NOT_USERS_REGISTERED_WATCH:
            return "notUsersRegisteredWatch";
        case Status.USER_CANCELLED:
            return "userCancelled";
        case Status.UNSUPPORTED_FIRMWARE:
            return "unsupportedFirmware";
        case Status.SERVER_ERROR_RESPONSE:
            return "serverErrorResponse";
        case Status.UPLOAD_LIMIT_EXCEEDED:
            return "uploadLimitExceeded";
        case Status.SYNC_DATA_FILE_ERROR:
            return "syncDataFileError";
        default:
            return "unknown";
        }
    }

    /**
     * Get the duration in seconds.
     */
    public double getDuration() {
        if (endTime != null && startTime != null) {
            // Milliseconds divided as a float, so an end 2500 ms after the start gives 2.5. If
            // either time is null, the result is 0.
            return (endTime.getTime() - startTime.getTime()) / 1000.0f;
        } else {
            return 0;
        }
    }

}
