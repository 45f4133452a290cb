package com.tutelatechnologies.sdk.framework;

/**
 * State held in NetworkSnapshot.roamingState.
 */
public enum RoamingState {
    NOT_PERFORMED(-16384);

    private final int code;

    RoamingState(int code) {
        this.code = code;
    }

    /**
     * The stored code: -16384 for not performed, -32768 for an error.
     */
    public int getCode() {
        return code;
    }
}
