/*
 * Connectivity states, each tied to a fixed numeric code from 0 to 9.
 */
package com.tutelatechnologies.sdk.framework;

/**
 * Connectivity state of the device (ConnectionInformation2.getConnectivityState).
 */
public enum ConnectionType {
    UNKNOWN(0),
    NONE(1),
    MOBILE(2),
    MOBILE_ROAMING(3),
    WIFI(4),
    WIFI_ROAMING(5),
    ETHERNET(6),
    CALL_SERVICE_ONLY(7),
    CALL_SERVICE_ONLY_ROAMING(8),
    NO_SERVICE(9);

    private final int code;

    ConnectionType(int code) {
        this.code = code;
    }

    /**
     * The stored numeric code, e.g. WIFI gives 4.
     */
    public int getId() {
        return code;
    }
}
