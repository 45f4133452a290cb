/*
 * Supplies a TelephonyManager bound to one subscription id. The manager is cached in the inherited
 * telephonyManager field until the id changes.
 */
package app.telemetry;

import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;

import com.tutelatechnologies.sdk.framework.LogLevel;

public class SubscriptionTelephonyManager extends TelephonyMonitor {

    @Override
    public boolean supportsNetworkType(int network) {
        // The same id keeps the cached manager and returns false. A new id drops the cache, so the
        // next getTelephonyManager call rebuilds the manager for that id.
        if (this.subscriptionId == network) {
            return false;
        } else {
            telephonyManager = null;
            this.subscriptionId = network;
            return true;
        }
    }

    @Override
    public TelephonyManager getTelephonyManager() throws TelephonyManagerException {
        if (telephonyManager == null) {
            try {
                final TelephonyManager systemService = context.getSystemService(TelephonyManager.class);
                // INVALID_SUBSCRIPTION_ID falls back to the unbound system manager.
                telephonyManager = subscriptionId != SubscriptionManager.INVALID_SUBSCRIPTION_ID
                        ? systemService.createForSubscriptionId(subscriptionId) : systemService;
            } catch (Exception ex) {
                LogRegistry.dispatch(LogLevel.WARNING.level, "TUTelephonyManager", "Exception while getting telephony service: " + ex.getMessage(), ex);
                // Matches on the class name text, so any exception whose class name contains
                // DeadSystemException gets its own message. All other failures are wrapped with
                // their message.
                if(ex.getClass().toString().contains("DeadSystemException")){
                    throw new TelephonyManagerException("DeadSystemException was thrown by TUTelephonyManager.");
                }
                throw new TelephonyManagerException("An Exception was thrown by TUTelephonyManager. Exception: " + ex.getMessage());
            }
        }
        return telephonyManager;
    }
}
