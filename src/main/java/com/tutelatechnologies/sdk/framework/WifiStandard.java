package com.tutelatechnologies.sdk.framework;

/**
 * Wi-Fi standard of the connection (WifiInfo.getWifiStandard values are stored).
 */
public enum WifiStandard {
    ERROR(-32768),
    NOT_PERFORMED(-16384);

    private final int code;

    WifiStandard(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
