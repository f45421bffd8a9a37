package com.torbetec.android.basis;

import android.content.Context;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.mixpanel.android.mpmetrics.MixpanelAPI;
import com.torbetec.android.basis.bluetooth.BluetoothInterface;
import com.torbetec.android.basis.bluetooth.DeviceInfo;
import com.torbetec.android.basis.bluetooth.SerialInterface;
import com.torbetec.android.basis.notification.NotificationQueue;
import com.torbetec.android.basis.web.WebClient2;

import java.util.concurrent.ScheduledThreadPoolExecutor;

/**
 * Application-wide singleton holding the shared services and state.
 */
public enum BasisApp {

    /**
     * An enum with one constant yields a single instance, created on first use of BasisApp. The
     * field initializers below run at that point, before init.
     */
    INSTANCE; // there's only one global object for the application

    public MixpanelAPI analytics;
    public MixpanelAPI crashReporter;

    private Context appContext; // the application context

    /**
     * 32 core threads. The pool starts threads as tasks are submitted.
     */
    public ScheduledThreadPoolExecutor executor = new ScheduledThreadPoolExecutor(32);

    public Logger logger = new Logger();

    public SerialInterface pairedWatch;

    public BluetoothInterface bluetooth = new BluetoothInterface();

    public DeviceInfo deviceInfo = new DeviceInfo();

    public WebClient2 webClient = new WebClient2();

    public SyncService syncService;

    public SettingsStore session = new SettingsStore();

    public ObjectMapper jsonMapper = new ObjectMapper();

    public NotificationQueue notificationQueue = new NotificationQueue();

    /**
     * Told when the developer settings change the watch connection mode; null when no one listens.
     */
    public ModeListener modeListener;

    public interface ModeListener {
        void onModeChanged();
    }

    public Context getContext() {
        return appContext;
    }

    // initializes the global app with the relevant application context
    public void init(Context context) {
        // Must run before anything calls getContext, such as the log directory lookup in Logger,
        // which would otherwise get null.
        appContext = context;
        session.initDefaults(context);
    }

    /**
     * @return the version name populated from android manifest
     */
    public String getVersionName () {
        // Any failure, including a context that is not yet set, leaves the empty string.
        String version = "";

        try {
            version = appContext.getPackageManager().getPackageInfo(appContext.getPackageName(), 0).versionName;
        } catch (Exception e) { }

        return version;
    }
    /**
     * @return the version code populated from android manifest
     */
    public int getVersionCode () {
        // Returns 0 on any failure.
        int version = 0;

        try {
            version = appContext.getPackageManager().getPackageInfo(appContext.getPackageName(), 0).versionCode;
        } catch (Exception e) { }

        return version;
    }

    /**
     * forget the user's paired watch, resetting the stored state
     */
    public void forgetPairedWatch () {
        Logger.info("Global", "Forgetting the user's paired watch");

        // Clears the session's pairing, then the DeviceInfo cache, then the BluetoothInterface
        // state.
        session.resetPairing();
        deviceInfo.reset();
        bluetooth.disconnect();
    }

    /**
     * Drops the state tied to the previous server after the developer settings change it.
     */
    public void resetState() {
        webClient.reset();
        forgetPairedWatch();
    }
}
