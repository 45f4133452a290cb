/*
 * Runs one step of key setup for the given SdkInitializer as a Runnable. When CrowdState is
 * available it either hands a fixed key name to processApiKey, sending any failure to
 * handleFailure, or starts a key fetch; otherwise it calls handleFailure directly.
 */
package app.telemetry;

import android.content.Context;

import com.tutelatechnologies.sdk.framework.CrowdState;

public class CrowdUploadTask implements Runnable {

    public final SdkInitializer owner;
    public final boolean useCrowdMode;
    public final String tag;
    public final Context context;

    public CrowdUploadTask(SdkInitializer owner, boolean useCrowdMode, String tag, Context context) {
        this.owner = owner;
        this.useCrowdMode = useCrowdMode;
        this.tag = tag;
        this.context = context;
    }

    @Override
    public void run() {
        try {
            if (CrowdState.available) {
                if (!useCrowdMode) {
                    try {
                        SdkInitializer.processApiKey(owner, tag, "thecrowd", context);
                    } catch (Exception e) {
                        CrowdState.handleFailure(context);
                    }
                } else {
                    SdkInitializer.startKeyFetch(owner, context, tag);
                }
            } else {
                CrowdState.handleFailure(context);
            }
            // Set after each branch that completes; if startKeyFetch or handleFailure throws, the
            // outer catch swallows it and the flag stays unset.
            CrowdState.initialized = true;
        } catch (Exception ignored) {
        }
    }
}
