/*
 * Sends watch commands over the serial transport and collects their replies. Each method builds a
 * payload with ByteList, wraps it in a SerialPacket with a command type, and calls the inherited
 * sendPacket with a ResponseTypeFilter for the matching response type, reading the returned
 * packet's payload where there is one. Several methods also write what they set or learn into
 * shared app state through DeviceInfo, the app's deviceInfo or the session. Some calls depend on
 * order: writeUploaderData sends four segments before the seal command, and erasePulseData ends by
 * calling readPulseDataNumBytes. @SneakyThrows lets checked transport and protocol exceptions
 * reach callers without being declared.
 */
package com.torbetec.android.basis.bluetooth;

import android.text.format.Time;

import com.torbetec.android.basis.BasisApp;
import com.torbetec.android.basis.Logger;
import com.torbetec.android.basis.util.DateUtils;
import com.torbetec.android.basis.util.SessionUtil;
import com.torbetec.android.basis.util.VersionUtil;
import com.torbetec.android.basis.web.data.WebDailyGoals;
import com.torbetec.android.basis.web.data.WebUserInfo;

import lombok.SneakyThrows;

/**
 * Each command method returns only after sendPacket hands back the reply that passed its filter,
 * so a sequence of calls on one instance is sent in the order the calls are made.
 */
public class SerialInterface extends SerialTransport {

    public SerialInterface() {}

    public SerialInterface(BluetoothInterface bluetooth) {
        super(bluetooth);
    }

    /**
     * Returns the connection held by the application singleton's pairedWatch field rather than
     * creating one, so it can be whatever BasisApp currently holds there.
     */
    public static SerialInterface getInstance() {
        return BasisApp.INSTANCE.pairedWatch;
    }

    @SneakyThrows
    public void setTimeFormat(byte timeFlags) {
        Logger.debug("SerialInterface", String.format("Command: Set Time Format - %s ", timeFlags));
        ByteList payload = new ByteList();
        // The flags go out as a single raw byte with no conversion.
        payload.add(timeFlags);
        SerialPacket p = new SerialPacket(1039, payload); // App_Command_SetTimeFormat
        sendPacket(p, new ResponseTypeFilter(1295)); // App_Response_SetTimeFormat
    }

    @SneakyThrows
    public void setDisconnectTimer(int disconnectTimerSeconds) throws ResponseException {
        Logger.debug("SerialInterface", String.format("Command: Set Disconnect timer to %d seconds", disconnectTimerSeconds));
        ByteList payload = new ByteList();
        // The timer is packed as one unsigned byte.
        payload.append(ByteList.fromUint8(disconnectTimerSeconds));
        SerialPacket p = new SerialPacket(1037, payload); // App_Command_SetBluetoothDisconnectTimer
        sendPacket(p, new ResponseTypeFilter(1293)); // App_Response_SetBluetoothDisconnectTimer
    }

    @SneakyThrows
    public void writeClock(long utcSecs, short tzOffsetMinutes) {
        Logger.debug("SerialInterface", "Command: Write Clock");
        Time basisEpoch = new Time("GMT"); // watch epoch: 2011-01-01 00:00:00 GMT
        // Time.set takes second, minute, hour, day of month, zero-based month and year, so month 0
        // and day 1 give January 1 at midnight.
        basisEpoch.set(0, 0, 0, 1, 0, 2011);
        // Shifts Unix seconds to watch seconds; for example, 2011-01-02 00:00 GMT is 86400 seconds
        // after the watch epoch and is sent as 86400.
        long basisSeconds = utcSecs - (basisEpoch.toMillis(false) / 1000);
        ByteList payload = new ByteList();
        payload.append(ByteList.fromUint32(basisSeconds));
        // The offset follows as a signed 16-bit value in minutes, e.g. -300 for five hours behind
        // GMT.
        payload.append(ByteList.fromShort(tzOffsetMinutes));
        SerialPacket p = new SerialPacket(1024, payload); // App_Command_SetClock
        sendPacket(p, new ResponseTypeFilter(1280)); // App_Response_SetClock
    }

    public void writeClockFromTime(Time t) {
        // gmtoff is in seconds, so -18000 becomes -300 minutes.
        writeClock(t.toMillis(false) / 1000, (short) (t.gmtoff / 60));
    }

    @SneakyThrows
    public void setReconnectSchedule(SyncSchedule syncSchedule) {
        Logger.debug("SerialInterface", String.format("Command: Set Reconnect Schedule. - %s", syncSchedule.toString()));
        ByteList payload = new ByteList();
        // The first sync time goes out as uint32, followed by the frequency as uint16, both taken
        // from the schedule unchanged.
        payload.append(ByteList.fromUint32(syncSchedule.getFirstSync()));
        payload.append(ByteList.fromUint16(syncSchedule.getFrequency()));

        SerialPacket p = new SerialPacket(1038, payload); // Command_SetBluetoothReconnectSchedule
        sendPacket(p, new ResponseTypeFilter(1294)); // App_Response_SetBluetoothReconnectSchedule

        // Saved only after sendPacket returns, so if the send throws, the session keeps its
        // previously agreed schedule.
        BasisApp.INSTANCE.session.saveAgreedSync(syncSchedule);
    }

    @SneakyThrows
    public void writeUploaderData(UploaderData data) {
        // The first 127 bytes of the buffer are sent in segments at offsets 0, 32, 64 and 96, with
        // lengths 32, 32, 32 and 31.
        final int CHUNK_SIZE = 32;
        ByteList buf = data.toBuffer();
        for (int segment = 0; segment < 4; ++segment) {
            Logger.debug("SerialInterface", String.format("Command: Write Uploader Data, segment %d", segment));
            int bufPos = segment * CHUNK_SIZE;
            int length = (segment == 3) ? 31 : CHUNK_SIZE; //the last chunk is one byte smaller
            ByteList chunkBytes = buf.slice(bufPos, length);
            // Each payload starts with its segment index byte, so segments 0 to 2 carry 33 bytes
            // and segment 3 carries 32.
            ByteList payload = ByteList.fromUint8(segment);
            payload.append(chunkBytes);
            SerialPacket p = new SerialPacket(1029, payload); // App_Command_SetUploaderData
            sendPacket(p, new ResponseTypeFilter(1285)); // App_Response_SetUploaderData
        }

        Logger.debug("SerialInterface", "Command: Seal Uploader Data");
        // The seal is sent only after all four segments were acknowledged; an exception in any
        // segment skips it.
        SerialPacket p = new SerialPacket(1030); // App_Command_SealUploaderData
        sendPacket(p, new ResponseTypeFilter(1286)); // App_Response_SealUploaderData
    }

    @SneakyThrows
    public void setDailyGoal(WebDailyGoals goals, byte goalIndex) {
        Logger.debug("SerialInterface", String.format("Command: Set Daily Goal (%d) - %s ", goalIndex, goals.toString()));
        ByteList payload = new ByteList();
        // The goal index byte comes first, then the step goal as uint32; steps_goal is the only
        // field of goals that is sent.
        payload.add(goalIndex);
        payload.append(ByteList.fromUint32(goals.steps_goal));
        SerialPacket p = new SerialPacket(1036, payload); // App_Command_SetActivityManualGoal
        sendPacket(p, new ResponseTypeFilter(1292)); // App_Response_SetActivityManualGoal
    }

    @SneakyThrows
    public void setUserProfile(WebUserInfo user) {
        Logger.debug("SerialInterface", String.format("Command: Set User Profile %s ", user.anatomy.gender));
        ByteList payload = new ByteList();
        // Age in whole years since the date of birth, in one byte.
        payload.append(ByteList.fromUint8(DateUtils.getYearsSince(user.anatomy.dob)));
        payload.append(ByteList.fromUint8(SessionUtil.genderCode(user.anatomy.gender)));
        // Height in inches becomes whole centimetres, truncated: 70 inches gives 177.8 and is sent
        // as 177.
        payload.append(ByteList.fromUint16((int) (user.anatomy.height * 2.54f))); // converting to cm
        // Weight in pounds becomes tenths of a kilogram, truncated: 150 pounds gives about 68.04
        // kg and is sent as 680.
        payload.append(ByteList.fromUint16((int) (user.anatomy.weight / 2.20462f * 10.0f))); // converting to tenths of kg
        SerialPacket p = new SerialPacket(1028, payload); // App_Command_SetUserProfile
        sendPacket(p, new ResponseTypeFilter(1284)); // App_Response_SetUserProfile
    }

    @SneakyThrows
    public void setRestingHeartRate(Integer restingHr) {
        Logger.debug("SerialInterface", String.format("Command: Set Resting Heart Rate  - [%s] ", restingHr));
        // The command is sent only when the rate is 1 to 255 and the firmware is at least 2.52; a
        // null, zero, negative or larger value, or older firmware, is logged and nothing goes to
        // the watch.
        if(null != restingHr &&
                restingHr.intValue() >0 && restingHr.intValue() <= 255  &&
                VersionUtil.isVersionAtLeast("2.52", DeviceInfo.current().getFirmwareVersion() )) {
            ByteList payload = new ByteList();
            // Values above 127 become negative Java bytes but keep the same bit pattern, so 200
            // still arrives as the unsigned byte 200.
            payload.add( (byte) restingHr.intValue() ); // casting the integer rest hr as a byte.
            SerialPacket p = new SerialPacket(1043, payload); // App_Command_SetRestingHeartRate
            sendPacket(p, new ResponseTypeFilter(1299)); // App_Response_SetRestingHeartRate
        }
        else {
            Logger.debug("SerialInterface", String.format("Command: Set Resting Heart Rate not written firmware version -'%s' ", DeviceInfo.current().getFirmwareVersion().toString() ));
        }
    }

    @SneakyThrows
    public void erasePulseData(boolean waitForErase) {
        Logger.debug("SerialInterface", "Command: Erase Pulse Data");
        // The erase request is acknowledged first; without waitForErase the method returns while
        // the watch may still be erasing.
        sendPacket(new SerialPacket(1025), new ResponseTypeFilter(1281)); // App_Command_SmartErase / App_Response_SmartErase
        if (waitForErase) {
            SerialPacket p = new SerialPacket(1544); // App_Command_GetEraseStatus
            boolean inProgress = true;
            // Polls once a second: status 0 ends the loop, 1 keeps polling, and any other value is
            // logged and also ends it. The number of polls has no limit.
            while (inProgress) {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    throw new RuntimeException();
                }
                Logger.debug("SerialInterface", "Command: Get Erase Status");
                ByteList responseBytes = sendPacket(p, new ResponseTypeFilter(1800)).getPayloadBytes(); // App_Response_GetEraseStatus
                // Only the first payload byte is the status; any further bytes are ignored.
                ByteList eraseStatusBytes = responseBytes.slice(0, 1);
                int eraseStatusVal = eraseStatusBytes.asUnsignedByte();
                switch (eraseStatusVal) {
                    case 0:
                        Logger.debug("SerialInterface", "Ping finished - Erase is complete");
                        inProgress = false;
                        break;
                    case 1:
                        Logger.debug("SerialInterface", "Ping finished - Erase is still in progress");
                        inProgress = true;
                        break;
                    default:
                        Logger.warn("SerialInterface", String.format("Unrecognized eraseStatus %d in response to ErasePulseDataProcess ping.", eraseStatusVal));
                        inProgress = false;
                        break;
                }
            }
            // Rereads the pulse data byte count, which also updates the stored sequence number in
            // DeviceInfo.
            readPulseDataNumBytes();
        }
    }

    @SneakyThrows
    public ByteList readPulseDataContainer(int container) throws ProtocolException {
        Logger.debug("SerialInterface", "Command: Read Pulse Data Container #" + container);
        // The requested container number goes out as uint16.
        ByteList containerBytes = ByteList.fromUint16(container);
        SerialPacket p = new SerialPacket(1539, containerBytes); // App_Command_GetPulseDataContainer
        ByteList responseBytes = sendPacket(p, new ResponseTypeFilter(1795)).getPayloadBytes(); // App_Response_GetPulseDataContainer
        // The reply echoes the container number in its first two bytes; a mismatch throws
        // ProtocolException instead of returning another container's data.
        ByteList containerBytesResponse = responseBytes.slice(0, 2);
        int containerResponse = containerBytesResponse.asUint16();
        if (containerResponse != container) {
            String msg = "Read Pulse Data asked for container #" + container + " but received container #" + containerResponse;
            Logger.info("SerialInterface", msg);
            throw new ProtocolException(p.getType(), msg);
        }
        // Returns the bytes after the echo; for example, a 10-byte payload yields 8 bytes of
        // container data.
        return responseBytes.slice(2, responseBytes.size() - 2);
    }

    @SneakyThrows
    public SerialNumber readDeviceProfile() throws ProtocolException {
        Logger.debug("SerialInterface", "Command: Read Device Profile");
        SerialPacket p = sendPacket(new SerialPacket(1541), new ResponseTypeFilter(1797)); // App_Command_GetDeviceProfile / App_Response_GetDeviceProfile
        // SerialNumber parses the whole response packet, and the app-wide device info is updated
        // before the value is returned.
        SerialNumber sn = new SerialNumber(p);
        BasisApp.INSTANCE.deviceInfo.updateSerialNumber(sn);
        return sn;
    }

    @SneakyThrows
    public void readVersionInfo() throws ProtocolException {
        Logger.debug("SerialInterface", "Command: Read Version Info");
        SerialPacket p = sendPacket(new SerialPacket(1540), new ResponseTypeFilter(1796)); // App_Command_GetFirmwareVersion / App_Response_GetFirmwareVersion
        // Throws ProtocolException unless the payload is exactly four bytes, holding two 2-byte
        // version fields.
        p.checkPayloadSize(4);
        ByteList responseBytes = p.getPayloadBytes();
        String bootloaderVer = responseBytes.slice(0, 2).asVersion();
        String appVer = responseBytes.slice(2, 2).asVersion();
        // updateVersions takes the bootloader version first, in the payload's order.
        DeviceInfo.current().updateVersions(bootloaderVer, appVer);
    }

    @SneakyThrows
    public int readBatteryLevel() throws ProtocolException {
        Logger.debug("SerialInterface", "Command: Read Battery Level");
        SerialPacket p = sendPacket(new SerialPacket(1545), new ResponseTypeFilter(1801)); // App_Command_GetBatteryLevel / App_Response_GetBatteryLevel
        // The payload must be exactly two bytes, holding one uint16 reading.
        p.checkPayloadSize(2);
        ByteList payloadBytes = p.getPayloadBytes();
        int val = payloadBytes.slice(0, 2).asUint16();
        float fullScaleVoltage = 6.0f;
        // Scales the reading so that 0xFFF equals 6.0 V; a reading of 2800 gives 6.0 × 2800 / 4095
        // ≈ 4.10 V.
        float v = fullScaleVoltage * val / 0xFFF;

        int batteryLevel;

        // Maps voltage to a stepped percentage, testing from the top with exclusive thresholds, so
        // 4.10 V falls to the 3.95 branch and reports 90, and anything at or below 3.2 V reports
        // 5.
        if (v > 4.16) {
            batteryLevel = 100;
        } else if (v > 3.95) {
            batteryLevel = 90;
        } else if (v > 3.8) {
            batteryLevel = 65;
        } else if (v > 3.7) {
            batteryLevel = 45;
        } else if (v > 3.62) {
            batteryLevel = 20;
        } else if (v > 3.2) {
            batteryLevel = 10;
        } else {
            batteryLevel = 5;
        }

        // The level is stored in DeviceInfo as well as returned.
        DeviceInfo.current().setBatteryLevel(batteryLevel);
        return batteryLevel;
    }

    @SneakyThrows
    public UploaderData readUploaderData() throws ProtocolException {
        Logger.debug("SerialInterface", "Command: Read Uploader Data");
        SerialPacket p = sendPacket(new SerialPacket(1543), new ResponseTypeFilter(1799)); // App_Command_GetUploaderData / App_Response_GetUploaderData
        // UploaderData parses the response packet; this method does no size check.
        return new UploaderData(p);
    }

    @SneakyThrows
    public String readBluetoothModuleInfo() {
        Logger.debug("SerialInterface", "Command: Read Bluetooth Module Info");
        SerialPacket p = sendPacket(new SerialPacket(1550), new ResponseTypeFilter(1806)); // App_Command_GetBluetoothModuleInfo / App_Response_GetBluetoothModuleInfo
        ByteList responseBytes = p.getPayloadBytes();
        // The whole payload is read as ASCII text.
        return responseBytes.toAsciiString();
    }

    @SneakyThrows
    public int readPulseDataNumBytes() {
        Logger.debug("SerialInterface", "Command: Read Pulse Data Num Bytes");
        SerialPacket p = sendPacket(new SerialPacket(1537), new ResponseTypeFilter(1793)); // App_Command_GetPulseDataNumBytes / App_Response_GetPulseDataNumBytes
        ByteList responseBytes = p.getPayloadBytes();
        // The uint32 count is cast to int, so a count of 2^31 or more becomes negative.
        int ret = (int) responseBytes.asUint32();
        String msg = String.format("Watch has %d bytes of pulse data", ret);
        Logger.debug("SerialInterface", msg);
        // Stored as the device's sequence number, which erasePulseData refreshes after a waited
        // erase.
        DeviceInfo.current().setSequenceNumber(ret);
        return ret;
    }

    @SneakyThrows
    public int readPulseDataNumContainers() {
        Logger.debug("SerialInterface", "Command: Read Pulse Data Num Containers");
        SerialPacket p = sendPacket(new SerialPacket(1538), new ResponseTypeFilter(1794)); // App_Command_GetPulseDataNumContainers / App_Response_GetPulseDataNumContainers
        ByteList responseBytes = p.getPayloadBytes();
        // The container count is a uint16, so it is at most 65535.
        int ret = responseBytes.asUint16();
        String msg = String.format("Watch has %d containers of pulse data", ret);
        Logger.debug("SerialInterface", msg);
        return ret;
    }

    @SneakyThrows
    public boolean enterUploadMode() throws ProtocolException.DetailedProtocolException {
        Logger.debug("SerialInterface", "Command: Enter Upload Mode");
        SerialPacket p = new SerialPacket(1040); // App_Command_EnterUploadMode
        try {
            // A reply that passes the filter returns true; failures arrive as a
            // DetailedProtocolException whose detail code picks the branch below.
            sendPacket(p, new ResponseTypeFilter(1296)); // App_Response_EnterUploadMode
            return true;
        } catch (ProtocolException.DetailedProtocolException e) {
            // Detail code 0 is reported as false rather than thrown; any code other than 0 and
            // 0xFF is rethrown to the caller.
            if (e.detailCode == 0) {
                return false;
            } else if (e.detailCode == 0xFF) { // watch reports 'Unknown Command'
                Logger.warn("SerialInterface", "Ignoring 'Unknown Command' response from watch.  This allows for compatibility with older pre-release firmare");
                return true;
            } else {
                throw e;
            }
        }
    }

}
