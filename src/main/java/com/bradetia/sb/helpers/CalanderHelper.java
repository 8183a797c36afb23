package com.bradetia.sb.helpers;

import com.bradetia.IServiceBridge.utils.DateUtils;

import java.util.Calendar;

public class CalanderHelper {

    /**
     * Same year, month and day of month. A null date is never the same day as anything.
     */
    public static boolean isSameDay(Calendar a, Calendar b) {
        if (a == null || b == null) return false;
        return DateUtils.CalDateEquals(a, b);
    }

    /**
     * Like isSameDay, but two null dates count as the same day, so "no date" on both sides is no
     * change.
     */
    public static boolean isSameDay2(Calendar a, Calendar b) {
        return DateUtils.CalDateEquals(a, b);
    }
}
