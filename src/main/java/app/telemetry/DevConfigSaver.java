/*
 * Stores the debug flag as a boolean under "dev_config_2" in the private preferences file named by
 * PrefsStore, as a Runnable so the write can run on whichever thread executes it.
 */
package app.telemetry;

import android.content.Context;
import android.content.SharedPreferences;

public class DevConfigSaver implements Runnable {

	public final Context context;
	public final boolean dbg;

	public DevConfigSaver(Context context, boolean dbg) {
		this.context = context;
		this.dbg = dbg;
	}

	@Override
	public void run() {
		Context context = this.context;
		boolean dbg = this.dbg;

		// A null context skips the write and leaves the stored value unchanged.
		if (context != null) {
			SharedPreferences prefs = context.getSharedPreferences(PrefsStore.getConfigPrefsName(context), Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = prefs.edit();
			editor.putBoolean("dev_config_2", dbg);
			// commit writes synchronously, so run blocks until the value is stored.
			editor.commit();
		}

	}
}
