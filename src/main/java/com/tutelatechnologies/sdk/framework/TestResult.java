package com.tutelatechnologies.sdk.framework;

/**
 * Outcome of a QoS test, stored as QosMeasurement.status.
 */
public enum TestResult {
    COMPLETED(0),
    ERROR(-32768),
    NOT_PERFORMED(-16384);

    private final int code;

    TestResult(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
