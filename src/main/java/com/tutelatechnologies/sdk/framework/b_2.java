package com.tutelatechnologies.sdk.framework;

/**
 * The constants bundle of the framework (l1_2.a).
 */
public final class b_2 {
}
