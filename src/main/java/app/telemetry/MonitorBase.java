package app.telemetry;

import android.os.Build;
import android.telephony.ServiceState;
import android.telephony.SignalStrength;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;

import com.tutelatechnologies.sdk.framework.LogLevel;
import com.tutelatechnologies.sdk.framework.NrState;
import com.tutelatechnologies.sdk.framework.NetworkType;

/**
 * Base of the TelephonyCallback monitor (API 31 and up): the per-subscription TelephonyManager and
 * the signal strength that the platform keeps, and the radio state getters the monitor fills.
 */
public abstract class MonitorBase extends SignalMonitor {

    public abstract ServiceState getServiceState();

    public abstract NrState getNrState();

    public abstract NetworkType getRadioTechnology();

    @Override
    public SignalStrength getSignalStrength(long maxAge) {
        // The platform keeps the current reading, so it is always fresh.
        try {
            return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? getTelephonyManager().getSignalStrength() : null;
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public boolean supportsNetworkType(int subscriptionId) {
        // Same as SubscriptionTelephonyManager: a new subscription id drops the cached manager.
        if (this.subscriptionId == subscriptionId) {
            return false;
        }
        this.telephonyManager = null;
        this.subscriptionId = subscriptionId;
        return true;
    }

    @Override
    public TelephonyManager getTelephonyManager() throws TelephonyManagerException {
        if (this.telephonyManager == null) {
            try {
                TelephonyManager systemService = this.context.getSystemService(TelephonyManager.class);
                this.telephonyManager = this.subscriptionId != SubscriptionManager.INVALID_SUBSCRIPTION_ID
                        ? systemService.createForSubscriptionId(this.subscriptionId) : systemService;
            } catch (Exception e) {
                LogRegistry.dispatch(LogLevel.WARNING.level, "TUTelephonyManager", "Exception while getting telephony service: " + e.getMessage(), e);
                throw new TelephonyManagerException("An Exception was thrown by TUTelephonyManager. Exception: " + e.getMessage());
            }
        }
        return this.telephonyManager;
    }
}
