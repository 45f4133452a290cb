package com.tutelatechnologies.sdk.framework;

import android.content.Context;

import app.telemetry.SdkInitializer;

/**
 * State of the delayed key request made by CrowdUploadTask.
 */
public class CrowdState {
    // whether a key request may be made; cleared while one is failing
    public static boolean available = true;
    // set once CrowdUploadTask has run
    public static boolean initialized = false;

    /**
     * The key request could not be made: the host app is told that the key is not active.
     */
    public static void handleFailure(Context context) {
        available = false;
        SdkInitializer.broadcastKeyStatus(context, false);
    }
}
