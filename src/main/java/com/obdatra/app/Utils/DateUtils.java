/*
 * Converts between Calendar values and strings, using fixed patterns under an en-IN locale, with a
 * new SimpleDateFormat built on every call. Most methods only format. getDateForDatabase and
 * getTimeForDatabase produce the two halves that getCalendarFromDatabaseDateTime joins with a
 * space and parses back. getCalendarForExpiryDate parses a month-first date. Both parsers start
 * from the current time and log any parse failure, so a bad string yields a Calendar holding the
 * moment of the call rather than an exception.
 */
package com.obdatra.app.Utils;

import com.calbetra.logger.Business.Logger;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class DateUtils {
    public static String getCurrentTimeStamp() {
        // Only the current instant is taken from this Calendar; the en-IN locale on the formatter
        // controls the text. The 24-hour pattern gives output such as "14:07:09" for the time
        // part.
        Calendar c = Calendar.getInstance(Locale.US);
        Locale myLocale = new Locale("en", "IN");
        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/y HH:mm:ss", myLocale);
        return sdf.format(c.getTime());
    }

    public static String getReminderTime(Calendar c) {
        Locale myLocale = new Locale("en", "IN");
        // Uses a 12-hour clock with an AM/PM marker, so 14:05 appears as "02:05" followed by the
        // marker.
        SimpleDateFormat sdf = new SimpleDateFormat("c MMM d, y; hh:mm a", myLocale);
        return sdf.format(c.getTime());
    }

    public static String getDateFromPicker(Calendar c) {
        Locale myLocale = new Locale("en", "IN");
        SimpleDateFormat sdf = new SimpleDateFormat("cccc, MMM d, y", myLocale);
        return sdf.format(c.getTime());
    }

    public static String getTimeFromPicker(Calendar c) {
        Locale myLocale = new Locale("en", "IN");
        c.set(Calendar.HOUR_OF_DAY, c.get(Calendar.HOUR_OF_DAY));
        c.set(Calendar.MINUTE, c.get(Calendar.MINUTE));
        // For example, 14:05 formats as "02:05" with a PM marker, and 09:05 as "09:05" with an AM
        // marker.
        SimpleDateFormat sdf = new SimpleDateFormat("hh:mm a", myLocale);
        return sdf.format(c.getTime());

    }



    public static String getDateForDatabase(Calendar c) {
        Locale myLocale = new Locale("en", "IN");
        // Year first with a zero-padded month and day; this is the same date layout that
        // getCalendarFromDatabaseDateTime parses.
        SimpleDateFormat sdf = new SimpleDateFormat("y/MM/dd", myLocale);
        return sdf.format(c.getTime());
    }

    public static String getTimeForDatabase(Calendar c) {
        Locale myLocale = new Locale("en", "IN");
        // Four-digit 24-hour time with no separator, e.g. 09:05 becomes "0905" and 14:30 becomes
        // "1430".
        SimpleDateFormat sdf = new SimpleDateFormat("HHmm", myLocale);
        return sdf.format(c.getTime());
    }

    public static Calendar getCalendarFromDatabaseDateTime(String date, String time) {
        // Holds the current time until parsing succeeds, so it is returned unchanged when the
        // input cannot be parsed.
        Calendar cal = Calendar.getInstance();
        String formatTime = "";
        // Left-pad the stored time with zeros to the four-digit HHmm form
        if (time.length() == 3) {
            // For example, "905" becomes "0905" (09:05), "45" becomes "0045" (00:45) and "5"
            // becomes "0005" (00:05).
            formatTime = "0" + time;
            formatTime = formatTime.substring(formatTime.length() - 4);
        } else if (time.length() == 2) {
            formatTime = "00" + time;
            formatTime = formatTime.substring(formatTime.length() - 4);
        } else if (time.length() == 1) {
            formatTime = "000" + time;
            formatTime = formatTime.substring(formatTime.length() - 4);
        } else {
            // A four-character value is used as is; longer values are also passed through
            // unpadded.
            formatTime = time;
        }
        Locale myLocale = new Locale("en", "IN");
        SimpleDateFormat sdf = new SimpleDateFormat("y/MM/dd HHmm", myLocale);
        try {
            cal.setTime(sdf.parse(date + " " + formatTime));
        } catch (ParseException e) {
            e.printStackTrace();
            Logger.getInstance().write(Logger.LogLevel.Error, "DateUtils", "getCalendarFromDatabase", e.getMessage(), e.getStackTrace());
        }
        return cal;
    }
    public static Calendar getCalendarForExpiryDate(String expiryDate) {
        Calendar cal = Calendar.getInstance();

        Locale myLocale = new Locale("en", "IN");
        // Month comes first here, unlike the year-first database layout, so the two formats are
        // not interchangeable.
        SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy", myLocale);
        try {
            cal.setTime(sdf.parse(expiryDate));
        } catch (ParseException e) {
            e.printStackTrace();
            Logger.getInstance().write(Logger.LogLevel.Error, "DateUtils", "getCalendarFromDatabase", e.getMessage(), e.getStackTrace());
        }
        return cal;
    }
}
