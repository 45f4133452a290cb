package com.tutelatechnologies.sdk.framework;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.telemetry.DatabaseHelper;

/**
 * Database health.
 */
public class k1_2 {

    /**
     * The number of rows in the SDK's tables, or -1 when a table cannot be read.
     */
    public static int f(SQLiteDatabase db) {
        int rows = 0;
        try {
            for (String table : DatabaseHelper.tableNames()) {
                Cursor cursor = db.rawQuery("SELECT COUNT(*) FROM " + table, null);
                try {
                    if (cursor.moveToFirst()) {
                        rows += cursor.getInt(0);
                    }
                } finally {
                    cursor.close();
                }
            }
        } catch (Exception e) {
            return -1;
        }
        return rows;
    }
}
