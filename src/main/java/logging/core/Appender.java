/*
 * Contract for an event destination: doAppend writes one event, and close releases whatever the
 * destination holds.
 */
package logging.core;

import app.lib.logging.spi.LoggingEvent;

/**
 * Where logging events are written.
 */
public interface Appender {
    void doAppend(LoggingEvent event);

    void close();
}
