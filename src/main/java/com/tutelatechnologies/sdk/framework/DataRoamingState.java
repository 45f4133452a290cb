package com.tutelatechnologies.sdk.framework;

/**
 * Mobile data setting combined with the data-roaming setting. No code is 0: 0 stands for
 * "cannot tell" beside these codes.
 */
public enum DataRoamingState {
    DATA_ON_ROAMING_ON(1),
    DATA_ON_ROAMING_OFF(2),
    DATA_ON_ROAMING_UNSUPPORTED(3),
    DATA_OFF_ROAMING_ON(4),
    DATA_OFF_ROAMING_OFF(5),
    DATA_OFF_ROAMING_UNSUPPORTED(6),
    DATA_UNSUPPORTED_ROAMING_ON(7),
    DATA_UNSUPPORTED_ROAMING_OFF(8);

    private final int code;

    DataRoamingState(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
