/*
 * Checks that version parts compare as whole numbers, so "2.010" ranks above "2.9" and "10.08"
 * above "9.1".
 */
package com.torbetec.android.basis.util;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Version comparison, part by part.
 */
public class VersionUtilTest {
    @Test
    public void zeroPaddedPartsCompareAsDecimalNumbers() {
        assertTrue(VersionUtil.compareVersions("2.010", "2.9") > 0);
        assertTrue(VersionUtil.compareVersions("10.08", "9.1") > 0);
    }
}
