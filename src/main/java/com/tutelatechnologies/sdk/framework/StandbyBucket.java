package com.tutelatechnologies.sdk.framework;

/**
 * App standby bucket of the host app, as stored by DeviceInfo.getAppStandbyBucket.
 */
public enum StandbyBucket {
    ACTIVE(10),
    WORKING_SET(20),
    FREQUENT(30),
    RARE(40),
    RESTRICTED(45),
    UNKNOWN(0),
    ERROR(-32768),
    NOT_PERFORMED(-16384);

    private final int code;

    StandbyBucket(int code) {
        this.code = code;
    }

    /**
     * The stored code: -16384 for not performed, -32768 for an error.
     */
    public int getCode() {
        return code;
    }
}
