package com.tutelatechnologies.sdk.framework;

/**
 * Network interface type. The codes of the types that have a legacy ConnectivityManager.TYPE_*
 * value are that value, so a legacy type and the same transport give one code.
 */
public enum TransportType {
    TYPE_MOBILE(0),
    TYPE_WIFI(1),
    TYPE_BLUETOOTH(7),
    TYPE_ETHERNET(9),
    TYPE_VPN(17),
    TYPE_WIFI_AWARE(18),
    TYPE_LOWPAN(19),
    TYPE_USB(20),
    ERROR(-32768),
    NOT_PERFORMED(-16384);

    private final int code;

    TransportType(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    /**
     * The type of a legacy NetworkInfo.getType() value; the mobile sub-types count as mobile.
     */
    public static TransportType fromLegacyType(int legacyType) {
        switch (legacyType) {
            case 0:
            case 2:
            case 3:
            case 4:
            case 5:
                return TYPE_MOBILE;
            case 1:
                return TYPE_WIFI;
            case 7:
                return TYPE_BLUETOOTH;
            case 9:
                return TYPE_ETHERNET;
            case 17:
                return TYPE_VPN;
            default:
                return ERROR;
        }
    }
}
