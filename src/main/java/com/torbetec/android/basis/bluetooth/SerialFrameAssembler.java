package com.torbetec.android.basis.bluetooth;

import com.torbetec.android.basis.Logger;

import java.util.ArrayList;

/**
 * Takes bytes as they arrive from the instrument and pulls them together in usable serial packets.
 */
public class SerialFrameAssembler {

    /**
     * Describes the state of byte reception.
     */
    public static enum FrameMode {Discard, Escape, Receive}

    ;
    /**
     * Starting in Discard drops every byte before the first 0xAA.
     */
    FrameMode mode = FrameMode.Discard;
    ArrayList<SerialPacket> frames = new ArrayList<SerialPacket>();
    SerialPacket currentFrame;

    /**
     * Replaces escaped characters in the serial packet with non escaped versions.
     *
     * @param b The byte to unescape
     * @return The unescaped version of the byte.
     */
    public static byte unescapeByte(byte b) {
        // Inverse of escapeByte: after 0xAC, 42/43/44 stand for 0xAA/0xAB/0xAC. Any other byte
        // throws.
        if ((b == 42)) {
            return (byte) 170;
        } else if ((b == 43)) {
            return (byte) 171;
        } else if ((b == 44)) {
            return (byte) 172;
        } else {
            throw new IllegalArgumentException();
        }
    }

    /**
     * Wraps a ByteList packet in the start and stop bytes, escaping its contents.
     *
     * @param originalFrame The bytes to wrap
     * @return The encoded frame
     */
    public static ByteList encodeFrame(ByteList originalFrame) {
        ByteList frame = new ByteList();
        // 0xAA starts, 0xAB ends, 0xAC escapes; payload bytes with those values are escaped so
        // markers never appear inside. [0x01, 0xAB] becomes AA 01 AC 2B AB.
        frame.add((byte) 0xAA); // start the frame...
        for (byte b : originalFrame) {
            frame.append(escapeByte(b));
        }
        frame.add((byte) 0xAB); // end the frame...
        return frame;
    }

    /**
     * Replaces certain characters with escaped versions.
     *
     * @param b The byte to escape
     * @return The escaped bytes
     */
    public static ByteList escapeByte(byte b) {
        ByteList escapedBytes = new ByteList();
        if (b == (byte) 0xAA) {
            escapedBytes.add((byte) 0xAC);
            escapedBytes.add((byte) 42);
        } else if (b == (byte) 0xAB) {
            escapedBytes.add((byte) 0xAC);
            escapedBytes.add((byte) 43);
        } else if (b == (byte) 0xAC) {
            escapedBytes.add((byte) 0xAC);
            escapedBytes.add((byte) 44);
        } else {
            escapedBytes.add(b);
        }
        return escapedBytes;
    }

    /**
     * Gets the current serial packet being assembled.
     */
    public synchronized SerialPacket getCurrentFrame() {
        return currentFrame;
    }

    /**
     * Adds the bytes to the logic-controller which attempts to reassemble a serial packet out of the bytes.
     *
     * @param bytes The bytes 'recently received' to add to the packet.
     */
    public synchronized void addBytes(ByteList bytes) {
        // Synchronized so each call's bytes are processed without interleaving another call.
        for (byte b : bytes) {
            receiveByte(b);
        }
    }

    /**
     * Gets a boolean value whether there is a packet that has been assembled out of all the bytes received so far.
     *
     * @return Whether there is a completed packet in the packets received thus far.
     */
    public synchronized boolean hasFrames() {
        return !frames.isEmpty();
    }

    /**
     * Removes and returns the oldest assembled packet.
     *
     * @return The oldest completed packet.
     */
    public synchronized SerialPacket takeFrame() {
        // Throws IndexOutOfBoundsException when empty, so check hasFrames first. 0xAA followed
        // directly by 0xAB queues a null frame.
        return frames.remove(0);
    }

    /**
     * Adds a byte to the packet.
     *
     * @param b The byte to add to the current packet
     */
    public synchronized void receiveByte(byte b) {
        if (mode == FrameMode.Discard) {
            if (b == (byte) 0xAA) {
                // start a new frame...
                currentFrame = null;
                mode = FrameMode.Receive;
            }
        } else if (mode == FrameMode.Escape) {
            try {
                byte uncoded = unescapeByte(b);
                // The packet is created lazily on its first payload byte.
                if (currentFrame == null) {
                    currentFrame = new SerialPacket();
                }
                currentFrame.add(uncoded);
                mode = FrameMode.Receive;
            } catch (IllegalArgumentException e) {
                Logger.warn("SerialFrameAssembler", "SerialFrameAssembler could not convert escaped byte" + Integer.toHexString(b));
                // A bad escape drops the partial frame and waits for the next 0xAA.
                currentFrame = null;
                mode = FrameMode.Discard;
            }
        } else if (mode == FrameMode.Receive) {
            if (b == (byte) 0xAA) {
                // a start frame byte drops the current frame and starts a new one
                Logger.warn("SerialFrameAssembler", "Got a frame start byte (0xAA) when we should be receiving.  Maybe a packet was corrupted?");
                // The partial frame is dropped but mode stays Receive, so the next bytes start the
                // new frame.
                currentFrame = null;
                mode = FrameMode.Receive;
            } else if (b == (byte) 0xAC) {
                // entering Escape mode...
                mode = FrameMode.Escape;
            } else if (b == (byte) 0xAB) {
                // leaving Receive mode...
                frames.add(currentFrame);
                currentFrame = null;
                mode = FrameMode.Discard;
            } else {
                // regular old receive condition...
                if (currentFrame == null) {
                    currentFrame = new SerialPacket();
                }
                currentFrame.add(b);
                // default case is still Receive.
            }
        } else {
            // Unreachable while FrameMode has only these three values; falls back to Discard.
            Logger.error("SerialFrameAssembler", "Unrecognized Mode " + mode.toString() + " in SerialFrameAssembler");
            // if we don't know what else to do we might as well start operation over.
            mode = FrameMode.Discard;
        }
    }

}
