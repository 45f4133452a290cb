package com.tutelatechnologies.sdk.framework;

/**
 * Channel width of the Wi-Fi connection (ScanResult.CHANNEL_WIDTH_* values are stored).
 */
public enum w_2 {
    UNKNOWN(-1),
    NOT_PERFORMED(-16384);

    private final int code;

    w_2(int code) {
        this.code = code;
    }

    public int gF() {
        return code;
    }
}
