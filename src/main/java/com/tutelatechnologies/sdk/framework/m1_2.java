package com.tutelatechnologies.sdk.framework;

/**
 * Type of NetworkSnapshot.metricsSource.
 */
public class m1_2 {
}
