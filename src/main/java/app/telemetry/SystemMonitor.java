/*
 * Holds a process-wide slot and the SdkState context captured when an instance is created.
 */
package app.telemetry;

import android.app.ActivityManager;
import android.content.Context;

public class SystemMonitor {
    public static SystemMonitor instance = null;
    public final Context appContext = SdkState.context;
    public ActivityManager activityManager = null;
}
