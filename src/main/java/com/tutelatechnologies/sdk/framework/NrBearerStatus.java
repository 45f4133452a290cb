package com.tutelatechnologies.sdk.framework;

/**
 * NR bearer status of the data registration (none, frequency range 1 or 2).
 */
public enum NrBearerStatus {
    NONE(0),
    FREQUENCY_RANGE_1(1),
    FREQUENCY_RANGE_2(2),
    UNKNOWN(-1),
    ERROR(-32768),
    NOT_PERFORMED(-16384);

    private final int code;

    NrBearerStatus(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
