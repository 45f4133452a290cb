package app.telemetry;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;

import com.tutelatechnologies.sdk.framework.LogLevel;

/**
 * A connection report for a Wi-Fi or mobile connection, queued on NetworkQueueController. Its run
 * records the report in the database and keeps the time of the last report of its kind.
 */
public class ConnDetailsReporter implements Runnable {
    public static final String TABLE = "ConnectionReports";
    private static final String PREFS = "TUConnectionReports";

    public final Context context;
    public final boolean isWifi;
    public final boolean initialReportNormal;
    public final long timestamp;
    public boolean isReportable;
    public String ssid = "-16384";
    public String bssid = "-16384";
    public String mcc = "-16384";
    public String mnc = "-16384";
    public String operatorName = "-16384";
    public long cellId = -16384L;
    public int lacTac = -16384;
    public int technology = -16384;

    public ConnDetailsReporter(Context context, boolean isWifi, boolean initialReportNormal, long timestamp) {
        this.context = context;
        this.isWifi = isWifi;
        this.initialReportNormal = initialReportNormal;
        this.timestamp = timestamp;
        // A report is made only once per moment: not for a time at or before the last report.
        this.isReportable = context != null && timestamp > getLastReportTime(context, isWifi);
    }

    /**
     * Time of the last Wi-Fi or mobile report, 0 when there was none.
     */
    public static long getLastReportTime(Context context, boolean isWifi) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getLong(isWifi ? "lastWifiReport" : "lastMobileReport", 0L);
    }

    @Override
    public void run() {
        try {
            SQLiteDatabase database = SdkState.getDatabase();
            ContentValues values = new ContentValues();
            values.put("timestamp", timestamp);
            values.put("isWifi", isWifi ? 1 : 0);
            values.put("initialReportNormal", initialReportNormal ? 1 : 0);
            values.put("ssid", ssid);
            values.put("bssid", bssid);
            values.put("mcc", mcc);
            values.put("mnc", mnc);
            values.put("operatorName", operatorName);
            values.put("cellId", cellId);
            values.put("lacTac", lacTac);
            values.put("technology", technology);
            if (database.insert(TABLE, null, values) == -1) {
                return;
            }
            SharedPreferences.Editor editor = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit();
            editor.putLong(isWifi ? "lastWifiReport" : "lastMobileReport", timestamp).apply();
        } catch (Exception e) {
            LogRegistry.dispatch(LogLevel.WARNING.level, "TUConnectionDetailsReporter", "Recording the connection report failed: " + e.getMessage(), e);
        }
    }
}
