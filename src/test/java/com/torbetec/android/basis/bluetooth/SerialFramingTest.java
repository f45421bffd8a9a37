/*
 * Checks the serial frame layer with no link at all. encodeFrame turns a SerialPacket into a frame
 * that SerialFrameAssembler reads back, and the assembler recovers from restarts and bad escapes.
 * SerialPacket's size, checksum and status checks and ByteList.overwrite are also tested, each
 * test on objects of its own.
 */
package com.torbetec.android.basis.bluetooth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The frame protocol's rules: SerialFrameAssembler's framing and escaping, SerialPacket's checks,
 * ByteList's edits.
 */
@RunWith(RobolectricTestRunner.class)
public class SerialFramingTest {

    /**
     * Builds a ByteList from ints; the cast keeps the low eight bits, so 0xAC is stored as the
     * signed byte -84 with the same bit pattern.
     */
    private static ByteList bytes(int... values) {
        ByteList list = new ByteList();
        for (int value : values) {
            list.add((byte) value);
        }
        return list;
    }

    /**
     * Runs a check and returns the exception it throws, or null when it passes; only Exception is
     * caught, so an Error from the check still fails the test.
     */
    private static Exception failure(Runnable check) {
        try {
            check.run();
        } catch (Exception e) {
            return e;
        }
        return null;
    }

    @Test
    public void framesEscapeTheMarkersAndAssembleBack() {
        SerialPacket packet = new SerialPacket(1037, bytes(0xAC));
        ByteList frame = SerialFrameAssembler.encodeFrame(packet);
        assertEquals("AA0300000D04AC2CBD00AB", frame.toHexString());

        SerialFrameAssembler assembler = new SerialFrameAssembler();
        // The leading 0x01 and the end byte 0xAB come before any start byte, so the assembler must
        // skip them and yield only the one packet.
        ByteList stream = bytes(0x01, 0xAB);
        stream.append(frame);
        assembler.addBytes(stream);
        assertEquals(packet, assembler.takeFrame());
        assertFalse(assembler.hasFrames());
    }

    @Test
    public void assemblerRestartsOnAStartByteAndDropsBadEscapes() {
        SerialFrameAssembler assembler = new SerialFrameAssembler();
        // The second 0xAA discards the 0x01 0x02 gathered so far, so this call yields a frame
        // holding only 0x03.
        assembler.addBytes(bytes(0xAA, 0x01, 0x02, 0xAA, 0x03, 0xAB));
        // 0xAC followed by 0x10 is a bad escape, so this whole frame is dropped.
        assembler.addBytes(bytes(0xAA, 0x05, 0xAC, 0x10, 0x06, 0xAB));
        // An empty frame queues nothing, which is why the queue is empty after the single 0x03
        // frame is taken.
        assembler.addBytes(bytes(0xAA, 0xAB));
        assertEquals(bytes(0x03), assembler.takeFrame());
        assertNull(assembler.takeFrame());
        assertFalse(assembler.hasFrames());
    }

    @Test
    public void packetChecksRejectWrongSizeChecksumAndStatus() {
        SerialPacket battery = new SerialPacket(0x0709, bytes(2, 0xF0, 0x0A));
        assertEquals("0500000907" + "02F00A" + "0C01", battery.toHexString());
        assertNull(failure(battery::checkSize));
        assertNull(failure(battery::checkChecksum));
        assertNull(failure(battery::checkStatus));

        SerialPacket truncated = new SerialPacket();
        truncated.addAll(battery.slice(0, battery.size() - 1));
        assertTrue(failure(truncated::checkSize) instanceof ProtocolException);

        SerialPacket corrupted = new SerialPacket();
        corrupted.addAll(battery);
        // Index 6 holds the payload's 0xF0 in the hex above; changing it keeps the length right,
        // so the checksum no longer matches.
        corrupted.set(6, (byte) 0xF1);
        assertTrue(failure(corrupted::checkChecksum) instanceof ProtocolException);

        // A write reply must carry status 1 and a read reply status 2.
        Exception refused = failure(new SerialPacket(0x0505, bytes(0))::checkStatus);
        // The refusal comes as a DetailedProtocolException, and its detailCode here is 0.
        assertEquals(0, ((ProtocolException.DetailedProtocolException) refused).detailCode);
        assertTrue(failure(new SerialPacket(0x0709, bytes(1))::checkStatus) instanceof ProtocolException);
        // The same command with status 1 passes, while 0x0709 with status 1 fails, since the
        // battery packet above passes with status 2.
        assertNull(failure(new SerialPacket(0x0505, bytes(1))::checkStatus));
    }

    @Test
    public void overwritePastTheEndAppendsTheRest() {
        ByteList list = bytes(1, 2, 3);
        list.overwrite(2, bytes(7, 8, 9));
        assertEquals(bytes(1, 2, 7, 8, 9), list);
    }
}
