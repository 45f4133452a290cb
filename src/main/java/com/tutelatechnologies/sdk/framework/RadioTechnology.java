/*
 * Groups network types into radio generations with int codes; fromNetworkType does the grouping in
 * one switch and sends every unlisted type to UNKNOWN.
 */
package com.tutelatechnologies.sdk.framework;

/**
 * Radio generation of a network type or cell.
 */
public enum RadioTechnology {
    UNKNOWN(0),
    _2G(2),
    _3G(3),
    _4G(4),
    _5G(5),
    CDMA(6),
    TD_SCDMA(7),
    NOT_PERFORMED(-16384);

    private final int code;

    RadioTechnology(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    /**
     * The generation of a network type; UNKNOWN for null, UNKNOWN and IWLAN.
     */
    public static RadioTechnology fromNetworkType(NetworkType networkType) {
        if (networkType == null) {
            return UNKNOWN;
        }
        switch (networkType) {
            case GPRS:
            case GSM:
            case EDGE:
            case IDEN:
                return _2G;
            // The CDMA family, EVDO and eHRPD included, gets its own CDMA code 6 rather than a
            // generation.
            case CDMA:
            case XRTT:
            case EVDO0:
            case EVDOA:
            case EVDOB:
            case EHRPD:
                return CDMA;
            case UMTS:
            case HSDPA:
            case HSUPA:
            case HSPA:
            case HSPAP:
                return _3G;
            // TD-SCDMA keeps its own code 7 rather than being grouped as 3G.
            case TD_SCDMA:
                return TD_SCDMA;
            case LTE:
            case LTE_CA:
            // FIVEG_LTE is counted as 4G here, while NR_5G and FIVEG_UNKNOWN below count as 5G.
            case FIVEG_LTE:
                return _4G;
            case NR_5G:
            case FIVEG_UNKNOWN:
                return _5G;
            default:
                return UNKNOWN;
        }
    }
}
