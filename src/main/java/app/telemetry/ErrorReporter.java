/*
 * Central error and log reporting. Each log method first checks SdkState.reportingEnabled, then
 * writes through the lazily started logSink. Error reports also run checkKillSwitch, which counts
 * errors per one-day period in preferences and stops the SDK through f_2 once the configured
 * maximum is reached. The static flags are shared state: killSwitchActivated caches the stop
 * decision, deadObjectReported lets only the first dead-object error through as a full report, and
 * prefsError makes checkKillSwitch stop at once without touching preferences. Errors that a1_2
 * classifies as database errors are also passed to f_2.onDatabaseError.
 */
package app.telemetry;

import android.os.DeadObjectException;

import com.tutelatechnologies.sdk.framework.a1_2;
import com.tutelatechnologies.sdk.framework.f_2;
import com.tutelatechnologies.sdk.framework.LogLevel;
import com.tutelatechnologies.sdk.framework.DbErrorType;

public class ErrorReporter {
    public static AbstractLogSink logSink;
    /**
     * Set in memory and in the tut_Kill_Switch_Activated preference when the error limit is
     * reached; while true, checkKillSwitch returns true without counting, and
     * resetErrorPeriodIfElapsed clears it when a new period starts.
     */
    public static boolean killSwitchActivated;
    public static boolean deadObjectReported;
    /**
     * Set by each PrefsHelper accessor whenever a preference call throws, before that accessor
     * reports the failure.
     */
    public static boolean prefsError;

    /**
     * Returns true only when the kill switch is active; a report that is logged normally returns
     * false. A repeated dead-object error is downgraded to a debug log and does not count toward
     * the limit.
     */
    public static boolean logException(int level, String tag, String message, Throwable throwable) {
        if (!SdkState.reportingEnabled) {
            return false;
        }
        if (!allowReport(throwable instanceof DeadObjectException)) {
            getLogger().logThrowable(LogLevel.DEBUG.level, tag, message, throwable);
            return false;
        }
        // Only levels accepted by LogLevel.isCritical count toward the kill switch; other levels are just
        // logged.
        boolean killed = LogLevel.isCritical(level) ? checkKillSwitch(tag, message) : false;
        if (killed) {
            return true;
        }
        if (LogLevel.isCritical(level)) {
            // The tag gets the current period error count appended, so tag "Db" with 2 errors in
            // the period becomes "Db: 2".
            tag = tag + ": " + PrefsHelper.getErrorCountInPeriod(SdkState.context);
        }
        getLogger().logThrowable(level, tag, message, throwable);
        // A null throwable is allowed here and simply skips the database-error classification.
        if (throwable != null) {
            DbErrorType dbError = a1_2.getDbErrorType(throwable);
            if (dbError != DbErrorType.NOT_DB_ERROR) {
                f_2.onDatabaseError(dbError);
            }
        }
        return killed;
    }

    public static boolean logErrorMessage(String tag, String message, String details) {
        if (!SdkState.reportingEnabled) {
            return false;
        }
        // Here a dead-object error is recognised only by the text of details. The first one is
        // reported in full; later ones are logged as warnings and not counted.
        if (details != null && (details.contains("DeadSystemException") || details.contains("DeadObjectException"))
                && !allowReport(true)) {
            getLogger().write(LogLevel.WARNING.level, tag, message, details);
            return false;
        }
        boolean killed = checkKillSwitch(tag, message);
        if (killed) {
            return killed;
        }
        int errorCount = PrefsHelper.getErrorCountInPeriod(SdkState.context);
        getLogger().write(LogLevel.ERROR.level, tag + ": " + errorCount, message, details);
        return killed;
    }

    public static boolean logThrowable(String tag, String message, Throwable throwable) {
        if (!SdkState.reportingEnabled) {
            return false;
        }
        // A dead-object error is recognised by type or by the class name containing
        // DeadSystemException; throwable must be non-null because getClass is called on it.
        if (!allowReport((throwable instanceof DeadObjectException) | throwable.getClass().toString().contains("DeadSystemException"))) {
            getLogger().logThrowable(LogLevel.WARNING.level, tag, message, throwable);
            return false;
        }
        // Unlike logException, every report here runs the kill-switch check, whatever its level.
        boolean killed = checkKillSwitch(tag, message);
        if (!killed) {
            int errorCount = PrefsHelper.getErrorCountInPeriod(SdkState.context);
            getLogger().logThrowable(LogLevel.ERROR.level, tag + ": " + errorCount, message, throwable);
            DbErrorType dbError = a1_2.getDbErrorType(throwable);
            if (dbError != DbErrorType.NOT_DB_ERROR) {
                f_2.onDatabaseError(dbError);
            }
        }
        return killed;
    }

    /**
     * Logs the prefix followed by the throwable's message at the given level.
     */
    public static void report(Throwable throwable, StringBuilder prefix, int level, String tag, Throwable cause) {
        // prefix is appended to in place, so the caller's builder also ends up holding the
        // message; a null message is appended as the text "null".
        logException(level, tag, prefix.append(throwable.getMessage()).toString(), cause);
    }

    /**
     * Reports at error level.
     */
    public static void logException(Throwable throwable, StringBuilder prefix, String tag) {
        // The same throwable supplies both the message text and the logged cause.
        report(throwable, prefix, LogLevel.ERROR.level, tag, throwable);
    }

    // A dead-object error is only reported once; anything else always passes.
    public static boolean allowReport(boolean isDeadObject) {
        if (isDeadObject) {
            if (deadObjectReported) {
                return false;
            }
            deadObjectReported = true;
        }
        return true;
    }

    /**
     * Each call counts one error: it resets the period if it has elapsed, then increments and
     * stores the count. With the default limit of 3, a count of 2 becomes 3, which sets the kill
     * switch and calls f_2.stopAtErrorLimit. The result is the kill-switch state.
     */
    public static boolean checkKillSwitch(String tag, String message) {
        long currentTimeMillis = System.currentTimeMillis();
        if (killSwitchActivated) {
            return killSwitchActivated;
        }
        // After any preference failure this skips the stored counter entirely. It writes to the
        // logger and reports the error as killed.
        if (prefsError) {
            getLogger().write(LogLevel.WARNING.level, tag, message, "");
            f_2.stop(false, false, true, false);
            return true;
        }
        resetErrorPeriodIfElapsed(currentTimeMillis);
        int newCount = PrefsHelper.getErrorCountInPeriod(SdkState.context) + 1;
        PrefsHelper.setInt(SdkState.context, "tut_Error_Count_In_Period", newCount);
        int errorCount = PrefsHelper.getErrorCountInPeriod(SdkState.context);
        // makes sure the logger is initialised
        getLogger();
        int maxErrors = DscConfiguration.getInstance(SdkState.context).getInt("tutMaxDailyErrors");
        // Either sentinel value from the configuration makes the limit fall back to 3.
        if (maxErrors == Integer.MIN_VALUE || maxErrors == -32768) {
            maxErrors = 3;
        }
        if (errorCount >= maxErrors) {
            // Each step has its own try, so a failure to persist the flag does not prevent the
            // stop call.
            try {
                killSwitchActivated = true;
                PrefsHelper.setBoolean(SdkState.context, "tut_Kill_Switch_Activated", true);
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                f_2.stopAtErrorLimit(false, true);
            } catch (ConfigException e2) {
                e2.printStackTrace();
            }
        }
        return killSwitchActivated;
    }

    /**
     * logWarning, logInfo and logDebug write with empty details at fixed levels and never run the
     * kill-switch check.
     */
    public static void logWarning(String tag, String message) {
        if (SdkState.reportingEnabled) {
            getLogger().write(LogLevel.WARNING.level, tag, message, "");
        }
    }

    public static void logInfo(String tag, String message) {
        if (SdkState.reportingEnabled) {
            getLogger().write(LogLevel.INFO.level, tag, message, "");
        }
    }

    public static void logDebug(String tag, String message) {
        if (SdkState.reportingEnabled) {
            getLogger().write(LogLevel.DEBUG.level, tag, message, "");
        }
    }

    /**
     * f_2.startLog() must set logSink, otherwise this recursion does not end.
     */
    public static AbstractLogSink getLogger() {
        if (logSink != null) {
            return logSink;
        }
        f_2.startLog();
        return getLogger();
    }

    // Starts a new one-day error period once the current one has elapsed.
    public static boolean resetErrorPeriodIfElapsed(long now) {
        // 86400000 ms is 24 hours. With no start time stored, getLong returns 0, so the first
        // check starts a period. For example, start 1000 and now 86401000 reset the count to 0 and
        // the start to now.
        if (now >= PrefsHelper.getLong(SdkState.context, "tut_Error_Period_StartTime") + 86400000L) {
            killSwitchActivated = false;
            PrefsHelper.setLong(SdkState.context, "tut_Error_Period_StartTime", now);
            PrefsHelper.setInt(SdkState.context, "tut_Error_Count_In_Period", 0);
            PrefsHelper.getErrorCountInPeriod(SdkState.context);
            PrefsHelper.setBoolean(SdkState.context, "tut_Kill_Switch_Activated", false);
            return true;
        }
        return false;
    }
}
