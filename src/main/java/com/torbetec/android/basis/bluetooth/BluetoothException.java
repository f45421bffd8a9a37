package com.torbetec.android.basis.bluetooth;

/**
 * Bytes could not be sent to the watch, for example because it is not connected. Like a reply
 * that never came, this is a failed exchange with the watch, so it is a ResponseException.
 */
public class BluetoothException extends ResponseException {

    public BluetoothException(int code, String desc) {
        super(code, desc);
    }
}
