package app.telemetry;

import com.tutelatechnologies.sdk.framework.f_2;

/**
 * Logs every uncaught exception. Only some errors and threads go on to f_2.stop.
 */
public final class CrashHandler implements Thread.UncaughtExceptionHandler {
    public static CrashHandler instance;

    public static CrashHandler getInstance() {
        if (instance == null) {
            instance = new CrashHandler();
        }
        return instance;
    }

    @Override // java.lang.Thread.UncaughtExceptionHandler
    public void uncaughtException(Thread thread, Throwable throwable) {
        ErrorReporter.logThrowable("ExceptionHandler", "Uncaught Exception in thread: " + thread.getName(), throwable);
        // && binds before ||. OutOfMemoryError and AbstractMethodError trigger f_2.stop on any
        // thread, and "TUSdk" threads trigger it only when ProbeSettings.enabled is set.
        if (thread.getName().contains("TUSdk") && ProbeSettings.enabled || throwable instanceof OutOfMemoryError
                || throwable instanceof AbstractMethodError) {
            f_2.stop(false, true, true, true);
        }
    }
}
