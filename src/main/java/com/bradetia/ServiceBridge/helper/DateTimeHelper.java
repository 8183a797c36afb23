package com.bradetia.ServiceBridge.helper;

import android.content.Context;
import android.text.format.DateFormat;

import org.joda.time.LocalDate;
import org.joda.time.LocalDateTime;
import org.joda.time.LocalTime;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Locale;

/**
 * Formats joda dates and times for display, following the device's date format and its 12/24-hour
 * setting. A null value gives "".
 */
public class DateTimeHelper {

    public static String formatDate(Context context, LocalDate date) {
        if (date == null) return "";
        return DateFormat.getDateFormat(context).format(date.toDate());
    }

    public static String formatDate(Context context, LocalDateTime dateTime) {
        if (dateTime == null) return "";
        return DateFormat.getDateFormat(context).format(dateTime.toDate());
    }

    public static String formatTime(Context context, LocalTime time) {
        if (time == null) return "";
        return DateFormat.getTimeFormat(context).format(time.toDateTimeToday().toDate());
    }

    public static String formatTime(Context context, LocalDateTime dateTime) {
        if (dateTime == null) return "";
        return DateFormat.getTimeFormat(context).format(dateTime.toDate());
    }

    /**
     * Date and time, e.g. "5/1/2024 1:05 PM".
     */
    public static String formatDateTime(Context context, LocalDateTime dateTime) {
        if (dateTime == null) return "";
        return formatDate(context, dateTime) + " " + formatTime(context, dateTime);
    }

    /**
     * Hours and minutes, e.g. 5400 gives "1:30" and 600 gives "0:10". Seconds are dropped.
     */
    public static String formatDuration(int seconds) {
        int minutes = seconds / 60;
        return String.format(Locale.US, "%d:%02d", minutes / 60, minutes % 60);
    }

    public static String formatDuration(Integer seconds) {
        return seconds == null ? "" : formatDuration(seconds.intValue());
    }

    /**
     * Decimal hours with two places, e.g. 5400 gives "1.50 h".
     */
    public static String formatDecimalDuration(int seconds) {
        return BigDecimal.valueOf(seconds / 3600.0).setScale(2, RoundingMode.HALF_DOWN).toString() + " h";
    }
}
