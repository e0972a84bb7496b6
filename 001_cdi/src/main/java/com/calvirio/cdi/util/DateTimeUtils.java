/*
 * Formats the current local time as seventeen digits, year down to millisecond, so such strings
 * sort in time order.
 */
package com.calvirio.cdi.util;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

public class DateTimeUtils {

    private static final DateTimeFormatter LONG_DATE_TIME = DateTimeFormatter.ofPattern("yyyyMMddHHmmssSSS");

    public static String getCurrentLongDateTimeStr() {
        return LocalDateTime.now().format(LONG_DATE_TIME);
    }
}
