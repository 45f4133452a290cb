/*
 * Supplies the system job scheduler with a binder from a JobServiceEngine on API levels above 25,
 * and returns null below that. Each started job's parameters are stored on the service, the work
 * goes to SdkController as a background task, and the job is reported as still running.
 */
package app.telemetry;

import android.app.Service;
import android.app.job.JobParameters;
import android.app.job.JobServiceEngine;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import com.tutelatechnologies.sdk.framework.TutelaSDKService;

import java.util.Objects;

/**
 * Binds a JobServiceEngine that hands started jobs to the SDK service.
 */
public abstract class CompatJobService extends Service {
    /**
     * Built on the first bind at a supported API level and reused afterwards, so every later bind
     * returns the same engine's binder.
     */
    public Object jobEngine;


    @Override
    public final IBinder onBind(Intent paramIntent) {
        if (Build.VERSION.SDK_INT > 25) {
            if (jobEngine == null)
                jobEngine = new JobServiceEngine(this) {
                    @Override
                    public boolean onStartJob(JobParameters jobParameters) {
                        // The cast requires the concrete service to be the SDK service subclass;
                        // any other subclass throws ClassCastException when a job starts.
                        TutelaSDKService service = (TutelaSDKService) CompatJobService.this;
                        service.jobParameters = jobParameters;
                        SdkController.submit(new ServiceTask(service, false));
                        // Returning true tells the scheduler the job continues after this method
                        // returns.
                        return true;
                    }

                    @Override
                    public boolean onStopJob(JobParameters jobParameters) {
                        Objects.requireNonNull(CompatJobService.this);
                        return false;
                    }
                };
            return ((JobServiceEngine) jobEngine).getBinder();
        }

        return null;
    }
}
