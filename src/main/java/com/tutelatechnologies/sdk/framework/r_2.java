package com.tutelatechnologies.sdk.framework;

/**
 * Whether a Wi-Fi band is supported.
 */
public enum r_2 {
    UNSUPPORTED(0),
    SUPPORTED(1),
    NOT_PERFORMED(-16384);

    private final int code;

    r_2(int code) {
        this.code = code;
    }

    public int gF() {
        return code;
    }
}
