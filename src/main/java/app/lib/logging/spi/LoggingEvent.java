/*
 * Bundles one log call's logger, level, message and throwable, stamped with the wall-clock time at
 * which the event was built.
 */
package app.lib.logging.spi;

import logging.core.Logger;
import logging.core.Priority;

/**
 * One logged message.
 */
public class LoggingEvent {
    public final String fqcn;
    public final Logger logger;
    public final Priority level;
    public final Object message;
    public final Throwable throwable;
    public final long timeStamp;

    public LoggingEvent(String fqcn, Logger logger, Priority level, Object message, Throwable throwable) {
        this.fqcn = fqcn;
        this.logger = logger;
        this.level = level;
        this.message = message;
        this.throwable = throwable;
        this.timeStamp = System.currentTimeMillis();
    }

    public String getRenderedMessage() {
        // String.valueOf renders a null message as the text null instead of throwing.
        return String.valueOf(message);
    }
}
