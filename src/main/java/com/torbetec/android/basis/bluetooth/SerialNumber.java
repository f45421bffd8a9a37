package com.torbetec.android.basis.bluetooth;

/**
 * Represents an instrument's serial number.
 */
public class SerialNumber {
    public int family;
    public int revision;
    public int batch;
    public long serial;
    public int sequence;

    /**
     * Creates a new serial number out of a serial packet.
     *
     * @param packet A serial packet to parse into a serial number
     * @throws ProtocolException If the packet couldn't be parsed
     */
    public SerialNumber(SerialPacket packet) throws ProtocolException {
        // Payload is 8 bytes. Byte 0 holds family in the high nibble and revision in the low; byte
        // 1 is batch; bytes 2-5 are serial, little-endian; bytes 6-7 are sequence.
        packet.checkType(0x0705);
        packet.checkPayloadSize(8);
        ByteList p = packet.getPayloadBytes();
        byte familyAndRevision = p.slice(0, 1).asByte();
        family = (familyAndRevision & 0b11110000) >> 4;
        revision = familyAndRevision & 0b00001111;

        batch = p.slice(1, 1).asUnsignedByte();
        serial = p.slice(2, 4).asUint32();
        sequence = p.slice(6, 2).asUint16();
    }

    /**
     * Returns a formatted serial number
     */
    public String formatNumber() {
        // Family 3, revision 1, batch 7 and serial 42 give "3010700042". Wider values print in
        // full, so the length can vary.
        return String.format("%d%02d%02d%05d", family, revision, batch, serial);
    }

    @Override
    public String toString() {
        return String.format("SerialNumber: %s", formatNumber());
    }

}
