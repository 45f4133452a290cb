package app.telemetry;

import android.content.Context;

/**
 * Storage of the device id that DeviceInfo.getDeviceId hands out, and its renewal interval.
 */
public final class DeviceIdStore {

    /**
     * Stores the device id in the Configuration preferences.
     */
    public static void save(Context context, String deviceId) {
        PrefsStore.putString(context, null, "DeviceID", deviceId);
    }

    /**
     * The device-id renewal interval in minutes from the configuration key
     * "deviceIdRenewalInterval"; 0, the value when it is absent or negative, means never.
     */
    public static long getRenewalIntervalMinutes(Context context) {
        long minutes = DscConfiguration.getInstance(context).getLong("deviceIdRenewalInterval");
        return minutes < 0L ? 0L : minutes;
    }

    /**
     * The stored device id, or null when none is stored.
     */
    public static String get(Context context) {
        return PrefsStore.getDefaultString(context, "DeviceID");
    }
}
