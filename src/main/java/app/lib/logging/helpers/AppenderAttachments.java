/*
 * Keeps one logger's appenders in a Vector with no duplicates. It passes each event to all of them
 * and closes every one when they are removed.
 */
package app.lib.logging.helpers;

import java.util.Enumeration;
import java.util.Vector;

import app.lib.logging.spi.LoggingEvent;
import logging.core.Appender;

/**
 * The appenders attached to one logger.
 */
public class AppenderAttachments {
    private final Vector<Appender> appenders = new Vector<>();

    public void addAppender(Appender appender) {
        // Null is ignored, and so is an appender already present by equals, so each appender is
        // called once per event.
        if (appender != null && !appenders.contains(appender)) {
            appenders.add(appender);
        }
    }

    /**
     * @return how many appenders got the event
     */
    public int appendLoopOnAppenders(LoggingEvent event) {
        for (Appender appender : appenders) {
            appender.doAppend(event);
        }
        return appenders.size();
    }

    /**
     * @return the appenders, or null when there are none
     */
    public Enumeration getAllAppenders() {
        // Callers must handle null, not an empty enumeration, when nothing is attached.
        return appenders.isEmpty() ? null : appenders.elements();
    }

    /**
     * Closes and drops every appender.
     */
    public void removeAllAppenders() {
        for (Appender appender : appenders) {
            appender.close();
        }
        appenders.clear();
    }
}
