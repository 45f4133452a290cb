/*
 * Reads the stored retry attempt count, writing "0" on first read when none is stored yet.
 */
package app.telemetry;

import android.content.Context;

public class RetryBackoff {
	public static final int[] RETRY_DELAYS_MS = {2000, 4000};

	public static int getRetryAttempts(Context context) {
		String stored = PrefsStore.getDefaultString(context, "DKRetryAttempts");
		if (stored == null) {
			PrefsStore.putString(context, null, "DKRetryAttempts", "0");
			return 0;
		}
		// Non-numeric stored text throws NumberFormatException.
		return Integer.parseInt(stored);
	}
}
