package com.torbetec.android.basis.bluetooth;

import java.util.ArrayList;
import java.util.Collection;

/**
 * An array of bytes, with helpful methods for converting to different data types.
 */
public class ByteList extends ArrayList<Byte> {

    /**
     * Upper bounds for the range checks in the fromUintN factories. MAX_UINT32 must be a long
     * because 2^32 - 1 does not fit in an int.
     */
    private static final long MAX_UINT32 = (long) Math.pow(2, 32) - 1;
    private static final int MAX_UINT24 = (int) Math.pow(2, 24) - 1;
    private static final int MAX_UINT16 = (int) Math.pow(2, 16) - 1;
    private static final int MAX_UINT8 = (int) Math.pow(2, 8) - 1;

    /**
     * Creates an empty ByteList
     */
    public ByteList() {

    }

    /**
     * Creates a one-byte ByteList containing value
     *
     * @param value The only byte in the list.
     */
    public ByteList(byte value) {
        add(value);
    }

    /**
     * Creates a ByteList filled with `size` bytes filled with value.
     *
     * @param size  The number of bytes in the list.
     * @param value The value of each byte in the list.
     */
    public ByteList(int size, byte value) {
        // A negative size gives an empty list, because ensureCapacity ignores it and the loop
        // never runs.
        ensureCapacity(size);
        for (int i = 0; i < size; i++) {
            add(value);
        }
    }

    /**
     * Creates a ByteList with all the bytes in the collection.
     *
     * @param collection The collection to add
     */
    public ByteList(Collection<Byte> collection) {
        super(collection);
    }

    /**
     * Creates a ByteList with all the bytes in the collection.
     *
     * @param collection The collection to add
     */
    public ByteList(byte[] collection) {
        ensureCapacity(collection.length);
        for (byte b : collection) {
            add(b);
        }
    }

    /**
     * Creates a 3-byte ByteList from an int value
     *
     * @param uint24 The 3-byte, unsigned value to use.
     */
    public static ByteList fromUint24(int uint24) {
        // Bytes are little-endian, least significant first, so 0x123456 becomes [0x56, 0x34,
        // 0x12].
        if (uint24 < 0 || uint24 > MAX_UINT24) throw new IllegalArgumentException();
        return new ByteList(new byte[]{(byte) (0xFF & uint24), (byte) ((0xFF00 & uint24) >> 8), (byte) ((0xFF0000 & uint24) >> 16)});
    }

    /**
     * Creates a 4-byte ByteList from a long value
     *
     * @param uint32 The 4-byte, unsigned value to use.
     */
    public static ByteList fromUint32(long uint32) {
        if (uint32 < 0 || uint32 > MAX_UINT32) throw new IllegalArgumentException();
        // 0xFF000000 is a negative int and is sign-extended when widened to long. The range check
        // keeps the upper 32 bits of uint32 zero, so the mask still selects only byte 3.
        byte[] bytes = {(byte) (0xFF & uint32), (byte) ((0xFF00 & uint32) >> 8), (byte) ((0xFF0000 & uint32) >> 16), (byte) ((0xFF000000 & uint32) >> 24)};
        return new ByteList(bytes);
    }

    /**
     * Creates a 2-byte ByteList from a short value
     */
    public static ByteList fromShort(short value) {
        // There is no range check; a negative short gives its two's-complement bytes, so -1
        // becomes [0xFF, 0xFF].
        byte[] bytes = {(byte) (0xFF & value), (byte) ((0xFF00 & value) >> 8)};
        return new ByteList(bytes);
    }

    /**
     * Returns the hex-coded equivalent string represenation of a byte
     *
     * @param b The byte to make a string representation of.
     */
    public static String toHex(byte b) {
        // Integer.toHexString takes an int, so a negative byte would be sign-extended.
        // OR-ing with 0xFFFFFF00 fixes the top 3 bytes to FF, so the last two hex digits
        //  always represent the byte we started with; the substring keeps just those.
        return Integer.toHexString((int) b | 0xFFFFFF00).toUpperCase().substring(6, 8);
    }

    /**
     * Converts a signed byte value into an unsigned int value
     *
     * @param b The byte to make unsigned
     */
    public static int unsignedValue(byte b) {
        // The mask undoes sign extension, so (byte) 0xF0 gives 240 rather than -16.
        return (int) b & 0x000000FF;
    }

    /**
     * Creates a 2-byte ByteList from a int value
     *
     * @param uint16 The 2-byte, unsigned value to use.
     */
    public static ByteList fromUint16(int uint16) {
        if (uint16 < 0 || uint16 > MAX_UINT16) throw new IllegalArgumentException();
        return new ByteList(new byte[]{(byte) (0xFF & uint16), (byte) ((0xFF00 & uint16) >> 8)});
    }

    /**
     * Creates a 1-byte ByteList from a int value
     *
     * @param uint8 The 1-byte, unsigned value to use.
     */
    public static ByteList fromUint8(int uint8) {
        if (uint8 < 0 || uint8 > MAX_UINT8) throw new IllegalArgumentException();
        return new ByteList((byte) (0xFF & uint8));
    }

    /**
     * Selects a subset of bytes in the list from the index to the index + length.
     *
     * @param index  The position in the ByteList to start the sub == list
     * @param length The number of bytes in the sublist
     * @return A new ByteList that's a subset of the current one.
     */
    public ByteList slice(int index, int length) {
        // The result is a copy, so changing it leaves this list alone. subList throws
        // IndexOutOfBoundsException if index + length passes size().
        return new ByteList(super.subList(index, index + length));
    }

    /**
     * Replaces a certain amount of bytes in this ByteList with the bytes from the passed in ByteList.
     *
     * @param index The position in this ByteList to begin the overwrite.
     * @param payload  The bytes to overwrite this ByteList
     */
    public void overwrite(int index, ByteList payload) {
        // index must be between 0 and size() inclusive.
        if (index < 0 || size() < index) throw new IndexOutOfBoundsException();
        for (byte b : payload) {
            // overwrite first size() elements...
            if (index < size()) {
                set(index, b);
            } else {
                add(b);
            }
            index++;
        }
    }

    /**
     * Appends the passed in bytes to this one.
     *
     * @param payload The bytes to append.
     */
    public void append(ByteList payload) {
        for (byte b : payload) {
            add(b);
        }
    }

    /**
     * Returns the contents of the ByteList as an array of bytes.
     */
    public byte[] toByteArray() {
        byte[] array = new byte[size()];
        for (int i = 0; i < size(); i++) array[i] = get(i);
        return array;
    }

    /**
     * Returns this ByteList as a hex string (e.g. 10271093104ACF01)
     */
    public String toHexString() {
        StringBuilder sb = new StringBuilder();
        for (byte b : this) {
            sb.append(toHex(b));
        }
        return sb.toString();
    }

    /**
     * Returns this ByteList as an ascii string
     */
    public String toAsciiString() {
        StringBuilder sb = new StringBuilder();
        for (byte b : this) {
            // Only bytes 0..127 map to their ASCII characters. A byte above 0x7F is sign-extended
            // into a char at U+FF80 or higher.
            sb.append((char) b);
        }
        return sb.toString();
    }


    /**
     * Converts this ByteList to a byte value if it's only 1 byte long.
     */
    public byte asByte() {
        if (size() != 1) throw new UnsupportedOperationException();
        return get(0);
    }

    /**
     * Interprets this ByteList as a uint32 (32-bit unsigned int)
     */
    public long asUint32() {
        // Little-endian: [0x78, 0x56, 0x34, 0x12] gives 0x12345678. The result is a long so values
        // above Integer.MAX_VALUE stay positive.
        if (size() != 4) throw new UnsupportedOperationException();
        long val = 0L;
        val |= (((long) get(0) & 0x00000000000000FF) << 0);
        val |= (((long) get(1) & 0x00000000000000FF) << 8);
        val |= (((long) get(2) & 0x00000000000000FF) << 16);
        val |= (((long) get(3) & 0x00000000000000FF) << 24);
        return val;
    }

    /**
     * Interprets this ByteList as a uint24 (24-bit unsigned int)
     */
    public int asUint24() {
        // Little-endian: [0x56, 0x34, 0x12] gives 0x123456.
        if (size() != 3) throw new UnsupportedOperationException();
        int val = 0x000000;
        val |= (((int) get(0) & 0x00000000000000FF) << 0);
        val |= (((int) get(1) & 0x00000000000000FF) << 8);
        val |= (((int) get(2) & 0x00000000000000FF) << 16);
        return val;
    }

    /**
     * Interprets this ByteList as a uint16 (16-bit unsigned int)
     */
    public int asUint16() {
        // Little-endian: [0x34, 0x12] gives 0x1234 = 4660.
        if (size() != 2) throw new UnsupportedOperationException();
        int val = 0;
        val |= ((int) get(0) & 0x000000FF) << 0;
        val |= ((int) get(1) & 0x000000FF) << 8;
        return val;
    }

    /**
     * Interprets this ByteList as a unsigned byte
     */
    public int asUnsignedByte() {
        if (size() != 1) throw new UnsupportedOperationException();
        return unsignedValue(get(0));
    }

    /**
     * Interprets this ByteList as a version string
     */
    public String asVersion() {
        if (size() != 2) throw new UnsupportedOperationException();
        // The second byte is printed first, so [0x05, 0x02] gives "2.5".
        int minor = slice(0, 1).asUnsignedByte();
        int major = slice(1, 1).asUnsignedByte();
        return String.valueOf(major) + "." + String.valueOf(minor);
    }

    /**
     * Returns the checksum for the bytes stored in the ByteList
     */
    public int checksum() {
        // Sums the unsigned byte values and keeps only the low 16 bits. [0xFF, 0xFF, 0x02] sums to
        // 512. An empty list gives 0.
        int cs = 0;
        for (byte b : this) {
            cs += unsignedValue(b);
        }
        return cs & 0x0000FFFF;
    }

    /**
     * Returns a string rep in hex, but truncates it if it's too long.
     */
    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        // Lists under 50 bytes print in full. A 100-byte list prints 80 hex characters, "...", 20
        // hex characters, then " (100 bytes total)".
        if (size() < 50) {
            sb.append(this.toHexString());
        } else {
            int truncSize = 10;
            int beginning = 0;
            int end = size() - truncSize;
            // show first 40 bytes and last 10 bytes of the array...
            sb.append(this.slice(beginning, truncSize * 4).toHexString()); // first 40 bytes
            sb.append("...");
            // The 10-byte slice is under 50 bytes, so its own toString prints it in full hex.
            sb.append(this.slice(end, truncSize)); // last 10 bytes
            sb.append(" (" + size() + " bytes total)");
        }
        return sb.toString();
    }
}
