package app.telemetry;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/**
 * Broadcasts inside the app's process, handed on to androidx LocalBroadcastManager.
 */
public final class LocalBroadcaster {
    private final LocalBroadcastManager manager;

    private LocalBroadcaster(Context context) {
        this.manager = LocalBroadcastManager.getInstance(context);
    }

    /** The broadcaster of the app (LocalBroadcastManager keeps one per process). */
    public static LocalBroadcaster getInstance(Context context) {
        return new LocalBroadcaster(context);
    }

    /** The broadcaster for a context whose receivers run on the given (main) looper. */
    public static LocalBroadcaster getInstanceForLooper(Context context, Looper looper) {
        if (context == null || looper == null) {
            return null;
        }
        return getInstance(context);
    }

    public void registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        manager.registerReceiver(receiver, filter);
    }

    public void unregisterReceiver(BroadcastReceiver receiver) {
        manager.unregisterReceiver(receiver);
    }

    /** Sends asynchronously; true when a receiver matched. */
    public boolean sendBroadcast(Intent intent) {
        return manager.sendBroadcast(intent);
    }

    /** Sends and delivers to the matching receivers before returning. */
    public void send(Intent intent) {
        manager.sendBroadcastSync(intent);
    }
}
