/*
 * Tracks the phone's radio state by registering a PhoneStateListener subclass with the
 * TelephonyManager and caching the latest callback values in that listener's public fields. The
 * getters read those fields and return fixed defaults while no listener exists. startListening
 * builds the listen mask from the API level, permissions, dual-SIM status and the bound
 * subscription. stopListening unregisters, and refresh re-registers when location permission no
 * longer matches a1_2.cellLocationListening. The callbacks send snapshots to EventRecorder or
 * connection updates to ConnectivityReceiver, and supportsNetworkType binds the listener to a
 * subscription id that the next startListening reads.
 */
package app.telemetry;

import android.content.Context;
import android.os.Build;
import android.telephony.CellLocation;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.SignalStrength;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyDisplayInfo;
import android.telephony.TelephonyManager;


import com.tutelatechnologies.sdk.framework.a1_2;
import com.tutelatechnologies.sdk.framework.ConnectionType;
import com.tutelatechnologies.sdk.framework.EventRecorder;
import com.tutelatechnologies.sdk.framework.LogLevel;
import com.tutelatechnologies.sdk.framework.OverrideNetworkType;
import com.tutelatechnologies.sdk.framework.NetworkType;
import com.tutelatechnologies.sdk.framework.NrState;

import java.lang.reflect.Field;

public class TelephonyMonitor extends SignalMonitor {
    /**
     * Stays null until the first startListening, so every getter checks it before reading listener
     * fields.
     */
    public ListenerState state = null;
    
    /**
     * Holds the latest values the platform pushes; the outer class reads and resets these public
     * fields directly.
     */
    public static class ListenerState extends PhoneStateListener {
        /**
         * Wall-clock milliseconds of the last signal-strength callback, or 0 until one arrives;
         * getSignalStrength compares a caller's time against it.
         */
        public long signalTime = 0L;
        /**
         * Taken from SdkState.context when the listener is constructed.
         */
        public final Context context = SdkState.context;

        public ServiceState serviceState = null;
        public OverrideNetworkType networkType = OverrideNetworkType.UNKNOWN;
        public NetworkType radioTechnology = NetworkType.UNKNOWN;
        public NrState nrState = NrState.NOT_PERFORMED;
        /**
         * Blocks connection reporting until cleared, either by the first cell-location callback or
         * by a service-state callback while cell location is not being listened to.
         */
        public boolean isFirstUpdate = true;

        public SignalStrength signalStrength = null;

        @Override
        public void onSignalStrengthsChanged(SignalStrength signalStrength) {
            this.signalTime = System.currentTimeMillis();
            this.signalStrength = signalStrength;
        }

        @Override
        public void onServiceStateChanged(ServiceState serviceState) {
            this.serviceState = serviceState;
            // On API 29 and above, while the last known type is mobile, this records a snapshot
            // with NOT_PERFORMED and UNKNOWN in the display-info slots and false as the flag,
            // unlike the one onDisplayInfoChanged records.
            if (a1_2.isMobile(ConnectivityReceiver.lastConnectionType) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                NrState nrState = NrStateResolver.resolve(serviceState, NrState.NOT_PERFORMED, true);
                RadioStateSnapshot cache = new RadioStateSnapshot(serviceState, nrState, OverrideNetworkType.NOT_PERFORMED, NetworkType.UNKNOWN);
                EventRecorder.record(cache, false, SdkState.state);
            }
            ConnectionType currentConnectionType = ConnectionInformation2.getConnectivityState(this.context);
            // The first callback after registering never reports a connection change, and nothing
            // is reported while the type equals ConnectivityReceiver.lastConnectionType.
            if (!this.isFirstUpdate && currentConnectionType != ConnectivityReceiver.lastConnectionType) {
                // A change to Wi-Fi is not reported from this callback.
                if (a1_2.isWifi(currentConnectionType)) {
                    return;
                }
                TestResult connectionInfo = ConnectivityReceiver.createConnectionInfo(this.context, System.currentTimeMillis(), currentConnectionType);
                ConnectivityReceiver.updateConnection(this.context, connectionInfo);
            } else {
                // With cell-location listening on, the flag is left for onCellLocationChanged to
                // clear. For example, if service state arrives first after registering with
                // location permission, it reports nothing and the flag stays true.
                if (this.isFirstUpdate && !a1_2.cellLocationListening) {
                    this.isFirstUpdate = false;
                }
            }
        }

        @Override
        public void onDisplayInfoChanged(TelephonyDisplayInfo displayInfo) {
            this.networkType = OverrideNetworkType.fromOverrideNetworkType(displayInfo.getOverrideNetworkType());
            this.radioTechnology = NetworkType.fromNetworkType(displayInfo.getNetworkType());
            // Reset on every callback. Only LTE radio with an NR_NSA override gives CONNECTED; any
            // other pair, such as an NR radio, stays UNKNOWN.
            this.nrState = NrState.UNKNOWN;
            if (this.radioTechnology == NetworkType.LTE && this.networkType == OverrideNetworkType.NR_NSA) {
                this.nrState = NrState.CONNECTED;
            }
            // Uses whatever serviceState was stored last, which is null if no service-state
            // callback has come yet.
            if (a1_2.isMobile(ConnectivityReceiver.lastConnectionType)) {
                RadioStateSnapshot cache = new RadioStateSnapshot(
                        this.serviceState,
                        this.nrState,
                        this.networkType,
                        this.radioTechnology
                );
                EventRecorder.record(cache, true, SdkState.state);
            }
        }

        @Override
        public void onCellLocationChanged(CellLocation location) {
            // The first callback only clears the flag. Later ones send fresh connection info
            // unless the current type is Wi-Fi.
            if (!this.isFirstUpdate) {
                ConnectionType currentConnectionType = ConnectionInformation2.getConnectivityState(this.context);
                if (a1_2.isWifi(currentConnectionType)) {
                    return;
                }
                TestResult connectionInfo = ConnectivityReceiver.createConnectionInfo(this.context, System.currentTimeMillis(), currentConnectionType);
                ConnectivityReceiver.updateConnection(this.context, connectionInfo);
            }
            this.isFirstUpdate = false;
        }
    }

    @Override
    public void release() {
        // Dropping the manager makes the next getTelephonyManager fetch it again. The listener
        // fields return to their construction defaults, but isFirstUpdate is not reset.
        this.telephonyManager = null;
        this.state.nrState = NrState.NOT_PERFORMED;
        this.state.radioTechnology = NetworkType.UNKNOWN;
        this.state.networkType = OverrideNetworkType.UNKNOWN;
        this.state.serviceState = null;
        this.state.signalTime = 0L;
        this.state.signalStrength = null;
    }

    @Override
    public TelephonyManager getTelephonyManager() throws TelephonyManagerException {
        // Fetched once and cached. On failure the error is logged and rethrown as
        // TelephonyManagerException, and the field stays null so the next call retries.
        if (this.telephonyManager == null) {
            try {
                this.telephonyManager = (TelephonyManager) this.context.getSystemService(Context.TELEPHONY_SERVICE);
            } catch (Exception e) {
                LogRegistry.dispatch(LogLevel.ERROR.level, "TUTelephonyManager", "Exception while getting telephony service: " + e.getMessage(), e);
                // Detected by class name. Both cases surface as TelephonyManagerException, the dead-system
                // one with its own message.
                if (e.getClass().toString().contains("DeadSystemException")) {
                    throw new TelephonyManagerException("DeadSystemException was thrown by TUTelephonyManager.");
                } else {
                    throw new TelephonyManagerException("An Exception was thrown by TUTelephonyManager. Exception: " + e.getMessage());
                }
            }
        }
        return this.telephonyManager;
    }

    @Override
    public void refresh() {
        // Restarts only when the flag set at the last start differs from the current check. For
        // example, permission granted after start gives false versus true, so it re-registers with
        // LISTEN_CELL_LOCATION.
        if (a1_2.cellLocationListening != a1_2.hasLocationPermission(this.context, true)) {
            this.stopListening();
            this.startListening();
        }
    }

    @Override
    public void stopListening() {
        // Nothing was ever registered.
        if (this.state == null) {
            return;
        }

        try {
            // LISTEN_NONE unregisters. Any failure, including TelephonyManagerException, is logged
            // and swallowed.
            this.getTelephonyManager().listen(this.state, PhoneStateListener.LISTEN_NONE);
        } catch (Exception e) {
            LogRegistry.dispatch(LogLevel.WARNING.level, "TUTelephonyManager", "Stop PhoneStateListener failed: " + e.getMessage(), e);
        }
    }

    @Override
    public void startListening() {
        try {
            // The listener is reused across restarts, keeping its cached values and isFirstUpdate.
            if (this.state == null) {
                this.state = new ListenerState();
            }
            // subscriptionId holds the subscription id last bound by supportsNetworkType.
            int level = this.subscriptionId;
            int sdkInt = Build.VERSION.SDK_INT;
            boolean hasMultipleSims = PrefsStore.isDualSim(this.context);
            boolean isCellularTesting = a1_2.hasPhoneStatePermission(this.context);
            // Cleared before the mask is built, so it stays false if permission is missing or an
            // exception occurs before it is set.
            a1_2.cellLocationListening = false;
            final Context context = SdkState.context;
            // Checked against SdkState.context, while refresh checks this.context.
            boolean asu = a1_2.hasLocationPermission(context, true);
            int flags = PhoneStateListener.LISTEN_SERVICE_STATE;
            if (asu) {
                a1_2.cellLocationListening = true;
                flags |= PhoneStateListener.LISTEN_CELL_LOCATION;
            }
            // Display info is requested only on API 30 exactly, and only when
            // a1_2.hasPhoneStatePermission passes.
            if (sdkInt == Build.VERSION_CODES.R && isCellularTesting) {
                flags |= PhoneStateListener.LISTEN_DISPLAY_INFO_CHANGED;
            }
            // Signal strengths are requested only below API 28. They are also skipped with
            // multiple SIMs while no subscription is bound, when subscriptionId still equals
            // INVALID_SUBSCRIPTION_ID.
            if (sdkInt < Build.VERSION_CODES.P && !(hasMultipleSims && level == SubscriptionManager.INVALID_SUBSCRIPTION_ID)) {
                flags |= PhoneStateListener.LISTEN_SIGNAL_STRENGTHS;
            }

            // Example: API 27 with one SIM and location permission gives SERVICE_STATE,
            // CELL_LOCATION and SIGNAL_STRENGTHS.
            this.getTelephonyManager().listen(this.state, flags);
        } catch (SecurityException e) {
            // A permission failure is only logged; other failures also call stopListening.
            LogRegistry.dispatch(LogLevel.WARNING.level, "TUTelephonyManager", "Start PhoneStateListener failed due to permission: " + e.getMessage(), e);
        } catch (Exception e) {
            LogRegistry.dispatch(LogLevel.WARNING.level, "TUTelephonyManager", "Start PhoneStateListener failed: " + e.getMessage(), e);
            this.stopListening();
        }
    }

    @Override
    public RadioStateSnapshot getRadioState() {
        // Built through the getters, so it holds their defaults while no listener exists.
        return new RadioStateSnapshot(
                this.getServiceState(),
                this.getNrState(),
                this.getNetworkStatus(),
                this.getRadioTechnology()
        );
    }

    public ServiceState getServiceState() {
        return this.state == null ? null : state.serviceState;
    }

    @Override
    public SignalStrength getSignalStrength(long millis) {
        if (this.state == null) {
            return null;
        }

        // Returns the cached strength only if it arrived at or after the given time. With
        // signalTime 5000, millis 4000 returns it and 6000 returns null; before any callback, any
        // positive millis returns null.
        if (millis <= this.state.signalTime) {
            return this.state.signalStrength;
        }

        return null;
    }

    public NrState getNrState() {
        return this.state == null ? NrState.NOT_PERFORMED : this.state.nrState;
    }

    @Override
    public OverrideNetworkType getNetworkStatus() {
        return this.state == null ? OverrideNetworkType.UNKNOWN : this.state.networkType;
    }

    public NetworkType getRadioTechnology() {
        return this.state == null ? NetworkType.UNKNOWN : this.state.radioTechnology;
    }

    @Override
    public boolean supportsNetworkType(final int subscriptionId) {
        if (this.state == null) {
            return false;
        }

        // Already bound to this id, so the listener is left untouched.
        if (this.subscriptionId == subscriptionId) {
            return false;
        }

        // Bind the listener to the given subscription through the hidden mSubId field.
        try {
            Field mSubId = PhoneStateListener.class.getDeclaredField("mSubId");
            mSubId.setAccessible(true);
            // If reflection fails, the error is logged, yet subscriptionId is still updated and
            // true is returned.
            mSubId.set(this.state, subscriptionId);
        } catch (Exception e) {
            LogRegistry.dispatch(LogLevel.ERROR.level, "TUTelephonyManager", "Setting mSubId in PhoneStateListener failed", e);
        }

        this.subscriptionId = subscriptionId;
        return true;
    }

    @Override
    public int getCallState() {
        try {
            // A TelephonyManagerException is reported as CALL_STATE_IDLE; other exceptions
            // propagate.
            return this.getTelephonyManager().getCallState();
        } catch (TelephonyManagerException ignore) {
            return TelephonyManager.CALL_STATE_IDLE;
        }
    }
}
