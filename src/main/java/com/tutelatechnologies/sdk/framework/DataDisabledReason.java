package com.tutelatechnologies.sdk.framework;

/**
 * Reasons for which mobile data can be disabled (TelephonyManager.DATA_ENABLED_REASON_*).
 */
public enum DataDisabledReason {
    DATA_DISABLED_REASON_USER(0),
    DATA_DISABLED_REASON_POLICY(1),
    DATA_DISABLED_REASON_CARRIER(2),
    DATA_DISABLED_REASON_THERMAL(3);

    private final int reason;

    DataDisabledReason(int reason) {
        this.reason = reason;
    }

    /**
     * The platform reason passed to TelephonyManager.isDataEnabledForReason.
     */
    public int getPlatformReason() {
        return reason;
    }

    /**
     * The stored code.
     */
    public int getCode() {
        return reason;
    }
}
