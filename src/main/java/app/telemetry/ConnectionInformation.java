/*
 * Builds a snapshot of the device's current connection: the timestamp passed in, the default time
 * zone's offset in seconds, and, unless details are skipped, the active network's capability ids,
 * a metered state and a formatted set of transport codes. The constructor first gives every field
 * a NOT_PERFORMED placeholder, so a skipped or failed step leaves those values in place. The
 * connectivity-service and capability lookups catch exceptions, log them and fall back to an error
 * or placeholder value instead of throwing out of the constructor.
 */
package app.telemetry;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Build;

import com.tutelatechnologies.sdk.framework.a1_2;
import com.tutelatechnologies.sdk.framework.b_2;
import com.tutelatechnologies.sdk.framework.l1_2;
import com.tutelatechnologies.sdk.framework.ConnectionType;
import com.tutelatechnologies.sdk.framework.MeteredState;
import com.tutelatechnologies.sdk.framework.LogLevel;
import com.tutelatechnologies.sdk.framework.TransportType;


import java.util.LinkedHashSet;
import java.util.Set;
import java.util.TimeZone;

public class ConnectionInformation {
    public final ConnectionType connectionType;
    public String capabilities;
    public long timestamp = 0L;
    public int timezoneOffset = 0;
    /**
     * Starts as the NOT_PERFORMED code and is replaced by the metered state only when details are
     * not skipped.
     */
    public int status = MeteredState.NOT_PERFORMED.getCode();
    public String networkType;

    public ConnectionInformation(long timestamp, ConnectionType type, boolean skipDetails) {
        b_2 defaults = l1_2.a;
        String stateStr = "[]";
        this.capabilities = "[]";
        this.networkType = l1_2.placeholderList(1, String.valueOf(TransportType.NOT_PERFORMED.getCode()));
        this.connectionType = type;
        this.timestamp = timestamp;
        int flags = a1_2.a;
        int timeCalc = -1;

        try {
            // getOffset gives milliseconds for the current instant, daylight saving included, so a
            // zone at UTC+02:00 gives 7200000 / 1000 = 7200. If the lookup throws, the offset
            // stays -1.
            timeCalc = TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 1000;
        } catch (Exception ignored) {
            // No action needed
        }

        this.timezoneOffset = timeCalc;
        // With skipDetails the object keeps the "[]" capabilities, the NOT_PERFORMED transport
        // placeholder and the NOT_PERFORMED status; only timestamp and timezoneOffset hold real
        // values.
        if (skipDetails) {
            return;
        }

        Context ctx = SdkState.context;
        defaults = l1_2.a;

        if (ctx == null) {
            LogRegistry.dispatch(LogLevel.WARNING.level, "TUConnectionInformation",
                    "Null Context passed to getNetworkCapabilities", null);
        } else if (Build.VERSION.SDK_INT > 30) {
            try {
                ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService("connectivity");
                if (cm != null) {
                    NetworkCapabilities capabilities = cm.getNetworkCapabilities(cm.getActiveNetwork());
                    if (capabilities != null) {
                        // Only a non-null capability set replaces "[]", so having no active
                        // network leaves the default.
                        stateStr = a1_2.formatIntArray(capabilities.getCapabilities());
                    }
                }
            } catch (Exception ex) {
                LogRegistry.logException("TUConnectionInformation", ex, "getNetworkCapabilities");
            }
        }

        this.capabilities = stateStr;
        // The metered state is looked up for the type given to the constructor, not for the
        // network read above.
        this.status = ConnectionInformation2.getMeteredState(SdkState.context, this.connectionType);
        Context context = SdkState.context;
        String typeString;

        // The labelled block lets each failure path set typeString and jump straight to the
        // assignment after it, so networkType always receives exactly one value. If
        // SdkState.context is null here, getSystemService throws and the catch below gives the
        // ERROR placeholder.
        networkTypeLookup: {
            ConnectivityManager connectivityManager;
            try {
                connectivityManager = (ConnectivityManager) context.getSystemService("connectivity");
                if (connectivityManager == null) {
                    typeString = l1_2.placeholderList(1, String.valueOf(TransportType.ERROR.getCode()));
                    break networkTypeLookup;
                }
            } catch (Exception ex) {
                int logCode = LogLevel.WARNING.level;
                ErrorReporter.report(ex,
                        android.support.v4.media.a_2.a("Exception getting connection network type "), logCode,
                        "TUConnectionInformation", ex);
                typeString = l1_2.placeholderList(1, String.valueOf(TransportType.ERROR.getCode()));
                break networkTypeLookup;
            }

            Set activeInterfaces = new LinkedHashSet<>();
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
            // A null active NetworkInfo adds the ERROR code, so the set is never empty before the
            // capability checks.
            if (networkInfo == null) {
                activeInterfaces.add(TransportType.ERROR.getCode());
            } else {
                activeInterfaces.add(TransportType.fromLegacyType(networkInfo.getType()).getCode());
            }

            // getActiveNetwork exists only from API 23, so older releases report just the legacy
            // type.
            if (Build.VERSION.SDK_INT < 23) {
                typeString = a1_2.formatCollection(activeInterfaces);
            } else {
                NetworkCapabilities interfaceCapabilities;
                try {
                    interfaceCapabilities = connectivityManager.getNetworkCapabilities(
                            connectivityManager.getActiveNetwork());
                } catch (Exception ex) {
                    LogRegistry.dispatch(LogLevel.WARNING.level, "TUConnectionInformation",
                            android.support.v4.media.a_2.a("Exception getting getNetworkCapabilities ")
                                    .append(ex.getMessage()).toString(), ex);
                    typeString = a1_2.formatCollection(activeInterfaces);
                    break networkTypeLookup;
                }

                if (interfaceCapabilities == null) {
                    typeString = a1_2.formatCollection(activeInterfaces);
                } else {
                    // The integers passed to hasTransport are NetworkCapabilities transport
                    // constants, each paired with the TransportType named beside it. The
                    // LinkedHashSet keeps codes in insertion order (legacy type first, then these
                    // checks in this order) and does not add a code that is already present.
                    if (interfaceCapabilities.hasTransport(0)) {
                        activeInterfaces.add(TransportType.TYPE_MOBILE.getCode());
                    }

                    if (interfaceCapabilities.hasTransport(1)) {
                        activeInterfaces.add(TransportType.TYPE_WIFI.getCode());
                    }

                    if (interfaceCapabilities.hasTransport(2)) {
                        activeInterfaces.add(TransportType.TYPE_BLUETOOTH.getCode());
                    }

                    if (interfaceCapabilities.hasTransport(4)) {
                        activeInterfaces.add(TransportType.TYPE_VPN.getCode());
                    }

                    if (interfaceCapabilities.hasTransport(3)) {
                        activeInterfaces.add(TransportType.TYPE_ETHERNET.getCode());
                    }

                    if (interfaceCapabilities.hasTransport(5)) {
                        activeInterfaces.add(TransportType.TYPE_WIFI_AWARE.getCode());
                    }

                    if (interfaceCapabilities.hasTransport(6)) {
                        activeInterfaces.add(TransportType.TYPE_LOWPAN.getCode());
                    }

                    if (interfaceCapabilities.hasTransport(8)) {
                        activeInterfaces.add(TransportType.TYPE_USB.getCode());
                    }

                    typeString = a1_2.formatCollection(activeInterfaces);
                }
            }
        }

        this.networkType = typeString;
    }
}
