/*
 * Lists the preferred network modes with their int codes, 0 through 33 without gaps, plus negative
 * codes for unknown, error and not performed. fromMode scans every constant for a matching code.
 */
package com.tutelatechnologies.sdk.framework;

/**
 * Preferred network mode of the device (the Settings.Global "preferred_network_mode" values as
 * codes).
 */
public enum PreferredNetworkMode {
    WCDMA_PREF(0),
    GSM_ONLY(1),
    WCDMA_ONLY(2),
    GSM_UMTS(3),
    CDMA(4),
    CDMA_NO_EVDO(5),
    EVDO_NO_CDMA(6),
    GLOBAL(7),
    LTE_CDMA_EVDO(8),
    LTE_GSM_WCDMA(9),
    LTE_CDMA_EVDO_GSM_WCDMA(10),
    LTE_ONLY(11),
    LTE_WCDMA(12),
    TDSCDMA_ONLY(13),
    TDSCDMA_WCDMA(14),
    LTE_TDSCDMA(15),
    TDSCDMA_GSM(16),
    LTE_TDSCDMA_GSM(17),
    TDSCDMA_GSM_WCDMA(18),
    LTE_TDSCDMA_WCDMA(19),
    LTE_TDSCDMA_GSM_WCDMA(20),
    TDSCDMA_CDMA_EVDO_GSM_WCDMA(21),
    LTE_TDSCDMA_CDMA_EVDO_GSM_WCDMA(22),
    NR_ONLY(23),
    NR_LTE(24),
    NR_LTE_CDMA_EVDO(25),
    NR_LTE_GSM_WCDMA(26),
    NR_LTE_CDMA_EVDO_GSM_WCDMA(27),
    NR_LTE_WCDMA(28),
    NR_LTE_TDSCDMA(29),
    NR_LTE_TDSCDMA_GSM(30),
    NR_LTE_TDSCDMA_WCDMA(31),
    NR_LTE_TDSCDMA_GSM_WCDMA(32),
    NR_LTE_TDSCDMA_CDMA_EVDO_GSM_WCDMA(33),
    UNKNOWN(-1),
    ERROR(-32768),
    NOT_PERFORMED(-16384);

    private final int code;

    PreferredNetworkMode(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    public static PreferredNetworkMode fromMode(int mode) {
        for (PreferredNetworkMode value : values()) {
            // The mode >= 0 test means negative input never matches, so fromMode(-32768) or
            // fromMode(-16384) gives UNKNOWN rather than ERROR or NOT_PERFORMED; an unlisted code
            // such as 40 also gives UNKNOWN.
            if (value.code == mode && mode >= 0) {
                return value;
            }
        }
        return UNKNOWN;
    }
}
