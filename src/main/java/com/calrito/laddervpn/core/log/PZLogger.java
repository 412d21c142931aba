/*
 * Prints timestamped log lines to standard output, or to standard error for errors, through static
 * methods that share one current level. Each public method first asks shouldLog, which compares
 * enum ordinals, and then builds the line in formatLog. The level starts at NONE, so nothing is
 * printed until setLogLevel lowers it.
 */
package com.calrito.laddervpn.core.log;

import java.text.SimpleDateFormat;
import java.util.Date;

public class PZLogger {
    /**
     * SimpleDateFormat keeps mutable state while formatting; formatLog, its only user here, is
     * synchronized so two threads never format with it at once.
     */
    private static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
    private static LogLevel currentLogLevel = LogLevel.NONE;

    public enum LogLevel {
        DEBUG,
        INFO,
        WARN,
        ERROR,
        NONE
    }

    public static void error(String message, Object... args) {
        if (!shouldLog(LogLevel.ERROR)) return;
        System.err.println(formatLog("ERROR", message, args));
    }

    public static void error(String message, Throwable throwable) {
        if (!shouldLog(LogLevel.ERROR)) return;
        System.err.println(formatLog("ERROR", message));
        throwable.printStackTrace(System.err);
    }

    public static void debug(String message, Object... args) {
        if (!shouldLog(LogLevel.DEBUG)) return;
        System.out.println(formatLog("DEBUG", message, args));
    }

    /**
     * With no arguments the message is used verbatim, so a percent sign inside an already
     * concatenated message is never read as a format specifier; only with arguments does
     * String.format apply.
     */
    private static synchronized String formatLog(String level, String message, Object... args) {
        String time = dateFormat.format(new Date());
        String threadName = Thread.currentThread().getName();
        return "[" + time + "] " +
                "[" + level + "] " +
                "[" + threadName + "] " +
                (args == null || args.length == 0 ? message : String.format(message, args));
    }

    public static LogLevel getLogLevel() {
        return currentLogLevel;
    }

    public static void info(String message, Object... args) {
        if (!shouldLog(LogLevel.INFO)) return;
        System.out.println(formatLog("INFO", message, args));
    }

    public static void setLogLevel(LogLevel level) {
        currentLogLevel = level;
        // This confirmation is logged at INFO, so it appears only when the new level is DEBUG or
        // INFO.
        info("Log level set to %s", level.name());
    }

    private static boolean shouldLog(LogLevel level) {
        // Levels compare by declaration order: a message passes when its level is at or above the
        // current one, e.g. WARN (2) passes at INFO (1) but not at ERROR (3), and NONE (4) blocks
        // all four message levels.
        return level.ordinal() >= currentLogLevel.ordinal();
    }

    public static void warn(String message, Object... args) {
        if (!shouldLog(LogLevel.WARN)) return;
        System.out.println(formatLog("WARN", message, args));
    }
}
