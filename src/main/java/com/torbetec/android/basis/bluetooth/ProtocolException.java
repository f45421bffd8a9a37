/*
 * Carries a protocol error code reported by the instrument along with its message; the nested
 * subclass adds a detail code, so catching ProtocolException also catches the detailed form.
 */
package com.torbetec.android.basis.bluetooth;

/**
 * A serial command protocol error reported from the instrument
 */
public class ProtocolException extends Exception {
    public int errorCode = 0;

    public ProtocolException(int errorCode, String desc) {
        super(desc);
        this.errorCode = errorCode;
    }

    public static class DetailedProtocolException extends ProtocolException {
        /**
         * Set only by its constructor, while the inherited errorCode and message pass up through
         * super.
         */
        public int detailCode = 0;

        public DetailedProtocolException(int errorCode, int detailCode, String desc) {
            super(errorCode, desc);
            this.detailCode = detailCode;
        }
    }
}
