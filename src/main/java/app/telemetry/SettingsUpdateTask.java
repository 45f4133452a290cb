package app.telemetry;

import android.content.Context;

import com.tutelatechnologies.sdk.framework.u1_2;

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
        if (this.detectChange) {
            String before = u1_2.l();
            u1_2.b(this.context, this.detectChange, this.forceUpdate);
            String after = u1_2.l();
            if (before != null) {
                changed = after != null && !before.equals(after);
            } else {
                changed = after != null;
            }
        } else {
            u1_2.b(this.context, false, this.forceUpdate);
            changed = true;
        }
        u1_2.a(changed);
    }
}
