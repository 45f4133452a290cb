package com.tutelatechnologies.sdk.framework;

/**
 * Channel width of the Wi-Fi connection (ScanResult.CHANNEL_WIDTH_* values are stored).
 */
public enum ChannelWidth {
    UNKNOWN(-1),
    NOT_PERFORMED(-16384);

    private final int code;

    ChannelWidth(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
