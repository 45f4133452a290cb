package app.telemetry;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.telephony.NetworkRegistrationInfo;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;


import com.tutelatechnologies.sdk.framework.OverrideNetworkType;
import com.tutelatechnologies.sdk.framework.NrState;

import java.lang.reflect.Method;

/**
 * Resolves, from the telephony monitor's snapshot, the packet-switched registration of the
 * serving network, its data-specific info, the service state and whether the connection is NR
 * non-standalone.
 */
@SuppressLint({"MissingPermission", "NewApi"})
public class NrStateResolver {
    /**
     * Methods of the data-specific registration info class, found once.
     */
    public static Method[] dataSpecificInfoMethods = null;
    /**
     * NetworkRegistrationInfo.NR_STATE_CONNECTED.
     */
    private static final int NR_STATE_CONNECTED = 3;

    public final RadioStateSnapshot cache;
    public NetworkRegistrationInfo registrationInfo = null;
    public Object dataSpecificInfo = null;
    /**
     * ServiceState state: 0 in service, 1 out of service, -1 not known.
     */
    public int serviceState = -1;

    public NrStateResolver(RadioStateSnapshot cache, Context context) {
        this.cache = cache;
        ServiceState state = cache == null ? null : cache.serviceState;
        if (state == null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {
                state = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getServiceState();
            } catch (Exception ignored) {
                // no phone-state permission: the state stays unknown
            }
        }
        if (state == null) {
            return;
        }
        serviceState = state.getState();
        registrationInfo = getDataRegistration(state);
        if (registrationInfo != null) {
            try {
                Method getter = NetworkRegistrationInfo.class.getDeclaredMethod("getDataSpecificInfo");
                getter.setAccessible(true);
                dataSpecificInfo = getter.invoke(registrationInfo);
                if (dataSpecificInfo != null && dataSpecificInfoMethods == null) {
                    dataSpecificInfoMethods = dataSpecificInfo.getClass().getDeclaredMethods();
                }
            } catch (Exception e) {
                dataSpecificInfo = null;
            }
        }
    }

    /**
     * The packet-switched registration over the mobile network (API 30 and up), or null.
     */
    public static NetworkRegistrationInfo getDataRegistration(ServiceState state) {
        if (state == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            return null;
        }
        try {
            for (NetworkRegistrationInfo info : state.getNetworkRegistrationInfoList()) {
                if (info.getDomain() == NetworkRegistrationInfo.DOMAIN_PS
                        && info.getTransportType() == 1 /* AccessNetworkConstants.TRANSPORT_TYPE_WWAN */) {
                    return info;
                }
            }
        } catch (Exception ignored) {
            // fall through
        }
        return null;
    }

    /**
     * True when the snapshot or the data registration shows an NR non-standalone connection.
     */
    public boolean isNrNonStandalone() {
        if (cache != null && (cache.nrState == NrState.CONNECTED || cache.overrideNetworkType == OverrideNetworkType.NR_NSA)) {
            return true;
        }
        return readNrState(registrationInfo) == NR_STATE_CONNECTED;
    }

    /**
     * The NR state of a service state: CONNECTED or UNKNOWN, or the given default when it cannot
     * be read. With fromDataRegistration the state of the data registration is read, else the
     * one the service state reports.
     */
    public static NrState resolve(ServiceState state, NrState defaultState, boolean fromDataRegistration) {
        if (state == null) {
            return defaultState;
        }
        int nrState = readNrState(fromDataRegistration ? getDataRegistration(state) : state);
        if (nrState == -1) {
            nrState = readNrState(state);
        }
        if (nrState == -1) {
            return defaultState;
        }
        return nrState == NR_STATE_CONNECTED ? NrState.CONNECTED : NrState.UNKNOWN;
    }

    /**
     * The hidden getNrState() of a ServiceState or NetworkRegistrationInfo, -1 when unavailable.
     */
    private static int readNrState(Object source) {
        if (source == null) {
            return -1;
        }
        try {
            Method getter = source.getClass().getDeclaredMethod("getNrState");
            getter.setAccessible(true);
            return (Integer) getter.invoke(source);
        } catch (Exception e) {
            return -1;
        }
    }
}
