package app.telemetry;

import android.content.Context;

import androidx.appcompat.R$id;

import com.tutelatechnologies.sdk.framework.f_2;

/**
 * Runs after a failed database repair: the database is deleted and opened anew; when even that
 * fails the SDK stops.
 */
public class RecoveryTask implements Runnable {

    @Override
    public void run() {
        Context context = SdkState.context;
        if (context == null) {
            return;
        }
        DbRecovery.resetDatabase(context, true);
        if (R$id.k(false)) {
            PrefsHelper.setBoolean(context, "tut:DB_FAILURE_PREFERENCE", false);
        } else {
            f_2.stop(false, true, true, false);
        }
    }
}
