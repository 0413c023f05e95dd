package com.zenrotro.mobiledispatch.shared;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Date conversions: the service's text, the local database's text and the display forms. A null
 * date gives null text and null or unparsable text gives a null date.
 */
public class DateFunction {
    private static final String SERVICE_FORMAT = "yyyy-MM-dd HH:mm:ss";
    private static final String LOCAL_DB_FORMAT = "MM/dd/yyyy hh:mm:ss a";

    /** "yyyy-MM-dd HH:mm:ss" with 'T' or a space; a fraction or zone after it is ignored. */
    public static Date getDateFromService(String sDate) {
        return parse(sDate == null ? null : sDate.replace('T', ' '), SERVICE_FORMAT);
    }

    /** The text form dates are stored in the local database. */
    public static String getDateTime12HourDisplay(Date date) {
        return format(date, LOCAL_DB_FORMAT);
    }

    public static Date getDateTime12Hour(String sDate) {
        return parse(sDate, LOCAL_DB_FORMAT);
    }

    public static String getDateTimeDisplay(Date date) {
        return format(date, "MM/dd/yyyy hh:mm a");
    }

    public static String getDateDisplay(Date date) {
        return format(date, "MM/dd/yyyy");
    }

    public static String getDate_MM_DD_YYYY(Date date) {
        return getDateDisplay(date);
    }

    /** Today at midnight. */
    public static Date getToday() {
        Calendar today = Calendar.getInstance();
        today.set(Calendar.HOUR_OF_DAY, 0);
        today.set(Calendar.MINUTE, 0);
        today.set(Calendar.SECOND, 0);
        today.set(Calendar.MILLISECOND, 0);
        return today.getTime();
    }

    private static String format(Date date, String sPattern) {
        return date == null ? null : new SimpleDateFormat(sPattern, Locale.US).format(date);
    }

    private static Date parse(String sDate, String sPattern) {
        if (sDate == null) {
            return null;
        }
        try {
            return new SimpleDateFormat(sPattern, Locale.US).parse(sDate.trim());
        } catch (ParseException e) {
            return null;
        }
    }
}
