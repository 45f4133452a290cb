/*
 * Carries the context, token, open database, knvp string and manual flag of one export in final
 * fields, so the export runnable gets everything it needs in a single object.
 */
package app.telemetry;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

/**
 * The arguments of one database export, handed from DbExporter.startExport to its runnable.
 */
public class ExportArgs {
    public final Context context;
    public final String token;
    public final SQLiteDatabase db;
    public final String knvpString;
    public final boolean manual;

    public ExportArgs(Context context, String token, SQLiteDatabase db, String knvpString, boolean manual) {
        this.context = context;
        this.token = token;
        this.db = db;
        this.knvpString = knvpString;
        this.manual = manual;
    }
}
