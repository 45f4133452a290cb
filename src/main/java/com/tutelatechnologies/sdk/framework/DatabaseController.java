package com.tutelatechnologies.sdk.framework;

import android.database.sqlite.SQLiteDatabase;

import app.telemetry.DatabaseHelper;

/**
 * Clearing the database after an export.
 */
public class DatabaseController {
    // an exported database waits to be cleared
    public static boolean exportPending = false;

    /**
     * Deletes the rows of every table; with vacuum the file is compacted too.
     */
    public static void clearDatabase(SQLiteDatabase db, boolean vacuum) {
        db.beginTransaction();
        try {
            for (String table : DatabaseHelper.tableNames()) {
                db.delete(table, null, null);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        if (vacuum) {
            db.execSQL("VACUUM");
        }
    }
}
