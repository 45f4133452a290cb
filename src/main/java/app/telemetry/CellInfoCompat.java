package app.telemetry;

import android.annotation.SuppressLint;
import android.os.Build;
import android.telephony.CellInfo;
import android.telephony.TelephonyManager;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Fresh cell information on API 29 and up: requests an update and waits for it.
 */
@SuppressLint({"MissingPermission", "NewApi"})
public class CellInfoCompat {
    /**
     * Longest wait for the update, in milliseconds.
     */
    public static long timeoutMs = 2000L;

    /**
     * The cells of a fresh update, or the last known cells when the update fails or takes too long.
     */
    public static List<CellInfo> requestCellInfo(TelephonyManager telephonyManager) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            return telephonyManager.getAllCellInfo();
        }
        final CountDownLatch latch = new CountDownLatch(1);
        final Object[] result = new Object[1];
        telephonyManager.requestCellInfoUpdate(Runnable::run, new TelephonyManager.CellInfoCallback() {
            @Override
            public void onCellInfo(List<CellInfo> cellInfo) {
                result[0] = cellInfo;
                latch.countDown();
            }

            @Override
            public void onError(int errorCode, Throwable detail) {
                latch.countDown();
            }
        });
        try {
            latch.await(timeoutMs, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        @SuppressWarnings("unchecked")
        List<CellInfo> cells = (List<CellInfo>) result[0];
        return cells != null ? cells : telephonyManager.getAllCellInfo();
    }
}
