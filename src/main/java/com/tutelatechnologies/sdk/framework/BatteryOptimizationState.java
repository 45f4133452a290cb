package com.tutelatechnologies.sdk.framework;

/**
 * Whether the host app is exempt from battery optimisations (DeviceMetrics.getBatteryOptimizationState).
 */
public enum BatteryOptimizationState {
    YES(1),
    NO(0),
    ERROR(-32768),
    NOT_PERFORMED(-16384);

    private final int code;

    BatteryOptimizationState(int code) {
        this.code = code;
    }

    /**
     * The stored code: -16384 for not performed, -32768 for an error.
     */
    public int getCode() {
        return code;
    }
}
