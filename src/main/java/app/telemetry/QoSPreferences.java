/*
 * Stores and reads long values in a dedicated private preferences file. Both methods handle a null
 * context without touching storage, and any storage exception sets ErrorReporter.prefsError and
 * logs the error.
 */
package app.telemetry;

import android.content.Context;
import android.content.SharedPreferences;

import com.tutelatechnologies.sdk.framework.LogLevel;

public class QoSPreferences {

	/**
	 * Returns true once the commit call returns, and false for a null context or a thrown
	 * exception.
	 */
	public static boolean putLong(Context context,String key, long value) {
		boolean result = false;
		if (context == null) {
			return false;
		}
		try {
			SharedPreferences prefs = context.getSharedPreferences("com.Tutela.NAT.SDK:QoSTests", Context.MODE_PRIVATE);
			SharedPreferences.Editor edit = prefs.edit();
			edit.putLong(key, value);
			edit.commit();
			return true;
		} catch (Exception e) {
			ErrorReporter.prefsError = true;
			ErrorReporter.logException(LogLevel.ERROR.level, "TNAT_SDK_QoSTEST_Preference", "Error setting the " + key + " Preference with: " + value, e);
		}
		return result;
	}


	/**
	 * Returns defaultLong for a null context, a missing key or a read failure.
	 */
	public static long getLong(Context context,String key, long defaultLong) {
		if (context == null) {
			return defaultLong;
		}
		try {
			return context.getSharedPreferences("com.Tutela.NAT.SDK:QoSTests", Context.MODE_PRIVATE).getLong(key, defaultLong);
		} catch (Exception e) {
			ErrorReporter.prefsError = true;
			ErrorReporter.logThrowable("TNAT_SDK_QoSTEST_Preference", "Error getting the " + key + " preference", e);
			return defaultLong;
		}
	}

}
