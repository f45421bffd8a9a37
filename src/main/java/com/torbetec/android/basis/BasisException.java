/*
 * Checked exception that carries only a message, with no cause.
 */
package com.torbetec.android.basis;

@SuppressWarnings("serial")
public class BasisException extends Exception {

    public BasisException(String message) {
        super(message);
    }
}
