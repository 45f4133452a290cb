package app.telemetry;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

/**
 * The SDK's background thread: start-up, key requests, recovery and other SDK work run on it,
 * one at a time.
 */
public final class SdkController {
    /** Handler of the background thread. */
    public static Handler handler;
    /** Handler of the main thread. */
    public static Handler mainHandler = new Handler(Looper.getMainLooper());
    private static HandlerThread thread;

    static {
        ensureStarted();
    }

    private SdkController() {
    }

    private static synchronized Handler ensureStarted() {
        if (thread == null || !thread.isAlive()) {
            thread = new HandlerThread("TUSdk");
            thread.setUncaughtExceptionHandler(CrashHandler.getInstance());
            thread.start();
            handler = new Handler(thread.getLooper());
        }
        return handler;
    }

    public static Looper getBackgroundLooper() {
        return ensureStarted().getLooper();
    }

    public static boolean post(Runnable task) {
        return ensureStarted().post(task);
    }

    public static boolean postDelayed(Runnable task, long delayMs) {
        return ensureStarted().postDelayed(task, delayMs);
    }

    /** Queues a task to run on the background thread. */
    public static void submit(Runnable task) {
        ensureStarted().post(task);
    }
}
