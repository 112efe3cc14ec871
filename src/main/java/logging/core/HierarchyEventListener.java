/*
 * Callback contract for being told when an appender is added to a logger or removed from one.
 */
package logging.core;

public interface HierarchyEventListener {
    void addAppenderEvent(Logger logger, Appender appender);

    void removeAppenderEvent(Logger logger, Appender appender);
}
