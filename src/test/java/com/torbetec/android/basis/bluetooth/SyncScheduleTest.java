/*
 * Checks how SyncSchedule picks the next sync time from its first sync and frequency, and that a
 * schedule with none chosen has no next sync.
 */
package com.torbetec.android.basis.bluetooth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SyncScheduleTest {

    @Test
    public void nextSyncIsTheFirstStepFromTodaysFirstSyncThatIsNotPast() {
        SyncSchedule schedule = new SyncSchedule();
        schedule.setFrequency(45);
        schedule.setFirstSync(600);
        long now = System.currentTimeMillis();
        long next = schedule.getNextSyncMillis();
        assertTrue(next >= now && next < now + 45 * 60000);
        // Epoch milliseconds minus the remainder of a day give the last GMT midnight; with a first
        // sync of 600 s and a 45-minute step the valid times are 00:10, 00:55, 01:40 and so on, so
        // at 01:00 the next is 01:40.
        long gmtMidnight = now - now % 86400000L;
        assertEquals(0, (next - gmtMidnight - 600000) % (45 * 60000));
        // The same time as seconds past GMT midnight.
        assertEquals((next - gmtMidnight) / 1000 % 86400, schedule.getNextSyncSeconds());
    }

    @Test
    public void neverOrUnchosenScheduleHasNoNextSync() {
        SyncSchedule schedule = new SyncSchedule();
        assertThrows(IllegalStateException.class, schedule::getNextSyncDate);
        schedule.reset();
        assertThrows(IllegalStateException.class, schedule::getNextSyncDate);
        // After a random first sync the schedule has a next sync again, within the first half hour
        // of the day and not in the past, allowing one second of slack.
        schedule.randomizeFirstSync();
        assertTrue(schedule.getFirstSync() < 30 * 60);
        assertTrue(schedule.getNextSyncMillis() >= System.currentTimeMillis() - 1000);
    }
}
