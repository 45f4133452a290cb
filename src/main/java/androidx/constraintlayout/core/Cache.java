package androidx.constraintlayout.core;

import android.telephony.ServiceState;

import com.tutelatechnologies.sdk.framework.NetworkStatus;
import com.tutelatechnologies.sdk.framework.PerformedState;
import com.tutelatechnologies.sdk.framework.NetworkType;

/**
 * Program code under a library name: a snapshot of the telephony monitor's radio state (service
 * state, NR non-standalone state, display override type and display network type).
 */
public class Cache {
    public final ServiceState serviceState;
    public final PerformedState nrState;
    public final NetworkStatus overrideNetworkType;
    public final NetworkType networkType;

    public Cache(ServiceState serviceState, PerformedState nrState, NetworkStatus overrideNetworkType, NetworkType networkType) {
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
