package com.tutelatechnologies.sdk.framework;

/**
 * Metered state of the active network.
 */
public enum n0_2 {
    NOT_METERED(0),
    METERED(1),
    UNKNOWN(-1),
    NOT_PERFORMED(-16384);

    private final int code;

    n0_2(int code) {
        this.code = code;
    }

    public int gF() {
        return code;
    }
}
