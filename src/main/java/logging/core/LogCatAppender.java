/*
 * Sends each event to Android logcat at the matching priority, with the logger's name as tag and
 * the layout's text as message.
 */
package logging.core;

import android.util.Log;

import app.lib.logging.spi.LoggingEvent;

/**
 * Writes events to logcat, tagged with the logger's name.
 */
public class LogCatAppender implements Appender {
    private final PatternLayout layout;

    public LogCatAppender(PatternLayout layout) {
        this.layout = layout;
    }

    @Override
    public void doAppend(LoggingEvent event) {
        String tag = event.logger.getName();
        String message = layout.format(event);
        // The checks run from the highest level down, so each event takes the first level it
        // reaches. Any level below INFO goes to Log.d, and a null throwable simply logs no trace.
        if (event.level.isGreaterOrEqual(Level.ERROR)) {
            Log.e(tag, message, event.throwable);
        } else if (event.level.isGreaterOrEqual(Level.WARN)) {
            Log.w(tag, message, event.throwable);
        } else if (event.level.isGreaterOrEqual(Level.INFO)) {
            Log.i(tag, message, event.throwable);
        } else {
            Log.d(tag, message, event.throwable);
        }
    }

    @Override
    public void close() {
    }
}
