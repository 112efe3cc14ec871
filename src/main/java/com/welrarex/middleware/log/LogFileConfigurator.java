/*
 * Collects logging settings through setters and applies them all in one configure call on the
 * default hierarchy. configure sets the root level, then the per-logger levels, then adds a
 * rolling file appender and a logcat appender. The setters only store values, so nothing takes
 * effect until configure runs.
 */
package com.welrarex.middleware.log;

import java.util.LinkedHashMap;
import java.util.Map;

import logging.core.Hierarchy;
import logging.core.Level;
import logging.core.LogCatAppender;
import logging.core.Logger;
import logging.core.PatternLayout;
import logging.core.RollingFileAppender;

/**
 * Sets up the root logger: a rolling file appender and a logcat appender, each with its pattern.
 */
public class LogFileConfigurator {
    private String fileName;
    private Level rootLevel = Level.DEBUG;
    /**
     * Insertion order is kept so levels are applied in the order they were set; setting the same
     * logger name twice keeps the later level.
     */
    private final Map<String, Level> levels = new LinkedHashMap<>();
    private String filePattern = "%d %m%n";
    private String logCatPattern = "%m%n";
    /**
     * 512 * 1024 gives a default limit of 524288 bytes for the log file before it rolls over.
     */
    private long maxFileSize = 512 * 1024;
    private int maxBackupSize = 5;
    private boolean useLogCatAppender = true;
    private boolean useFileAppender = true;
    private boolean resetConfiguration = true;
    private boolean internalDebugging;
    private boolean immediateFlush = true;

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public void setRootLevel(Level rootLevel) {
        this.rootLevel = rootLevel;
    }

    public void setLevel(String loggerName, Level level) {
        levels.put(loggerName, level);
    }

    public void setFilePattern(String filePattern) {
        this.filePattern = filePattern;
    }

    public void setLogCatPattern(String logCatPattern) {
        this.logCatPattern = logCatPattern;
    }

    public void setMaxFileSize(long maxFileSize) {
        this.maxFileSize = maxFileSize;
    }

    public void setMaxBackupSize(int maxBackupSize) {
        this.maxBackupSize = maxBackupSize;
    }

    public void setUseLogCatAppender(boolean useLogCatAppender) {
        this.useLogCatAppender = useLogCatAppender;
    }

    public void setUseFileAppender(boolean useFileAppender) {
        this.useFileAppender = useFileAppender;
    }

    public void setResetConfiguration(boolean resetConfiguration) {
        this.resetConfiguration = resetConfiguration;
    }

    /**
     * When set, a file appender that cannot be made is reported on stderr.
     */
    public void setInternalDebugging(boolean internalDebugging) {
        this.internalDebugging = internalDebugging;
    }

    public void setImmediateFlush(boolean immediateFlush) {
        this.immediateFlush = immediateFlush;
    }

    public void configure() {
        Hierarchy hierarchy = Hierarchy.DEFAULT;
        if (resetConfiguration) {
            hierarchy.resetConfiguration();
        }
        Logger root = hierarchy.getRootLogger();
        root.setLevel(rootLevel);
        for (Map.Entry<String, Level> entry : levels.entrySet()) {
            hierarchy.getLogger(entry.getKey()).setLevel(entry.getValue());
        }
        if (useFileAppender) {
            try {
                // Any failure to create the file appender is caught so logcat output is still set
                // up; it is printed only when internal debugging is on.
                root.addAppender(new RollingFileAppender(new PatternLayout(filePattern), fileName, maxFileSize, maxBackupSize, immediateFlush));
            } catch (Exception e) {
                if (internalDebugging) {
                    System.err.println("log file " + fileName + ": " + e);
                }
            }
        }
        // The logcat appender is added whether or not the file appender was created.
        if (useLogCatAppender) {
            root.addAppender(new LogCatAppender(new PatternLayout(logCatPattern)));
        }
    }
}
