/*
 * Runs a settings update on a thread and then tells SettingsUpdater whether its settings changed,
 * so it can restart.
 */
package app.telemetry;

import android.content.Context;

import com.tutelatechnologies.sdk.framework.SettingsUpdater;

public class SettingsUpdateTask implements Runnable {
    public boolean detectChange = false;
    public boolean forceUpdate = false;
    public Context context = null;

    public SettingsUpdateTask(Context context, boolean detectChange, boolean forceUpdate) {
        this.context = context;
        this.detectChange = detectChange;
        this.forceUpdate = forceUpdate;
    }

    @Override
    public void run() {
        boolean changed;
        // The SettingsUpdater signatures taken before and after the update are compared. The
        // settings count as changed when the signatures differ or a signature appears where there
        // was none; going from a signature to null counts as unchanged. Without detectChange,
        // changed is always true.
        if (this.detectChange) {
            String before = SettingsUpdater.getSignature();
            SettingsUpdater.update(this.context, this.detectChange, this.forceUpdate);
            String after = SettingsUpdater.getSignature();
            if (before != null) {
                changed = after != null && !before.equals(after);
            } else {
                changed = after != null;
            }
        } else {
            SettingsUpdater.update(this.context, false, this.forceUpdate);
            changed = true;
        }
        SettingsUpdater.restartIfChanged(changed);
    }
}
