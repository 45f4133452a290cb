package com.tutelatechnologies.sdk.framework;

import android.content.Context;

import app.telemetry.DscUpdateManager;
import app.telemetry.SdkState;

/**
 * Settings refresh for SettingsUpdateTask, through the configuration download (DscUpdateManager).
 */
public class SettingsUpdater {

    /**
     * The signature of the configuration in use, or null.
     */
    public static String getSignature() {
        return SdkState.listener == null ? null : SdkState.listener.getLastSignature();
    }

    /**
     * Downloads the configuration. force drops the stored update time, so the download is made
     * even before the configuration expires.
     */
    public static void update(Context context, boolean detectChange, boolean force) {
        if (SdkState.listener == null) {
            SdkState.listener = new DscUpdateManager(context.getApplicationContext());
        }
        if (force) {
            SdkState.listener.resetUpdateMeta();
        }
        SdkState.listener.refreshConfig(detectChange);
    }

    /**
     * A changed configuration restarts the collection loop, which then reads the settings again.
     */
    public static void restartIfChanged(boolean changed) {
        if (changed && EventRecorder.isRunning()) {
            EventRecorder.stop();
            EventRecorder.start();
        }
    }
}
