/*
 * Gives each mobile-data permission state a fixed int code, with -32768 for an error and -16384
 * for not performed.
 */
package com.tutelatechnologies.sdk.framework;

/**
 * Whether mobile data is allowed.
 */
public enum MobileDataState {
    ALLOWED(1),
    NOT_ALLOWED(0),
    ERROR(-32768),
    NOT_PERFORMED(-16384);

    private final int code;

    MobileDataState(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
