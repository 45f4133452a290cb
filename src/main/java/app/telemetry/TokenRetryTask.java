/*
 * Adds one to the persisted retry attempt count that RetryBackoff reads, treating a missing value
 * as zero, then starts an asynchronous deployment key check.
 */
package app.telemetry;

public class TokenRetryTask implements Runnable {
	public TokenRetryTask(SdkSettings session) {
		this.session = session;
	}

	@Override
	public void run() {
		try {
			String stored = PrefsStore.getDefaultString(session.appContext, "DKRetryAttempts");
			int count = 0;
			if (stored != null) count = Integer.parseInt(stored);

			count = count + 1;
			PrefsStore.putString(session.appContext, null, "DKRetryAttempts", String.valueOf(count));
			TuRegistration.checkDeploymentKeyAsync(session.appContext, session.key, session.debug, session.verbose);
		} catch (Exception ex) {
			// A non-numeric stored count ends up here, so neither the write nor the check happens.
			ErrorReporter.logThrowable("TNAT_SDK_Token_Check", ex.getMessage(), ex);
		}
	}

	public final SdkSettings session;
}
