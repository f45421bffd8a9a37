package com.torbetec.android.basis.bluetooth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;

import com.torbetec.android.basis.AppHarness;
import com.torbetec.android.basis.BasisApp;
import com.torbetec.android.basis.bluetooth.BluetoothInterface.ConnectionState;
import com.torbetec.android.basis.web.data.WebDailyGoals;
import com.torbetec.android.basis.web.data.WebUserInfo;
import com.torbetec.stubs.watch.FakeBluetoothInterface;
import com.torbetec.stubs.watch.FakeWatch;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.Calendar;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Each watch command through SerialTransport, the frame assembler and BluetoothInterface's
 * listeners, against the watch stand-in; and BluetoothInterface's own workers over Robolectric's
 * Bluetooth shadows.
 */
@RunWith(RobolectricTestRunner.class)
public class SerialInterfaceTest {
    private FakeWatch watch;
    private FakeBluetoothInterface link;
    private SerialInterface serial;

    @Before
    public void connect() {
        watch = new FakeWatch();
        link = new FakeBluetoothInterface(watch);
        BasisApp.INSTANCE.pairedWatch = null;
        link.connect();
        serial = SerialInterface.getInstance();
    }

    @After
    public void stop() {
        watch.stop();
        BasisApp.INSTANCE.pairedWatch = null;
    }

    @Test
    public void readsPresenceBatteryVersionsAndProfile() throws Exception {
        // Counted down by the watch's presence broadcast; the wait below gives it up to three
        // seconds to arrive after connect.
        final CountDownLatch presence = new CountDownLatch(1);
        serial.addPacketListener(new SerialTransport.Listener() {
            @Override
            public void onPresenceBroadcast(PresenceBroadcast broadcast) {
                presence.countDown();
            }
        });
        assertTrue(presence.await(3, TimeUnit.SECONDS));
        // Once the broadcast is in, DeviceInfo.current() reports the watch in Application mode.
        assertEquals(PresenceBroadcast.FirmwareType.Application, DeviceInfo.current().getMode());

        // The watch's default battery reading maps to 100 percent; the lower raw value set next
        // maps to 20.
        assertEquals(100, serial.readBatteryLevel());
        watch.batteryRaw = 2500; // 3.66 V
        assertEquals(20, serial.readBatteryLevel());

        serial.readVersionInfo();
        assertEquals("2.52", DeviceInfo.current().getFirmwareVersion());
        assertEquals("1.8", DeviceInfo.current().getBootloaderVersion());

        // readDeviceProfile returns the serial number and DeviceInfo.current() then reports the
        // same value.
        assertEquals("3010704242", serial.readDeviceProfile().formatNumber());
        assertEquals("3010704242", DeviceInfo.current().getSerialNumber());
        assertEquals(watch.moduleInfo, serial.readBluetoothModuleInfo());
    }

    @Test
    public void writeCommandsReachTheWatch() throws Exception {
        // Asks for a clock one hour ahead of now; the watch's offset is compared within two
        // seconds because time passes while the command runs.
        serial.writeClock(System.currentTimeMillis() / 1000 + 3600, (short) -300);
        assertEquals(3600, watch.clockOffsetSeconds, 2);
        assertEquals(-300, watch.timeZoneMinutes);

        SyncSchedule schedule = new SyncSchedule();
        schedule.setFrequency(60);
        schedule.setFirstSync(1800);
        serial.setReconnectSchedule(schedule);
        assertEquals(1800, watch.firstSync);
        assertEquals(60, watch.syncFrequency);
        // The schedule sent to the watch is also kept in the session as the agreed sync.
        assertTrue(schedule.isSameAs(BasisApp.INSTANCE.session.getAgreedSync()));

        WebUserInfo user = new WebUserInfo();
        user.anatomy = user.new Anatomy();
        user.anatomy.gender = "F";
        user.anatomy.height = 70;
        user.anatomy.weight = 150;
        // A birth date 30 years and 2 months back, so the age byte must come out as 30, not 31.
        Calendar dob = Calendar.getInstance();
        dob.add(Calendar.YEAR, -30);
        dob.add(Calendar.MONTH, -2);
        user.anatomy.dob = dob.getTimeInMillis() / 1000;
        serial.setUserProfile(user);
        // Byte 0 is the age and byte 1 the gender code for F; bytes 2-3 and 4-5 are read as 16-bit
        // values derived from the height and weight above.
        assertEquals(30, watch.userProfile.get(0).intValue());
        assertEquals(1, watch.userProfile.get(1).intValue());
        assertEquals(177, watch.userProfile.slice(2, 2).asUint16());
        assertEquals(680, watch.userProfile.slice(4, 2).asUint16());

        WebDailyGoals goals = new WebDailyGoals();
        goals.steps_goal = 10000;
        serial.setDailyGoal(goals, (byte) 2);
        assertEquals(10000, watch.stepsGoal);
        assertEquals(2, watch.goalType);

        serial.readVersionInfo(); // the resting heart rate needs firmware 2.52
        serial.setRestingHeartRate(55);
        serial.setTimeFormat((byte) 1);
        serial.setDisconnectTimer(90);
        assertEquals(55, watch.restingHeartRate);
        assertEquals(1, watch.timeFormat);
        assertEquals(90, watch.disconnectTimer);
    }

    @Test
    public void dataContainersReadBackWholeThenEraseEmptiesTheWatch() throws Exception {
        // A small container size makes a day of records span more than one container, so the loop
        // below reads several.
        watch.containerSize = 5000;
        assertTrue(serial.enterUploadMode());
        int containers = serial.readPulseDataNumContainers();
        int size = serial.readPulseDataNumBytes();
        assertTrue(containers > 1);
        ByteList data = new ByteList();
        for (int i = 0; i < containers; i++) {
            data.append(serial.readPulseDataContainer(i));
        }
        // The containers joined in order must give exactly the byte count the watch reported, and
        // the same text the watch generated.
        assertEquals(size, data.size());
        String records = data.toAsciiString();
        assertEquals(watch.records(), records);
        // About one record per minute of a day, within one line; both a record labelled deep and
        // one with an empty last field must be present.
        assertEquals(24 * 60, records.split("\n").length, 1);
        assertTrue(records.contains(",deep\n") && records.contains(",\n"));

        // After the erase the watch reports no bytes, and enterUploadMode then returns false.
        serial.erasePulseData(false);
        assertEquals(0, serial.readPulseDataNumBytes());
        assertFalse(serial.enterUploadMode());
    }

    @Test
    public void silentWatchTimesOutAndALostLinkEndsTheWait() throws Exception {
        watch.silent = true;
        // A short timeout lets the silent watch end the wait quickly with a ResponseException.
        serial.timeoutMillis = 300;
        try {
            serial.readBatteryLevel();
            fail();
        } catch (Exception e) {
            assertTrue(e instanceof ResponseException);
        }

        // With a long timeout, a disconnect scheduled 300 ms later must end the pending read; the
        // five-second bound shows it did not wait out the 60-second timeout.
        serial.timeoutMillis = 60000;
        BasisApp.INSTANCE.executor.schedule(link::disconnect, 300, TimeUnit.MILLISECONDS);
        long start = System.currentTimeMillis();
        try {
            serial.readBatteryLevel();
            fail();
        } catch (Exception e) {
            assertTrue(e instanceof ResponseException);
        }
        assertTrue(System.currentTimeMillis() - start < 5000);

        // Once the link is down the command fails with BluetoothException instead of a response
        // timeout.
        try {
            serial.readBatteryLevel();
            fail();
        } catch (Exception e) {
            assertTrue(e instanceof BluetoothException);
        }
    }

    @Test
    public void repliesWithBadStatusOrChecksumAreRejected() throws Exception {
        try {
            // Asking for container 999 makes the watch reply with a bad status, which arrives as
            // detailCode 3.
            serial.readPulseDataContainer(999);
            fail();
        } catch (ProtocolException.DetailedProtocolException e) {
            assertEquals(3, e.detailCode);
        }

        watch.badChecksum = true;
        try {
            serial.readBatteryLevel();
            fail();
        } catch (ProtocolException e) {
            assertTrue(e.getMessage().contains("checksum"));
        }
    }

    /** A watch out of reach: connect() hangs until the thread is interrupted, then fails. */
    @Implements(BluetoothSocket.class)
    public static class SilentSocket extends ShadowBluetoothSocket {
        /**
         * Written by the test thread and read on the connect worker's thread, hence volatile; true
         * lets connect() go through to the default shadow.
         */
        static volatile boolean answers;

        @Implementation
        protected void connect() throws IOException {
            if (answers) {
                super.connect();
                return;
            }
            try {
                // Blocks until the worker is interrupted; the interrupt flag is restored so the
                // worker's own code can still see it, and the IOException then fails the connect
                // attempt.
                Thread.sleep(Long.MAX_VALUE);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            throw new IOException("no answer");
        }
    }

    /** An adapter that refuses to start a discovery. */
    @Implements(BluetoothAdapter.class)
    public static class BusyAdapter extends ShadowBluetoothAdapter {
        @Implementation
        protected boolean startDiscovery() {
            return false;
        }
    }

    private static Thread worker(BluetoothInterface radio) throws Exception {
        // Reads BluetoothInterface's private activeThread, the worker currently holding the slot;
        // renaming that field breaks these tests.
        Field slot = BluetoothInterface.class.getDeclaredField("activeThread");
        slot.setAccessible(true);
        return (Thread) slot.get(radio);
    }

    @Test
    @Config(shadows = SilentSocket.class)
    public void aReplacedWorkerLeavesTheSlotToItsSuccessor() throws Exception {
        BluetoothInterface radio = new BluetoothInterface();
        BasisApp.INSTANCE.session.setPairedDeviceAddress(watch.address);
        try {
            // A listener stopped by a new attempt, then an attempt replaced by another one.
            radio.listen();
            // The listener started above is replaced first by a connect attempt, and that attempt
            // then by another.
            for (int i = 0; i < 2; i++) {
                Thread replaced = worker(radio);
                radio.connectTo(watch.address);
                // After the replaced worker has ended, the state must still be PAIRING, so its
                // exit did not reset the state owned by its successor.
                replaced.join(5000);
                assertEquals(ConnectionState.PAIRING, radio.getConnectionState());
            }

            // A connection ended by a new attempt starts no listener.
            Thread replaced = worker(radio);
            radio.disconnect();
            replaced.join(5000);
            // Lets this attempt's socket connect so there is a live connection to end next.
            SilentSocket.answers = true;
            radio.connectTo(watch.address);
            assertTrue(AppHarness.waitFor(() -> radio.getConnectionState() == ConnectionState.CONNECTED, 5000));
            SilentSocket.answers = false;
            replaced = worker(radio);
            radio.connectTo(watch.address);
            replaced.join(5000);
            assertEquals(ConnectionState.PAIRING, radio.getConnectionState());
        } finally {
            // The static flag is reset so a later test using this shadow starts with a silent
            // socket.
            SilentSocket.answers = false;
            radio.disconnect();
        }
    }

    @Test
    @Config(shadows = BusyAdapter.class)
    public void aDiscoveryTheAdapterRefusesEndsAtOnce() throws Exception {
        BluetoothInterface radio = new BluetoothInterface();
        // discover runs on the app executor; the five-second get turns a hang into a
        // TimeoutException, and a refused start must return an empty result.
        assertEquals(0, BasisApp.INSTANCE.executor.submit(radio::discover).get(5, TimeUnit.SECONDS).length);
    }
}
