/*
 * Typed reads and writes over one private shared preferences file. Each accessor returns its
 * default (0, false or the supplied value) when context is null. Writes use commit, so the value
 * is stored before the method returns. On any exception an accessor sets ErrorReporter.prefsError,
 * reports the error, and returns the default or false. Lists are kept as JSON array text, and the
 * named helpers near the end fix the key for a single setting.
 */
package app.telemetry;

import android.content.Context;
import android.content.SharedPreferences;

import com.tutelatechnologies.sdk.framework.a1_2;
import com.tutelatechnologies.sdk.framework.LogLevel;

import java.util.ArrayList;

import org.json.JSONArray;

public class PrefsHelper {
    /**
     * A missing key, a null context and a failed read all give 0, so callers cannot tell them
     * apart. Failures go through logException at error level, so whether they count toward the
     * kill switch depends on LogLevel.isCritical.
     */
    public static long getLong(Context context, String key) {
        if (context == null) {
            return 0;
        }
        try {
            return context.getSharedPreferences("com.Tutela.NAT.SDK", Context.MODE_PRIVATE).getLong(key, 0);
        } catch (Exception e) {
            String message = "Error getting the " + key + " preference";
            // Set before reporting so that, if the report reaches ErrorReporter.checkKillSwitch,
            // that check takes its prefsError branch and stops instead of reading and writing
            // preferences again, which could fail the same way.
            ErrorReporter.prefsError = true;
            ErrorReporter.logException(LogLevel.ERROR.level, "TNAT_INTERNAL_Pref", message, e);
            return 0;
        }
    }

    /**
     * The boolean result of commit is not checked, so true here means only that no exception was
     * thrown.
     */
    public static boolean setInt(Context context, String key, int value) {
        if (context == null) {
            return false;
        }
        try {
            SharedPreferences.Editor edit = context.getSharedPreferences("com.Tutela.NAT.SDK", Context.MODE_PRIVATE).edit();
            edit.putInt(key, value);
            edit.commit();
            return true;
        } catch (Exception e) {
            String message = "Error setting the " + key + " Preference with: " + value;
            ErrorReporter.prefsError = true;
            ErrorReporter.logException(LogLevel.ERROR.level, "TNAT_INTERNAL_Pref", message, e);
            return false;
        }
    }

    public static boolean setLong(Context context, String key, long value) {
        if (context == null) {
            return false;
        }
        try {
            SharedPreferences.Editor edit = context.getSharedPreferences("com.Tutela.NAT.SDK", Context.MODE_PRIVATE).edit();
            edit.putLong(key, value);
            edit.commit();
            return true;
        } catch (Exception e) {
            String message = "Error setting the " + key + " Preference with: " + value;
            ErrorReporter.prefsError = true;
            ErrorReporter.logException(LogLevel.ERROR.level, "TNAT_INTERNAL_Pref", message, e);
            return false;
        }
    }

    /**
     * Unlike setInt and setLong, failures here are reported through logThrowable, which always
     * runs the kill-switch check.
     */
    public static boolean setString(Context context, String key, String value) {
        if (context == null) {
            return false;
        }
        try {
            SharedPreferences.Editor edit = context.getSharedPreferences("com.Tutela.NAT.SDK", Context.MODE_PRIVATE).edit();
            edit.putString(key, value);
            edit.commit();
            return true;
        } catch (Exception e) {
            String message = "Error setting the " + key + " Preference with: " + value;
            ErrorReporter.prefsError = true;
            ErrorReporter.logThrowable("TNAT_INTERNAL_Pref", message, e);
            return false;
        }
    }

    /**
     * items is stored as JSON array text, e.g. ["a","b"], which getStringList parses back. The
     * text is built before the try block, so only the preference write is covered by the catch.
     */
    public static boolean setStringList(Context context, String key, ArrayList<String> items) {
        if (context == null) {
            return false;
        }
        String jSONArray = new JSONArray(items).toString();
        try {
            SharedPreferences.Editor edit = context.getSharedPreferences("com.Tutela.NAT.SDK", Context.MODE_PRIVATE).edit();
            edit.putString(key, jSONArray);
            edit.commit();
            return true;
        } catch (Exception e) {
            String message = "Error setting the " + key + " Preference with: " + items;
            ErrorReporter.prefsError = true;
            ErrorReporter.logThrowable("TNAT_INTERNAL_Pref", message, e);
            return false;
        }
    }

    public static boolean setBoolean(Context context, String key, boolean value) {
        if (context == null) {
            return false;
        }
        try {
            SharedPreferences.Editor edit = context.getSharedPreferences("com.Tutela.NAT.SDK", Context.MODE_PRIVATE).edit();
            edit.putBoolean(key, value);
            edit.commit();
            return true;
        } catch (Exception e) {
            String message = "Error setting the " + key + " Preference with: " + value;
            ErrorReporter.prefsError = true;
            ErrorReporter.logException(LogLevel.ERROR.level, "TNAT_INTERNAL_Pref", message, e);
            return false;
        }
    }

    public static int getInt(Context context, String key) {
        if (context == null) {
            return 0;
        }
        try {
            return context.getSharedPreferences("com.Tutela.NAT.SDK", Context.MODE_PRIVATE).getInt(key, 0);
        } catch (Exception e) {
            String message = "Error getting the " + key + " preference";
            ErrorReporter.prefsError = true;
            ErrorReporter.logException(LogLevel.ERROR.level, "TNAT_INTERNAL_Pref", message, e);
            return 0;
        }
    }

    /**
     * The caller's default is returned for a missing key, a null context and a failed read alike.
     */
    public static int getIntOrDefault(Context context, String key, int defaultValue) {
        if (context == null) {
            return defaultValue;
        }
        try {
            return context.getSharedPreferences("com.Tutela.NAT.SDK", Context.MODE_PRIVATE).getInt(key, defaultValue);
        } catch (Exception e) {
            String message = "Error getting the " + key + " preference";
            ErrorReporter.prefsError = true;
            ErrorReporter.logThrowable("TNAT_INTERNAL_Pref", message, e);
            return defaultValue;
        }
    }

    public static long getLongOrDefault(Context context, String key, long defaultValue) {
        if (context == null) {
            return defaultValue;
        }
        try {
            return context.getSharedPreferences("com.Tutela.NAT.SDK", Context.MODE_PRIVATE).getLong(key, defaultValue);
        } catch (Exception e) {
            String message = "Error getting the " + key + " preference";
            ErrorReporter.prefsError = true;
            ErrorReporter.logThrowable("TNAT_INTERNAL_Pref", message, e);
            return defaultValue;
        }
    }

    /**
     * The message names the default that is returned when the read fails.
     */
    public static String getStringOrDefault(Context context, String key, String defaultValue) {
        if (context == null) {
            return defaultValue;
        }
        try {
            return context.getSharedPreferences("com.Tutela.NAT.SDK", Context.MODE_PRIVATE).getString(key, defaultValue);
        } catch (Exception e) {
            String message = "Error getting the " + key + " preference. " + defaultValue + " will be used as the supplied default instead.";
            ErrorReporter.prefsError = true;
            ErrorReporter.logThrowable("TNAT_INTERNAL_Pref", message, e);
            return defaultValue;
        }
    }

    public static boolean getBooleanOrDefault(Context context, String key, boolean defaultValue) {
        if (context == null) {
            return defaultValue;
        }
        try {
            return context.getSharedPreferences("com.Tutela.NAT.SDK", Context.MODE_PRIVATE).getBoolean(key, defaultValue);
        } catch (Exception e) {
            String message = "Error getting the " + key + " preference";
            ErrorReporter.prefsError = true;
            ErrorReporter.logThrowable("TNAT_INTERNAL_Pref", message, e);
            return defaultValue;
        }
    }

    public static boolean setPendingExport(Context context, boolean export) {
        return setBoolean(context, "Pending_Export", export);
    }

    /**
     * Stored text that is not a JSON array makes the parse throw, so the caller's list is returned
     * and prefsError is set.
     */
    public static ArrayList<String> getStringList(Context context, String key, ArrayList<String> stringList) {
        if (context == null) {
            return stringList;
        }
        try {
            // When the key is missing, the default list goes through JSON and a1_2.toStringList instead of
            // being returned directly.
            return a1_2.toStringList(new JSONArray(context.getSharedPreferences("com.Tutela.NAT.SDK", Context.MODE_PRIVATE).getString(key, new JSONArray(stringList).toString())));
        } catch (Exception e) {
            String message = "Error getting the " + key + " preference";
            ErrorReporter.prefsError = true;
            ErrorReporter.logThrowable("TNAT_INTERNAL_Pref", message, e);
            return stringList;
        }
    }

    /**
     * A missing key reads as false. Failures go through logThrowable, unlike getInt and getLong.
     */
    public static boolean getBoolean(Context context, String key) {
        if (context == null) {
            return false;
        }
        try {
            return context.getSharedPreferences("com.Tutela.NAT.SDK", Context.MODE_PRIVATE).getBoolean(key, false);
        } catch (Exception e) {
            String message = "Error getting the " + key + " preference";
            ErrorReporter.prefsError = true;
            ErrorReporter.logThrowable("TNAT_INTERNAL_Pref", message, e);
            return false;
        }
    }

    /**
     * The in-memory SdkState flag is updated before the write, so it changes even when the write
     * fails and false is returned.
     */
    public static boolean setArchivingInProgress(Context context, boolean value) {
        SdkState.archivingInProgress = value;
        return setBoolean(context, "ARCHIVING_IN_PROGRESS", value);
    }

    /**
     * Returns defaultList for a missing key or an empty array; otherwise a1_2.parseLocationFilters
     * builds the result from the array. Text that is not a JSON array throws and is handled like
     * any other read failure.
     */
    public static ArrayList<Double[]> getDoubleArrayList(Context context, String key, ArrayList<Double[]> defaultList) {
        if (context == null) {
            return defaultList;
        }
        try {
            String string = context.getSharedPreferences("com.Tutela.NAT.SDK", Context.MODE_PRIVATE).getString(key, null);
            if (string == null) {
                return defaultList;
            }
            JSONArray jSONArray = new JSONArray(string);
            if (jSONArray.length() == 0) {
                return defaultList;
            }
            return a1_2.parseLocationFilters(jSONArray);
        } catch (Exception e) {
            String message = "Error getting the " + key + " preference";
            ErrorReporter.prefsError = true;
            ErrorReporter.logThrowable("TNAT_INTERNAL_Pref", message, e);
            return defaultList;
        }
    }

    /**
     * Reads as 0 when no export time has been stored.
     */
    public static long getLastExportTime(Context context) {
        return getLong(context, "Last_Export_Time");
    }

    /**
     * A missing key reads as 3; ErrorReporter.resetErrorPeriodIfElapsed writes 0 whenever a period
     * starts.
     */
    public static int getErrorCountInPeriod(Context context) {
        return getIntOrDefault(context, "tut_Error_Count_In_Period", 3);
    }

    /**
     * Reads as false when the flag was never stored.
     */
    public static boolean wasLastExportFailed(Context context) {
        return getBoolean(context, "LAST_EXPORT_FAILED");
    }
}
