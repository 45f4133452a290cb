package com.tutelatechnologies.sdk.framework;

/**
 * NR non-standalone state: CONNECTED for an LTE radio with an NR_NSA override.
 */
public enum NrState {
    UNKNOWN(0),
    CONNECTED(1),
    NOT_PERFORMED(-16384);

    private final int code;

    NrState(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
