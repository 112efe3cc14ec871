/*
 * Covers three parts of the logging setup. LogcatManager must write a line both to a dated file
 * and to logcat. LogFileConfigurator must roll a small file over. A Logger must consult its
 * repository's threshold before each event and announce appender removal. The first test clears
 * the LogcatManager singleton by reflection before and after, so it builds a fresh instance and
 * leaves none behind.
 */
package com.welrarex.middleware.log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.util.Log;

import com.welrarex.middleware.utils.TimeUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.lib.logging.spi.LoggerRepository;
import app.lib.logging.spi.LoggingEvent;
import logging.core.Appender;
import logging.core.Hierarchy;
import logging.core.HierarchyEventListener;
import logging.core.Level;
import logging.core.Logger;

@RunWith(RobolectricTestRunner.class)
public class LogcatManagerTest {

    @Test
    public void lineLandsInTodaysFileAndLogcatAndTheFileRolls() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Field instance = LogcatManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        LogcatManager.getInstance().init(context);
        LogcatManager.printLogcat("weighed %s", "apple");
        Hierarchy.DEFAULT.shutdown();
        File log = new File(context.getExternalFilesDir("AI_log"), "osai_" + TimeUtil.getTime("yyyyMMdd") + ".log");
        String text = new String(Files.readAllBytes(log.toPath()), "UTF-8");
        // matches needs the whole text to fit, so the file must hold exactly this one line: a
        // timestamp with milliseconds, the formatted message and a line break.
        assertTrue(text, text.matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d,\\d{3} weighed apple\\R"));
        assertTrue(ShadowLog.getLogs().stream().anyMatch(l -> l.type == Log.INFO && l.msg.startsWith("weighed apple")));

        File rolling = new File(context.getCacheDir(), "roll.log");
        LogFileConfigurator configurator = new LogFileConfigurator();
        configurator.setFileName(rolling.getPath());
        configurator.setRootLevel(Level.INFO);
        // The file limit is 40 bytes with two backups. After the four info lines, a .2 backup and
        // an empty live file are expected. The empty file also shows that the debug line below the
        // INFO root level was not written.
        configurator.setMaxFileSize(40);
        configurator.setMaxBackupSize(2);
        configurator.setUseLogCatAppender(false);
        configurator.configure();
        Logger logger = Logger.getLogger(LogcatManagerTest.class);
        for (int i = 0; i < 4; i++) {
            logger.info("line " + i);
        }
        logger.debug("dropped below the root level");
        Hierarchy.DEFAULT.shutdown();
        assertTrue(new File(rolling.getPath() + ".2").exists());
        assertEquals(0, rolling.length());
        instance.set(null, null);
    }

    static class ThresholdRepository implements LoggerRepository, HierarchyEventListener {
        final List<String> seen = new ArrayList<>();
        int threshold;

        @Override public boolean isDisabled(int level) { return threshold > level; }
        /**
         * Left empty, so an appender added through this path records nothing; the expected list
         * has no "add".
         */
        @Override public void fireAddAppenderEvent(Logger logger, Appender appender) { }
        @Override public void emitNoAppenderWarning(Logger logger) { }
        @Override public void addAppenderEvent(Logger logger, Appender appender) { seen.add("add"); }
        @Override public void removeAppenderEvent(Logger logger, Appender appender) { seen.add("remove"); }
    }

    @Test
    public void repositoryThresholdHoldsEachLevelAndRemovalIsAnnounced() {
        ThresholdRepository repo = new ThresholdRepository();
        // The anonymous subclass's instance initializer sets the protected repository field, so
        // this logger asks repo about each level.
        Logger logger = new Logger("threshold") {{ repository = repo; }};
        logger.addAppender(new Appender() {
            @Override public void doAppend(LoggingEvent event) { repo.seen.add(event.level + " " + event.message); }
            @Override public void close() { }
        });
        // isDisabled gives threshold > level. With 20000, DEBUG must be below 20000 and INFO at
        // least 20000; with 40000, ERROR must be at least 40000.
        repo.threshold = 20000;
        logger.debug("below INFO");
        logger.info("at INFO");
        repo.threshold = 40000;
        logger.error("at ERROR", null);
        logger.removeAllAppenders();
        assertEquals(Arrays.asList("INFO at INFO", "ERROR at ERROR", "remove"), repo.seen);
    }
}
