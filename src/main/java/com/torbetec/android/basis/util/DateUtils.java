/*
 * Date helpers for week arithmetic, comparisons and display strings. Most methods use
 * Calendar.getInstance, so they work in the device's default zone. The two offset formatters
 * instead add an hour offset to a base time and format in GMT. The week methods build on
 * getDayStartCalendar, which makes Monday the first day of the week, so setting DAY_OF_WEEK moves
 * within a Monday-to-Sunday week. getCurrentTime supplies "now" for the current-week checks and
 * switches to a cached server clock when the session uses fake web data.
 */
package com.torbetec.android.basis.util;

import android.text.format.DateFormat;

import com.torbetec.android.basis.BasisApp;
import com.torbetec.android.basis.Logger;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Various methods for manipulating and presenting dates.
 */
public class DateUtils {
    /**
     * Splits the total into hours and leftover minutes and leaves out zero parts: 60 gives "1 hr",
     * 75 gives "1 hr 15 min" and 45 gives "45 min". A negative total skips both branches and gives
     * an empty string.
     */
    public static String formatDurationMinutes(long totalMin) {
        String result;

        if (totalMin == 0) {
            result = "0 min";
        } else {
            long hr = totalMin / 60;
            long min = totalMin % 60;

            StringBuilder sb = new StringBuilder();

            if (hr > 0) {
                sb.append(String.format("%d hr", hr));
                if (min > 0) {
                    sb.append(String.format(" %d min", min));
                }
            } else if (min > 0) {
                sb.append(String.format("%d min", min));
            }

            result = sb.toString();
        }

        return result;
    }

    public static String formatHourOffset(long baseTime, double offsetHours) {
        // Converts the hour offset to milliseconds before adding it. For example, base 0 with
        // offset 13.5 becomes 13:30 GMT, which formats as "1:30PM" and is trimmed to "1:30p".
        Date newDate = new Date((long)(offsetHours*60*60*1000 + baseTime));
        SimpleDateFormat localDateFormat = new SimpleDateFormat("h:mma", Locale.getDefault());
        localDateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));

        String formatted = localDateFormat.format(newDate);
        // Strip M
        // BUGBUG: this will not work for non-English AM/PM strings
        formatted = formatted.substring(0, formatted.length() - 1).toLowerCase();
        return formatted;
    }

    public static String formatDateWithOffset(Date date, int offsetDays) {
        Calendar cal = getDayStartCalendar(date);
        // Calendar.add normalizes the day, so an offset past the last day of the year rolls into
        // the next year.
        cal.add(Calendar.DAY_OF_YEAR, offsetDays);

        return DateFormat.format("EEE, d MMM", cal.getTime()).toString();
    }

    public static Calendar getDayStartCalendar(Date date) {
        Calendar cal = Calendar.getInstance();
        // The first day of the week must be Monday before callers set DAY_OF_WEEK, so that a
        // Sunday resolves to the Monday six days earlier rather than the next day.
        cal.setFirstDayOfWeek(Calendar.MONDAY);
        cal.setTime(date);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        // Forces the calendar fields to be recomputed
        cal.get(Calendar.DAY_OF_WEEK);
        return cal;
    }

    public static Date parseDateTime(String dateAndTimeWithZone) throws ParseException {
        // dateAndTimeWithZone follows format "yyyy-MM-dd HH:mm zzz", for example
        // "2012-11-13 12:34 EST"

        // Parse out the time zone, which is at the end of the input string
        int lastSpaceIndex = dateAndTimeWithZone.lastIndexOf(' ');
        // The zone ID is the text after the last space. If the input has no space, lastIndexOf
        // returns -1 and substring throws.
        TimeZone tz = TimeZone.getTimeZone(dateAndTimeWithZone.substring(lastSpaceIndex).trim());

        // Special warning case to catch problems with time zone parsing
        TimeZone gmtZone = TimeZone.getTimeZone("GMT");
        // TimeZone.getTimeZone returns GMT for an unknown ID, so display names are compared; input
        // that really is GMT also logs this warning.
        if (tz.getDisplayName().equals(gmtZone.getDisplayName())) {
            Logger.warn("DateUtil", "Timezone for " + dateAndTimeWithZone + " was parsed as GMT.  This could indicate a parsing error");
        }

        Date date;
        try {
            String justDateAndTime = dateAndTimeWithZone.substring(0, lastSpaceIndex).trim();
            SimpleDateFormat dateAndTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
            dateAndTimeFormat.setTimeZone(tz);

            // The digits are read in the parsed zone, so "2012-11-13 12:34 EST" yields the instant
            // 17:34 GMT.
            date = dateAndTimeFormat.parse(justDateAndTime);
        } catch(ParseException ex) {
            Logger.error("DateUtil", "Could not parse " + dateAndTimeWithZone + " with error " + ex);
            // Logs the failure and rethrows the same exception to the caller.
            throw ex;
        }

        return date;
    }

    public static boolean isSameDay(Date left, Date right) {
        Calendar leftCal = Calendar.getInstance();
        leftCal.setTime(left);

        Calendar rightCal = Calendar.getInstance();
        rightCal.setTime(right);

        // Compares year and day of year in the default zone; the time of day is ignored.
        boolean yearMatch = leftCal.get(Calendar.YEAR) == rightCal.get(Calendar.YEAR);
        boolean dayMatch = leftCal.get(Calendar.DAY_OF_YEAR) == rightCal.get(Calendar.DAY_OF_YEAR);

        return yearMatch && dayMatch;
    }

    /**
     * Same splitting as formatDurationMinutes without a space before the unit, e.g. 75 gives "1hr
     * 15min".
     */
    public static String formatCompactDurationMinutes(long totalMin) {
        String result;

        if (totalMin == 0) {
            result = "0min";
        } else {
            long hr = totalMin / 60;
            long min = totalMin % 60;

            StringBuilder sb = new StringBuilder();
            if (hr > 0) {
                sb.append(String.format("%dhr", hr));
                if (min > 0) {
                    sb.append(String.format(" %dmin", min));
                }
            } else if (min > 0) {
                sb.append(String.format("%dmin", min));
            }

            result = sb.toString();
        }
        return result;
    }

    public static String formatDayWithSuffix(Date date, Date today, String suffix) {
        // The weekday name is taken from today, not from date.
        StringBuilder sb = new StringBuilder(DateFormat.format("EEEE", today).toString());

        Calendar calNightPreviousDay = Calendar.getInstance();
        calNightPreviousDay.setTime(date);
        calNightPreviousDay.set(Calendar.HOUR_OF_DAY, 19);
        calNightPreviousDay.set(Calendar.MINUTE, 0);
        calNightPreviousDay.set(Calendar.SECOND, 1);
        calNightPreviousDay.set(Calendar.MILLISECOND, 0);

        // The suffix is added when date falls after 19:00:01 on its own day, or on a later
        // calendar day than today; a date at 21:00 gets the suffix.
        boolean startsAtNight = (date.getTime() > calNightPreviousDay.getTimeInMillis() || DateUtils.isAfterDay(date, today));
        if (startsAtNight) {
            sb.append(" ").append(suffix);
        }
        return sb.toString();
    }

    public static String formatHourLowercase(Date alarm) {
        String formatted = DateFormat.format("h:mma", alarm.getTime()).toString();
        // Strip M
        formatted = formatted.substring(0, formatted.length() - 1).toLowerCase();
        return formatted;
    }

    public static boolean isAfterDay(Date left, Date rightDate) {
        Calendar leftCal = Calendar.getInstance();
        leftCal.setTime(left);
        Calendar rightCal = Calendar.getInstance();
        rightCal.setTime(rightDate);

        // True only for a strictly later calendar day: first by year, then by day of year within
        // the same year.
        boolean after = (leftCal.get(Calendar.YEAR) > rightCal.get(Calendar.YEAR) ||
                (leftCal.get(Calendar.YEAR) == rightCal.get(Calendar.YEAR) &&
                        leftCal.get(Calendar.DAY_OF_YEAR) > rightCal.get(Calendar.DAY_OF_YEAR)));
        return after;
    }

    public static Date getPreviousDayLastHour(Date date) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        // Only the hour is reset, so the minutes, seconds and milliseconds survive. Stepping back
        // one hour lands at 23:MM on the previous day, e.g. 14:25 becomes 23:25 the day before.
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.add(Calendar.HOUR_OF_DAY, -1);
        return cal.getTime();
    }

    public static boolean isAfterPreviousDay(Date left, Date right) {
        // Comparing against the day before right makes this true when left falls on right's day or
        // any later day.
        Date rightDayToCompare = getPreviousDayLastHour(right);
        return isAfterDay(left, rightDayToCompare);
    }

    public static boolean isToday(Date date) {
        return isSameDay(new Date(), date);
    }

    public static Date getMonday(Date now) {
        Calendar cal = DateUtils.getDayStartCalendar(now);
        // Gives 00:00 on the Monday of the Monday-first week that contains now, so a Sunday maps
        // back six days.
        cal.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
        return cal.getTime();
    }

    public static Date getNextMonday(Date now) {
        Calendar cal = DateUtils.getDayStartCalendar(now);
        cal.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
        // Moves one week past this week's Monday.
        cal.add(Calendar.DAY_OF_YEAR, 7);
        return cal.getTime();
    }

    public static Date getPreviousMonday(Date now) {
        Calendar cal = DateUtils.getDayStartCalendar(now);
        cal.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
        // Moves one week before this week's Monday.
        cal.add(Calendar.DAY_OF_YEAR, -7);
        return cal.getTime();
    }

    public static Date getNextDay(Date date) {
        Calendar cal = DateUtils.getDayStartCalendar(date);
        // setTime replaces the midnight reset, so the result keeps date's time of day, moved one
        // day later.
        cal.setTime(date);
        cal.add(Calendar.DAY_OF_YEAR, 1);
        return cal.getTime();
    }

    public static boolean isCurrentWeek(Date weekStartDate) {
        Date thisWeekStart = getCurrentWeekStart();
        // Both sides are Mondays at 00:00, so Date.equals compares exact milliseconds. Because the
        // current week comes from getCurrentTime, this check follows the fake server clock, while
        // isToday and getDaysSince read the real clock.
        return getMonday(weekStartDate).equals(thisWeekStart);
    }

    public static Date getCurrentWeekStart() {
        return getMonday(getCurrentTime());
    }

    public static int getHoursBetween(Date hrStart, Date hrEnd) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(hrStart);
        int hrStartI = cal.get(Calendar.HOUR_OF_DAY);
        cal.setTime(hrEnd);
        int hrEndI = cal.get(Calendar.HOUR_OF_DAY);

        // Only the hour-of-day fields are used. For example, 9 to 11 gives 2 and returns 4. When
        // the end hour is earlier, such as 22 to 2, the wrap branch gives 24-22+2=4 and returns 6.
        int hrDiff = hrEndI - hrStartI;
        if (hrDiff < 0) {
            // Handle case where we wrapped around
            hrDiff = 24 - hrStartI + hrEndI;
        }
        // Include first and last hour
        return hrDiff+2;
    }

    public static int getDaysSince(Date date) {
        Date now = new Date();
        long diffms = now.getTime() - date.getTime();
        // 86,400,000 fits in an int, so the product does not overflow before it is widened to
        // long.
        long MS_IN_A_DAY = 1000*60*60*24;
        // Division truncates toward zero, so a date less than a day ahead or behind gives 0, and
        // later future dates give negative counts.
        int days = (int)(diffms / MS_IN_A_DAY);
        return days;
    }

    public static int getYearsSince(long timestamp) {
        Calendar now = Calendar.getInstance();
        now.setTime(new Date());

        Calendar cal = Calendar.getInstance();
        // The timestamp is in seconds and is scaled to milliseconds.
        cal.setTime(new Date(timestamp*1000));

        int yearDiff = now.get(Calendar.YEAR) - cal.get(Calendar.YEAR);
        // Adjust one year if we haven't had a birthday yet
        if (now.get(Calendar.DAY_OF_YEAR) < cal.get(Calendar.DAY_OF_YEAR)) {
            yearDiff--;
        }

        return yearDiff;
    }

    public static int getDayOfWeekIndex(Date date) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        int dayOfWeek = cal.get(Calendar.DAY_OF_WEEK);
        // Calendar numbers Sunday 1 and Monday 2, so subtracting gives Monday 0 through Saturday
        // 5, and Sunday's -1 becomes 6.
        dayOfWeek = dayOfWeek - Calendar.MONDAY;
        if (dayOfWeek == -1) { dayOfWeek = 6; } // Handle Sunday
        return dayOfWeek;
    }

    public static Date getNextSunday(Date mondayDate) {
        Calendar cal = DateUtils.getDayStartCalendar(mondayDate);
        cal.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
        // From that week's Monday, adding six days gives 00:00 on the Sunday that ends the week.
        cal.add(Calendar.DAY_OF_YEAR, 6);
        return cal.getTime();
    }

    public static Date getPreviousSunday(Date nextMonday) {
        Calendar cal = DateUtils.getDayStartCalendar(nextMonday);
        // With Monday-first weeks, Sunday is the last day of the week containing nextMonday;
        // subtracting seven days gives the Sunday that ends the week before it.
        cal.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY);
        cal.add(Calendar.DAY_OF_YEAR, -7);
        return cal.getTime();
    }

    public static String formatWeekRange(Date monday) {
        StringBuilder sb = new StringBuilder();

        // The given date is not realigned to Monday; the range runs from its own day to six days
        // later, joined by an em dash.
        Calendar cal = DateUtils.getDayStartCalendar(monday);
        sb.append(DateFormat.format("d MMM", cal.getTime())).append(" \u2014 ");
        cal.add(Calendar.DAY_OF_YEAR, 6);
        sb.append(DateFormat.format("d MMM", cal.getTime()));

        return sb.toString();
    }

    public static String formatShortDate(Date date) {
        return DateFormat.format("d MMM", date.getTime()).toString();
    }

    public static String formatLongDate(Date date) {
        return DateFormat.format("MMMM d, yyyy", date.getTime()).toString();
    }

    public static String formatDayOfWeekOffset(long baseTime, double offsetHours) {
        // Adds the offset the same way as formatHourOffset and formats the weekday abbreviation in
        // GMT.
        Date newDate = new Date((long)(offsetHours*60*60*1000 + baseTime));
        SimpleDateFormat localDateFormat = new SimpleDateFormat("EEE", Locale.getDefault());
        localDateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));

        String formatted = localDateFormat.format(newDate);
        return formatted;
    }

    public static Date getCurrentTime() {
        Date d;
        // With the fake web data on, time comes from the cached server clock in seconds. Any
        // failure to read it falls back to the real time.
        if (BasisApp.INSTANCE.session.isWebFakeData()) {
            try {
                long serverTime = BasisApp.INSTANCE.webClient.getSession(8, null).fetchServerTime();
                d = new Date(serverTime * 1000);
            } catch (Exception e) {
                Logger.error("DateUtil", "The fake clock time should already be cached, but isn't");
                d = new Date();
            }
        } else {
            d = new Date();
        }
        return d;
    }

}
