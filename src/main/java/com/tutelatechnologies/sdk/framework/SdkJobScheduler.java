package com.tutelatechnologies.sdk.framework;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import app.telemetry.PrefsHelper;
import app.telemetry.SdkState;

/**
 * The SDK service's periodic job (id 11195028) on API 26 and up, and stopping the service.
 */
public class SdkJobScheduler {
    public static final int JOB_ID = 11195028;
    // the periodic job may be scheduled
    public static boolean maySchedule = true;
    // the job is known to be scheduled
    public static boolean scheduled = false;

    /**
     * Cancels a job left from an earlier start, before the key is requested again.
     */
    public static void cancelEarlierJob(Context context) {
        JobScheduler scheduler = getScheduler(context);
        if (scheduler != null) {
            scheduler.cancel(JOB_ID);
        }
    }

    /**
     * Takes the application context for the start that follows.
     */
    public static void setContext(Context context) {
        SdkState.context = context.getApplicationContext();
    }

    /**
     * Stops the SDK: collection ends, the job is cancelled and the service stopped.
     */
    public static void stop(Context context) {
        if (SdkState.context == null) {
            SdkState.context = context.getApplicationContext();
        }
        f_2.stop(false, false, true, false);
    }

    /**
     * Cancels the job, stops the service and sets "tut_stop_service".
     */
    public static void cancel(Context context) {
        JobScheduler scheduler = getScheduler(context);
        if (scheduler != null) {
            scheduler.cancel(JOB_ID);
        }
        scheduled = false;
        try {
            context.stopService(new Intent(context, TutelaSDKService.class));
        } catch (Exception e) {
            e.printStackTrace();
        }
        PrefsHelper.setBoolean(context, "tut_stop_service", true);
    }

    /**
     * Whether the SDK's job is scheduled. With samePackageOnly only a job of this app's own
     * service counts.
     */
    public static boolean isScheduled(Context context, boolean samePackageOnly) {
        JobScheduler scheduler = getScheduler(context);
        if (scheduler == null) {
            return false;
        }
        for (JobInfo job : scheduler.getAllPendingJobs()) {
            if (job.getId() == JOB_ID && (!samePackageOnly
                    || context.getPackageName().equals(job.getService().getPackageName()))) {
                return true;
            }
        }
        return false;
    }

    public static JobScheduler getScheduler(Context context) {
        if (Build.VERSION.SDK_INT < 26 || context == null) {
            return null;
        }
        return (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
    }
}
