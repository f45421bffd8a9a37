/*
 * Drives one sync of a watch over the serial link. It waits for the watch's presence broadcast,
 * checks the firmware, and reads the battery, version and profile. It then verifies ownership and
 * device info through a web session and writes the clock, schedule, profile and goals to the
 * watch. Next it reads every pulse data container into a gzip file, uploads it, can erase the
 * watch data, and waits for the server to process it. performSync runs these steps in order,
 * records the outcome in a SyncResult and maps each exception type to a status, source and
 * category; call only delegates to it. Progress flows from a weighted ProgressCalculator, whose
 * step is set before each stage and whose listener forwards every change to the registered
 * ProgressListeners, while a scheduled task can keep bumping the watch's disconnect timer until
 * the finally block stops it.
 */
package com.torbetec.android.basis;

import com.torbetec.android.basis.bluetooth.BluetoothInterface;
import com.torbetec.android.basis.bluetooth.ByteList;
import com.torbetec.android.basis.bluetooth.DeviceInfo;
import com.torbetec.android.basis.bluetooth.PresenceBroadcast;
import com.torbetec.android.basis.bluetooth.ProtocolException;
import com.torbetec.android.basis.bluetooth.ResponseException;
import com.torbetec.android.basis.bluetooth.SerialInterface;
import com.torbetec.android.basis.bluetooth.SerialPacket;
import com.torbetec.android.basis.bluetooth.SerialTransport;
import com.torbetec.android.basis.bluetooth.SyncSchedule;
import com.torbetec.android.basis.notification.NotificationUtil;
import com.torbetec.android.basis.util.DateUtils;
import com.torbetec.android.basis.util.NetworkUtil;
import com.torbetec.android.basis.util.VersionUtil;
import com.torbetec.android.basis.web.UploadProgressWrapper;
import com.torbetec.android.basis.web.WebClient2;
import com.torbetec.android.basis.web.data.WebActivityContent;
import com.torbetec.android.basis.web.data.WebClockResponse;
import com.torbetec.android.basis.web.data.WebDailyGoals;
import com.torbetec.android.basis.web.data.WebDailySummary;
import com.torbetec.android.basis.web.data.WebDeviceInfo;
import com.torbetec.android.basis.web.data.WebUserInfo;
import com.torbetec.android.basis.web.exceptions.NetworkRequestException;
import com.torbetec.android.basis.web.exceptions.ServerRequestException;
import com.torbetec.android.basis.web.exceptions.ServerUnavailableException;
import com.torbetec.android.basis.web.exceptions.UploadLimitExceededException;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPOutputStream;

import org.apache.http.client.HttpResponseException;
import org.json.JSONObject;

/**
 * Task for syncing data with the watch and uploading it to the server.  The task
 * reports step and progress changes via the ProgressListener callbacks.
 */
public class PulseSyncTask implements Callable {


    /**
     * Receives the callbacks for SyncDeviceTask progress events
     */
    public static class ProgressListener {
        /**
         * Receives the step codes passed to notifyStep, and the empty body lets subclasses
         * override only what they need. performSync sends 1 for a battery level at or below 20, 2
         * when the server is still processing after the wait, and 3 when a firmware update is
         * required or recommended.
         */
        public void onStep(int step) {

        }

        /**
         * Receives the weighted overall progress and the current step from the calculator listener
         * registered in the instance initializer; empty by default.
         */
        public void onProgress(float percent, int step) {
        }
    }

    /**
     * Milliseconds performSync waits for the presence broadcast before ending the sync with
     * NO_WATCH.
     */
    final int timeoutMillis = 10000;

    /**
     * Attempts allowed per container in uploadPulseData; the third ProtocolException for the same
     * container is rethrown instead of retried.
     */
    final int maxRetries = 3;

    /**
     * Shared by every stage: performSync sets its step, the initializer gives each step a weight
     * and a listener, and uploadPulseData and UploadProgressListener push fractions into it. As a
     * field initializer placed before the instance initializer block, it is already built when
     * that block runs.
     */
    ProgressCalculator progressTracker = new ProgressCalculator();

    /**
     * receives the periodic call back as the data is uploaded in uploadPulseData()
     */
    private class UploadProgressListener implements UploadProgressWrapper.UploadProgressListener {

        /**
         * Calculator whose current step receives the upload fraction; uploadPulseData switches it
         * to UPLOAD_DATA before the upload starts.
         */
        private ProgressCalculator tracker;
        /**
         * Result whose totalRecords mirrors the bytes sent so far while the upload runs.
         */
        private SyncResult result;

        public UploadProgressListener(ProgressCalculator p, SyncResult r) {
            tracker = p;
            result = r;
        }

        /**
         * Turns the byte counts into a fraction in 0..1. For example, 512 of 2048 bytes gives
         * 0.25, and 3000 of 2048 is capped at 1. An expected size of 0 is logged and reports 0
         * instead of dividing by zero.
         */
        @Override
        public void onProgress(int bytesUploaded, int expectedBytesUpload) {
            result.totalRecords = bytesUploaded;

            float progressPercent = 0f;
            if (expectedBytesUpload == 0) {
                Logger.error("SyncDeviceTask", "expected upload size is 0 this is unexpected");
            } else if (bytesUploaded > expectedBytesUpload) {
                progressPercent = 1f;
                Logger.debug("SyncDeviceTask", "uploaded more bytes then expected");
            } else {
                progressPercent = (float) bytesUploaded / (float) expectedBytesUpload;
                Logger.debug("SyncDeviceTask", String.format("upload progress %f", progressPercent));
            }
            // The step is read back from the tracker, so the fraction lands on whatever step is
            // current, which is UPLOAD_DATA during the upload.
            tracker.setProgress(tracker.getStep(), progressPercent);
        }
    }

    /**
     * Blocks the calling thread until the serial transport delivers one presence broadcast or the
     * timeout passes, keeping the broadcast in presence for the caller.
     */
    private class PresenceWaiter extends SerialTransport.Listener {
        /**
         * Runs on whatever thread delivers packets; presence is stored before the count-down, so a
         * waiter whose await returns true finds it filled.
         */
        @Override
        public void onPresenceBroadcast(PresenceBroadcast pb) {
            presence = pb;
            latch.countDown();
        }

        private CountDownLatch latch;
        public PresenceBroadcast presence;

        /**
         * Returns true only if a broadcast arrived within timeout milliseconds; a timeout or an
         * interrupt returns false and leaves presence as it was.
         */
        public boolean waitForPresence(int timeout) {
            boolean result = false;

            // The latch is made before the listener is registered, so a broadcast arriving at once
            // never meets a missing latch.
            latch = new CountDownLatch(1);

            SerialInterface.getInstance().addPacketListener(this);

            try {
                result = latch.await(timeout, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                Logger.warn("SyncDeviceTask", "Thread interrupted while waiting for PresenceBroadcast");
            }
            // Deregistered on every path, so a late broadcast cannot count down a latch nobody
            // waits on any more.
            SerialInterface.getInstance().removePacketListener(this);

            return result;
        }
    }

    /**
     * Opens dataFile for writing, replacing earlier content, and wraps it in buffering and gzip.
     * The gzip constructor writes its header at once, which is why IOException is caught as well.
     * Both failures become BasisException, which performSync reports as SYNC_DATA_FILE_ERROR.
     */
    private GZIPOutputStream createGzipStream(File dataFile) throws BasisException {
        try {
            FileOutputStream fos = new FileOutputStream(dataFile);
            return new GZIPOutputStream(new BufferedOutputStream(fos));
        } catch (FileNotFoundException e) {
            Logger.error("SyncDeviceTask", e.getMessage());
            throw new BasisException(e.getMessage());
        } catch (IOException e) {
            Logger.error("SyncDeviceTask", e.getMessage());
            throw new BasisException(e.getMessage());
        }
    }

    /**
     * Synchronized like addListener, so the set cannot change while it is being iterated.
     */
    private synchronized void notifyProgress(float percent, int step) {
        for (ProgressListener listener : listeners) {
            listener.onProgress(percent, step);
        }
    }

    /**
     * Sends a step code to each listener; ProgressListener.onStep lists the codes performSync
     * uses.
     */
    private synchronized void notifyStep(int step) {
        for (ProgressListener listener : listeners) {
            listener.onStep(step);
        }
    }


    /**
     * Created in the constructor; as a HashSet it holds each listener once however often it is
     * added.
     */
    private Set<ProgressListener> listeners;

    /**
     * Needs result.syncCount of at least 1 and result.batteryLevel already read from the watch.
     * Gzips every container into pulsedata.dat and uploads it; any failure while reading the
     * containers closes the stream and deletes the file before throwing.
     */
    private void uploadPulseData(final SyncResult result) throws Exception {
        /*
         * Sub-progress for the pulse download step, advanced once per container.
         */
        final ProgressCalculator containerProgress = new ProgressCalculator(result.syncCount);
        // Container progress becomes the sub-progress of READ_DATA. The packet listener below sets
        // its fraction, and the read loop sets its step to the container index.
        progressTracker.setSubCalculator(SyncResult.Stage.READ_DATA, containerProgress);

        /**
         * setup a packet listener to receive the progress packets from
         * the device firmware during the pulse download
         */
        SerialTransport.Listener progressListener = new SerialTransport.Listener() {
            @Override
            public void onPacket(SerialPacket packet) {
                // Only packets with a header and a type equal to 1795 move the container fraction;
                // every other packet is ignored.
                if (packet.hasHeader() && packet.hasType() && packet.getType() == 1795) {
                    containerProgress.setProgress(containerProgress.getStep(), packet.getCompleteness());
                }
            }
        };

        File privateFileDir;

        // The app's external files directory, where the temp file sits between the read and upload
        // phases.
        privateFileDir = BasisApp.INSTANCE.getContext().getExternalFilesDir(null);


        File dataFile = new File(privateFileDir, "pulsedata.dat");

        Logger.debug("SyncDeviceTask", "Temp data file for writing then uploading data: " + dataFile.getAbsolutePath());

        // From here on, a failure must close gzo and delete dataFile before the exception leaves,
        // and each throwing branch below does that itself.
        GZIPOutputStream gzo = createGzipStream(dataFile);
        // recordCount sums raw, uncompressed container bytes, while errorCount serves as the index
        // of the next container to read.
        result.recordCount = 0;
        result.errorCount = 0;
        Date readStart = new Date();

        // For example, a syncCount of 3 reads containers 0, 1 and 2, after which errorCount equals
        // 3 and the loop ends.
        while (result.errorCount < result.syncCount) {
            int containerNum = result.errorCount;
            containerProgress.setStep(containerNum);
            try {

                // Registered for each container and removed in the finally below, so firmware
                // progress packets move the bar only while a container is being read.
                SerialInterface.getInstance().addPacketListener(progressListener);

                ByteList container = null;

                // Counts failed reads of this container only; it starts again at 0 for the next
                // container.
                int retries = 0;
                while (container == null) {
                    // Set the watch to disconnect itself in 90 seconds, in case this app dies
                    // mid-sync.  This timer should be canceled at the very end once the data
                    // has actually been uploaded successfully and deleted from the watch.
                    //
                    SerialInterface.getInstance().setDisconnectTimer(90);
                    // Both calls repeat on every attempt, so a retry after a failed read starts
                    // again from a fresh 90 second timer and upload mode.
                    SerialInterface.getInstance().enterUploadMode();

                    try {
                        // Container numbers run from 0 to syncCount-1, matching the count read in
                        // performSync.
                        container = SerialInterface.getInstance().readPulseDataContainer(containerNum);
                        // The byte total from performSync is compared only when there is a single
                        // container, since that one container must then hold every byte. For
                        // example, a total of 4096 with a 4000 byte container is rejected as
                        // ProtocolException code 1539.
                        if ((result.syncCount == 1) && (container.size() != result.batteryLevel)) {
                            String msg = String.format("The size of the container (%d) doesn't match the expected total number of bytes (%d)",
                                    container.size(), result.batteryLevel);

                            Logger.error("SyncDeviceTask", msg);

                            closeStream(gzo);
                            dataFile.delete();
                            throw new ProtocolException(1539, msg);
                        }
                        /**
                         *  copy data out of container into a byte[] and write it to the gzo buffer
                         */

                        byte[] rawData = container.toByteArray();

                        try {
                            // A write failure deletes the partial file and becomes BasisException,
                            // which is reported as a data file error.
                            gzo.write(rawData, 0, container.size());
                            Logger.debug("SyncDeviceTask", String.format("Temp data file bytes written: %d total written: %d container %d", container.size(), result.recordCount + container.size(), result.syncCount));
                        } catch (IOException e) {
                            Logger.error("SyncDeviceTask", "sync data file write error: " + e.getMessage());
                            closeStream(gzo);
                            dataFile.delete();
                            throw new BasisException(e.getMessage());
                        }

                        // Counted only after the write succeeded, so recordCount never includes a
                        // container that failed to write.
                        result.recordCount += container.size();

                    } catch (ProtocolException e) {
                        // For example, failures on attempts 1 and 2 give retries 1 and 2, each
                        // followed by a one second pause; a third failure makes retries 3 and is
                        // rethrown.
                        ++retries;

                        if (retries >= maxRetries) {
                            closeStream(gzo);
                            dataFile.delete();
                            throw e;
                        }

                        Logger.warn("SyncDeviceTask",
                                String.format("Read container failed (%d fails so far), waiting and then retrying..,", retries));

                        // Pause briefly before reading the container again.
                        //
                        try {
                            Thread.sleep(1000);
                            // Setting null keeps the inner loop running, so the same container
                            // number is read again.
                            container = null;
                        } catch (InterruptedException ie) {
                            // An interrupt during the pause rethrows the original read error, not
                            // the interrupt.
                            closeStream(gzo);
                            dataFile.delete();
                            throw e;
                        }
                    }
                }
            } catch (Exception e) {
                // Every failure leaves the stream closed and the file deleted, also timeouts and
                // failed upload mode or timer calls, which nothing above cleans up. Closing twice
                // does nothing.
                closeStream(gzo);
                dataFile.delete();
                throw e;
            } finally {
                // Runs whether or not the container was read, so no progress listener outlives its
                // container.
                SerialInterface.getInstance().removePacketListener(progressListener);
            }

            // Moves to the next container only after a successful read and write.
            ++result.errorCount;
        }

        Date readEnd = new Date();
        long diff = readEnd.getTime() - readStart.getTime();
        // Read time in seconds kept in result.progress; for example, 4500 ms gives 4.5.
        result.progress = (diff / (float) 1000);

        try {
            // finish writes the remaining compressed data and the gzip trailer before close
            // releases the file, so dataFile.length() below is the final compressed size.
            gzo.finish();
            gzo.close();
        } catch (IOException e) {
            Logger.error("SyncDeviceTask", "sync data file write error: " + e.getMessage());
            dataFile.delete();
            throw new BasisException(e.getMessage());
        }

        long fileLength = dataFile.length();

        Logger.debug("SyncDeviceTask", "Temp data file for uploading zipped data file size is: " + fileLength);

        // Compressed size in bytes, narrowed to int and kept in retryLimit; it also becomes the
        // final totalRecords once the upload returns.
        result.retryLimit = Long.valueOf(fileLength).intValue();

        /*
         * Now that the pulse data has been written out to a temp file it is time to upload to the server
         */
        UploadProgressListener uploadProgressListener = new UploadProgressListener(progressTracker, result);

        // Switching to UPLOAD_DATA first makes the listener's fractions land on that step rather
        // than on READ_DATA.
        progressTracker.setStep(SyncResult.Stage.UPLOAD_DATA);

        // Same session arguments performSync uses; prepareUpload runs before the upload call.
        WebClient2.WebSession webSession = BasisApp.INSTANCE.webClient.getSession(0, null);
        webSession.prepareUpload();

        Date uploadStart = new Date();
        // Blocks until the upload finishes, reporting through uploadProgressListener and tagging
        // the file with the watch's serial number.
        String uploadID = webSession.uploadPulseFile(DeviceInfo.current().getSerialNumber(), dataFile, uploadProgressListener);
        Date uploadEnd = new Date();
        diff = uploadEnd.getTime() - uploadStart.getTime();
        // Upload time in seconds kept in averageProgress; for example, 12300 ms gives 12.3.
        result.averageProgress = (diff / (float) 1000);
        // Replaces the last running byte count with the full compressed size.
        result.totalRecords = result.retryLimit;
        /*
         * The upload is done, so the temporary data file is no longer needed.
         */
        if (BasisApp.INSTANCE.session.isSyncDeleteDataFile()) {
            dataFile.delete();
        } else {
            Logger.warn("SyncDeviceTask", "Skipping deleting the temporary data file because the debug preference was set");
        }
        

        // A missing or empty id is thrown as a plain Exception, which performSync reports as
        // FAILED with source other. Because the erase step comes after this method, the watch data
        // stays on the watch in that case.
        if (uploadID == null || uploadID.isEmpty()) {
            throw new Exception("Upload id returned from the server is empty");
        }
    }

    /**
     * Non-null exactly while the periodic keep-awake task is scheduled; only setKeepWatchAwake
     * changes it.
     */
    ScheduledFuture<?> keepAwakeTask = null;

    /**
     * Works as an idempotent switch: turning it on twice schedules one task, and turning it off
     * when nothing runs only logs.
     */
    private void setKeepWatchAwake(boolean keepAwake) {
        if (keepAwake) {
            if (keepAwakeTask == null) {
                Logger.info("SyncDeviceTask", "Kicking off background thread to keep watch awake during sync");
                Runnable keepAwakeRunnable = new Runnable() {
                    @Override
                    public void run() {
                        // Each run resets the watch's disconnect timer to 90 seconds, and running
                        // every 60 seconds keeps the timer from lapsing while the task is active.
                        // ResponseException is swallowed without a log and other failures are
                        // logged. Since the runnable catches both, neither stops the later runs of
                        // the fixed-rate schedule.
                        try {
                            // Periodically bump up the disconnect timer on the watch
                            // until the keepAwakeTask is canceled.
                            //
                            SerialInterface.getInstance().setDisconnectTimer(90);
                        } catch (ResponseException e) {
                        } catch (Exception e) {
                            Logger.warn("SyncDeviceTask", "Failed to keep watch awake during data upload " + e);
                        }
                    }
                };

                // The initial delay is 0, so the first bump happens at once, then every 60 seconds
                // on the app's executor.
                keepAwakeTask = BasisApp.INSTANCE.executor.scheduleAtFixedRate(keepAwakeRunnable, 0, 60, TimeUnit.SECONDS);
            } else {
                Logger.info("SyncDeviceTask", "Already keeping the watch awake, no need to restart the background thread");
            }
        } else {
            if (keepAwakeTask != null) {
                Logger.info("SyncDeviceTask", "No longer keeping the watch awake using background thread");

                // cancel(false) lets a run already in progress finish but stops later ones;
                // clearing the field lets a later call schedule again.
                keepAwakeTask.cancel(false);

                keepAwakeTask = null;
            } else {
                Logger.info("SyncDeviceTask", "Not keeping the watch awake, no need to stop the background thread");
            }
        }
    }

    /**
     * Finishes and closes gzo and returns true on success. A null stream returns false, and an
     * IOException is logged and returns false instead of propagating, so error paths can call it
     * before rethrowing their own exception.
     */
    private boolean closeStream(GZIPOutputStream gzo) {
        boolean result = false;
        if (gzo != null) {
            try {
                gzo.finish();
                gzo.close();
                result = true;
            } catch (IOException e) {
                Logger.error("SyncDeviceTask", e.getMessage());
            }
        }
        return result;
    }

    /**
     * Decides whether the week before last is also refreshed: true unless the newest recorded sync
     * falls in the current week.
     */
    private boolean shouldClearCache() {
        boolean result = true;
        try {
            // A null anywhere along this chain, such as no earlier sync result, lands in the
            // NullPointerException handler, which keeps result true.
            Date checkDate = BasisApp.INSTANCE.syncService.resultList.getLatest().date;
            if (DateUtils.isCurrentWeek(checkDate)) {
                result = false;
            } else {
                Logger.debug("SyncDeviceTask", "First sync this week - also clearing last week's cached data");
            }
        } catch (NullPointerException e) {
            Logger.debug("SyncDeviceTask", "No syncs yet on this phone - also clearing last week's cached data");
        }
        return result;
    }


    /**
     * Runs the whole sync: talks to the watch, uploads its pulse data and
     * fetches the processed data back from the server.
     */
    public SyncResult performSync() {
        // Starts as FAILED. Each early return and each catch sets its own status, and only the end
        // of the try sets SUCCESS.
        final SyncResult result = new SyncResult(SyncResult.Status.FAILED);

        result.date = SyncService.getInstance().getSyncDate();
        try {
            BluetoothInterface.ConnectionState connectionState = BasisApp.INSTANCE.bluetooth.getConnectionState();
            // Anything but CONNECTED ends the sync as NO_WATCH; the finally block still runs for
            // this and every other early return.
            if (BasisApp.INSTANCE.bluetooth.getConnectionState() != BluetoothInterface.ConnectionState.CONNECTED) {
                result.status = SyncResult.Status.NO_WATCH;
                result.message = new String("BluetoothConnection.State = " + connectionState);
                result.source = "watch";
                result.category = "disconnected";
                return result;
            }


            // When the session uses fake web data and bluetooth is a BluetoothInterface, the sync
            // stops with IOException, reported as SERVER_CONNECTION_FAILED, before any watch data
            // is read.
            if (BasisApp.INSTANCE.session.isWebFakeData() && BasisApp.INSTANCE.bluetooth instanceof BluetoothInterface) {
                throw new IOException("Blocking upload of real watch data to a fake server because this would cause real data to be deleted");
            }

            // A step is set before each stage so that an early return or exception records where
            // it stopped through result.stage.
            progressTracker.setStep(SyncResult.Stage.WAIT_FOR_BROADCAST);

            /* --------------------------------------------------------------
             * check communication module firmware version
             * --------------------------------------------------------------
             */

            PresenceWaiter waiter = new PresenceWaiter();
            // Waits up to timeoutMillis, 10 seconds; no broadcast means NO_WATCH with source watch
            // and category disconnected.
            if (!waiter.waitForPresence(timeoutMillis)) {
                Logger.error("SyncDeviceTask", "timeout waiting for the presence broadcast");
                result.status = SyncResult.Status.NO_WATCH;
                result.notes = "timeout waiting for the presence broadcast";
                result.stage = progressTracker.getStep();
                result.source = "watch";
                result.category = "disconnected";
                return result;
            }
            PresenceBroadcast presence = waiter.presence;
            Logger.debug("SyncDeviceTask", "Communicating with " +
                    presence.firmwareType + " Firmware version " + presence.firmwareVersion);

            // Only the Application firmware type is handled; any other type returns
            // UNSUPPORTED_FIRMWARE.
            if (!PresenceBroadcast.FirmwareType.Application.equals(presence.firmwareType)) {
                result.status = SyncResult.Status.UNSUPPORTED_FIRMWARE;
                result.notes = result.message = "Android app does know how to talk with firmware of type " + presence.firmwareType;
                result.stage = progressTracker.getStep();
                Logger.error("SyncDeviceTask", result.message);
                return result;
            }

            // Accepts major versions 1 and 2 only; a null major is rejected the same way as one
            // outside that range.
            Integer major = VersionUtil.getMajorVersion(presence.firmwareVersion);
            if (major == null || major < 1 || 2 < major) {
                result.status = SyncResult.Status.UNSUPPORTED_FIRMWARE;
                result.notes = result.message = "Android app does know how to talk with firmware version " + presence.firmwareVersion;
                result.stage = progressTracker.getStep();
                Logger.error("SyncDeviceTask", result.message);
                return result;
            }

            /* ----------------------------------------------------
             * Get the battery level
             */

            progressTracker.setStep(SyncResult.Stage.READ_WATCH_BATTERY_LEVEL);
            // result.retryCount holds the battery level read from the watch.
            result.retryCount = SerialInterface.getInstance().readBatteryLevel();
            // At or below 20, step code 1 goes to listeners; above 20, notification 4 is
            // cancelled.
            if (result.retryCount <= 20) {
                Logger.warn("SyncDeviceTask", String.format("Battery Level (%d%%) is very low", result.retryCount));
                notifyStep(1);
            } else {
                NotificationUtil.cancelNotification(4);
            }

            progressTracker.setStep(SyncResult.Stage.READ_VERSION);
            SerialInterface.getInstance().readVersionInfo();

            // Parse the Bluetooth module info
            String bluetoothModuleInfoString = SerialInterface.getInstance().readBluetoothModuleInfo();
            Logger.debug("SyncDeviceTask", String.format("Watch is running bootloader v%s, firmware v%s, Bluetooth module = %s", DeviceInfo.current().getBootloaderVersion(), DeviceInfo.current().getFirmwareVersion(), bluetoothModuleInfoString));
            // The module info must be a JSON object with hardwareVersion and firmwareVersion
            // strings. JSONObject.getString throws if either is missing, which ends in the generic
            // catch as FAILED.
            JSONObject reader = new JSONObject(bluetoothModuleInfoString);
            String hardwareVersion = reader.getString("hardwareVersion");
            String firmwareVersion = reader.getString("firmwareVersion");

            progressTracker.setStep(SyncResult.Stage.READ_PROFILE);
            SerialInterface.getInstance().readDeviceProfile();

            // Keeps the watch connected through the web calls below, until just before the clock
            // is written.
            setKeepWatchAwake(true);

            Thread.sleep(1000);

            final WebClient2.WebSession webSession = BasisApp.INSTANCE.webClient.getSession(0, null);
            // Mode 2 stays set until server processing finishes, when the mode is set to 0.
            webSession.setRequestMode(2);

            final String userToken = webSession.getUserToken();

            // The session's user token is stored as the uploader id.
            BasisApp.INSTANCE.session.setUploaderId(userToken);

            progressTracker.setStep(SyncResult.Stage.VERIFY_OWNER);
            WebUserInfo userInfo = webSession.getUserInfo();
            String userId = userInfo.id;

            String deviceSerialNumber = DeviceInfo.current().getSerialNumber();

            // If this is the first time this phone has synced with the watch, we'll take ownership
            // of it.
            //
            if (BasisApp.INSTANCE.session.isSyncTakeOwnership()) {
                // The ownership preference makes one sync claim the watch and then clears itself,
                // so later syncs go straight to the owner check.
                Logger.warn("SyncDeviceTask", "Taking ownership of watch (usually on first sync)");

                webSession.updateDeviceInfo(DeviceInfo.current(), userId, deviceSerialNumber, hardwareVersion, firmwareVersion);
                BasisApp.INSTANCE.session.setSyncTakeOwnership(false);
            }

            // Next, fetch the owner of the watch.  If the owner is not this user
            // we won't sync after all.
            //
            WebDeviceInfo webDevice = webSession.getDeviceInfo();
            // The owner id is null when the server returns no device; userId.equals(null) is
            // false, so that case is blocked too.
            String ownerId = (webDevice != null && webDevice.device != null) ? webDevice.device.owner_id : null;
            if (!userId.equals(ownerId)) {
                String msg = String.format("Sync blocked because watch is owned by %s, and current user is %s.", ownerId, userId);
                Logger.error("SyncDeviceTask", msg);

                result.status = SyncResult.Status.NOT_USERS_REGISTERED_WATCH;
                result.stage = progressTracker.getStep();
                result.message = msg;
                result.notes = msg;
                return result;
            }

            // Next, update the device info on the server; the response carries the
            // firmware update status.
            //
            progressTracker.setStep(SyncResult.Stage.VERIFY_FIRMWARE);
            // Device info is sent on every sync; the firmware_update status in the response
            // decides whether listeners get step code 3.
            WebDeviceInfo newDeviceInfo = webSession.updateDeviceInfo(DeviceInfo.current(), userId, deviceSerialNumber, hardwareVersion, firmwareVersion);

            String firmwareStatus = newDeviceInfo.device.firmware_update.status;
            Logger.info("SyncDeviceTask", "firmware update status = " + firmwareStatus);

            // Compared ignoring case. A required or recommended version is saved in the session,
            // and any other status clears it to null.
            if (firmwareStatus.equalsIgnoreCase("Required") ||
                    firmwareStatus.equalsIgnoreCase("Recommended")) {
                notifyStep(3);
                BasisApp.INSTANCE.session.setFirmwareUpdateVersion(newDeviceInfo.device.firmware_update.version);
            } else {
                BasisApp.INSTANCE.session.setFirmwareUpdateVersion(null);
            }

            // Literal step 6, which the initializer weights at 5; its daily summary supplies the
            // resting heart rate written later.
            progressTracker.setStep(6);
            Date today = new Date();
            WebDailySummary dailySummary = webSession.getDailySummary(today);

            progressTracker.setStep(SyncResult.Stage.UPDATE_CLOCK);
            long phoneClockOffsetSeconds;
            {
                long serverTicks = webSession.fetchServerTime();
                // The clock offset is derived from the server ticks; the log treats it as seconds
                // and warns when it exceeds 10 either way.
                result.elapsedMillis = WebClockResponse.getAndroidClockOffset(serverTicks);
                phoneClockOffsetSeconds = result.elapsedMillis;

                String msg = String.format("This phone's clock is off by %+d seconds", phoneClockOffsetSeconds);
                if (Math.abs(result.elapsedMillis) > 10) {
                    Logger.warn("SyncDeviceTask", msg);
                }

                // Also, see if the server knows about the time zone that our phone agrees with.
                //
                if (BasisApp.INSTANCE.session.isPhoneTimezone()) {
                    // Compares the phone's current UTC offset in minutes with the server's
                    // tzoffset in hours times 60. For example, a phone at UTC-5 gives -18000
                    // seconds, or -300 minutes, and a tzoffset of -5.0 gives -300, so nothing is
                    // sent. A difference sends the phone's zone id and replaces userInfo with the
                    // reply, so the watch clock below uses the updated offset.
                    TimeZone nowTimeZone = java.util.Calendar.getInstance().getTimeZone();

                    int nowSecondsOffset = nowTimeZone.getOffset(new java.util.Date().getTime()) / 1000;
                    int nowMinutesOffset = nowSecondsOffset / 60;

                    int tzOffsetInMinutes = (int) (userInfo.tzoffset * 60.0f);
                    if (nowMinutesOffset != tzOffsetInMinutes) {
                        userInfo.settings.timezone = nowTimeZone.getID();
                        userInfo = webSession.updateUserInfo(userInfo);
                    }
                }

                final byte timeFormat = BasisApp.INSTANCE.session.getDeviceTimeFormat();

                SerialInterface.getInstance().setTimeFormat(timeFormat);

                // Keep-awake stops before the clock write; the last 90 second bump on the watch
                // still stands.
                setKeepWatchAwake(false);

                // Converts hours to minutes for the watch; for example, 5.5 becomes 330, cast to
                // short.
                short timeZoneOffsetMinutes = (short) (userInfo.tzoffset * 60.0f);
                // The watch time comes from the server ticks, not from the phone clock.
                SerialInterface.getInstance().writeClock(serverTicks, timeZoneOffsetMinutes);
            }

            progressTracker.setStep(SyncResult.Stage.UPDATE_SYNC_SCHEDULE);
            SyncSchedule currentSyncSchedule = BasisApp.INSTANCE.session.getAgreedSync();
            SyncSchedule newSyncSchedule = BasisApp.INSTANCE.session.getDesiredSync();

            // The schedule is written only when it changed, and randomizeFirstSync shifts its
            // first sync before the write.
            if (!currentSyncSchedule.isSameAs(newSyncSchedule)) {
                newSyncSchedule.randomizeFirstSync();

                SerialInterface.getInstance().setReconnectSchedule(newSyncSchedule);
            } else {
                Logger.debug("SyncDeviceTask", "No need to write sync schedule to watch because it hasn't changed.");
            }

            progressTracker.setStep(SyncResult.Stage.UPDATE_USER_PROFILE);
            // Uses userInfo, which the time zone update above may have replaced.
            SerialInterface.getInstance().setUserProfile(userInfo);

            // Resting heart rate comes from the daily summary fetched at step 6.
            SerialInterface.getInstance().setRestingHeartRate(dailySummary.statistics.resting_heartrate);

            progressTracker.setStep(SyncResult.Stage.UPDATE_DAILY_GOALS);
            {
                WebDailyGoals webDailyGoals = webSession.fetchDailyGoals();
                byte wearTimeGoal = BasisApp.INSTANCE.session.getDeviceDailyGoalType();

                // Combines the server's daily goals with the wear time goal type kept in the
                // session.
                SerialInterface.getInstance().setDailyGoal(webDailyGoals, wearTimeGoal);
            }

            // Initiate BLE pulse data sync -------------------------------------------------------------------------------------------------
            progressTracker.setStep(SyncResult.Stage.PREP_UPLOAD);

            boolean hasPulseDataEntries = false;
            {
                // The boolean says whether the watch has entries. syncCount receives the container
                // count and batteryLevel the total byte count, and both are read before
                // uploadPulseData needs them.
                hasPulseDataEntries = SerialInterface.getInstance().enterUploadMode();
                result.syncCount = SerialInterface.getInstance().readPulseDataNumContainers();
                result.batteryLevel = SerialInterface.getInstance().readPulseDataNumBytes();

                // Any one of the three signs of no data ends the sync as NO_DATA after setting a 3
                // second disconnect timer.
                if (!hasPulseDataEntries || result.syncCount == 0 || result.batteryLevel == 0) {
                    Logger.debug("SyncDeviceTask", "No data on watch.  Nothing to upload.");

                    // Nothing to upload, so let the watch disconnect shortly.
                    //
                    SerialInterface.getInstance().setDisconnectTimer(3);

                    result.status = SyncResult.Status.NO_DATA;
                    result.notes = "No data on watch.  Nothing to upload.";
                    result.stage = progressTracker.getStep();
                    result.source = "watch";

                    return result;
                }
                // For firmware 2.42 reporting exactly 64 containers, only 63 are read and the byte
                // total is recomputed as 63 × 64 × 1024 = 4128768. Since syncCount is then not 1,
                // uploadPulseData skips its single-container size check.
                if (DeviceInfo.current().getFirmwareVersion().equals("2.42")) {
                    if (result.syncCount == 64) {
                        // Firmware 2.42 reports 64 containers; ignore the last one
                        // and read only 63.
                        //
                        result.syncCount = 63;
                        result.batteryLevel = result.syncCount * 64 * 1024;

                        Logger.warn("SyncDeviceTask", String.format("BI-480 workaround. Getting %d containers and %d bytes (ignoring last container)",
                                result.syncCount, result.batteryLevel));
                    }
                }

                // Returns only after the gzip file is built and uploaded with a non-empty id;
                // otherwise its exception skips the erase below.
                uploadPulseData(result);
            }

            progressTracker.setStep(SyncResult.Stage.ERASE_DATA);
            // The erase runs only after a successful upload, and only when the delete preference
            // is on.
            if (BasisApp.INSTANCE.session.isSyncDeleteData()) {
                SerialInterface.getInstance().erasePulseData(false);
            } else {
                Logger.warn("SyncDeviceTask", "Skipping deleting data because debug preference was set");
            }


            // The data has been uploaded, so there's no reason to stay connected anymore.
            // Set the disconnect timer to 3 seconds so that the Bluetooth connection is closed.
            //
            SerialInterface.getInstance().setDisconnectTimer(3);

            final Date now = DateUtils.getCurrentTime();
            final Date lastMonday = DateUtils.getMonday(now);
            final Date weekBeforeLastMonday = DateUtils.getPreviousMonday(lastMonday);

            // True on the first sync of a week or with no earlier sync; it adds invalidations and
            // fetches for the week before last.
            final boolean requestWeekBefore = shouldClearCache();

            // now also becomes the web client's request date for the fetches that follow.
            BasisApp.INSTANCE.webClient.setRequestDate(now);

            // Request the final data points from the server

            BasisApp.INSTANCE.webClient.invalidate(17);
            // These cache ids and 512 below are invalidated on every successful upload; 18 and 34
            // only when requestWeekBefore.
            BasisApp.INSTANCE.webClient.invalidate(33);
            BasisApp.INSTANCE.webClient.invalidate(64);

            if (requestWeekBefore) {
                BasisApp.INSTANCE.webClient.invalidate(18);
                BasisApp.INSTANCE.webClient.invalidate(34);
            }

            BasisApp.INSTANCE.webClient.invalidate(512);
            // Failures in this block are only logged; the sync is still reported as SUCCESS
            // because the data was uploaded by this point.
            try {
                // Now, synchronously wait for the server to process the data we uploaded
                // before pulling the final daily score.
                //
                progressTracker.setStep(SyncResult.Stage.SERVER_PROCESSING);

                long beginWaitTime = (new Date()).getTime();
                long millisWaited = 0;
                boolean isPulseEtlProcessing = true;
                // The preference is in seconds, multiplied by 1000 for milliseconds. A value of 0
                // skips the loop, leaving isPulseEtlProcessing true, so step code 2 is sent.
                int pulseEtlMaxWaitTimeMillis = BasisApp.INSTANCE.session.getSyncProcessingWaitTime() * 1000;
                // millisWaited is compared with a millisecond limit;
                // e.g. a 60 second maximum gives 60000, about six polls.
                while (isPulseEtlProcessing && millisWaited < pulseEtlMaxWaitTimeMillis) {
                    // Each poll first waits 10 seconds, so the shortest wait that sees a finished
                    // state is about 10 seconds.
                    Thread.sleep(10 * 1000);
                    long curDateTimeMillis = (new Date()).getTime();

                    long curWaitMillis = curDateTimeMillis - beginWaitTime;
                    Logger.debug("SyncDeviceTask", String.format("Server has been processing data for: %d secs max wait time is: %d", curWaitMillis / 1000, pulseEtlMaxWaitTimeMillis / 1000));

                    // Fraction of the maximum wait used so far; for example, 20000 ms of 60000
                    // gives about 0.33.
                    float curProgressPercent = (float) curWaitMillis / pulseEtlMaxWaitTimeMillis;

                    progressTracker.setProgress(SyncResult.Stage.SERVER_PROCESSING, curProgressPercent);

                    String[] pulseEtlState = webSession.fetchPulseEtlState();
                    // Only the last state string decides: "processing" keeps waiting, and an empty
                    // array counts as done.
                    isPulseEtlProcessing = pulseEtlState.length > 0 && "processing".equals(pulseEtlState[pulseEtlState.length - 1]);
                    millisWaited = (new Date()).getTime() - beginWaitTime;
                }

                // dataUploaded means processing finished, and uploadedBytes holds the seconds
                // waited; for example, 35000 ms gives 35.
                result.dataUploaded = !isPulseEtlProcessing;
                result.uploadedBytes = millisWaited / 1000;

                if (isPulseEtlProcessing) {
                    Logger.warn("SyncDeviceTask", String.format("Server is still processing data after %d secs - ", millisWaited / 1000));
                    notifyStep(2);
                } else {
                    Logger.debug("SyncDeviceTask", String.format("Server finished processing data, took %d secs", millisWaited / 1000));
                    // Request mode returns to 0 before the fetches for display.
                    webSession.setRequestMode(0);
                    // Fetch newly-processed data from server to show to the user
                    //
                    progressTracker.setStep(SyncResult.Stage.FETCH_PROCESSED_DATA);
                    ArrayList<WebActivityContent.SleepActivity> activities = webSession.getSleepActivities(now);
                    // Sleep trend and summary are fetched only when at least one sleep activity
                    // exists.
                    if (activities != null && activities.size() > 0) {
                        webSession.getSleepTrend(now);
                        webSession.getSleepSummary(now);
                    }

                    // Current week slots and details first, then the week before last only when
                    // requestWeekBefore.
                    webSession.loadSlots(lastMonday);
                    webSession.fetchWeekDetails(lastMonday);
                    webSession.getUserInfo();
                    webSession.getUserInfo();

                    if (requestWeekBefore) {
                        webSession.loadSlots(weekBeforeLastMonday);
                        webSession.fetchWeekDetails(weekBeforeLastMonday);
                    }

                    webSession.getDailySummary(new Date());
                    webSession.getFeedItems(new Date());
                }
            } catch (Exception e) {
                Logger.debug("SyncDeviceTask", "failure during server processing or fetch from the server " + e.toString());
            }

            Logger.debug("SyncDeviceTask", "Sync completed successfully");

            // Reached after the upload, whether or not server processing finished in time.
            result.status = SyncResult.Status.SUCCESS;
            result.stage = progressTracker.getStep();
        } catch (UploadLimitExceededException limitEx) {
            Logger.error("SyncDeviceTask", "Sync blocked because upload limit exceeded " + limitEx.toString());
            result.status = SyncResult.Status.UPLOAD_LIMIT_EXCEEDED;
            result.notes = "Sync blocked because upload limit exceeded";
            result.stage = progressTracker.getStep();
            result.recordException(limitEx);
            result.source = "network";
            // The category is the HTTP status code as text.
            result.category = String.valueOf(limitEx.getStatusCode());
            result.deviceName = limitEx.deviceName;
            result.firmwareVersion = limitEx.firmwareVersion;
        } catch (ServerUnavailableException serverUnavailableEx) {
            Logger.error("SyncDeviceTask", "Sync blocked because Basis server is unavailable " + serverUnavailableEx.toString());
            result.status = SyncResult.Status.SERVER_ERROR_RESPONSE;
            result.notes = "Sync blocked because Basis server is unavailable";
            result.stage = progressTracker.getStep();
            result.recordException(serverUnavailableEx);
            result.source = "network";
            result.category = String.valueOf(serverUnavailableEx.getStatusCode());
            result.deviceName = serverUnavailableEx.deviceName;
            result.firmwareVersion = serverUnavailableEx.firmwareVersion;
        } catch (HttpResponseException serverEx) {
            Logger.error("SyncDeviceTask", "Sync blocked because Basis server refused request " + serverEx.toString());
            result.status = SyncResult.Status.SERVER_ERROR_RESPONSE;
            result.notes = "Sync blocked because Basis server refused request";
            result.stage = progressTracker.getStep();
            result.recordException(serverEx);
            result.source = "network";
            result.category = String.valueOf(serverEx.getStatusCode());
            if (serverEx instanceof ServerRequestException) {
                ServerRequestException specificEx = (ServerRequestException) serverEx;
                result.deviceName = specificEx.deviceName;
                result.firmwareVersion = specificEx.firmwareVersion;
            }
        } catch (BasisException e) {
            // Data file failures from createGzipStream and uploadPulseData; the network
            // description is appended to the message.
            Logger.error("SyncDeviceTask", "Sync blocked because of a data file error " + e.toString());
            result.status = SyncResult.Status.SYNC_DATA_FILE_ERROR;
            result.stage = progressTracker.getStep();
            result.appendMessage(NetworkUtil.getNetworkDescription());
            result.recordException(e);
            result.source = "app";
            result.category = "file";
        } catch (ResponseException re) {
            Logger.error("SyncDeviceTask", "Sync blocked because the device timed out " + re.toString());
            result.status = SyncResult.Status.FAILED;
            result.notes = "Sync blocked because the device timed out";
            result.stage = progressTracker.getStep();
            result.recordException(re);
            result.source = "watch";
            // A paired watch with Bluetooth disabled counts as disconnected, and any other state
            // as a watch timeout.
            if (BasisApp.INSTANCE.bluetooth.getConnectionState().equals(BluetoothInterface.ConnectionState.PAIRED_BLUETOOTH_DISABLED)) {
                result.category = "disconnected";
            } else {
                result.category = "watchTimeout";
            }
            // The response code is stored in hex; for example, 255 gives "0xff".
            result.userName = "0x" + Integer.toHexString(re.code);
        } catch (ProtocolException pe) {
            Logger.error("SyncDeviceTask", "Sync blocked because the device returned invalid data " + pe.toString());
            result.status = SyncResult.Status.FAILED;
            result.notes = "Sync blocked because the device returned invalid data";
            result.stage = progressTracker.getStep();
            result.recordException(pe);
            result.source = "watch";
            // The error code is stored in hex; for example, 1539 gives "0x603". A
            // DetailedProtocolException also puts its detail code, in hex, in category.
            result.userName = "0x" + Integer.toHexString(pe.errorCode);

            if (pe instanceof ProtocolException.DetailedProtocolException) {
                ProtocolException.DetailedProtocolException de = (ProtocolException.DetailedProtocolException) pe;
                result.category = "0x" + Integer.toHexString(de.detailCode);
            }
        } catch (IOException ioEx) {
            Logger.error("SyncDeviceTask", "Sync blocked because Internet connection failed " + ioEx.toString());
            result.status = SyncResult.Status.SERVER_CONNECTION_FAILED;
            result.notes = "Sync blocked because Internet connection failed";
            result.stage = progressTracker.getStep();
            result.appendMessage(NetworkUtil.getNetworkDescription());
            result.recordException(ioEx);
            result.source = "network";
            result.category = "networkTimeout";
            if (ioEx instanceof NetworkRequestException) {
                NetworkRequestException specificEx = (NetworkRequestException) ioEx;
                result.deviceName = specificEx.deviceName;
                result.firmwareVersion = specificEx.firmwareVersion;
            }
        } catch (Exception e) {
            Logger.error("SyncDeviceTask", "Failed to upload pulse data: " + e.toString());
            result.status = SyncResult.Status.FAILED;
            result.notes = "Failed to upload pulse data:";
            result.stage = progressTracker.getStep();
            result.recordException(e);
            result.source = "other";
            result.category = "other";
        } finally {
            // Runs after every path, early returns included, so keep-awake stops on each of them.
            setKeepWatchAwake(false);
            // Let the watch disconnect shortly.
            //
            if (BasisApp.INSTANCE.bluetooth.getConnectionState().equals(BluetoothInterface.ConnectionState.CONNECTED)) {
                try {
                    SerialInterface.getInstance().setDisconnectTimer(3);
                } catch (Exception ignored) {
                }
            }
            // endTime marks completion whatever the status.
            result.endTime=new Date();
        }

        return result;
    }

    /**
     * Runs performSync on the calling thread, for example an executor thread, and returns its
     * SyncResult.
     */
    @Override
    public Object call() {
        return performSync();
    }

    /**
     * Synchronized with notifyProgress and notifyStep; null is rejected with
     * IllegalArgumentException.
     */
    public synchronized void addListener(ProgressListener listener) {
        if (listener == null) {
            throw new IllegalArgumentException();
        }

        listeners.add(listener);
    }


    // Relative weight of each sync step in the overall progress
    {
        // The weights add up to 470, and READ_DATA and UPLOAD_DATA, the two largest, carry 220 of
        // them. Step 6 is registered by its literal number, matching performSync.
        progressTracker.insertWeight(SyncResult.Stage.WAIT_FOR_BROADCAST, 50);
        progressTracker.insertWeight(SyncResult.Stage.READ_WATCH_BATTERY_LEVEL, 5);
        progressTracker.insertWeight(SyncResult.Stage.READ_VERSION, 5);
        progressTracker.insertWeight(SyncResult.Stage.READ_PROFILE, 5);
        progressTracker.insertWeight(SyncResult.Stage.VERIFY_OWNER, 10);
        progressTracker.insertWeight(SyncResult.Stage.VERIFY_FIRMWARE, 10);
        progressTracker.insertWeight(6, 5);
        progressTracker.insertWeight(SyncResult.Stage.UPDATE_CLOCK, 10);
        progressTracker.insertWeight(SyncResult.Stage.UPDATE_SYNC_SCHEDULE, 10);
        progressTracker.insertWeight(SyncResult.Stage.UPDATE_USER_PROFILE, 20);
        progressTracker.insertWeight(SyncResult.Stage.UPDATE_DAILY_GOALS, 20);
        progressTracker.insertWeight(SyncResult.Stage.PREP_UPLOAD, 40);
        progressTracker.insertWeight(SyncResult.Stage.READ_DATA, 120);
        progressTracker.insertWeight(SyncResult.Stage.UPLOAD_DATA, 100);
        progressTracker.insertWeight(SyncResult.Stage.ERASE_DATA, 10);
        progressTracker.insertWeight(SyncResult.Stage.SERVER_PROCESSING, 30);
        progressTracker.insertWeight(SyncResult.Stage.FETCH_PROCESSED_DATA, 20);



        // Forwards every change in the calculator as overall progress plus current step to this
        // task's listeners.
        progressTracker.addListener(new ProgressCalculator.ProgressListener() {
                                        @Override
                                        void onProgressChanged() {
                                            notifyProgress(progressTracker.getProgress(), progressTracker.getStep());
                                        }

                                    }

        );
    }

    PulseSyncTask() {
        // The listener set is created here, after the field and instance initializers have already
        // set up progressTracker.
        listeners = new HashSet<PulseSyncTask.ProgressListener>();
    }

}
