/*
 * Receives a notice when an appender is added to a logger or removed from one.
 */
package app.lib.logging.spi;

import logging.core.Appender;
import logging.core.Logger;

public interface RepositoryListener {
    void addAppenderEvent(Logger logger, Appender appender);

    void removeAppenderEvent(Logger logger, Appender appender);
}
