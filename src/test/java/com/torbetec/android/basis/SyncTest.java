/*
 * Exercises the sync that SyncService runs when the fake watch connects, against the harness's
 * server and watch, and records every progress value and finished result through a listener added
 * in setUp. Each test starts logged in and paired, with the server taking 500 ms to process
 * uploads. The checks cover the result status, the data on the watch and on the server, the saved
 * result history and what MainActivity shows.
 */
package com.torbetec.android.basis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;
import android.widget.TextView;

import com.torbetec.android.basis.bluetooth.BluetoothInterface;
import com.torbetec.android.basis.web.data.WebDailySummary;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * A sync run by the sync service when the watch connects, against the watch and server stand-ins.
 */
@RunWith(RobolectricTestRunner.class)
public class SyncTest {
    private AppHarness harness;
    /**
     * Filled by the listener in call order, so index 0 of results is the first sync that finished.
     */
    private final List<Float> progress = new ArrayList<Float>();
    private final List<SyncResult> results = new ArrayList<SyncResult>();

    @Before
    public void setUp() throws Exception {
        harness = new AppHarness();
        harness.logInAndPair();
        harness.server.setProcessingMillis(500);
        harness.syncService.addListener(new SyncService.SyncListener() {
            @Override
            public void onSyncProgress(float value, int stage) {
                progress.add(value);
            }

            @Override
            public void onSyncFinished(SyncResult result) {
                results.add(result);
            }
        });
    }

    @After
    public void tearDown() {
        harness.stop();
    }

    /**
     * Connects the watch and waits up to 60 seconds for the first finished result; later results
     * in the same test are not returned here.
     */
    private SyncResult syncOnConnect() {
        harness.bluetooth.connect();
        assertTrue(AppHarness.waitFor(() -> !results.isEmpty(), 60000));
        return results.get(0);
    }

    @Test
    public void watchConnectingRunsAFullSyncAndKeepsItInTheHistory() throws Exception {
        SyncResult result = syncOnConnect();

        assertEquals(result.message, SyncResult.Status.SUCCESS, result.status);
        assertTrue("the server's processing was awaited", result.dataUploaded);
        // More than ten progress callbacks, with the last one above 0.9, show that progress was
        // reported through to nearly the end.
        assertTrue(progress.size() > 10);
        assertTrue(progress.get(progress.size() - 1) > 0.9f);
        // The watch's records reached the server and were erased from the watch.
        WebDailySummary today = BasisApp.INSTANCE.webClient.getSession(2, null).getDailySummary(new Date());
        assertTrue(today.statistics.steps > 0);
        assertTrue(harness.watch.records().isEmpty());
        // The history survives a save and a load.
        SyncResultList saved = SyncResultList.load();
        assertEquals(1, saved.getCount());
        assertEquals(SyncResult.Status.SUCCESS, saved.getLatest().status);
    }

    @Test
    public void aSilentWatchEndsTheSyncWithATimeout() {
        // The watch answers nothing, yet the sync still ends, records NO_WATCH and stops syncing.
        harness.watch.silent = true;
        SyncResult result = syncOnConnect();

        assertEquals(SyncResult.Status.NO_WATCH, result.status);
        assertFalse(harness.syncService.isSyncing());
        assertEquals(1, harness.syncService.resultList.getCount());
    }

    @Test
    public void theDelayedProcessingTextIsShownForItsOwnSyncOnly() throws Exception {
        // the sync stops waiting while the server still processes
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("sync_processing_wait_time", "1").commit();
        // Processing that takes 60000 ms far outlasts the short wait set above, so the sync
        // finishes before the server does.
        harness.server.setProcessingMillis(60000);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        TextView status = (TextView) main.get().findViewById(R.id.sync_status_textview);
        syncOnConnect();
        assertTrue(AppHarness.waitFor(() -> status.getText().toString().equals(main.get().getString(R.string.sync_processing_delayed)), 5000));

        // the next sync starts while the screen is away, and the server finishes in time
        assertTrue(AppHarness.waitFor(() -> !harness.syncService.isSyncing() && harness.bluetooth.getConnectionState() != BluetoothInterface.ConnectionState.CONNECTED, 10000));
        main.pause();
        harness.server.setProcessingMillis(0);
        harness.watch.erasedAt -= 600;
        harness.bluetooth.connect();
        // The second sync must already be running before the screen resumes, so the status the
        // screen shows comes from it.
        assertTrue(AppHarness.waitFor(harness.syncService::isSyncing, 5000));
        main.resume();
        assertTrue(AppHarness.waitFor(() -> results.size() == 2, 60000));
        // After resume, the completed text has to replace the delayed-processing text left by the
        // first sync.
        assertTrue(AppHarness.waitFor(() -> status.getText().toString().equals(main.get().getString(R.string.sync_complete)), 5000));
    }

    @Test
    public void aWatchNotRegisteredToTheUserIsRefusedWithADialogSayingSo() {
        // With taking ownership turned off, the sync of this watch ends with
        // NOT_USERS_REGISTERED_WATCH.
        BasisApp.INSTANCE.session.setSyncTakeOwnership(false);
        // The main screen is open before the sync, so it is there to show the ErrorDialog whose
        // summary is compared below.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(SyncResult.Status.NOT_USERS_REGISTERED_WATCH, syncOnConnect().status);
        assertTrue(AppHarness.waitFor(() -> ShadowDialog.getLatestDialog() instanceof ErrorDialog, 5000));
        TextView summary = (TextView) ShadowDialog.getLatestDialog().findViewById(R.id.error_summary);
        assertEquals(main.getString(R.string.login_warning_wrong_owner), summary.getText().toString());
    }
}
