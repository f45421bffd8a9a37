package com.torbetec.android.basis.bluetooth;

/**
 * An error code of I/O interaction with the device.  Distinct from
 * a {@link ProtocolException}
 */
public class ResponseException extends Exception {
    public int code;

    /**
     * A checked exception, so callers must catch or declare it.
     */
    public ResponseException(int code, String desc) {
        super(desc);
        this.code = code;
    }
}
