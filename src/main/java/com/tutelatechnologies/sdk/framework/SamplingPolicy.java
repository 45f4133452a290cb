package com.tutelatechnologies.sdk.framework;

import com.google.android.gms.location.LocationRequest;

/**
 * Location sampling policy: the priority a location request is made with.
 */
public enum SamplingPolicy {
    PRIORITY_HIGH_ACCURACY(LocationRequest.PRIORITY_HIGH_ACCURACY),
    PRIORITY_BALANCED_POWER_ACCURACY(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY),
    PRIORITY_LOW_POWER(LocationRequest.PRIORITY_LOW_POWER),
    PRIORITY_NO_POWER(LocationRequest.PRIORITY_NO_POWER);

    private final int priority;

    SamplingPolicy(int priority) {
        this.priority = priority;
    }

    /**
     * The LocationRequest PRIORITY_* value.
     */
    public int toLocationPriority() {
        return priority;
    }
}
