/*
 * Declares a repository's checks and notices: whether a level is off, appender-added events and
 * the no-appender warning.
 */
package app.lib.logging.spi;

import logging.core.Appender;
import logging.core.Logger;

/**
 * The repository loggers live in.
 */
public interface LoggerRepository {
    boolean isDisabled(int level);

    void fireAddAppenderEvent(Logger logger, Appender appender);

    void emitNoAppenderWarning(Logger logger);
}
