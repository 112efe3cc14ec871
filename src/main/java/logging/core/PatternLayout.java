/*
 * Expands a small pattern language character by character into the text for one event; every
 * character that is not a conversion is copied unchanged.
 */
package logging.core;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import app.lib.logging.spi.LoggingEvent;

/**
 * Formats an event by a pattern of %d (date and time), %m (message) and %n (line end).
 */
public class PatternLayout {
    private final String pattern;

    public PatternLayout(String pattern) {
        this.pattern = pattern;
    }

    public String format(LoggingEvent event) {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < pattern.length(); i++) {
            char c = pattern.charAt(i);
            // A lone % at the very end is copied as is. For example, "%d %m%n" gives the date, a
            // space, the message and a line end.
            if (c != '%' || i + 1 == pattern.length()) {
                builder.append(c);
                continue;
            }
            char conversion = pattern.charAt(++i);
            if (conversion == 'd') {
                // A new formatter is made per call because SimpleDateFormat is not thread-safe;
                // timeStamp is epoch milliseconds, as new Date expects.
                builder.append(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss,SSS", Locale.US).format(new Date(event.timeStamp)));
            } else if (conversion == 'm') {
                builder.append(event.getRenderedMessage());
            } else if (conversion == 'n') {
                builder.append(System.lineSeparator());
            } else {
                // An unknown conversion prints its character without the %, so "%%" yields "%" and
                // "%x" yields "x".
                builder.append(conversion);
            }
        }
        return builder.toString();
    }
}
