/*
 * Stand-in for the watch (test scope). It speaks the watch's frame protocol over a
 * FakeBluetoothInterface: it answers each command the app sends with the reply type, status byte
 * and payload the app checks, repeats its presence broadcast every second while connected, keeps
 * what the app sent it (clock, profile, goal, schedule...), and hangs up when its disconnect timer
 * runs out. Its data is one plain-text record a minute since its last erase, recorded up to the
 * moment it connects, and served as data containers:
 * unixSeconds,steps,calories,heartRate,skinTemp,gsr,sleepStage (the stage is empty by day).
 */
package com.torbetec.stubs.watch;

import com.torbetec.android.basis.bluetooth.ByteList;
import com.torbetec.android.basis.bluetooth.SerialFrameAssembler;
import com.torbetec.android.basis.bluetooth.SerialPacket;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Locale;
import java.util.Random;
import java.util.TimeZone;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class FakeWatch {
    /** The watch counts seconds from 2011-01-01 GMT. */
    public static final long WATCH_EPOCH = 1293840000L;

    public final String address = "00:07:80:B1:52:01";
    public final String name = "Basis B1";

    public volatile int batteryRaw = 2900; // 4.25 V: full
    public volatile String firmwareVersion = "2.52";
    public volatile String bootloaderVersion = "1.8";
    public volatile int hardwareVersion = 16;
    public volatile String moduleInfo = "{\"hardwareVersion\":\"1.2\",\"firmwareVersion\":\"6.13\"}";
    public volatile int family = 3, revision = 1, batch = 7, sequence = 1;
    public volatile long serial = 4242;

    /** What the app sent. */
    public volatile long clockOffsetSeconds;
    public volatile int timeZoneMinutes = TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 60000;
    public volatile int timeFormat, disconnectTimer, goalType, restingHeartRate, syncFrequency;
    public volatile long stepsGoal, firstSync = -1;
    /** [age u8][gender u8][height cm u16][weight 0.1 kg u16] */
    public volatile ByteList userProfile;
    public final ByteList uploaderData = new ByteList(127, (byte) 0);

    /** Unix seconds of the last erase; records start there. */
    public volatile long erasedAt = now() - 24 * 3600;
    public volatile int containerSize = 64 * 1024;

    /** Test hooks: no replies and no broadcasts; replies with a wrong checksum. */
    public volatile boolean silent, badChecksum;

    private final ScheduledExecutorService worker = Executors.newSingleThreadScheduledExecutor(runnable -> {
        Thread thread = new Thread(runnable, "FakeWatch");
        thread.setDaemon(true);
        return thread;
    });
    private final SerialFrameAssembler assembler = new SerialFrameAssembler();
    private volatile FakeBluetoothInterface link;
    private ScheduledFuture<?> presence, hangUp;
    private long recordedUntil;
    private byte[] data = new byte[0];

    private static long now() {
        return System.currentTimeMillis() / 1000;
    }

    public long watchTime() {
        return now() + clockOffsetSeconds;
    }

    /** The records from the last erase up to the last connection. */
    public synchronized String records() {
        return new String(data, StandardCharsets.US_ASCII);
    }

    synchronized void connected(FakeBluetoothInterface link) {
        this.link = link;
        recordedUntil = Math.max(recordedUntil, watchTime() / 60 * 60);
        StringBuilder text = new StringBuilder();
        for (long t = (erasedAt + 59) / 60 * 60; t < recordedUntil; t += 60) {
            text.append(record(t));
        }
        data = text.toString().getBytes(StandardCharsets.US_ASCII);
        presence = worker.scheduleAtFixedRate(this::sendPresence, 0, 1, TimeUnit.SECONDS);
    }

    synchronized void disconnected() {
        link = null;
        if (presence != null) presence.cancel(false);
        if (hangUp != null) hangUp.cancel(false);
    }

    /** Ends the watch's thread. */
    public void stop() {
        worker.shutdownNow();
    }

    /** Bytes from the phone; answered on the watch's own thread. */
    void receive(final ByteList bytes) {
        worker.execute(() -> {
            assembler.addBytes(bytes);
            while (assembler.hasFrames()) {
                SerialPacket request = assembler.takeFrame();
                if (request != null && request.hasType()) {
                    answer(request);
                }
            }
        });
    }

    private String record(long t) {
        Random random = new Random(t);
        long local = t + timeZoneMinutes * 60L;
        int hour = (int) Math.floorMod(local / 3600, 24L);
        int steps, heartRate;
        double calories, skinTemp, gsr;
        String stage = "";
        if (hour >= 23 || hour < 7) {
            // Asleep: 90-minute cycles of light, deep and REM sleep from 23:00.
            long cycleMinute = Math.floorMod((local - 23 * 3600) / 60, 90L);
            stage = cycleMinute < 45 ? "light" : cycleMinute < 70 ? "deep" : "rem";
            steps = 0;
            heartRate = 50 + random.nextInt(8);
            calories = 1.0 + random.nextDouble() * 0.1;
            skinTemp = 34 + random.nextDouble();
            gsr = 0.05 + random.nextDouble() * 0.1;
        } else {
            steps = random.nextInt(4) == 0 ? 40 + random.nextInt(80) : random.nextInt(10);
            heartRate = 62 + steps / 4 + random.nextInt(8);
            calories = 1.2 + steps * 0.045;
            skinTemp = 31.5 + random.nextDouble() * 1.5;
            gsr = 0.2 + random.nextDouble();
        }
        return String.format(Locale.US, "%d,%d,%.2f,%d,%.1f,%.2f,%s\n", t, steps, calories, heartRate, skinTemp, gsr, stage);
    }

    private static ByteList version(String version) {
        String[] parts = version.split("\\.");
        ByteList bytes = ByteList.fromUint8(Integer.parseInt(parts[1]));
        bytes.append(ByteList.fromUint8(Integer.parseInt(parts[0])));
        return bytes;
    }

    private synchronized void answer(SerialPacket request) {
        if (silent) {
            return;
        }
        int type = request.getType();
        ByteList in = request.getPayloadBytes();
        ByteList out = new ByteList();
        // A write command is answered with status 1, a read with status 2.
        int status = (type >> 8) == 4 ? 1 : 2;
        int containers = (data.length + containerSize - 1) / containerSize;
        switch (type) {
            case 1024: // SetClock
                clockOffsetSeconds = in.slice(0, 4).asUint32() + WATCH_EPOCH - now();
                timeZoneMinutes = (short) in.slice(4, 2).asUint16();
                break;
            case 1025: // SmartErase
                erasedAt = recordedUntil;
                data = new byte[0];
                break;
            case 1028: // SetUserProfile
                userProfile = in;
                break;
            case 1029: // SetUploaderData: segment, then its bytes
                uploaderData.overwrite(in.get(0) * 32, in.slice(1, in.size() - 1));
                break;
            case 1030: // SealUploaderData
                break;
            case 1036: // SetActivityManualGoal
                goalType = in.get(0);
                stepsGoal = in.slice(1, 4).asUint32();
                break;
            case 1037: // SetBluetoothDisconnectTimer
                disconnectTimer = in.asUnsignedByte();
                if (hangUp != null) hangUp.cancel(false);
                hangUp = worker.schedule(() -> {
                    FakeBluetoothInterface phone = link;
                    if (phone != null) phone.disconnect();
                }, disconnectTimer, TimeUnit.SECONDS);
                break;
            case 1038: // SetBluetoothReconnectSchedule
                firstSync = in.slice(0, 4).asUint32();
                syncFrequency = in.slice(4, 2).asUint16();
                break;
            case 1039: // SetTimeFormat
                timeFormat = in.get(0);
                break;
            case 1040: // EnterUploadMode: status 0 when there is nothing to upload
                status = data.length > 0 ? 1 : 0;
                break;
            case 1043: // SetRestingHeartRate
                restingHeartRate = in.asUnsignedByte();
                break;
            case 1537: // GetPulseDataNumBytes
                out = ByteList.fromUint32(data.length);
                break;
            case 1538: // GetPulseDataNumContainers
                out = ByteList.fromUint16(containers);
                break;
            case 1539: { // GetPulseDataContainer: the number echoed, then the data
                int container = in.asUint16();
                out = ByteList.fromUint16(container);
                if (container < containers) {
                    int start = container * containerSize;
                    out.append(new ByteList(Arrays.copyOfRange(data, start, Math.min(data.length, start + containerSize))));
                } else {
                    status = 3;
                }
                break;
            }
            case 1540: // GetFirmwareVersion
                out = version(bootloaderVersion);
                out.append(version(firmwareVersion));
                break;
            case 1541: // GetDeviceProfile
                out = ByteList.fromUint8(family << 4 | revision);
                out.append(ByteList.fromUint8(batch));
                out.append(ByteList.fromUint32(serial));
                out.append(ByteList.fromUint16(sequence));
                break;
            case 1543: // GetUploaderData
                out = new ByteList(uploaderData);
                break;
            case 1544: // GetEraseStatus: erasing is instant
                out = ByteList.fromUint8(0);
                break;
            case 1545: // GetBatteryLevel
                out = ByteList.fromUint16(batteryRaw);
                break;
            case 1550: // GetBluetoothModuleInfo
                out = new ByteList(moduleInfo.getBytes(StandardCharsets.US_ASCII));
                break;
            default: // Unknown command
                status = 0xFF;
        }
        ByteList body = ByteList.fromUint8(status);
        body.append(out);
        send(new SerialPacket(type + 0x100, body));
    }

    private void sendPresence() {
        if (!silent) {
            // Bluetooth (1) in the high nibble, application firmware (1) in the low one.
            ByteList body = ByteList.fromUint8(0x11);
            body.append(version(firmwareVersion));
            body.append(ByteList.fromUint16(hardwareVersion));
            send(new SerialPacket(0x0300, body));
        }
    }

    private void send(SerialPacket packet) {
        if (badChecksum) {
            packet.set(packet.size() - 1, (byte) (packet.get(packet.size() - 1) + 1));
        }
        FakeBluetoothInterface phone = link;
        if (phone != null) {
            phone.fromWatch(SerialFrameAssembler.encodeFrame(packet));
        }
    }
}
