/*
 * Routes the middleware's log output through one lazily built Logger that writes to Android logcat
 * and to dated files in the app's external AI_log directory. init must run once with a Context
 * before any printLogcat call, because it creates the logger that logMessage and logThrowable use.
 * Before building the logger, init moves the older log directory and prunes old files. The static
 * printLogcat overloads turn strings, lists, format arguments and throwables into one message for
 * the shared instance, which drops empty text and null throwables.
 */
package com.welrarex.middleware.log;

import logging.core.Level;
import logging.core.Logger;

import android.content.Context;
import android.text.TextUtils;

import com.welrarex.middleware.utils.FileUtils;
import com.welrarex.middleware.utils.TimeUtil;
import com.welrarex.middlewareInterface.bean.MiddlewareInfo;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

public class LogcatManager {
    private static LogcatManager instance;
    /**
     * Stays null until init runs, and init uses that null as its run-once guard.
     */
    private Logger logger;

    public static LogcatManager getInstance() {
        if (instance == null) {
            instance = new LogcatManager();
        }
        return instance;
    }

    private LogcatManager() {
    }

    /**
     * Null or empty text is dropped, so an empty list or a format that yields "" logs nothing.
     */
    private void logMessage(String message) {
        if (TextUtils.isEmpty(message)) {
            return;
        }

        logger.info(message);
    }

    private void logThrowable(Throwable throwable) {
        if (throwable == null) {
            return;
        }

        // Logged at error level with an empty message, so the throwable and its stack trace carry
        // all the content.
        logger.error("", throwable);
    }

    public static void printLogcat(String msg) {
        if (msg == null) {
            return;
        }

        LogcatManager.getInstance().logMessage(msg);
    }

    /**
     * Joins each element's toString, or "null" for a null element, and appends " , " after every
     * element including the last: [a, null] gives "a , null , ". An empty list gives an empty
     * string, which logMessage drops.
     */
    public static void printLogcat(List array) {
        StringBuilder sb = new StringBuilder();

        for (Object object : array) {
            if (object == null) {
                sb.append("null");
            } else {
                sb.append(object.toString());
            }
            sb.append(" , ");
        }

        LogcatManager.getInstance().logMessage(sb.toString());
    }

    public static void printLogcat(Throwable msg) {
        LogcatManager.getInstance().logThrowable(msg);
    }

    public static void printLogcat(String msgFormat, Object... msgContent) {
        printLogcat(String.format(msgFormat, msgContent));
    }

    /**
     * The array becomes a single string through arrayToString, so msgFormat gets exactly one
     * argument: "got %s" with {1, 2, 3} and length 2 logs "got [1, 2]".
     */
    public static void printLogcat(String msgFormat, Object[] array, int length) {
        printLogcat(String.format(msgFormat, arrayToString(array, length)));
    }

    /**
     * Renders at most length elements, capped by the array size. Length 5 with three elements
     * gives iMax 2 and "[a, b, c]". Length 0 or an empty array gives "[]", and a null array gives
     * "null".
     */
    public static String arrayToString(Object[] a, int length) {
        if (a == null)
            return "null";

        int iMax = Math.min(length, a.length) - 1;
        if (iMax == -1)
            return "[]";

        StringBuilder b = new StringBuilder();
        b.append('[');
        // The loop has no condition and ends only through the return after index iMax is appended,
        // which avoids a trailing separator.
        for (int i = 0; ; i++) {
            b.append(a[i]);
            if (i == iMax)
                return b.append(']').toString();
            b.append(", ");
        }
    }

    public void init(Context context) {
        // Only the first call configures anything; later calls keep the existing logger and
        // configuration.
        if (logger == null) {
            // Runs before AI_log is listed, so any files this moves there are included in the
            // pruning below.
            FileUtils.moveDir(context.getExternalFilesDir(null), "middleware_logcat", "AI_log");
            File dir = context.getExternalFilesDir("AI_log");

            File[] files = dir.listFiles();
            if (files != null && files.length > 0) {
                // Sorts oldest first by last-modified time, so the deletions below start at index
                // 0 with the oldest files.
                Arrays.sort(files, (o1, o2) -> {
                    if (o1.lastModified() == o2.lastModified()) {
                        return 0;
                    }
                    return o1.lastModified() > o2.lastModified() ? 1 : -1;
                });

                // keep only the 9 newest log files
                for (int i = 0; i < (files.length - 9); i++) {
                    // With 12 files the loop runs for i = 0 to 2 and deletes the three oldest.
                    // With 9 or fewer the bound is zero or negative and nothing is deleted.
                    files[i].delete();
                }
            }

            // The name depends only on the day, so every init on the same day targets the same
            // file.
            File logFile = new File(dir, "osai_" + TimeUtil.getTime("yyyyMMdd") + ".log");

            LogFileConfigurator logCatConfigurator = new LogFileConfigurator();
            logCatConfigurator.setFileName(logFile.getPath());  // 文件输出路径
            logCatConfigurator.setRootLevel(Level.INFO);
            // Loggers under org.apache pass only errors, while all others pass INFO and above.
            logCatConfigurator.setLevel("org.apache", Level.ERROR);
            logCatConfigurator.setFilePattern("%d %m%n");
            logCatConfigurator.setLogCatPattern("%m%n");
            logCatConfigurator.setMaxFileSize(5 * 1024 * 1024L);  //5 * 1024 * 1024 最大文件
            logCatConfigurator.setMaxBackupSize(10);// 最多生成10个
            logCatConfigurator.setUseLogCatAppender(true);// //增加logCate 控制台输出
            logCatConfigurator.setUseFileAppender(true);
            logCatConfigurator.setResetConfiguration(true);
            logCatConfigurator.setInternalDebugging(true);
            // Events are not flushed one by one, so the latest lines can still sit in a buffer
            // when they are written.
            logCatConfigurator.setImmediateFlush(false);
            logCatConfigurator.configure();  //执行配置方法
            logger = Logger.getLogger(LogcatManager.class); // 创建一个对应的Logger
        }
    }

    /**
     * Builds one multi-line summary and logs it at INFO; a null info logs nothing. The expiry time
     * is read as epoch milliseconds and shown as year-month-day in the default time zone.
     */
    public void printMiddlewareInfo(MiddlewareInfo info) {
        if (info == null)
            return;

        StringBuilder sb = new StringBuilder();
        sb.append("\n中间件:OsMiddleware v").append(info.getVer()).append("\n");
        sb.append("是否已激活:").append(info.isActivator() ? "是" : "否").append("\n");
        sb.append("过期时间:").append(new SimpleDateFormat("yyyy-MM-dd").format(new Date(info.getExpireTime()))).append("\n");
        sb.append("固件版本:").append(info.getFirmware()).append("\n");
        sb.append("CPU架构:").append(info.getCpuArch()).append("\n");
        sb.append("api:").append(info.getSdk()).append("\n");
        sb.append("特征值数量:").append(info.getFeatureCount()).append("\n");
        logMessage(sb.toString());
    }
}
