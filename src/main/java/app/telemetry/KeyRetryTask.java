/*
 * Each run first stores the incremented "GetDKFromKeyRetryAttempts" count, then requests the
 * deployment key with the session's context, label and path.
 */
package app.telemetry;

/**
 * Retries the deployment-key request once; each run counts one attempt.
 */
public class KeyRetryTask implements Runnable {
    public final SdkInitializer owner;
    public final SdkSettings session;

    public KeyRetryTask(SdkInitializer owner, SdkSettings session) {
        this.owner = owner;
        this.session = session;
    }

    @Override
    public void run() {
        try {
            int count = owner.getRetryAttempts(session.appContext) + 1;
            // The count is saved before the request, so an attempt is counted even when the
            // request throws. Failures are reported to ErrorReporter, not rethrown.
            PrefsStore.putString(session.appContext, null, "GetDKFromKeyRetryAttempts", String.valueOf(count));
            TuRegistration.requestDeploymentKey(session.appContext, session.label, session.path);
        } catch (Exception ex) {
            ErrorReporter.logThrowable("TNAT_SDK_Key_Retry", ex.getMessage(), ex);
        }
    }
}
