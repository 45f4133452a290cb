package app.telemetry;

import android.telephony.SignalStrength;

/**
 * Monitor for API 28 to 30: the PhoneStateListener monitor for one subscription, which no longer
 * listens for signal strengths but reads the reading the platform keeps.
 */
public class TelephonyMonitorP extends SubscriptionTelephonyManager {

    @Override
    public SignalStrength getSignalStrength(long maxAge) {
        try {
            return getTelephonyManager().getSignalStrength();
        } catch (Exception e) {
            return null;
        }
    }
}
