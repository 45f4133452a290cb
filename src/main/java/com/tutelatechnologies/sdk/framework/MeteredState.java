/*
 * Gives each metered state a fixed int code through getCode; negative codes stand for unknown (-1)
 * and not performed (-16384).
 */
package com.tutelatechnologies.sdk.framework;

/**
 * Metered state of the active network.
 */
public enum MeteredState {
    NOT_METERED(0),
    METERED(1),
    UNKNOWN(-1),
    NOT_PERFORMED(-16384);

    private final int code;

    MeteredState(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
