package androidx.appcompat;

import android.content.Context;

import app.telemetry.DscConfiguration;
import app.telemetry.PrefsStore;

/**
 * Program code (not the library resource class): storage of the device id that DeviceInfo.getDeviceId
 * hands out, and its renewal interval.
 */
public final class R$dimen {

    /**
     * Stores the device id in the Configuration preferences.
     */
    public static void a(Context context, String deviceId) {
        PrefsStore.putString(context, null, "DeviceID", deviceId);
    }

    /**
     * The device-id renewal interval in minutes from the configuration key
     * "deviceIdRenewalInterval"; 0, the value when it is absent or negative, means never.
     */
    public static long b(Context context) {
        long minutes = DscConfiguration.getInstance(context).getLong("deviceIdRenewalInterval");
        return minutes < 0L ? 0L : minutes;
    }

    /**
     * The stored device id, or null when none is stored.
     */
    public static String c(Context context) {
        return PrefsStore.getDefaultString(context, "DeviceID");
    }
}
