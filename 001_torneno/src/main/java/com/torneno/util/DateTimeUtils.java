/*
 * Converts between java.sql Date, Time and Timestamp values and Kougar's numeric forms. A K
 * timestamp is a double count of days, equal to Java milliseconds divided by MILLIS_PER_DAY minus
 * K_EPOCH_DATE. A K date is the floor of that as an int, and a K time is milliseconds since
 * midnight. Day boundaries are found by normalizeDate, which floors even for instants before the
 * Java epoch, and zone handling applies ICU TimeZone offsets, converting JDK zones by ID.
 */
package com.torneno.util;

import com.torneno.kougar.mapper.Converter;
import com.ibm.icu.util.TimeZone;

import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;

import org.apache.commons.lang.time.DateUtils;

/**
 * Utility methods for dealing with what are called datetime objects in Kougar.
 */
public class DateTimeUtils {

    public static final int K_EPOCH_DATE = 23741;
    /**
     * 86,400,000 milliseconds, the unit used to split instants into whole days and time of day.
     */
    public static final long MILLIS_PER_DAY = 1000L * 3600 * 24;

    /**
     * Derives a Timestamp from the given Date and TimeZone.
     *
     * Removes any time component and then subtracts the TZ offset for proper normalization
     */
    public static Timestamp toDateTime(Date date, TimeZone timeZone) {
        long gmtMidnight = normalizeDate(date.getTime());
        // Subtracting the offset moves GMT midnight to local midnight; for an offset of +2 hours
        // the result is 22:00 GMT on the previous day.
        return new Timestamp(gmtMidnight - timeZone.getOffset(gmtMidnight));
    }

    /**
     * Returns a Timestamp for the given Date in the given JDK time zone
     */
    public static Timestamp toDateTime(Date date, java.util.TimeZone timeZone) {
        return toDateTime(date, toTimeZone(timeZone));
    }

    /**
     * Converts a timestamp to the equivalent date in the given time zone
     */
    public static Date toDate(Timestamp dateTime, TimeZone timeZone) {
        long gmtTime = dateTime.getTime();
        // The offset is added before truncating, so the day is the one seen on the local clock
        // rather than in GMT.
        long localTime = gmtTime + timeZone.getOffset(gmtTime);
        return new Date(normalizeDate(localTime));
    }

    /**
     * Converts a timestamp to the equivalent date in the given time zone.
     */
    public static Date toDate(Timestamp dateTime, java.util.TimeZone timeZone) {
        return toDate(dateTime, toTimeZone(timeZone));
    }

    public static Time toTime(Timestamp dateTime) {
        // ignoring the offset; creates a time with the date portion reset.
        long gmtTime = dateTime.getTime();
        return new Time(normalizeTime(gmtTime));
    }

    public static Time normalizeTime(Time time) {
        int nTime = normalizeTime(time.getTime());
        // The argument is changed in place and returned, so callers holding the same Time see the
        // change.
        time.setTime(nTime);
        return time;
    }

    /**
     * Finds the stripped-out date component and subtracts it out of the time.
     */
    public static int normalizeTime(long time) {
        // Java's % keeps the sign of the dividend, so -1 gives -1, and adding a day makes it
        // 86,399,999, the last millisecond before midnight.
        long nTime = (time % MILLIS_PER_DAY);
        return (int) ((nTime < 0) ? (nTime + MILLIS_PER_DAY) : nTime);
    }

    public static Date normalizeDate(Date date) {
        date.setTime(normalizeDate(date.getTime()));
        return date;
    }

    // Strips the time component out of the given time stamp and returns a stripped-time long
    // Subtracts a day from negative times before truncating since Java integer division is truncation not floor
    public static long normalizeDate(long date) {
        // Exact multiples, negative ones included, must return unchanged, because the adjustment
        // below would move -86,400,000 a whole day earlier.
        if (date % MILLIS_PER_DAY == 0){
            return date;
        }
        if (date < 0) {
            // Division truncates toward zero, so a day is subtracted first; for -1 this gives
            // -86,400,001, which divides to -1 and yields -86,400,000, the floor.
            date -= MILLIS_PER_DAY;
        }
        return (date / MILLIS_PER_DAY) * MILLIS_PER_DAY;
    }

    /**
      * Round the timestamp to the nearest second. Modifies the timestamp object in place.
      */
    public static Timestamp roundToNearestSecond(Timestamp timestamp) {
        return roundToNearestSecond(timestamp, false);
    }

    /**
      * Round the timestamp to the nearest second, optionally clone the timestamp object before rounding.
      * To keep the original timestamp, pass true for clone.  To modify the timestamp in place, pass false.
      */
    public static Timestamp roundToNearestSecond(Timestamp timestamp, boolean clone) {
        Timestamp t = clone ? (Timestamp) timestamp.clone() : timestamp;
        // DateUtils.round rounds half up on the milliseconds, and Timestamp.setTime also resets
        // the nanoseconds, so any sub-millisecond part is dropped.
        t.setTime(DateUtils.round(t, Calendar.SECOND).getTime());
        return t;
    }

    public static long roundToHundredthMillisecond(long time) {
        // The last digit of the millisecond count decides the rounding to a multiple of 10, e.g.
        // 1234 to 1230 and 1235 to 1240.
        long thousandths = Math.abs(time % 10L);
        if (thousandths == 0) {
            return time;
        }
        long truncated = time/10 * 10; // Round towards zero

        if (time > 0 && thousandths >= 5) {
            return truncated + 10; // Round away from zero
        }
        else if (time < 0 && thousandths > 5) {
            return truncated - 10; // Round away from zero
        }
        return truncated;
    }

    /**
      * Rounds timestamp (epoch) to the nearest second, returns round epoch
      */
    public static long roundToNearestSecond(long timestamp) {
        return DateUtils.round(new java.util.Date(timestamp), Calendar.SECOND).getTime();
    }

    /**
     * Given a JDK time zone, returns the corresponding ICU time zone
     */
    public static final TimeZone toTimeZone(java.util.TimeZone jdkTimeZone) {
        return TimeZone.getTimeZone(jdkTimeZone.getID());
    }

    /**
     * Convenience method that returns null if you pass it null or NaN, otherwise,
     * it just calls toJavaTimestamp().
     *
     * Not really desirable since it is rounded to the hundredth millisecond
     */
    @Deprecated
    public static final Timestamp toJavaTimestamp(Double kTimestamp) {
        // Null and NaN both give null instead of a Timestamp built from a meaningless millisecond
        // value.
        if (kTimestamp == null || kTimestamp.isNaN()) {
            return null;
        }

        double kTimestampDouble = kTimestamp;
        return new Timestamp(toJavaTimestamp(kTimestampDouble));
    }

    public static final Timestamp toTimestamp(double kTimestamp) {
        return Double.isNaN(kTimestamp)
                ? null
                : new Timestamp(toJavaTimestamp(kTimestamp));
    }

    /**
     * Convert a K value to Java milliseconds, rounded to the hundredth millisecond.
     * To get the unrounded value use toJavaUnroundedTimestamp(kTimestamp)
     *
     * Not really desirable since it is rounded to the hundredth millisecond
     */
    @Deprecated
    public static final long toJavaTimestamp(double kTimestamp) {
        // The cast truncates toward zero before rounding, e.g. -23741 gives 0 ms and -23740.5
        // gives 43,200,000 ms.
        return roundToHundredthMillisecond((long) ((kTimestamp + K_EPOCH_DATE) * MILLIS_PER_DAY));
    }

    /**
     * Convert a K value to a Timestamp without rounding
     */
    public static final Timestamp toJavaUnroundedTimestamp(double kTimestamp) {
        return new Timestamp((long) ((kTimestamp + K_EPOCH_DATE) * MILLIS_PER_DAY));
    }

    /**
     * Converts a Timestamp to a K ts.  Returns NULL double if timestamp is null
     * @param timestamp
     */
    public static final Double toKTimestamp(Timestamp timestamp) {
    	if(timestamp == null) {
    		// The NULL_DOUBLE value from Converter is returned for null input, not a Java null.
    		return Converter.NULL_DOUBLE;
    	} else {
    		double ts = toKTimestamp(timestamp.getTime());
    		WarningDetection.date(ts);
    		return ts;
    	}
    }

    /**
     * Converts a long to a K ts.
     * @param javaTimestamp A long representing the timestamp to be converted
     * @return A double representing the K timestamp
     */
    public static final double toKTimestamp(long javaTimestamp) {
            // This is the exact inverse of toJavaUnroundedTimestamp, apart from floating-point
            // error, e.g. 0 ms gives -23741.0.
        return (double)javaTimestamp/(double)MILLIS_PER_DAY - K_EPOCH_DATE;
    }

    /**
     * Convert time of day in millis to a time value
     * @param msSince1970: time of day
     * @return number of milliseconds since midnight
     */
    public static final int toKTime(long msSince1970) {
        return normalizeTime(msSince1970);
    }

    public static final Integer toKTime(Time time) {
        // A null Time gives Converter's NULL_INTEGER value instead of throwing.
        return (time == null) ? Converter.NULL_INTEGER.intValue() : toKTime(time.getTime());
    }


    public static final int toKDate(long msSince1970) {
        double ts = toKTimestamp(msSince1970);
        WarningDetection.date(ts);
        // Flooring sends fractional days before the K zero to the earlier day, e.g. -0.25 becomes
        // -1 rather than 0.
        ts = Math.floor(ts);
        // Out-of-range values are clamped, and the lower clamp is MIN_VALUE + 1, so this method
        // never returns Integer.MIN_VALUE.
        if (ts <= (double)Integer.MIN_VALUE) {
            return Integer.MIN_VALUE + 1;
        }
        if (ts >= (double)Integer.MAX_VALUE) {
            return Integer.MAX_VALUE;
        }
        return (int)ts;
    }

    /**
     * Converts a Date to a K date.  Returns NULL integer if date is null
     */
    public static final Integer toKDate(java.util.Date date) {
        if (date == null) {
            return Converter.NULL_INTEGER;
        }
        else {
            return toKDate(date.getTime());
        }
    }

    // converts a value in days to whole seconds
    public static int toKIntegerTimestamp(double tsd){
    	// A day is 86,400 seconds; the int cast then truncates the prepared value toward zero.
    	return (int) Tolerance.prepareToFloor(tsd * 86400.0);
    }

}
