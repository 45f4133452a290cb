package com.tutelatechnologies.sdk.framework;

/**
 * Battery state stored under BATTERY_STATE by DeviceMetrics.getBatteryInfo; the codes equal the platform statuses 1..5, which
 * never pass through unchanged.
 */
public enum BatteryState {
    TUDeviceBatteryStateUnknown(1),
    TUDeviceBatteryStateCharging(2),
    TUDeviceBatteryStateDischarging(3),
    TUDeviceBatteryStateNotCharging(4),
    TUDeviceBatteryStateFull(5);

    private final int code;

    BatteryState(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
