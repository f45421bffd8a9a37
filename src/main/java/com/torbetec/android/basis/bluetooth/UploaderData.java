package com.torbetec.android.basis.bluetooth;

import com.torbetec.android.basis.Logger;

import java.io.UnsupportedEncodingException;

/**
 * 127-byte payload of packet type 1799. The user ID is at bytes 0-31 and the refresh token at
 * 32-63, each as null-terminated UTF-8.
 */
public class UploaderData {

    public UploaderData() {
    }

    public UploaderData(SerialPacket sp) throws com.torbetec.android.basis.bluetooth.ProtocolException {
        sp.checkType(1799);
        sp.checkPayloadSize(TOTAL_SIZE);
        fromBuffer(sp.getPayloadBytes());
    }

    /**
     * Creates a byte buffer from the string and adds a terminating 0 character.
     *
     * @return byte buffer that includes a terminating zero character, or an empty buffer if the
     * string could not be encoded.
     */
    public static ByteList encodeString(String s) {
        // For example, "abc" becomes 61 62 63 00. An embedded zero only logs a warning, but
        // decodeString stops at the first zero, so the text would come back truncated.
        final String TAG = "UploaderData";

        ByteList bytes;
        try {
            bytes = new ByteList(s.getBytes("UTF-8"));
        } catch (UnsupportedEncodingException e) {
            Logger.error(TAG, "Unsupported encoding type - probably a typo in code");
            return new ByteList();
        }
        if (bytes.contains((byte)0)) {
            Logger.warn(TAG, String.format("UploaderData string already contains null character: %s", bytes.toHexString()));
        }
        bytes.add((byte)0);

        return bytes;
    }

    /**
     * Read a string out of a byte buffer, expecting at least 1 null terminating byte (0x0).  Log a warning
     * if no 0x0 is found and return an empty string instead.
     *
     * @return The converted string or an empty string if an invalid terminating byte isn't found.
     */
    public static String decodeString(ByteList bytes) {
        // Bytes after the first zero are ignored. Any failure, including no zero at all, yields an
        // empty string.
        final String TAG = "UploaderData";
        String retString;

        try {
            int firstZero = bytes.indexOf((byte)0);
            if (firstZero == -1) {
                throw new UnsupportedEncodingException();
            }
            retString = new String(bytes.toByteArray(), 0, firstZero, "UTF-8");
        } catch (Exception e) {
            Logger.warn(TAG, "Could not convert bytes to string: " + bytes.toHexString());
            retString = new String();
        }
        return retString;
    }

    public ByteList toBuffer() {
        final String TAG = "UploaderData";

        // Starts filled with 0xFF, so bytes after each terminator and from offset 64 to 126 stay
        // 0xFF.
        ByteList bytes = new ByteList(TOTAL_SIZE, (byte)0xFF);

        ByteList uidBytes = encodeString(userId);
        // The 32-byte limit includes the terminator, so at most 31 bytes of text fit. A longer
        // value is stored as a single zero, which reads back as an empty string.
        if (uidBytes.size() > USER_ID_MAX_LENGTH) {
            Logger.error(TAG, String.format("UserId is too long (%d bytes) to be stored on device: %s", uidBytes.size(), userId));
            uidBytes = new ByteList((byte)0);
        }
        bytes.overwrite(USER_ID_OFFSET, uidBytes);

        ByteList rtBytes = encodeString(refreshToken);
        if (rtBytes.size() > REFRESH_TOKEN_MAX_LENGTH) {
            Logger.error(TAG, String.format("RefreshToken is too long (%d bytes) to be stored on device", rtBytes.size()));
            rtBytes = new ByteList((byte)0);
        }
        bytes.overwrite(REFRESH_TOKEN_OFFSET, rtBytes);

        assert (bytes.size() == TOTAL_SIZE);
        bytes.slice(0, TOTAL_SIZE);
        return bytes;
    }

    public void fromBuffer(ByteList bytes) throws ProtocolException {
        final String TAG = "UploaderData";

        if (bytes.size() != TOTAL_SIZE) {
            String errString = String.format("Can't initialize UploaderData with just %d bytes - it needs to be exactly %d byte", bytes.size(), TOTAL_SIZE);
            Logger.error(TAG, errString);
            throw new com.torbetec.android.basis.bluetooth.ProtocolException(1799, errString);
        }

        // Each field is read from its own 32-byte slice; a field with no zero inside it decodes to
        // "".
        userId = decodeString(bytes.slice(USER_ID_OFFSET, USER_ID_MAX_LENGTH));
        refreshToken = decodeString(bytes.slice(REFRESH_TOKEN_OFFSET, REFRESH_TOKEN_MAX_LENGTH));
    }

    @Override
    public String toString() {
        return String.format("userId='%s' refreshToken='%s'", userId, refreshToken);
    }

    private static int TOTAL_SIZE = 127;
    private static int USER_ID_OFFSET = 0;
    private static int USER_ID_MAX_LENGTH = 32;
    private static int REFRESH_TOKEN_OFFSET = 32;
    private static int REFRESH_TOKEN_MAX_LENGTH = 32;

    public String userId;
    public String refreshToken;
}
