package com.tutelatechnologies.sdk.framework;

/**
 * State held in the entries of NetworkSnapshot.locale.
 */
public enum b0_2 {
    NOT_PERFORMED(-16384);

    private final int code;

    b0_2(int code) {
        this.code = code;
    }

    /**
     * The stored code: -16384 for not performed, -32768 for an error.
     */
    public int gF() {
        return code;
    }
}
