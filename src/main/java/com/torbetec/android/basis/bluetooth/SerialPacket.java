/*
 * Frames and parses packets for the watch serial protocol, storing each packet as a ByteList of
 * its raw bytes. A built packet is laid out as a 3-byte body length, a 2-byte type, the payload
 * and a 2-byte checksum over type and payload. A received packet may also carry one status byte
 * after the type when the type's second byte is 5 or 7. Every accessor reads its field by offset
 * from these bytes, so each one needs the header to be present. The check methods compare declared
 * size, checksum, status, type and payload size against what arrived and throw ProtocolException
 * on a mismatch, while typeName maps type numbers to names for logs.
 */
package com.torbetec.android.basis.bluetooth;

import com.torbetec.android.basis.Logger;

import lombok.SneakyThrows;

/**
 * Responsible for framing for serial protocol
 */
public class SerialPacket extends ByteList {

    /**
     * Starts empty so received bytes can be appended; hasHeader, hasType and getCompleteness
     * report progress until the whole packet is present.
     */
    public SerialPacket() {
        super();
    }

    /**
     * A packet with no payload still has a header, a type and a checksum: seven bytes, with a
     * declared body length of 2.
     */
    public SerialPacket(int type) {
        this(type, new ByteList());
    }

    public SerialPacket(int type, ByteList payloadBytes) {
        // For example, type 1039 with a one-byte payload gives a 3-byte body, so the header
        // declares 3 and the packet is 3 + 2 + 1 + 2 = 8 bytes.
        ByteList typeBytes = buildTypeBytes(type);

        ByteList bodyBytes = new ByteList();
        bodyBytes.addAll(typeBytes);
        bodyBytes.addAll(payloadBytes);
        // The declared length counts only the type and the payload, never the header or checksum,
        // which is why expectedSize adds 5.
        ByteList headerBytes = buildHeader(bodyBytes.size());
        // bodyChecksum later rereads the same span from offset 3 up to the checksum, split as
        // type, status and payload, so a packet built here matches its own checksum whatever its
        // type.
        ByteList checksumBytes = computeChecksum(bodyBytes);

        // Bytes are stored in wire order: header, type, payload, checksum; bodyBytes is used only
        // for the length and the checksum.
        addAll(headerBytes);
        addAll(typeBytes);
        addAll(payloadBytes);
        addAll(checksumBytes);
    }

    /**
     * Recomputes the checksum over type, status and payload as they appear in the received bytes,
     * leaving out the header and the trailing checksum. This matches the range computeChecksum covers
     * when a packet is built.
     */
    private int bodyChecksum() {
        return getBody().checksum();
    }

    private static ByteList computeChecksum(ByteList bodyBytes) {
        // Reduces the body with ByteList.checksum and stores the result as two bytes.
        int checksum = bodyBytes.checksum();
        return ByteList.fromUint16(checksum);
    }

    /**
     * Gives a readable name for logs and toString; any value not listed returns "Unknown", and the
     * names play no part in parsing.
     */
    public static String typeName(int type) {
        String name;
        switch (type) {
            case 0:
                name = "NullType";
                break;
            case 2:
                name = "OldApp_Response_GetDeviceInfo";
                break;
            case 3:
                name = "OldApp_Response_PT100Data";
                break;
            case 4:
                name = "OldApp_Response_DataEvent";
                break;
            case 6:
                name = "OldApp_Response_GetClock";
                break;
            case 7:
                name = "OldApp_Response_GetTotalDataAvailable";
                break;
            case 8:
                name = "OldApp_Response_GetUserInfo";
                break;
            case 22:
                name = "OldApp_Response_GetUploaderData";
                break;
            case 256:
                name = "OldApp_Command_SetClock";
                break;
            case 257:
                name = "OldApp_Command_GetFirstData";
                break;
            case 258:
                name = "OldApp_Command_AckData";
                break;
            case 259:
                name = "OldApp_Command_GetDeviceInfo";
                break;
            case 260:
                name = "OldApp_Response_NoMoreData";
                break;
            case 261:
                name = "OldApp_Command_GetTotalDataAvailable";
                break;
            case 262:
                name = "OldApp_Command_GetClock";
                break;
            case 263:
                name = "OldApp_Command_GetUserInfo";
                break;
            case 264:
                name = "OldApp_Command_SetUserInfo";
                break;
            case 265:
                name = "OldApp_Command_SetDeviceInfo";
                break;
            case 266:
                name = "OldApp_Command_ForceErase";
                break;
            case 267:
                name = "OldApp_Command_EraseData";
                break;
            case 270:
                name = "OldApp_Response_NoAck";
                break;
            case 271:
                name = "OldApp_Command_ResendData";
                break;
            case 275:
                name = "OldApp_Response_Ack";
                break;
            case 276:
                name = "OldApp_Command_SetUploaderData";
                break;
            case 277:
                name = "OldApp_Command_GetUploaderData";
                break;
            case 278:
                name = "OldApp_Command_SealUploaderData";
                break;
            case 768:
                name = "PresenceBroadcast";
                break;
            case 1024:
                name = "App_Command_SetClock";
                break;
            case 1025:
                name = "App_Command_SmartErase";
                break;
            case 1026:
                name = "App_Command_ForceErase";
                break;
            case 1027:
                name = "App_Command_SetDeviceProfile";
                break;
            case 1028:
                name = "App_Command_SetUserProfile";
                break;
            case 1029:
                name = "App_Command_SetUploaderData";
                break;
            case 1030:
                name = "App_Command_SealUploaderData";
                break;
            case 1031:
                name = "App_Command_SetDataValidationMode";
                break;
            case 1032:
                name = "App_Command_SetDataValidationADCSet";
                break;
            case 1033:
                name = "App_Command_SetDataStreamMode";
                break;
            case 1034:
                name = "App_Command_BootloaderEnter";
                break;
            case 1035:
                name = "App_Command_ResetPerservedRAM";
                break;
            case 1036:
                name = "App_Command_SetActivityManualGoal";
                break;
            case 1037:
                name = "App_Command_SetBluetoothDisconnectTimer";
                break;
            case 1038:
                name = "Command_SetBluetoothReconnectSchedule";
                break;
            case 1039:
                name = "App_Command_SetTimeFormat";
                break;
            case 1040:
                name = "App_Command_EnterUploadMode";
                break;
            case 1043:
                name = "App_Command_SetRestingHeartRate";
                break;
            case 1280:
                name = "App_Response_SetClock";
                break;
            case 1281:
                name = "App_Response_SmartErase";
                break;
            case 1282:
                name = "App_Response_ForceErase";
                break;
            case 1283:
                name = "App_Response_SetDeviceProfile";
                break;
            case 1284:
                name = "App_Response_SetUserProfile";
                break;
            case 1285:
                name = "App_Response_SetUploaderData";
                break;
            case 1286:
                name = "App_Response_SealUploaderData";
                break;
            case 1287:
                name = "App_Response_SetDataValidationMode";
                break;
            case 1288:
                name = "App_Response_SetDataValidationADCSet";
                break;
            case 1289:
                name = "App_Response_SetDataStreamMode";
                break;
            case 1290:
                name = "App_Response_BootloaderEnter";
                break;
            case 1291:
                name = "App_Response_ResetPerservedRAM";
                break;
            case 1292:
                name = "App_Response_SetActivityManualGoal";
                break;
            case 1293:
                name = "App_Response_SetBluetoothDisconnectTimer";
                break;
            case 1294:
                name = "App_Response_SetBluetoothReconnectSchedule";
                break;
            case 1295:
                name = "App_Response_SetTimeFormat";
                break;
            case 1296:
                name = "App_Response_EnterUploadMode";
                break;
            case 1299:
                name = "App_Response_SetRestingHeartRate";
                break;
            case 1536:
                name = "App_Command_GetClock";
                break;
            case 1537:
                name = "App_Command_GetPulseDataNumBytes";
                break;
            case 1538:
                name = "App_Command_GetPulseDataNumContainers";
                break;
            case 1539:
                name = "App_Command_GetPulseDataContainer";
                break;
            case 1540:
                name = "App_Command_GetFirmwareVersion";
                break;
            case 1541:
                name = "App_Command_GetDeviceProfile";
                break;
            case 1542:
                name = "App_Command_GetUserProfile";
                break;
            case 1543:
                name = "App_Command_GetUploaderData";
                break;
            case 1544:
                name = "App_Command_GetEraseStatus";
                break;
            case 1545:
                name = "App_Command_GetBatteryLevel";
                break;
            case 1546:
                name = "App_Command_GetBluetoothAddress";
                break;
            case 1547:
                name = "App_Command_GetTimeFormat";
                break;
            case 1548:
                name = "App_Command_GetActivityGoal";
                break;
            case 1549:
                name = "App_Command_GetBluetoothSyncSchedule";
                break;
            case 1550:
                name = "App_Command_GetBluetoothModuleInfo";
                break;
            case 1792:
                name = "App_Response_GetClock";
                break;
            case 1793:
                name = "App_Response_GetPulseDataNumBytes";
                break;
            case 1794:
                name = "App_Response_GetPulseDataNumContainers";
                break;
            case 1795:
                name = "App_Response_GetPulseDataContainer";
                break;
            case 1796:
                name = "App_Response_GetFirmwareVersion";
                break;
            case 1797:
                name = "App_Response_GetDeviceProfile";
                break;
            case 1798:
                name = "App_Response_GetUserProfile";
                break;
            case 1799:
                name = "App_Response_GetUploaderData";
                break;
            case 1800:
                name = "App_Response_GetEraseStatus";
                break;
            case 1801:
                name = "App_Response_GetBatteryLevel";
                break;
            case 1802:
                name = "App_Response_GetBluetoothAddress";
                break;
            case 1803:
                name = "App_Response_GetTimeFormat";
                break;
            case 1804:
                name = "App_Response_GetActivityGoal";
                break;
            case 1805:
                name = "App_Response_GetBluetoothSyncSchedule";
                break;
            case 1806:
                name = "App_Response_GetBluetoothModuleInfo";
                break;
            case 0xFE00:
                name = "Unrecognized 0xFE00";
                break;
            case 65530:
                name = "Boot_Command_ExitBootloader";
                break;
            case 65531:
                name = "Boot_Command_WriteApplication";
                break;
            case 65532:
                name = "Boot_Response";
                break;
            case 65533:
                name = "Boot_Command_EraseApplication";
                break;
            case 65534:
                name = "OldBoot_Command_EnterBootloader";
                break;
            default:
                name = "Unknown";
                break;
        }
        return name;
    }

    private static ByteList buildHeader(int bodySize) {
        // The body size is packed as a 3-byte uint24; the assert runs only when Java assertions
        // are enabled, so in normal runs the size is not checked here.
        ByteList headerBytes = ByteList.fromUint24(bodySize);
        assert headerBytes.size() == 3;
        return headerBytes;
    }

    private static ByteList buildTypeBytes(int type) {
        // The type is packed as two bytes, and, like the header check, the assert is inactive
        // unless assertions are enabled.
        ByteList typeBytes = ByteList.fromUint16(type);
        assert typeBytes.size() == 2;
        return typeBytes;
    }

    @SneakyThrows
    public void checkSize() {
        // The expected size is 3 + declared length + 2, so the header must already be present,
        // since expectedSize reads the first three bytes.
        int expectedSize = expectedSize();
        int actualSize = size();
        if (expectedSize != actualSize) {
            String message = String.format("SerialPacket size (%d) is not as expected (%d)",
                    actualSize, expectedSize);
            Logger.error("SerialPacket", message);
            throw new ProtocolException(getType(), message);
        }
    }

    @SneakyThrows
    public void checkChecksum() {
        // getChecksum reads the two bytes right after the declared body, so that offset is only
        // meaningful once checkSize has passed.
        int expectedVal = getChecksum();
        int actualVal = bodyChecksum();
        if (expectedVal != actualVal) {
            String message = String.format("SerialPacket checksum (%d) is not as expected (%d)",
                    actualVal, expectedVal);
            Logger.error("SerialPacket", message);
            throw new ProtocolException(getType(), message);
        }
    }

    @SneakyThrows
    public void checkStatus() {
        // Only status responses are checked: for code 5 the value must be 1 and for code 7 it must
        // be 2; any other value throws DetailedProtocolException carrying that value as its detail
        // code, and packets with other codes pass unchecked.
        if (isStatusResponse()) {
            switch (getStatusCode()) {
                case 5: { // write status
                    int statusValue = getStatusValue();
                    switch (statusValue) {
                        case 1:
                            break; //ok
                        default: {
                            String message = String.format("SerialPacket write status (%s) indicates an error", statusValue);
                            Logger.error("SerialPacket", message);
                            throw new ProtocolException.DetailedProtocolException(getType(), statusValue, message);
                        }
                    }
                }
                break;
                case 7: { // read status
                    int statusValue = getStatusValue();
                    switch (statusValue) {
                        case 2:
                            break; //ok
                        default: {
                            String message = String.format("SerialPacket read status (%s) indicates an error", statusValue);
                            Logger.error("SerialPacket", message);
                            throw new ProtocolException.DetailedProtocolException(getType(), statusValue, message);
                        }
                    }
                }
                break;
                default:
                    break; //ok
            }
        }
    }

    public void checkType(int expectedVal) throws ProtocolException {
        // Compares the full 16-bit type, including the byte that also serves as the status code.
        if (getType() != expectedVal) {
            String message = String.format("SerialPacket type (%d) is not as expected (%d)",
                    getType(), expectedVal);
            Logger.error("SerialPacket", message);
            throw new ProtocolException(getType(), message);
        }
    }

    public void checkPayloadSize(int expectedPayloadSize) throws ProtocolException {
        // The payload size excludes the status byte, so a status response's expected size is one
        // less than its body after the type.
        int actualPayloadSize = getPayloadBytes().size();
        if (actualPayloadSize != expectedPayloadSize) {
            String message = String.format("SerialPacket payload size (%d) is not as expected (%d)",
                    actualPayloadSize, expectedPayloadSize);
            Logger.error("SerialPacket", message);
            throw new ProtocolException(getType(), message);
        }
    }

    // 3 header bytes + declared body + 2 checksum bytes
    public int expectedSize() {
        return declaredLength() + 3 + 2;
    }

    public int declaredLength() {
        // The first three bytes hold the body length as a uint24.
        return slice(0, 3).asUint24();
    }

    public int statusLength() {
        // One status byte follows the type only for status responses.
        return (isStatusResponse()) ? 1 : 0;
    }

    public int payloadLength() {
        // Body length minus the 2 type bytes and the status byte if present; for example, a
        // declared length of 4 on a status response leaves 1 payload byte.
        return declaredLength() - 2 - statusLength();
    }

    public ByteList getBody() {
        // Concatenates the type, status and payload, covering the bytes from offset 3 up to the
        // checksum.
        ByteList body = getTypeBytes();
        body.append(getStatusBytes());
        body.append(getPayloadBytes());
        return body;
    }

    public ByteList getTypeBytes() {
        return slice(3, 2);
    }

    public ByteList getStatusBytes() {
        return slice(5, statusLength());
    }

    public ByteList getPayloadBytes() {
        return slice(5 + statusLength(), payloadLength());
    }

    public int getType() {
        return getTypeBytes().asUint16();
    }

    public int getStatusCode() {
        // The status code is the second of the two type bytes, so the type and the status code
        // share a byte.
        return getTypeBytes().slice(1, 1).asUnsignedByte();
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        // The type name is added only once the five bytes that include the type have arrived, so
        // partial packets can still be printed.
        if (hasType()) {
            builder.append(String.valueOf(typeName(getType())) + " ");
        }
        builder.append(super.toString());
        return builder.toString();
    }

    public boolean isStatusResponse() {
        switch (getStatusCode()) {
            case 5:
            case 7:
                return true;
            default:
                return false;
        }
    }

    public int getStatusValue() {
        // Returns 0 for packets without a status byte.
        return (isStatusResponse()) ? getStatusBytes().asUnsignedByte() : 0;
    }

    public int getChecksum() {
        // The checksum sits after the 3 header bytes and the declared body.
        return slice(declaredLength() + 3, 2).asUint16();
    }

    public boolean hasHeader() {
        // Three bytes are enough to read the declared length.
        return 3 <= size();
    }

    public boolean hasType() {
        // The type bytes end at offset 5.
        return 5 <= size();
    }

    public float getCompleteness() {
        // The fraction received so far: 4 bytes of an 8-byte packet give 0.5. Before the header
        // arrives the expected size cannot be read, so the method returns 0.
        return (hasHeader()) ? ((float) size() / expectedSize()) : 0;
    }

}
