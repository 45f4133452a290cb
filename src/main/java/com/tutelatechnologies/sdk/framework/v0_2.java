package com.tutelatechnologies.sdk.framework;

/**
 * Security type of the Wi-Fi connection (WifiInfo.getCurrentSecurityType values are stored).
 */
public enum v0_2 {
    ERROR(-32768),
    NOT_PERFORMED(-16384);

    private final int code;

    v0_2(int code) {
        this.code = code;
    }

    public int gF() {
        return code;
    }
}
