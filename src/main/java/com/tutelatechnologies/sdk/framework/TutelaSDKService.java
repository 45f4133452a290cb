package com.tutelatechnologies.sdk.framework;

import android.app.ActivityManager;
import android.app.ApplicationExitInfo;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import app.telemetry.AppStateMonitor;
import app.telemetry.ApplicationExitRecord;
import app.telemetry.CompatJobService;
import app.telemetry.ConnectivityReceiver;
import app.telemetry.DbExporter;
import app.telemetry.DscUpdateManager;
import app.telemetry.ErrorReporter;
import app.telemetry.LocationReceiver;
import app.telemetry.PrefsHelper;
import app.telemetry.PrefsStore;
import app.telemetry.SdkController;
import app.telemetry.SdkState;
import app.telemetry.ServiceTask;
import app.telemetry.SettingsUpdateTask;
import app.telemetry.SignalMonitor;
import app.telemetry.SystemMonitor;
import app.telemetry.TuRegistration;

/**
 * The SDK service. Started directly below API 26, otherwise run by the periodic job 11195028;
 * each start or job run submits a ServiceTask, which calls runTasks.
 */
public class TutelaSDKService extends CompatJobService {
    public static volatile TutelaSDKService instance;

    public boolean initialized = false;
    public boolean paused = false;
    public android.app.job.JobParameters jobParameters;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        SdkState.context = getApplicationContext();
        initialized = true;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        SdkController.submit(new ServiceTask(this, false));
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        initialized = false;
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    /**
     * Sets up the SDK state and starts the components and the collection loop. Runs on every
     * start and job run; what already runs is left running.
     */
    public void runTasks() {
        Context context = getApplicationContext();
        SdkState.context = context;
        // A stopped SDK does not start again until the key is requested anew.
        if (PrefsHelper.getBoolean(context, "tut_stop_service")) {
            f_2.stop(false, false, true, false);
            return;
        }
        if (SdkState.sessionId.equals("")) {
            SdkState.sessionId = PrefsStore.getDeploymentKey(context);
        }
        SdkState.getHelper();
        SdkState.getWorkerExecutor();
        SdkState.reportingEnabled = true;
        f_2.startLog();
        SdkState.getDatabase();
        SdkState.initialized = true;

        // key-expiry watchdog: an expired key leaves the rest to the forced check it queued
        f_2.registerKeyCheckReceiver(context);
        if (TuRegistration.checkAndHandleExpiration(context)) {
            return;
        }
        SdkState.getWorkerExecutor().execute(new SettingsUpdateTask(context, true, false));
        recordExitReasons(context);

        ConnectivityReceiver.register(context);
        SignalMonitor.getInstance().startListening();
        AppStateMonitor.registerLifecycle(context, SdkState.getRecorder());
        AppStateMonitor.refreshAppState(context);
        LocationReceiver.connectLocationServices(AppStateMonitor.isNotForeground());
        if (SdkState.listener == null) {
            SdkState.listener = new DscUpdateManager(context);
        }
        SdkState.listener.startPeriodicUpdates();

        EventRecorder.start();
        DbExporter.startExport(context, SdkState.sessionId, SdkState.getDatabase(), SdkState.getHelper().uploadUrl, false);
    }

    /**
     * The stop path: stops what runTasks started (the collection loop is stopped by f_2.stop).
     */
    public static void stopTasks() {
        ConnectivityReceiver.unregister(SdkState.context);
        SignalMonitor.getInstance().stopListening();
        LocationReceiver.removeLocationUpdates();
        if (SdkState.listener != null) {
            SdkState.listener.stopPeriodicUpdates();
        }
        AppStateMonitor.unregisterLifecycle(SdkState.context, SdkState.recorder);

        SdkState.initialized = false;
    }

    /**
     * Stores the app's exit reasons (API 30 and up) that are newer than the last one stored.
     */
    public static void recordExitReasons(Context context) {
        if (Build.VERSION.SDK_INT < 30) {
            return;
        }
        try {
            if (SystemMonitor.instance == null) {
                SystemMonitor.instance = new SystemMonitor();
            }
            SystemMonitor monitor = SystemMonitor.instance;
            if (monitor.activityManager == null) {
                monitor.activityManager = (ActivityManager) monitor.appContext.getSystemService(Context.ACTIVITY_SERVICE);
            }
            long last = PrefsHelper.getLong(context, "tut_last_exit_time");
            long newest = last;
            for (ApplicationExitInfo info : monitor.activityManager.getHistoricalProcessExitReasons(context.getPackageName(), 0, 0)) {
                if (info.getTimestamp() > last) {
                    ApplicationExitRecord record = new ApplicationExitRecord(info);
                    EventRecorder.record(record.timestamp, false, EventType.OnApplicationExit, SdkState.state, record);
                    newest = Math.max(newest, record.timestamp);
                }
            }
            PrefsHelper.setLong(context, "tut_last_exit_time", newest);
        } catch (Exception e) {
            ErrorReporter.logThrowable("TNAT_SDK_ExitInfo", "Exit reasons not read.", e);
        }
    }
}
