/*
 * Declares the three operations for attaching, listing and dropping appenders on an owner.
 */
package app.lib.logging.spi;

import java.util.Enumeration;

import logging.core.Appender;

/**
 * Something appenders can be attached to.
 */
public interface AppenderAttachable {
    void addAppender(Appender appender);

    Enumeration getAllAppenders();

    void removeAllAppenders();
}
