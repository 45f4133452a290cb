package app.telemetry;

import android.content.Context;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;


import com.tutelatechnologies.sdk.framework.OverrideNetworkType;

/**
 * Base for the per-API-level telephony monitors; callers obtain the shared instance through
 * getInstance.
 */
public abstract class SignalMonitor {
    /**
     * These flags are evaluated once at class load from the running device's API level.
     */
    public static final boolean AT_LEAST_N = android.os.Build.VERSION
            .SDK_INT >= android.os.Build.VERSION_CODES.N;
    public static final boolean AT_LEAST_P = android.os.Build.VERSION
            .SDK_INT >= android.os.Build.VERSION_CODES.P;
    public static final boolean AT_LEAST_S = android.os.Build.VERSION
            .SDK_INT >= 31;
    /**
     * instance of signal monitor
     * The current implementation expects an implementing subclass
     */
    public static SignalMonitor instance = null;
    /**
     * Android context
     */
    public final Context context = SdkState.context;
    /**
     * instance of the Android TelephonyManager
     */
    public TelephonyManager telephonyManager = null;
    /**
     * subscription id the monitor is bound to, defaulted to the invalid value -1
     */
    public int subscriptionId = -1;

    /**
     * Return a reference to the singleton SignalMonitor instance.
     *
     */
    public static SignalMonitor getInstance() {
        // The first call picks the subclass by API level (31+, 28+, 24+, otherwise
        // TelephonyMonitor) and keeps it for all later calls. SdkState.context must be set before
        // then, since each instance copies it once into its final context field.
        if (instance == null) {
            if (AT_LEAST_S)
                instance = new TelephonyStateMonitor();
            else if (AT_LEAST_P)
                instance = new TelephonyMonitorP();
            else if (AT_LEAST_N)
                instance = new SubscriptionTelephonyManager();
            else
                instance = new TelephonyMonitor();
        }

        return instance;
    }

    /**
     * Returns the most recent SignalStrength reading
     *
     */
    public abstract SignalStrength getSignalStrength(long maxAge);

    /**
     * Indicates whether or not a specific network type is supported.
     *
     */
    public abstract boolean supportsNetworkType(int networkType);

    /**
     * Returns the current call state
     *
     */
    public abstract int getCallState();

    /**
     * Starts listening for PhoneState changes.
     */
    public abstract void startListening();

    /**
     * Stops listening for PhoneState changes.
     */
    public abstract void stopListening();

    /**
     * Re-registers the cell location listener when its permission changed.
     */
    public abstract void refresh();

    /**
     * Gets an instance of the Telephony manager for this object.
     */
    public abstract TelephonyManager getTelephonyManager() throws
            TelephonyManagerException;

    /**
     * Returns the network status.
     *
     */
    public abstract OverrideNetworkType getNetworkStatus();

    /**
     * Returns the cache
     */
    public abstract RadioStateSnapshot getRadioState();

    /**
     * Releases the monitor instance
     */
    public abstract void release();

}
