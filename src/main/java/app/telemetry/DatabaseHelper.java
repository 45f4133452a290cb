package app.telemetry;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Opens the SDK database "TNData" and holds its schema. Every table the SDK writes is one
 * statement of SCHEMA; the statements run on every open, so a table added here is created in an
 * existing database too.
 */
public class DatabaseHelper extends SQLiteOpenHelper {
    public static final String NAME = "TNData";

    public static final String[] SCHEMA = {
            // EventRecorder: one row per SDK event (test triggers, foreground, location, radio, key expiry).
            "CREATE TABLE IF NOT EXISTS events (id INTEGER PRIMARY KEY AUTOINCREMENT, time INTEGER, type TEXT, state INTEGER, flag INTEGER, detail TEXT)",
            // QosTestRunner: one row per throughput or server-response test, with the connection it ran on.
            "CREATE TABLE IF NOT EXISTS QosMeasurements (id INTEGER PRIMARY KEY AUTOINCREMENT, measuredAt INTEGER, testType INTEGER, status INTEGER, "
                    + "server TEXT, summary TEXT, avgDownlink REAL, peakDownlink REAL, avgUplink REAL, peakUplink REAL, minLatency REAL, maxLatency REAL, "
                    + "jitter REAL, packetLoss REAL, packetCount INTEGER, detail TEXT, connectionType INTEGER, networkType INTEGER, cellId INTEGER, signalLevel INTEGER)",
            // ConnDetailsReporter: one row per Wi-Fi or mobile connection report.
            "CREATE TABLE IF NOT EXISTS ConnectionReports (id INTEGER PRIMARY KEY AUTOINCREMENT, timestamp INTEGER, isWifi INTEGER, initialReportNormal INTEGER, "
                    + "ssid TEXT, bssid TEXT, mcc TEXT, mnc TEXT, operatorName TEXT, cellId INTEGER, lacTac INTEGER, technology INTEGER)",
            // VideoTestJob: one row per video test: the played link, the playback statistics and stream segments.
            "CREATE TABLE IF NOT EXISTS VideoTest (id INTEGER PRIMARY KEY AUTOINCREMENT, time INTEGER, link TEXT, mediaUrl TEXT, stats TEXT, "
                    + "segments TEXT, bytesLoaded INTEGER, error TEXT, stopFailed INTEGER)",
            // PassiveSnapshot: one row per passive snapshot, and the cells it saw.
            PassiveSnapshot.CREATE_SNAPSHOT_TABLE,
            PassiveSnapshot.CREATE_CELL_TABLE,
    };

    public static DatabaseHelper instance;

    public DatabaseHelper(Context context) {
        super(context, NAME, null, 1);
    }

    public static synchronized DatabaseHelper getInstance(Context context) {
        if (instance == null) {
            instance = new DatabaseHelper(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * Names of the tables in SCHEMA.
     */
    public static String[] tableNames() {
        String[] names = new String[SCHEMA.length];
        for (int i = 0; i < SCHEMA.length; i++) {
            names[i] = SCHEMA[i].replace("CREATE TABLE IF NOT EXISTS ", "").split("[ (]")[0];
        }
        return names;
    }

    public static void createTables(SQLiteDatabase db) {
        for (String statement : SCHEMA) {
            db.execSQL(statement);
        }
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        createTables(db);
    }

    @Override
    public void onOpen(SQLiteDatabase db) {
        if (!db.isReadOnly()) {
            createTables(db);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        createTables(db);
    }
}
