/*
 * Static helpers that convert, format and parse times, most treating long values as epoch
 * milliseconds and some as epoch seconds. formatTime uses the app's current locale and returns an
 * empty string for 0 or a bad pattern, while formatDate and parseDate use English so month and day
 * names are fixed; reformatDate chains the two. Several helpers read the system clock, so their
 * results depend on when they run.
 */
package com.ixlavio.global.util;

import com.ixlavio.global.OncamApplication;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

public class TimeUtils {

    /**
     * True when now lies in the range with both ends included; a null date throws inside the try
     * and yields false.
     */
    public static boolean isBetween(Date startDate, Date endDate){
        boolean isBetween = false;
        Date ctime = new Date();
        long currentMillis = ctime.getTime();
        try {
            long sTimeMillis = startDate.getTime();
            long eTimeMillis = endDate.getTime();

            if (currentMillis>=sTimeMillis && currentMillis<=eTimeMillis) {
                isBetween = true;
            }
        }catch (Exception e){e.printStackTrace();}
        return isBetween;
    }

    public static long toLocalTime(long gmtTime) {
        if (gmtTime > 0) {
            // Adds the default zone's offset at that instant, daylight saving included: in a zone
            // two hours ahead, 1,000,000 becomes 8,200,000. Zero or negative input returns 0.
            return gmtTime + TimeZone.getDefault().getOffset(gmtTime);
        } else {
            return 0;
        }
    }

    public static long currentTimeSeconds() {
        return System.currentTimeMillis() / 1000;
    }

    public static String formatTime(final long time, String format) {
        if (time == 0) {
            return "";
        }
        try {
            Date date = new Date(time);
            SimpleDateFormat sdf = new SimpleDateFormat(format, OncamApplication.getInstance().getResources().getConfiguration().locale);
            return sdf.format(date);
        }catch (Exception e){
            // unformattable input yields an empty string
        }
        return "";


    }

    public static String formatDate(final Date date, String format) {
        // Unlike formatTime nothing is caught, so a null date or bad pattern throws.
        SimpleDateFormat sdf = new SimpleDateFormat(format, Locale.ENGLISH);
        return sdf.format(date);
    }

    public static Date parseDate(final String date, String format) {
        Date dt = null;

        try {
            SimpleDateFormat sdf = new SimpleDateFormat(format, Locale.ENGLISH);
            dt = sdf.parse(date);
        } catch (Exception e) {
            // unparseable input yields null
        }

        return dt;
    }

    public static Date parseUnixTime(final String unixTimeStamp) {
        Date date;

        // Takes epoch seconds: "1500" becomes 1,500,000 ms; null, empty, "0" or non-numeric input
        // gives the epoch itself, never null.
        if (unixTimeStamp == null || unixTimeStamp.length() == 0 || unixTimeStamp.equals("0")) {
            date = new Date(0);
        } else {
            try {
                date = new Date(Long.parseLong(unixTimeStamp) * 1000);

            } catch (Exception e) {
                e.printStackTrace();
                date = new Date(0);
            }
        }
        return date;
    }

    public static String reformatDate(final String date, String orig, String desired) {
        // Returns null when date does not match orig.
        Date dt = parseDate(date, orig);
        if (dt != null) {
            return formatDate(dt, desired);
        } else {
            return null;
        }
    }

    public static long minutesUntil(final long endTime) {
        // endTime is in epoch seconds; whole minutes are truncated, so 150 seconds away returns 2,
        // and a past or current end returns 0.
        long now = System.currentTimeMillis() / 1000;
        if (now >= endTime) {
            return 0;
        }

        return (endTime - now) / 60;
    }

    private static final long CAL_VALUES_8HRS = 28800000L;
    private static final long CAL_VALUES_1DAY = 86400000L;
    private static final long CAL_VALUES_1WK = 604800000L;

    public static String formatReminderTime(final long reminder, int reminderPeriod) {
        // reminder is epoch milliseconds; period 1, 2 or 3 adds eight hours, a day or a week, and
        // any other positive period adds nothing. Null for non-positive input or when the shifted
        // time has already passed.
        if ((reminder <= 0) || (reminderPeriod <= 0)) {
            return null;
        }

        long start = reminder;
        switch (reminderPeriod) {
            case 1:
                start += CAL_VALUES_8HRS;
                break;

            case 2:
                start += CAL_VALUES_1DAY;
                break;

            case 3:
                start += CAL_VALUES_1WK;
                break;
        }

        if (start < System.currentTimeMillis()) {
            return null;
        }

        return formatTime(start,"MM/dd/yyyy HH:mm:ss");
    }

    public static String formatExpiry(final long expiry) {
        if (expiry <= 0) {
            return null;
        }

        long expTime = 0;
        // Up to one week of seconds (604,800) counts as seconds from now, anything larger as epoch
        // seconds: 3,600 shows the time an hour ahead, 1,600,000,000 an absolute moment.
        if (expiry <= CAL_VALUES_1WK / 1000) {
            expTime = System.currentTimeMillis() + expiry * 1000L;
        } else {
            expTime = expiry * 1000L;
        }

        return formatTime(expTime, "MM/dd/yyyy HH:mm");
    }

    public static String formatDuration(final int duration) {
        // duration is in seconds: 3,725 gives "01:02:05", 125 gives "02:05"; hours appear only
        // when non-zero.
        int hrs = duration / 3600;
        int mins = (duration % 3600) / 60;
        int secs = (duration % 3600) % 60;

        if (hrs == 0 && mins == 0 && secs == 0) {
            // show 1s if value is zero
            secs = 1;
        }

        return hrs > 0 ? String.format("%02d:%02d:%02d", hrs, mins, secs) : String.format("%02d:%02d", mins, secs);
    }

    public static String formatDuration(final String duration) {
        int secs;
        try {
            // A null or non-numeric string counts as 0, which formats as "00:01".
            secs = Integer.parseInt(duration);
        } catch (Exception e) {
            secs = 0;
            e.printStackTrace();
        }

        return formatDuration(secs);
    }

    public static long millisToSeconds(final String millis) {
        // Throws NumberFormatException for a null or non-numeric string; the division truncates,
        // so "1999" gives 1.
        long millisInLong = Long.valueOf(millis);

        return (millisInLong / 1000);
    }


    /**
     * Convert a difference between two dates into the specified destination unit.
     */
    public static long elapsedTime(Date date1, Date date2, TimeUnit destUnit) {
        long diffInMillis = date2.getTime() - date1.getTime();
        // TimeUnit.convert truncates toward zero, so 36 hours is 1 day; the result is negative
        // when date2 precedes date1.
        return destUnit.convert(diffInMillis, TimeUnit.MILLISECONDS);
    }

    /**
     * The start moves to midnight and the end to 1 a.m. of its day, so Monday 15:30 to Wednesday
     * 09:10 spans two days and an hour and returns 2; the extra hour also keeps a 23-hour
     * daylight-saving day from truncating to 0. Seconds and milliseconds are kept from each input.
     */
    public static long daysBetween(final Date date1, final Date date2) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date1);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        Date startDate = cal.getTime();

        Calendar cal2 = Calendar.getInstance();
        cal2.setTime(date2);
        cal2.set(Calendar.HOUR_OF_DAY, 1);
        cal2.set(Calendar.MINUTE, 0);
        Date endDate = cal2.getTime();

        return elapsedTime(startDate, endDate, TimeUnit.DAYS);

    }

    public static String formatShortAge(long time) {
        String duration = "";

        if(time == 0){
            return duration;
        }
        try {

            Date date = new Date(time);

            Calendar c = Calendar.getInstance();
            c.setTime(date);



            // Reads the instant's clock fields in the default zone and returns the first non-zero
            // of hour, minute and second; Calendar.HOUR is the 12-hour field, so 13:30 gives "1h"
            // and 12:45 gives "45m".
            int hours = c.get(Calendar.HOUR);
            if(hours > 0){
                duration = hours + "h";
                return duration;
            }

            int minutes = c.get(Calendar.MINUTE);
            if(minutes > 0){
                duration = minutes + "m";
                return duration;

            }

            int sec = c.get(Calendar.SECOND);
            if(sec > 0){
                duration = sec + "s";
                return duration;

            }



        }catch (Exception e){
            // unreadable input yields an empty string
        }

        return duration;
    }

    public static String formatShortDuration(long time) {
        String duration = "";

        if(time == 0){
            return duration;
        }
        // Whole minutes: under one minute gives "0m", under an hour "Nm", and from an hour on only
        // the hours modulo 24 with "hr", so 90,000 ms gives "1m" and 5,400,000 ms gives "1hr".
        long temp = time / 1000;
        temp = temp / 60;
        if(temp != 0){
            duration = (temp % 60) + "m";
            temp = temp / 60;
            if(temp != 0){
                duration = (temp % 24) + "hr";
            }
            return duration;
        }
        duration = "0m";

        return duration;
    }
}
