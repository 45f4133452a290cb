package androidx.appcompat;

import android.database.sqlite.SQLiteDatabase;

import java.security.MessageDigest;

import com.tutelatechnologies.sdk.framework.k1_2;

import app.telemetry.DatabaseHelper;
import app.telemetry.ErrorReporter;
import app.telemetry.SdkState;

/**
 * Program code kept under a library class name. Members of several parts of the SDK live here;
 * each is marked with its part.
 */
public final class R$id {

    // --- database "TNData" ---

    /**
     * Opens the database into SdkState.database, creating missing tables. Returns whether it is
     * open. With report set, a failure goes to ErrorReporter (which may start a repair).
     */
    public static boolean k(boolean report) {
        try {
            SdkState.database = DatabaseHelper.getInstance(SdkState.context).getWritableDatabase();
            return SdkState.database.isOpen();
        } catch (Exception e) {
            SdkState.database = null;
            if (report) {
                ErrorReporter.logThrowable("TNAT_DB_Helper", "Could not open the database.", e);
            }
            return false;
        }
    }

    /**
     * Drops every table of the schema and creates them again. Returns whether that worked.
     */
    public static boolean n() {
        try {
            SQLiteDatabase db = SdkState.database;
            if (db == null || !db.isOpen()) {
                return false;
            }
            for (String table : DatabaseHelper.tableNames()) {
                db.execSQL("DROP TABLE IF EXISTS " + table);
            }
            DatabaseHelper.createTables(db);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Whether every table of the schema can be read.
     */
    public static boolean g(SQLiteDatabase db) {
        return k1_2.f(db) >= 0;
    }

    // --- deployment key ---

    /**
     * The offline check value of a deployment key: SHA-256, as lower-case hex, of its first part,
     * its salt and the app's package name.
     */
    public static String d(String enc, String salt, String packageName) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            digest.update((enc + salt + packageName).getBytes("UTF-8"));
            return R$string.hex(digest.digest());
        } catch (Exception e) {
            return "";
        }
    }
}
