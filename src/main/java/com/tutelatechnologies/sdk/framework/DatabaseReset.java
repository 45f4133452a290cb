package com.tutelatechnologies.sdk.framework;

import app.telemetry.DatabaseHelper;

/**
 * Closes the database helper so that the next open starts afresh.
 */
public class DatabaseReset {
    public static void reset() {
        synchronized (DatabaseHelper.class) {
            if (DatabaseHelper.instance != null) {
                try {
                    DatabaseHelper.instance.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                DatabaseHelper.instance = null;
            }
        }
    }
}
