package com.tutelatechnologies.sdk.framework;

/**
 * Radio access network type. The codes are Android's TelephonyManager.NETWORK_TYPE_* values;
 * FIVEG_LTE (NR reported over an LTE cell) and FIVEG_UNKNOWN (NR with no known cell generation)
 * have codes of their own.
 */
public enum NetworkType {
    UNKNOWN(0),
    GPRS(1),
    GSM(16),
    EDGE(2),
    IDEN(11),
    CDMA(4),
    XRTT(7),
    EVDO0(5),
    EVDOA(6),
    EVDOB(12),
    EHRPD(14),
    UMTS(3),
    HSDPA(8),
    HSUPA(9),
    HSPA(10),
    HSPAP(15),
    TD_SCDMA(17),
    LTE(13),
    LTE_CA(19),
    IWLAN(18),
    NR_5G(20),
    FIVEG_LTE(101),
    FIVEG_UNKNOWN(102);

    private final int code;

    NetworkType(int code) {
        this.code = code;
    }

    public int getId() {
        return code;
    }

    /**
     * The type of a TelephonyDisplayInfo / TelephonyManager network type value.
     */
    public static NetworkType fromNetworkType(int networkType) {
        return fromCode(networkType);
    }

    /**
     * The type with the given code; UNKNOWN for a code no type has.
     */
    public static NetworkType fromCode(int code) {
        for (NetworkType type : values()) {
            if (type.code == code) {
                return type;
            }
        }
        return UNKNOWN;
    }
}
