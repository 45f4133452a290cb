package com.tutelatechnologies.sdk.framework;

/**
 * Turns the configured sampling policy code (a LocationRequest PRIORITY_* value) into a policy.
 */
public final class SamplingPolicyFactory {

    /**
     * The policy whose priority is the code; balanced power accuracy for an unknown code.
     */
    public static SamplingPolicy create(int samplingPolicyCode) {
        for (SamplingPolicy policy : SamplingPolicy.values()) {
            if (policy.toLocationPriority() == samplingPolicyCode) {
                return policy;
            }
        }
        return SamplingPolicy.PRIORITY_BALANCED_POWER_ACCURACY;
    }
}
