/*
 * Maps Wi-Fi band support to the int codes that getCode returns.
 */
package com.tutelatechnologies.sdk.framework;

/**
 * Whether a Wi-Fi band is supported.
 */
public enum WifiBandSupport {
    UNSUPPORTED(0),
    SUPPORTED(1),
    /**
     * Same -16384 not-performed marker as TestResult and TransportType use.
     */
    NOT_PERFORMED(-16384);

    private final int code;

    WifiBandSupport(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
