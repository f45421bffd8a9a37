package com.torbetec.android.basis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.torbetec.android.basis.web.data.WebDailySummary;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * A sync run by the sync service when the watch connects, against the watch and server stand-ins.
 */
@RunWith(RobolectricTestRunner.class)
public class SyncTest {
    private AppHarness harness;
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
        harness.watch.silent = true;
        SyncResult result = syncOnConnect();

        assertEquals(SyncResult.Status.NO_WATCH, result.status);
        assertFalse(harness.syncService.isSyncing());
        assertEquals(1, harness.syncService.resultList.getCount());
    }
}
