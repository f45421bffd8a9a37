package com.torbetec.android.basis.bluetooth;

import com.torbetec.android.basis.Logger;

/**
 * Decodes data sent by the instrument in a broadcast packet saying that it is present and can connect.
 */
public class PresenceBroadcast {

    public CommunicationMode communicationMode;
    public FirmwareType firmwareType;
    public String firmwareVersion;
    public String hardwareVersion;

    /**
     * The communication mode that the instrument is using to talk to this device.
     */
    public enum CommunicationMode {
        Unknown,
        USB,
        Bluetooth
    }

    /**
     * The firmware of the instrument
     */
    public enum FirmwareType {
        Unknown,
        Bootloader,
        Application,
        Manufacturing
    }

    /**
     * Decodes a serial packet into the presence packet fields.
     *
     * @param packet The packet to decode.
     * @throws ProtocolException If the packet could not be decoded.
     */
    public PresenceBroadcast(SerialPacket packet) throws ProtocolException {
        // Payload is 5 bytes. Byte 0 holds comm mode in the high nibble and firmware type in the
        // low; bytes 1-2 are version; bytes 3-4 are hardware as uint16.
        packet.checkType(0x0300);
        packet.checkPayloadSize(5);

        ByteList p = packet.getPayloadBytes();

        byte deviceInfo = p.get(0);
        // Masking first keeps the result in 0..15 even though deviceInfo is a signed byte.
        byte commMode = (byte) ((deviceInfo & 0xF0) >> 4);
        switch (commMode) {
            case 0:
                communicationMode = CommunicationMode.USB;
                break;
            case 1:
                communicationMode = CommunicationMode.Bluetooth;
                break;
            // Unrecognised values are logged, not rejected. DeviceInfo.updatePresence still throws
            // for any firmware type but Bootloader or Application.
            default:
                communicationMode = CommunicationMode.Unknown;
                Logger.error("PresenceBroadcast", "PresenceBroadcast doesn't recognize Communciation Mode: " + Integer.toString(commMode));
        }

        byte fwType = (byte) (deviceInfo & 0x0F);
        switch (fwType) {
            case 0:
                firmwareType = FirmwareType.Bootloader;
                break;
            case 1:
                firmwareType = FirmwareType.Application;
                break;
            case 2:
                firmwareType = FirmwareType.Manufacturing;
                break;
            default:
                firmwareType = FirmwareType.Unknown;
                Logger.error("PresenceBroadcast", "PresenceBroadcast doesn't recognize Firmware Type: " + Integer.toString(fwType));
        }

        // [0x03, 0x01] gives "1.3".
        firmwareVersion = p.slice(1, 2).asVersion(); // 2 byte version
        // Decimal text, so [0x10, 0x00] gives "16".
        hardwareVersion = Integer.toString(p.slice(3, 2).asUint16());
    }

    /**
     * Returns a friendly string version of the object.
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("Communication Mode: ").append(communicationMode.toString()).append("\n");
        sb.append("Firmware Type: ").append(firmwareType.toString()).append("\n");
        sb.append("Firmware Version: ").append(firmwareVersion).append("\n");
        sb.append("Hardware Version: ").append(hardwareVersion).append("\n");
        return sb.toString();
    }
}
