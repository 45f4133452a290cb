package app.telemetry;

import android.telephony.ServiceState;

import com.tutelatechnologies.sdk.framework.OverrideNetworkType;
import com.tutelatechnologies.sdk.framework.NrState;
import com.tutelatechnologies.sdk.framework.NetworkType;

/**
 * A snapshot of the telephony monitor's radio state (service state, NR non-standalone state,
 * display override type and display network type).
 */
public class RadioStateSnapshot {
    public final ServiceState serviceState;
    public final NrState nrState;
    public final OverrideNetworkType overrideNetworkType;
    public final NetworkType networkType;

    public RadioStateSnapshot(ServiceState serviceState, NrState nrState, OverrideNetworkType overrideNetworkType, NetworkType networkType) {
        this.serviceState = serviceState;
        this.nrState = nrState;
        this.overrideNetworkType = overrideNetworkType;
        this.networkType = networkType;
    }

    /**
     * The codes of the snapshot, as stored with a radio event; -16384 for a value not known.
     */
    @Override
    public String toString() {
        return "{\"serviceState\":" + (serviceState == null ? -16384 : serviceState.getState())
                + ",\"nrState\":" + (nrState == null ? -16384 : nrState.getCode())
                + ",\"overrideNetworkType\":" + (overrideNetworkType == null ? -16384 : overrideNetworkType.getCode())
                + ",\"networkType\":" + (networkType == null ? -16384 : networkType.getId()) + "}";
    }
}
