package com.tutelatechnologies.sdk.framework;

/**
 * Type of NetworkSnapshot.metricsSource.
 */
public class MetricsSource {
}
