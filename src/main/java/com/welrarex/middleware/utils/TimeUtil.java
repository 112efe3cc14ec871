/*
 * Formats the current time with a pattern the caller gives.
 */
package com.welrarex.middleware.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class TimeUtil {
    /**
     * @return the current time in the given SimpleDateFormat pattern
     */
    public static String getTime(String pattern) {
        // A new SimpleDateFormat is made per call because the class is not thread-safe. Locale.US
        // keeps digits and names fixed whatever the device language.
        return new SimpleDateFormat(pattern, Locale.US).format(new Date());
    }
}
