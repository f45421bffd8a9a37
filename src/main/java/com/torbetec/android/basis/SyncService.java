package com.torbetec.android.basis;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.torbetec.android.basis.bluetooth.BluetoothInterface;
import com.torbetec.android.basis.bluetooth.SyncSchedule;
import com.torbetec.android.basis.notification.NotificationUtil;

import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Future;

/**
 * Runs a PulseSyncTask whenever the paired watch connects, keeps the sync history and wakes up
 * before each sync on the agreed schedule, so the phone is listening when the watch calls in.
 */
public class SyncService extends Service {

    /**
     * The alarm action that wakes the service shortly before a scheduled sync.
     */
    public static final String ACTION_WAKEUP = "com.torbetec.android.basis.action.SYNC_WAKEUP";

    private static SyncService instance;

    /**
     * Binds activities to the running service.
     */
    public class SyncBinder extends Binder {
        public SyncService getService() {
            return SyncService.this;
        }
    }

    /**
     * Receives sync events, on the sync thread. All methods do nothing by default.
     */
    public static class SyncListener {
        public void onSyncProgress(float progress, int stage) {
        }

        public void onSyncStarted() {
        }

        public void onSyncFinished(SyncResult result) {
        }

        /**
         * 2 = the server is still processing the uploaded data.
         */
        public void onSyncStateChanged(int state) {
        }

        public void onSyncResult(SyncResult result) {
        }
    }

    /**
     * The history of sync results, saved after each sync.
     */
    public SyncResultList resultList;

    private final IBinder binder = new SyncBinder();

    private final List<SyncListener> listeners = new CopyOnWriteArrayList<SyncListener>();

    private Future<?> runningSync;

    /** The scheduled time of the running sync, null for a sync off the schedule. */
    private Date syncDate;

    /** The scheduled sync that the alarm was last set for. */
    private Date scheduledDate;

    private final BluetoothInterface.StateListener watchListener = new BluetoothInterface.StateListener() {
        @Override
        public void onStateChanged(BluetoothInterface.ConnectionState state) {
            if (state == BluetoothInterface.ConnectionState.CONNECTED) {
                Date scheduled = getScheduledSyncNear(new Date());
                if (scheduled != null || BasisApp.INSTANCE.session.isSyncImmediatelyWhenConnected()) {
                    startSync(scheduled);
                }
            }
        }
    };

    public static SyncService getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        resultList = SyncResultList.load();
        instance = this;
        BasisApp.INSTANCE.syncService = this;
        BasisApp.INSTANCE.bluetooth.addListener(watchListener);
        rescheduleSync();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            onIntent(intent);
        }
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        BasisApp.INSTANCE.bluetooth.removeListener(watchListener);
        if (BasisApp.INSTANCE.syncService == this) {
            BasisApp.INSTANCE.syncService = null;
        }
        instance = null;
        super.onDestroy();
    }

    public void addListener(SyncListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(SyncListener listener) {
        listeners.remove(listener);
    }

    public synchronized boolean isSyncing() {
        return runningSync != null && !runningSync.isDone();
    }

    /**
     * The scheduled time of the running sync, or null when it is not a scheduled one.
     */
    public Date getSyncDate() {
        return syncDate;
    }

    /**
     * Handles an intent sent to the service: a wake-up before a scheduled sync, or any other
     * intent, which brings the schedule up to date (no schedule without a login).
     */
    public void onIntent(Intent intent) {
        if (ACTION_WAKEUP.equals(intent.getAction()) && scheduledDate != null) {
            Date scheduled = scheduledDate;
            BluetoothInterface bluetooth = BasisApp.INSTANCE.bluetooth;
            BluetoothInterface.ConnectionState state = bluetooth.getConnectionState();
            if (state == BluetoothInterface.ConnectionState.CONNECTED) {
                startSync(scheduled);
            } else if (state == BluetoothInterface.ConnectionState.PAIRED_NOT_CONNECTED) {
                bluetooth.listen();
            }
            setAlarm(new Date(scheduled.getTime() + BasisApp.INSTANCE.session.getAgreedSync().getFrequency() * 60000L));
        } else {
            rescheduleSync();
        }
    }

    /**
     * Sets the wake-up alarm for the next sync on the agreed schedule, or cancels it when there
     * is no schedule or no login.
     */
    public void rescheduleSync() {
        SyncSchedule schedule = BasisApp.INSTANCE.session.getAgreedSync();
        if (BasisApp.INSTANCE.session.hasLoginCredentials() && !schedule.isNever() && schedule.isValid()) {
            setAlarm(schedule.getNextSyncDate());
        } else {
            scheduledDate = null;
            getAlarmManager().cancel(getWakeupIntent());
        }
    }

    /**
     * Stops the running sync and the schedule, then the service itself, as on logout.
     */
    public void stop(Intent intent) {
        synchronized (this) {
            if (runningSync != null) {
                runningSync.cancel(true);
            }
        }
        scheduledDate = null;
        getAlarmManager().cancel(getWakeupIntent());
        stopService(intent);
    }

    private void setAlarm(Date syncTime) {
        scheduledDate = syncTime;
        long wakeup = syncTime.getTime() - BasisApp.INSTANCE.session.getSyncWakeupEarly() * 1000L;
        getAlarmManager().set(AlarmManager.RTC_WAKEUP, wakeup, getWakeupIntent());
        Logger.debug("SyncService", "Next scheduled sync at " + syncTime);
    }

    private AlarmManager getAlarmManager() {
        return (AlarmManager) getSystemService(ALARM_SERVICE);
    }

    private PendingIntent getWakeupIntent() {
        Intent intent = new Intent(this, SyncService.class).setAction(ACTION_WAKEUP);
        return PendingIntent.getService(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * The scheduled sync whose wake-up window holds the given time, or null.
     */
    private Date getScheduledSyncNear(Date time) {
        if (scheduledDate == null) {
            return null;
        }
        long early = BasisApp.INSTANCE.session.getSyncWakeupEarly() * 1000L;
        long duration = BasisApp.INSTANCE.session.getSyncWakeupDuration() * 1000L;
        long scheduled = scheduledDate.getTime();
        return (time.getTime() >= scheduled - early && time.getTime() <= scheduled + duration) ? scheduledDate : null;
    }

    /**
     * Runs a sync on the app executor unless one is running or nobody is logged in.
     */
    private synchronized void startSync(Date scheduled) {
        if (isSyncing() || !BasisApp.INSTANCE.session.hasLoginCredentials()) {
            return;
        }
        syncDate = scheduled;
        final PulseSyncTask task = new PulseSyncTask();
        task.addListener(new PulseSyncTask.ProgressListener() {
            @Override
            public void onStep(int step) {
                onSyncStep(step);
            }

            @Override
            public void onProgress(float percent, int step) {
                for (SyncListener listener : listeners) {
                    listener.onSyncProgress(percent, step);
                }
            }
        });
        for (SyncListener listener : listeners) {
            listener.onSyncStarted();
        }
        runningSync = BasisApp.INSTANCE.executor.submit(new Runnable() {
            public void run() {
                finishSync(task.performSync());
            }
        });
    }

    private void finishSync(SyncResult result) {
        Logger.info("SyncService", "Sync finished with status " + result.getStatusName());
        resultList.addResult(result);
        resultList.save();
        for (SyncListener listener : listeners) {
            listener.onSyncFinished(result);
            listener.onSyncResult(result);
        }
    }

    /**
     * 1 = the watch battery is low, 2 = the server is still processing, 3 = a firmware update is
     * available (told at most once a day).
     */
    private void onSyncStep(int step) {
        SettingsStore session = BasisApp.INSTANCE.session;
        switch (step) {
        case 1:
            if (session.isNotifyDevice()) {
                NotificationUtil.showForActivity(getString(R.string.notification_low_battery_title),
                        getString(R.string.notification_low_battery_message), MainActivity.class, 4);
            }
            break;
        case 2:
            for (SyncListener listener : listeners) {
                listener.onSyncStateChanged(2);
            }
            break;
        case 3:
            int today = Calendar.getInstance().get(Calendar.DAY_OF_YEAR);
            if (session.isNotifyDevice() && session.getNotifyFirmwareUpdateDay() != today) {
                session.setNotifyFirmwareUpdateDay(today);
                NotificationUtil.showForActivity(getString(R.string.notification_firmware_update_title),
                        getString(R.string.notification_firmware_update_message), MainActivity.class, 7);
            }
            break;
        default:
            break;
        }
    }
}
