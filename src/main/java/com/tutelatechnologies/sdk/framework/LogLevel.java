package com.tutelatechnologies.sdk.framework;

/**
 * Log levels of the SDK's own log. The codes follow android.util.Log's priorities.
 */
public enum LogLevel {
    DEBUG(3),
    INFO(4),
    WARNING(5),
    ERROR(6);

    public final int level;

    LogLevel(int level) {
        this.level = level;
    }

    /** Errors count toward the daily error kill switch and force the log to be flushed. */
    public static boolean isCritical(int code) {
        return code >= ERROR.level;
    }

    /** Warnings and errors are kept in the exported log. */
    public static boolean isExportable(int code) {
        return code >= WARNING.level;
    }
}
