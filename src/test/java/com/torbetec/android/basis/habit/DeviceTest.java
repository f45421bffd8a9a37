/*
 * Robolectric tests that drive the Device tab of MainActivity through an AppHarness, which logs in
 * and pairs a watch first and is stopped in a finally block. The first test puts a watch's
 * versions and serial into the web session and saves an agreed sync schedule. It then checks what
 * the tab shows, that only the fifth tap on the next-sync row starts the sync history, and that
 * the setup button first unpairs and then opens device setup. The second test holds the server's
 * lock so a refresh lands during the first load, then checks the tab still settles on the paired
 * state.
 */
package com.torbetec.android.basis.habit;

import static com.torbetec.android.basis.habit.SleepTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.text.format.DateFormat;
import android.view.View;

import com.torbetec.android.basis.AppHarness;
import com.torbetec.android.basis.BasisApp;
import com.torbetec.android.basis.MainActivity;
import com.torbetec.android.basis.R;
import com.torbetec.android.basis.SetupDeviceActivity;
import com.torbetec.android.basis.SyncHistoryActivity;
import com.torbetec.android.basis.bluetooth.DeviceInfo;
import com.torbetec.android.basis.bluetooth.SyncSchedule;
import com.torbetec.android.basis.web.WebSession;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Date;

/**
 * The Device tab: the watch's versions, Bluetooth state and next sync, the hidden way to the sync
 * history, unpairing and setting up a watch.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceTest {

    @Test
    public void showsTheWatchOpensTheHistoryOnTheFifthTapAndUnpairs() throws Exception {
        AppHarness harness = new AppHarness();
        try {
            harness.logInAndPair();
            // as a sync leaves them: the watch registered to the user, every half hour agreed
            DeviceInfo watch = new DeviceInfo();
            // The assertions below read "1.8" as the bootloader version and "2.52" as the firmware
            // version.
            watch.updateVersions("1.8", "2.52");
            WebSession session = BasisApp.INSTANCE.webClient.getSession(2, null);
            // "4242" reaches the serial_number view, and the wait below uses that as the sign that
            // the tab has loaded.
            session.updateDeviceInfo(watch, session.getUserInfo().id, "4242", "1.2", "6.13");
            SyncSchedule schedule = new SyncSchedule();
            // A frequency of 30 with a first sync at 0 is what the next_sync check below expects:
            // the next whole half hour.
            schedule.setFrequency(30);
            schedule.setFirstSync(0);
            BasisApp.INSTANCE.session.saveAgreedSync(schedule);

            MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
            main.findViewById(R.id.tab_device).performClick();
            assertTrue(AppHarness.waitFor(() -> text(main, R.id.serial_number).equals("4242"), 5000));
            assertEquals("2.52", text(main, R.id.firmware_version));
            assertEquals("1.8", text(main, R.id.bootloader_version));
            assertEquals("Paired", text(main, R.id.bluetooth_status));
            // Rounds the current time up to the next multiple of 1800000 ms (30 minutes) since the
            // epoch. At 10:47 this gives 11:00, and at exactly 11:00 it gives 11:30, because the
            // +1 always moves to the following slot.
            Date nextHalfHour = new Date((System.currentTimeMillis() / 1800000 + 1) * 1800000);
            assertEquals(DateFormat.format("h:mma", nextHalfHour).toString(), text(main, R.id.next_sync));

            // The taps go to the row that holds the next-sync text, not to the text view itself.
            View nextSync = (View) main.findViewById(R.id.next_sync).getParent();
            // Taps numbered 1 to 4 must start nothing, and only the fifth tap, below, opens the
            // history.
            for (int tap = 1; tap < 5; tap++) {
                nextSync.performClick();
            }
            assertNull(shadowOf(main).getNextStartedActivity());
            nextSync.performClick();
            assertEquals(SyncHistoryActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

            // The first press, while paired, unpairs. The second press opens setup only after the
            // status reads "Not paired", so the wait between them is needed.
            main.findViewById(R.id.device_setup_button).performClick();
            assertTrue(AppHarness.waitFor(() -> text(main, R.id.bluetooth_status).equals("Not paired"), 5000));
            main.findViewById(R.id.device_setup_button).performClick();
            assertEquals(SetupDeviceActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        } finally {
            harness.stop();
        }
    }

    @Test
    public void aRefreshWhileTheLoadRunsShowsTheWatch() throws Exception {
        AppHarness harness = new AppHarness();
        try {
            harness.logInAndPair();
            // the server holds its answers, so the tab's first load still runs when the user refreshes
            MainActivity main;
            synchronized (harness.server) {
                // The activity is set up and the refresh is clicked while the lock is held, so
                // both loads are still pending when the block ends.
                main = Robolectric.buildActivity(MainActivity.class, new Intent().putExtra("extra_bluetooth_disabled", true)).setup().get();
                assertTrue(shadowOf(main).clickMenuItem(R.id.option_refresh));
            }
            assertTrue(AppHarness.waitFor(() -> text(main, R.id.bluetooth_status).equals("Paired"), 10000));
            // Once both loads finish, the progress layout must be hidden and not left showing by
            // the overlapping load.
            assertEquals(View.GONE, main.findViewById(R.id.loading_progress_layout).getVisibility());
        } finally {
            harness.stop();
        }
    }
}
