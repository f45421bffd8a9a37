/*
 * Checks through Robolectric's ShadowLog that Logger.info writes to logcat under the given tag
 * with secrets masked.
 */
package com.torbetec.android.basis;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * What the app's log writes to logcat.
 */
@RunWith(RobolectricTestRunner.class)
public class LoggerTest {
    @Test
    public void logcatGetsTheSecretsRedacted() {
        Logger.info("LoggerTest", "login with password=secret&client_secret=abc");
        // Each whole key=value pair, key included, becomes one marker, and the ampersand between
        // pairs stays.
        assertEquals("login with PASSWORD_REDACTED&CLIENT_SECRET_REDACTED", ShadowLog.getLogsForTag("LoggerTest").get(0).msg);
    }
}
