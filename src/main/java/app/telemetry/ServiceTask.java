package app.telemetry;

import com.tutelatechnologies.sdk.framework.TutelaSDKService;

/**
 * This is the service task runnable that executes the Service logic
 *
 */
public class ServiceTask implements Runnable {

    /** Service Object */
    public final TutelaSDKService service;

    /** Is forced */
    public final boolean forced;

    public ServiceTask(TutelaSDKService service, boolean force) {
        this.service = service;
        this.forced = force;

    }

    @Override
    public void run() {
        // Run service logic when initialized, unless paused and not forced.
        TutelaSDKService svc = this.service;
        // An uninitialized service never runs, even when forced.
        if (!svc.initialized) {
            return;
        }
        // A forced task runs despite a pause.
        if (!svc.paused || forced) {
            service.runTasks();
        } else {
            return;
        }
    }
}
