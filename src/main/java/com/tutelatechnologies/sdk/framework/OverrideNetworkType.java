/*
 * Maps display override network types to int codes; fromOverrideNetworkType scans the constants
 * and returns the one whose code matches a non-negative input.
 */
package com.tutelatechnologies.sdk.framework;

/**
 * Override network type of TelephonyDisplayInfo (OVERRIDE_NETWORK_TYPE_* values as codes).
 */
public enum OverrideNetworkType {
    NONE(0),
    LTE_CA(1),
    LTE_ADVANCED_PRO(2),
    NR_NSA(3),
    NR_NSA_MMWAVE(4),
    NR_ADVANCED(5),
    UNKNOWN(-1),
    NOT_PERFORMED(-16384);

    private final int code;

    OverrideNetworkType(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    public static OverrideNetworkType fromOverrideNetworkType(int overrideNetworkType) {
        for (OverrideNetworkType status : values()) {
            // Negative inputs never match, so -16384 gives UNKNOWN rather than NOT_PERFORMED; an
            // unlisted code such as 6 also gives UNKNOWN.
            if (status.code == overrideNetworkType && status.code >= 0) {
                return status;
            }
        }
        return UNKNOWN;
    }
}
