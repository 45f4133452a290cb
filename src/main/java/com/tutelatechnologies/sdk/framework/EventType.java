package com.tutelatechnologies.sdk.framework;

/**
 * What started an SDK event or test. Stored by name in the events table.
 */
public enum EventType {
    OnThroughputTimer,
    OnServerResponseTimer,
    OnPassiveTimer,
    VideoStart,
    OnEnteringForeground,
    LocationChange,
    OnRadioStateChange,
    OnDeploymentKeyExpired,
    OnApplicationExit
}
