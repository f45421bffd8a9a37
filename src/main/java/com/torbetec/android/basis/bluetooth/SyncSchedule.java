/*
 * Holds a repeating sync schedule as a frequency in minutes and a first-sync offset in seconds
 * past GMT midnight. A frequency of 0 means never sync, and a first sync of -1 means not yet
 * chosen. The setters check ranges, and randomizeFirstSync fills an unset first sync with a random
 * offset inside one period. The calendar getters require isValid() and a nonzero frequency,
 * otherwise they throw IllegalStateException. getNextSyncCalendar starts from today's first sync
 * and steps forward by the frequency, and the Date, millis, formatted and seconds forms all derive
 * from it.
 */
package com.torbetec.android.basis.bluetooth;

import android.text.format.DateFormat;

import java.util.Calendar;
import java.util.Date;
import java.util.Random;
import java.util.TimeZone;

/**
 * Store a sync schedule as frequency (minutes) and first sync time (seconds past midnight GMT).
 */
public class SyncSchedule {

    /**
     * Pattern shared by both formatted getters: month, day, 12-hour time with seconds and AM/PM
     * marker, then the zone.
     */
    static final public String DATE_FORMAT = new String("MMM-dd h:mm:ssaa zz");

    /**
     * Accepts 0 through 1440 inclusive, so 0 (never) and 1440 (once a day) both pass.
     */
    private static boolean isValidFrequency(int f) {
        return (f >= 0) && (f <= 24*60);
    }

    /**
     * Offsets within one day, 0 through 86399; setFirstSync handles the -1 marker itself.
     */
    private static boolean isValidFirstSync(long fs) {
        return (fs >= 0) && (fs < 24*60*60);
    }

    /**
     * Returns a new GMT calendar for today's midnight; setting AM_PM to AM and HOUR to 0 gives
     * 00:00 on the 12-hour fields, and each call makes a fresh instance so callers can add to it.
     */
    private static Calendar gmtMidnight() {
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        cal.set(Calendar.AM_PM, Calendar.AM);
        cal.set(Calendar.HOUR, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal;
    }

    /**
     * With first sync at -1 and frequency 30 the schedule reports invalid until randomizeFirstSync
     * or setFirstSync supplies an offset.
     */
    public void reset() {
        frequencyMinutes = 30;
        firstSyncSeconds = -1;
    }

    public void setFrequency(int freq) {
        if (!isValidFrequency(freq))
            throw new IllegalArgumentException("Sync schedule frequency " + freq + " min is out of range");
        frequencyMinutes = freq;
    }

    /**
     * Only the day range is checked here; a first sync later than one period is rejected later by
     * isValid.
     */
    public void setFirstSync(long seconds) {
        if (!isValidFirstSync(seconds) && seconds != -1)
            throw new IllegalArgumentException("Sync schedule first sync " + seconds + " secs is out of range");
        firstSyncSeconds = seconds;
    }

    /**
     * Determine if two SyncSchedules are the same.  Note that if the other SyncSchedule has a -1
     * for the first sync, we consider it the same as this one when this one is valid, since it
     * will compute a random first sync when needed.
     */
    public boolean isSameAs(SyncSchedule other) {
        boolean sameFrequency = false;
        boolean sameFirstSync = false;
        // The relation is one-sided: {30, -1}.isSameAs({30, 600}) is false, while {30,
        // 600}.isSameAs({30, -1}) is true because this one is valid.
        if (this.frequencyMinutes == other.frequencyMinutes) {
            sameFrequency = true;
            sameFirstSync = (this.firstSyncSeconds == other.firstSyncSeconds ||
                    (other.firstSyncSeconds == -1 && this.isValid()));
        }
        return sameFrequency && sameFirstSync;
    }

    public int getFrequency() {
        return frequencyMinutes;
    }

    public long getFirstSync() {
        return firstSyncSeconds;
    }

    /**
     * Never schedules get offset 0, unset ones get a random offset, and an offset that is already
     * set is kept.
     */
    public void randomizeFirstSync() {
        if (this.isNever()) {
            firstSyncSeconds = 0;
        } else if (firstSyncSeconds == -1) {
            if (frequencyMinutes == 0) {
                throw new IllegalArgumentException("Can't generate random first sync time if frequency = 0.  You shoud set frequency first");
            }
            // The remainder of a non-negative long by the period in seconds lies in [0,
            // frequencyMinutes*60), e.g. 0..1799 for a 30 minute frequency.
            firstSyncSeconds = Math.abs(new Random().nextLong()) % (frequencyMinutes*60);
        }
    }

    /**
     * A never schedule counts as valid whatever its first sync holds.
     */
    public boolean isValid() {
        boolean valid = true;
        if (!this.isNever()) {
            // Invalid if we don't have a valid frequency
            if (!isValidFrequency(frequencyMinutes)) {
                valid = false;
            // Invalid if we have a bad value for first sync time
            } else if (!isValidFirstSync(firstSyncSeconds)) {
                valid = false;
            // Invalid if our first sync is after next sync
            } else if (firstSyncSeconds > frequencyMinutes*60) {
                valid = false;
            }
        }
        return valid;
    }

    public boolean isNever() {
        return frequencyMinutes == 0;
    }

    public Calendar getFirstSyncCalendar() {
        Calendar cal;

        if (!this.isValid() || this.isNever()) {
            throw new java.lang.IllegalStateException();
        }

        cal = gmtMidnight();
        // The cast is lossless because a valid offset is below 86400; e.g. 3600 gives 01:00 GMT
        // today.
        cal.add(Calendar.SECOND, (int)firstSyncSeconds);

        return cal;
    }

    public String getFirstSyncFormatted() {
        Calendar cal;

        if (!this.isValid() || this.isNever()) {
            throw new java.lang.IllegalStateException();
        }

        cal = getFirstSyncCalendar();

        return DateFormat.format(DATE_FORMAT, cal.getTimeInMillis()).toString();
    }

    public Calendar getNextSyncCalendar() {
        Calendar cal, now;

        if (!this.isValid() || this.isNever()) {
            throw new java.lang.IllegalStateException();
        }

        now = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        cal = getFirstSyncCalendar();

        // Starting at today's first sync, adds whole periods until the time is not before now. For
        // example, with frequency 30, offset 600 (00:10) and now 13:05, the result is 13:10. If
        // now is still before today's first sync, the first sync itself is returned.
        while (cal.before(now)) {
            cal.add(Calendar.MINUTE, frequencyMinutes);
        }

        return cal;
    }

    public Date getNextSyncDate() {
        return getNextSyncCalendar().getTime();
    }

    public long getNextSyncMillis() {
        return getNextSyncDate().getTime();
    }

    public String getNextSyncFormatted() {
        return DateFormat.format(DATE_FORMAT, getNextSyncDate()).toString();
    }

    public long getNextSyncSeconds() {
        long secsSinceMidnight;

        if (!this.isValid() || this.isNever())
            throw new java.lang.IllegalStateException();

        // The next sync's time of day, in seconds past midnight GMT like the first sync.
        secsSinceMidnight = getNextSyncMillis()/1000 % (24*60*60);

        assert secsSinceMidnight < 24*60*60;

        return secsSinceMidnight;
    }

    @Override
    public String toString() {
        // The invalid check comes first, but a never schedule is always valid, so it still reaches
        // "Never sync".
        if (!this.isValid())
            return new String("Invalid schedule");
        else if (this.isNever())
            return new String("Never sync");
        else
            return String.format("Every %d min, starting at %s", frequencyMinutes, getFirstSyncFormatted());
    }

    private int frequencyMinutes;
    private long firstSyncSeconds;
}
