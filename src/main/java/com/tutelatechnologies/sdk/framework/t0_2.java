package com.tutelatechnologies.sdk.framework;

/**
 * Whether mobile data is allowed.
 */
public enum t0_2 {
    ALLOWED(1),
    NOT_ALLOWED(0),
    ERROR(-32768),
    NOT_PERFORMED(-16384);

    private final int code;

    t0_2(int code) {
        this.code = code;
    }

    public int gF() {
        return code;
    }
}
