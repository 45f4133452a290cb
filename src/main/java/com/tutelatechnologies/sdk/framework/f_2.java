package com.tutelatechnologies.sdk.framework;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.google.android.gms.common.GoogleApiAvailability;

import java.io.File;

import app.telemetry.ConfigException;
import app.telemetry.DbRecovery;
import app.telemetry.ErrorReporter;
import app.telemetry.LocalBroadcaster;
import app.telemetry.LogConfig;
import app.telemetry.LogManager;
import app.telemetry.LogRegistry;
import app.telemetry.PassiveSnapshot;
import app.telemetry.PrefsStore;
import app.telemetry.RetryBackoff;
import app.telemetry.SdkController;
import app.telemetry.SdkLogHandler;
import app.telemetry.SdkSettings;
import app.telemetry.SdkState;
import app.telemetry.TokenRetryTask;
import app.telemetry.TuRegistration;

/**
 * Core of the SDK: start with a deployment key, the tests of the collection loop, stop, and the
 * error paths.
 */
public class f_2 {
    // Tick counters of the collection loop: throughput, server response, video, passive.
    public static int throughputTicks = 0;
    public static int serverResponseTicks = 0;
    public static int videoTicks = 0;
    public static int passiveTicks = 0;
    // Intervals in ticks: throughput, server response, video, passive. Never 0 (CollectionTask
    // takes the counters modulo these).
    public static int throughputInterval = 1;
    public static int serverResponseInterval = 1;
    public static int videoInterval = 1;
    public static int passiveInterval = 1;

    public static BroadcastReceiver keyCheckReceiver;

    /**
     * Runs the deployment key check (offline and with the server) and sends its result as local
     * broadcast "NAT_6" with boolean extra "NAT_7". A failed check is retried with TokenRetryTask
     * after RetryBackoff's delays before the failure is sent.
     */
    public static void i(String deploymentKey, Context context, boolean broadcast) {
        final Context appContext = context.getApplicationContext();
        SdkState.context = appContext;
        if (deploymentKey != null) {
            SdkState.sessionId = deploymentKey;
        }
        registerKeyCheckReceiver(appContext);
        TuRegistration.checkDeploymentKeyAsync(appContext, deploymentKey, broadcast, false);
    }

    /**
     * The receiver of the key check results ("tusdk_12"), both of f_2.i and of the key-expiry
     * watchdog (TuRegistration.checkAndHandleExpiration).
     */
    public static synchronized void registerKeyCheckReceiver(Context appContext) {
        if (keyCheckReceiver != null) {
            return;
        }
        keyCheckReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context ctx, Intent intent) {
                SdkSettings result = (SdkSettings) intent.getSerializableExtra("tusdk_13");
                boolean active = result != null && result.getFlag();
                int attempts = RetryBackoff.getRetryAttempts(appContext);
                if (!active && result != null && attempts < RetryBackoff.RETRY_DELAYS_MS.length) {
                    SdkController.postDelayed(new TokenRetryTask(result), RetryBackoff.RETRY_DELAYS_MS[attempts]);
                    return;
                }
                PrefsStore.putString(appContext, null, "DKRetryAttempts", "0");
                Intent status = new Intent("NAT_6");
                status.putExtra("NAT_7", active);
                LocalBroadcaster.getInstance(appContext).send(status);
                // A running service whose key is no longer valid stops.
                if (!active && TutelaSDKService.instance != null) {
                    SdkJobScheduler.stop(appContext);
                }
            }
        };
        LocalBroadcaster.getInstance(appContext).registerReceiver(keyCheckReceiver, new IntentFilter("tusdk_12"));
    }

    /**
     * Runs one test of the collection loop. The event is stored first; then the test of the
     * trigger starts.
     */
    public static void runTest(boolean throughput, boolean video, int attempt, EventType trigger) {
        EventRecorder.record(System.currentTimeMillis(), throughput || video, trigger, SdkState.state, null);
        switch (trigger) {
            case OnThroughputTimer:
                QosTestRunner.schedule(true);
                break;
            case OnServerResponseTimer:
                QosTestRunner.schedule(false);
                break;
            case OnPassiveTimer:
                PassiveSnapshot.run(SdkState.context);
                break;
            case VideoStart:
                VideoTestJob.enqueue(SdkState.context);
                break;
            default:
                break;
        }
    }

    /**
     * Stops the SDK: pending events are written when flush is set, the collection loop and the
     * components stop, and with stopService the job is cancelled, the service stopped and
     * "tut_stop_service" set so that no later job run starts collecting again.
     */
    public static void stop(boolean flush, boolean error, boolean stopService, boolean crash) {
        try {
            if (flush) {
                EventRecorder.flushAll();
            }
            EventRecorder.stop();
            TutelaSDKService.stopTasks();
        } catch (Exception ex) {
            ErrorReporter.logThrowable("TNAT_SDK", "Error while stopping.", ex);
        }
        if (stopService && SdkState.context != null) {
            SdkJobScheduler.cancel(SdkState.context);
        }
    }

    /**
     * The daily error limit was reached: the SDK stops.
     */
    public static void stopAtErrorLimit(boolean flush, boolean stopService) throws ConfigException {
        stop(flush, true, stopService, false);
    }

    /**
     * A database error was seen: DbRecovery repairs the database on the worker thread. One
     * repair runs at a time (SdkState.running, cleared by repairDatabase).
     */
    public static void onDatabaseError(final DbErrorType dbError) {
        if (SdkState.running || SdkState.context == null) {
            return;
        }
        SdkState.running = true;
        try {
            SdkState.getWorkerExecutor().execute(new Runnable() {
                @Override
                public void run() {
                    DbRecovery.repairDatabase(SdkState.context, dbError);
                }
            });
        } catch (Exception ex) {
            SdkState.running = false;
        }
    }

    /**
     * Creates the SDK log (a LogManager in files/tlogs, uploaded to SdkHelper.uploadUrl), sets
     * ErrorReporter.logSink and LogRegistry.handler. A log that could not start (no context yet)
     * is made anew.
     */
    public static synchronized void startLog() {
        LogRegistry.handler = new SdkLogHandler();
        if (ErrorReporter.logSink instanceof LogManager && ((LogManager) ErrorReporter.logSink).initialized) {
            return;
        }
        Context context = SdkState.context;
        LogConfig config = new LogConfig();
        config.context = context;
        config.deploymentKey = SdkState.sessionId;
        config.uploadUrl = SdkState.getHelper().uploadUrl;
        config.sdkVersion = "11.0.66";
        config.dbVersion = "1";
        config.gpsVersion = String.valueOf(GoogleApiAvailability.GOOGLE_PLAY_SERVICES_VERSION_CODE);
        if (context != null) {
            config.logDirectory = new File(context.getFilesDir(), "tlogs");
            config.logFile = new File(config.logDirectory, "tlog_sdk");
            config.deviceInfoFile = new File(config.logDirectory, "deviceInfo");
        }
        ErrorReporter.logSink = new LogManager(config);
    }
}
