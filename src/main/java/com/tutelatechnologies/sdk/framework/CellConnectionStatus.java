/*
 * Codes for a cell's connection status; the -32768 and -16384 codes mark an error and a read that
 * was not performed.
 */
package com.tutelatechnologies.sdk.framework;

/**
 * Cell connection status (CellInfo.CONNECTION_* values as codes).
 */
public enum CellConnectionStatus {
    NONE(0),
    PRIMARY_SERVING(1),
    SECONDARY_SERVING(2),
    UNKNOWN(-1),
    ERROR(-32768),
    NOT_PERFORMED(-16384);

    private final int code;

    CellConnectionStatus(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    /**
     * Only 0, 1 and 2 map directly; any other value, including -1, gives UNKNOWN. ERROR and
     * NOT_PERFORMED never come from here.
     */
    public static CellConnectionStatus fromConnectionStatus(int connectionStatus) {
        switch (connectionStatus) {
            case 0:
                return NONE;
            case 1:
                return PRIMARY_SERVING;
            case 2:
                return SECONDARY_SERVING;
            default:
                return UNKNOWN;
        }
    }
}
