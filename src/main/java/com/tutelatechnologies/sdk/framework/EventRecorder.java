package com.tutelatechnologies.sdk.framework;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import app.telemetry.CollectionTask;
import app.telemetry.ConfigException;
import app.telemetry.CrashHandler;
import app.telemetry.ErrorReporter;
import app.telemetry.PrefsHelper;
import app.telemetry.SdkState;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Stores SDK events in the events table and runs the collection loop (CollectionTask on
 * SdkState.timer).
 */
public class EventRecorder {
    public static final ConcurrentLinkedQueue<ContentValues> pending = new ConcurrentLinkedQueue<>();
    public static volatile CollectionTask collectionTask = null;

    /**
     * Queues the event and writes the queue on the worker thread.
     */
    public static void record(long timeMs, boolean flag, EventType type, int sdkState, Object detail) {
        ContentValues values = new ContentValues();
        values.put("time", timeMs);
        values.put("type", type.name());
        values.put("state", sdkState);
        values.put("flag", flag ? 1 : 0);
        values.put("detail", detail == null ? null : String.valueOf(detail));
        pending.add(values);
        try {
            SdkState.getWorkerExecutor().execute(new Runnable() {
                @Override
                public void run() {
                    flushAll();
                }
            });
        } catch (Exception ex) {
            ErrorReporter.logThrowable("TNAT_SDK_Events", "Event not queued.", ex);
        }
    }

    public static void recordEvent(EventType type, long timeMs) {
        record(timeMs > 0 ? timeMs : System.currentTimeMillis(), false, type, SdkState.state, null);
    }

    /**
     * A radio state snapshot (display info or service state change).
     */
    public static void record(app.telemetry.RadioStateSnapshot snapshot, boolean flag, int sdkState) {
        record(System.currentTimeMillis(), flag, EventType.OnRadioStateChange, sdkState, snapshot);
    }

    /**
     * The deployment key has expired.
     */
    public static void record(Context context) {
        record(System.currentTimeMillis(), false, EventType.OnDeploymentKeyExpired, SdkState.state, null);
    }

    /**
     * Collection is no longer allowed (tracking turned off): the SDK stops as on the error limit.
     */
    public static void recordEvent(boolean flush, boolean stopService) {
        try {
            f_2.stopAtErrorLimit(flush, stopService);
        } catch (ConfigException e) {
            e.printStackTrace();
        }
    }

    /**
     * The configuration's server time could not be trusted: collection stops until the next run.
     */
    public static void recordValidationResult(boolean flush, boolean error, boolean stopService, boolean crash) {
        f_2.stop(flush, error, stopService, crash);
    }

    /**
     * The device shuts down.
     */
    public static void shutdown(boolean flush, boolean error, boolean stopService, boolean crash) {
        f_2.stop(flush, error, stopService, crash);
    }

    /**
     * Writes every queued event to the database.
     */
    public static synchronized void flushAll() {
        if (pending.isEmpty()) {
            return;
        }
        try {
            SQLiteDatabase db = SdkState.getDatabase();
            if (db == null) {
                return;
            }
            ContentValues values;
            while ((values = pending.peek()) != null) {
                db.insertOrThrow("events", null, values);
                pending.poll();
            }
        } catch (Exception ex) {
            ErrorReporter.logThrowable("TNAT_SDK_Events", "Events not stored.", ex);
        }
    }

    public static boolean isRunning() {
        return collectionTask != null;
    }

    /**
     * Starts the collection loop: one CollectionTask tick every SdkHelper.collectionTickMs.
     */
    public static synchronized void start() {
        if (collectionTask != null) {
            return;
        }
        SdkHelper helper = SdkState.getHelper();
        f_2.throughputTicks = f_2.serverResponseTicks = f_2.videoTicks = f_2.passiveTicks = 0;
        f_2.throughputInterval = a1_2.randomInterval(helper.throughputMin, helper.throughputMax);
        f_2.serverResponseInterval = a1_2.randomInterval(helper.serverResponseMin, helper.serverResponseMax);
        f_2.passiveInterval = a1_2.randomInterval(helper.passiveMin, helper.passiveMax);
        f_2.videoInterval = helper.videoInterval;
        collectionTask = new CollectionTask(helper.throughputEnabled, helper.serverResponseEnabled,
                helper.passiveEnabled, helper.videoEnabled);
        TimerTask install = new TimerTask() {
            @Override
            public void run() {
                // The timer's thread reports uncaught errors to CrashHandler like the other SDK threads.
                Thread.currentThread().setUncaughtExceptionHandler(CrashHandler.getInstance());
            }
        };
        try {
            SdkState.timer.schedule(install, 0L);
        } catch (IllegalStateException timerEnded) {
            // an error ended the timer's thread
            SdkState.timer = new Timer();
            SdkState.timer.schedule(install, 0L);
        }
        SdkState.timer.schedule(collectionTask, 0L, helper.collectionTickMs);
    }

    public static synchronized void stop() {
        if (collectionTask != null) {
            collectionTask.cancel();
            collectionTask = null;
        }
    }

    /**
     * The app is back from the background: collection runs again unless the SDK was stopped.
     */
    public static void resume(Context context, String deploymentKey) {
        if (context == null) {
            return;
        }
        SdkState.context = context.getApplicationContext();
        SdkState.sessionId = deploymentKey;
        if (!isRunning() && TutelaSDKService.instance != null
                && !PrefsHelper.getBoolean(context, "tut_stop_service")) {
            start();
        }
    }
}
