/*
 * Holds the server's Unix time and computes how many whole seconds the device clock runs ahead of
 * a given server time.
 */
package com.torbetec.android.basis.web.data;

import android.text.format.Time;

public class WebClockResponse {
    private static final String LOG_TAG = "WebClockResponse";

    public long unix_time;

    public static long getAndroidClockOffset(long serverTimeSecs) {
        Time time = new Time();
        time.setToNow();
        long androidTimeSecs = time.toMillis(false) / 1000;
        return androidTimeSecs - serverTimeSecs;
    }
}
