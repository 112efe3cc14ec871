/*
 * The single logger repository. getLogger caches loggers by name and links each new one to its
 * nearest registered dotted ancestor, falling back to the root. It also re-points loggers
 * registered earlier that should now sit below the new one. Map access is synchronized on the
 * instance. resetConfiguration and shutdown walk the root and every cached logger to clear levels
 * and appenders, or to close appenders.
 */
package logging.core;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import app.lib.logging.spi.LoggerRepository;

/**
 * The repository that makes loggers: each gets its nearest existing dotted ancestor as parent, and
 * the root logger above them all.
 */
public class Hierarchy implements LoggerRepository {
    /**
     * The only instance, since the constructor is private.
     */
    public static final Hierarchy DEFAULT = new Hierarchy();

    private final Map<String, Logger> loggers = new HashMap<>();
    private final Logger root = new Logger("root");
    /**
     * Set when the no-appender warning is first printed, so the warning appears at most once per
     * repository.
     */
    private boolean warned;

    private Hierarchy() {
        root.setHierarchy(this);
        root.setLevel(Level.DEBUG);
    }

    public Logger getRootLogger() {
        return root;
    }

    public synchronized Logger getLogger(String name) {
        Logger logger = loggers.get(name);
        if (logger == null) {
            logger = new Logger(name);
            logger.setHierarchy(this);
            logger.parent = findParent(name);
            for (Logger other : loggers.values()) {
                // Adopt the descendants that had skipped this level.
                if (other.name.startsWith(name + ".") && (other.parent == root || other.parent.name.length() < name.length())) {
                    other.parent = logger;
                }
            }
            loggers.put(name, logger);
        }
        return logger;
    }

    private Logger findParent(String name) {
        // Tries dotted prefixes from longest to shortest: for "a.b.c" it tries "a.b" and then "a".
        // The dot > 0 bound stops before a leading dot could give an empty prefix.
        for (int dot = name.lastIndexOf('.'); dot > 0; dot = name.lastIndexOf('.', dot - 1)) {
            Logger parent = loggers.get(name.substring(0, dot));
            if (parent != null) {
                return parent;
            }
        }
        return root;
    }

    /**
     * Drops every level but the root's and closes every appender.
     */
    public synchronized void resetConfiguration() {
        root.setLevel(Level.DEBUG);
        root.removeAllAppenders();
        for (Logger logger : loggers.values()) {
            logger.setLevel(null);
            logger.removeAllAppenders();
        }
    }

    /**
     * Closes every appender, writing out what they hold.
     */
    public synchronized void shutdown() {
        closeAll(root.getAllAppenders());
        for (Logger logger : loggers.values()) {
            closeAll(logger.getAllAppenders());
        }
    }

    private static void closeAll(Enumeration appenders) {
        while (appenders != null && appenders.hasMoreElements()) {
            ((Appender) appenders.nextElement()).close();
        }
    }

    @Override
    public boolean isDisabled(int level) {
        // No level is ever disabled for the whole repository.
        return false;
    }

    @Override
    public void fireAddAppenderEvent(Logger logger, Appender appender) {
    }

    @Override
    public synchronized void emitNoAppenderWarning(Logger logger) {
        if (!warned) {
            warned = true;
            System.err.println("No appenders could be found for logger (" + logger.getName() + ").");
        }
    }
}
