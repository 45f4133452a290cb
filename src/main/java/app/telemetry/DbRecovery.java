/*
 * Recovers the SDK's SQLite database after a classified failure. repairDatabase sets a failure
 * preference and clears the cached config and database. It then chooses, per error type, whether
 * to wait, delete the database and temp files through resetDatabase, or give up. Finally it
 * verifies the reopened database before clearing the preference. A failed repair queues a recovery
 * task while probing is enabled. Each reset sleeps half a second, so these calls block their
 * thread.
 */
package app.telemetry;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import androidx.appcompat.R$id;

import com.tutelatechnologies.sdk.framework.a1_2;
import com.tutelatechnologies.sdk.framework.k1_2;
import com.tutelatechnologies.sdk.framework.DatabaseReset;
import com.tutelatechnologies.sdk.framework.LogLevel;
import com.tutelatechnologies.sdk.framework.DbErrorType;

import java.io.File;

public class DbRecovery {
    /**
     * Removes the database and all the temps, flag indicates if the zip temps should be removed
     */
    public static void resetDatabase(Context context, boolean flag) {
        // Drops the cached config and database before deleting, which also costs the 500 ms sleep
        // in resetDbState.
        resetDbState();

        int status = a1_2.a;
        // Stays null unless flag is set. It then holds the absolute path of TEMPZIP.zip in the
        // files directory, which is passed to a1_2.deleteTempFiles.
        String s = null;

        try {
            File file = context.getDatabasePath("TNData");
            // A missing database file is not an error; only an existing file that deleteDatabase
            // fails to remove is logged. Exceptions are logged, and the temp cleanup below still
            // runs.
            if (file.exists() && !context.deleteDatabase("TNData")) {
                LogRegistry.dispatch(LogLevel.WARNING.level, "TUUtilityFunctions", "SDK init fail: DB was not deleted.", null);
            }
        } catch (Exception ex) {
            LogRegistry.dispatch(LogLevel.WARNING.level, "TUUtilityFunctions", "SDK init fail: Exception.", ex);
        }
        if (flag) {
            s = new File(context.getFilesDir() + "/TEMPZIP.zip").getAbsolutePath();
        }

        // A failed temp cleanup is only logged, and the method returns normally either way.
        if (!a1_2.deleteTempFiles(context, s)) {
            ErrorReporter.logWarning("TNAT_DB_ErrorHandler", "Temps not deleted.");
        }
    }

    /**
     * Tries to repair the database for the given error and returns whether it succeeded.
     */
    public static boolean repairDatabase(Context context, DbErrorType dbError) {
        // The result: true means the database is usable again or the error was not a database
        // error.
        boolean flag = false;
        try {
            // Set before any repair step, so if the process dies mid-repair the preference stays
            // true; the branches below clear it.
            PrefsHelper.setBoolean(context, "tut:DB_FAILURE_PREFERENCE", true);
            resetDbState();

            boolean available = R$id.k(false);
            boolean failed = false;
            switch (dbError) {
                case DB_DISK_FULL:
                    ErrorReporter.logDebug("TNAT_DB_ErrorHandler", "DB_DISK_FULL");
                    // A full disk with an available database and R$id.n() true is left untouched
                    // and goes straight to the final check.
                    if (!available || !R$id.n()) {
                        resetDatabase(context, false);
                        available = R$id.k(false);
                    }
                    break;
                case DB_DISK_MALFORMED:
                case DB_DISK_IO_ERROR:
                case DB_CANTOPEN:
                case DB_SQL_CONSTRAINT_EXCEPTION:
                    ErrorReporter.logDebug("TNAT_DB_ErrorHandler", "DB error:" + dbError.name());
                    // These errors always delete the database and the temp zip, then re-check
                    // availability for the final check.
                    resetDatabase(context, true);
                    available = R$id.k(false);
                    break;

                case DB_READ_ONLY:
                    ErrorReporter.logDebug("TNAT_DB_ErrorHandler", "DB Disk is READ ONLY");
                    // Never deletes. Fails if the database is unavailable or still read-only;
                    // otherwise it clears the failure preference and continues to the final check.
                    if (!available || SdkState.getDatabase().isReadOnly()) {
                        failed = true;
                        break;
                    }
                    PrefsHelper.setBoolean(context, "tut:DB_FAILURE_PREFERENCE", false);
                    break;

                case DB_LOCKED:
                    ErrorReporter.logDebug("TNAT_DB_ErrorHandler", "DB_LOCKED");
                    if (!available) {
                        failed = true;
                        break;
                    }
                    SQLiteDatabase sqliteDatabase = SdkState.getDatabase();
                    PrefsHelper.setBoolean(context, "tut:DB_FAILURE_PREFERENCE", false);
                    // The wait below always runs the full three seconds, about 24 sleeps of 125
                    // ms, with no early exit when the lock frees. An interrupt is logged, and the
                    // loop keeps going until the deadline.
                    long startTime = System.currentTimeMillis();

                    // wait up to three seconds for the lock to be released
                    while (System.currentTimeMillis() < startTime + 3000) {
                        try {
                            Thread.sleep(125L);
                        } catch (InterruptedException interrupt) {
                            ErrorReporter.logDebug("TNAT_DB_ErrorHandler", "Thread Exception:" + interrupt.getMessage());
                        }
                    }

                    if (sqliteDatabase.isDbLockedByCurrentThread()) {
                        ErrorReporter.logDebug("TNAT_DB_ErrorHandler", "DB is still locked");
                        resetDbState();
                        failed = true;
                    }
                    break;

                case DB_SQL_EXCEPTION:
                    ErrorReporter.logDebug("TNAT_DB_ErrorHandler", "DB_SQL_EXCEPTION:" + dbError.name());
                    if (!available) {
                        resetDbState();
                        available = R$id.k(false);
                    }
                    // Fails only when the database is available and both R$id.g and R$id.n return
                    // false. If it is still unavailable after the reset, failed stays false, but
                    // the final check then leaves flag false.
                    if (available && !R$id.g(SdkState.getDatabase()) && !R$id.n()) {
                        failed = true;
                    }
                    break;

                case NOT_DB_ERROR:
                    // A non-database error counts as success and skips the final check.
                    flag = true;
                    break;

                default:
                    break;
            }

            // Success needs a non-null database, k1_2.f returning zero or more, and a passing
            // integrity check; only then is the failure preference cleared.
            if (!flag && !failed && available) {
                SQLiteDatabase sqliteDatabase2 = SdkState.getDatabase();
                if (sqliteDatabase2 != null && k1_2.f(sqliteDatabase2) >= 0 && sqliteDatabase2.isDatabaseIntegrityOk()) {
                    PrefsHelper.setBoolean(context, "tut:DB_FAILURE_PREFERENCE", false);
                    flag = true;
                }
            }

        } catch (Exception e) {
            // Any exception makes the result false, which can queue a recovery task below.
            flag = false;
            ErrorReporter.logErrorMessage("TNAT_DB_ErrorHandler", "Error during auto repair of DB.", "");
        }
        ErrorReporter.logInfo("TNAT_DB_ErrorHandler", "DB recovery done: " + flag);
        // A failed repair queues a RecoveryTask only while ProbeSettings.enabled is set.
        if (ProbeSettings.enabled) {
            if (!flag) {
                SdkController.submit(new RecoveryTask());
            }
        }
        SdkState.running = false;
        return flag;
    }

    /**
     * Clears config and database, calls DatabaseReset.reset(), then sleeps 500 ms. An interrupt is logged and
     * not re-raised.
     */
    public static void resetDbState() {
        SdkState.config = null;
        SdkState.database = null;
        DatabaseReset.reset();
        try {
            Thread.sleep(500L);
        } catch (InterruptedException e) {
            ErrorReporter.logDebug("TNAT_DB_ErrorHandler",
                    android.support.v4.media.a_2.a("Thread Exception:").append(e.getMessage()).toString());
        }
    }

}
