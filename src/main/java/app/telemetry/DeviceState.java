package app.telemetry;

import android.content.Context;
import android.os.BatteryManager;
import android.os.Build;

/**
 * Device conditions that a connection report waits for: the SDK set up, the CPU load, the
 * network jobs waiting in the queue and the power state.
 */
public class DeviceState {
    /**
     * Network jobs waiting in NetworkQueueController, as of the last isReady().
     */
    public static int pendingCount = 0;

    /**
     * True when the SDK is set up; also takes the queue's pending count.
     */
    public static boolean isReady() {
        pendingCount = NetworkQueueController.size();
        return SdkState.context != null;
    }

    /**
     * CPU load in percent, or -32768 when it cannot be read.
     */
    public static int getLoadLevel() {
        double usage = DeviceMetrics.getCpuUsage();
        return usage < 0 ? -32768 : (int) Math.round(usage * 100);
    }

    /**
     * 1 when the device is charging, else 0.
     */
    public static int getPowerState() {
        try {
            if (Build.VERSION.SDK_INT >= 23) {
                BatteryManager batteryManager = (BatteryManager) SdkState.context.getSystemService(Context.BATTERY_SERVICE);
                return batteryManager != null && batteryManager.isCharging() ? 1 : 0;
            }
        } catch (Exception ignored) {
            // unknown counts as not charging
        }
        return 0;
    }
}
