package com.torbetec.android.basis;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;

import com.torbetec.android.basis.web.WebClient2;
import com.torbetec.stubs.server.WebServer;
import com.torbetec.stubs.watch.FakeBluetoothInterface;
import com.torbetec.stubs.watch.FakeWatch;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.function.BooleanSupplier;
import java.util.zip.GZIPOutputStream;

/**
 * Joins the stand-ins to the app as a phone would: the web service with one account, the watch
 * below BluetoothInterface, and the sync service started and bound.
 */
public class AppHarness {
    public static final String EMAIL = "ann@example.com";
    public static final String PASSWORD = "secret";

    public final WebServer server;
    public final FakeWatch watch = new FakeWatch();
    public final FakeBluetoothInterface bluetooth = new FakeBluetoothInterface(watch);
    public final SyncService syncService;

    public AppHarness() throws IOException {
        this(EMAIL, PASSWORD, 0);
    }

    public AppHarness(String email, String password, int port) throws IOException {
        // Robolectric's clock starts in 1970; the app's Retry-After and clock code read it.
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
        server = new WebServer(email + ":" + password);
        server.start(port);
        BasisApp.INSTANCE.session.setServerDomain("http://127.0.0.1:" + server.getPort());
        BasisApp.INSTANCE.webClient = new WebClient2();
        BasisApp.INSTANCE.webClient.init();

        BasisApp.INSTANCE.bluetooth = bluetooth;
        BasisApp.INSTANCE.pairedWatch = null;

        // Robolectric neither creates a started service nor hands its binder to bindService.
        Application app = RuntimeEnvironment.getApplication();
        syncService = Robolectric.setupService(SyncService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, SyncService.class), syncService.onBind(null));
    }

    /** Logs in through the app's web client and pairs the watch, as a finished setup leaves them. */
    public void logInAndPair() throws IOException {
        BasisApp.INSTANCE.webClient.setCredentials(EMAIL, PASSWORD);
        BasisApp.INSTANCE.session.setPairedDeviceAddress(watch.address);
    }

    /** Uploads minute records ("unixSeconds,steps,calories,heartRate,skinTemp,gsr,sleepStage" lines), processed at once. */
    public void upload(String records) throws IOException {
        File file = File.createTempFile("pulse", ".gz");
        try (Writer out = new OutputStreamWriter(new GZIPOutputStream(new FileOutputStream(file)), "UTF-8")) {
            out.write(records);
        }
        server.setProcessingMillis(0);
        BasisApp.INSTANCE.webClient.getSession(2, null).uploadPulseFile(String.valueOf(watch.serial), file, (written, total) -> { });
        file.delete();
    }

    /**
     * Opens the main screen on the tab while the server is out of reach, so its first load fails
     * and the join date is not known when the user picks today; then the server is back.
     */
    public MainActivity pickTodayAfterAFailedLoad(int tab) {
        BasisApp.INSTANCE.session.setServerDomain("http://127.0.0.1:1");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(tab).performClick();
        assertTrue(waitFor(() -> main.findViewById(R.id.loading_failed_layout).getVisibility() == View.VISIBLE, 10000));
        assertTrue(shadowOf(main).clickMenuItem(R.id.option_select_date));
        AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != picker, 10000));
        BasisApp.INSTANCE.session.setServerDomain("http://127.0.0.1:" + server.getPort());
        return main;
    }

    public void stop() {
        syncService.onDestroy();
        watch.stop();
        server.stop();
    }

    /** Runs the main looper until the condition holds or the time is up; returns the condition. */
    public static boolean waitFor(BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return false;
            }
        }
    }

    /** Waits for the activity to start another one and returns that intent, or null. */
    public static Intent waitForNextActivity(Activity activity, long millis) {
        Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null, millis);
        return next[0];
    }
}
