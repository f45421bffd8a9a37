package com.torbetec.android.basis.util;

public class StackTraces {

    /**
     * Returned a formatted string from the given exception with the top ten entries of the
     * stack trace appended to it.
     */
    public static String formatWithStackTrace(Exception ex) {
        // Appends at most the first ten frames, each on its own line after ex.toString().
        StringBuilder sb = new StringBuilder(ex.toString());
        int count = 0;
        for (StackTraceElement elm : ex.getStackTrace()) {
            if (count++ < 10) {
                sb.append("\n" + elm.toString());
            }
        }
        return sb.toString();
    }
}
