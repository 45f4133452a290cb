package com.tutelatechnologies.sdk.framework;

/**
 * Security type of the Wi-Fi connection (WifiInfo.getCurrentSecurityType values are stored).
 */
public enum WifiSecurityType {
    ERROR(-32768),
    NOT_PERFORMED(-16384);

    private final int code;

    WifiSecurityType(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
