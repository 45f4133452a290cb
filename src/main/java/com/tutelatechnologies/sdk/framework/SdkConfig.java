package com.tutelatechnologies.sdk.framework;

/**
 * Cached configuration of an open database session (SdkState.config), dropped on a database reset.
 */
public class SdkConfig {
}
