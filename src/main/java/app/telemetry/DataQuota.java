package app.telemetry;

import android.content.Context;

public class DataQuota {
    public static final Object lock = new Object();

    /**
     * The time is stored as a string. The first call saves the current time and returns it. A
     * non-numeric stored value throws NumberFormatException.
     */
    public static long getOrInitTime(Context context, String key) {
        String defaultString = PrefsStore.getDefaultString(context, key);
        long currentTimeMillis = System.currentTimeMillis();
        if (defaultString != null) {
            currentTimeMillis = Long.parseLong(defaultString);
        } else {
            PrefsStore.putString(context, null, key, String.valueOf(currentTimeMillis));
        }
        return currentTimeMillis;
    }

    public static boolean resetMonthlyQuotaIfDue(Context context, String key) {
        // 2592000000 ms is 30 days.
        if (System.currentTimeMillis() - getOrInitTime(context, key) < 2592000000L) {
            return false;
        }
        PrefsStore.putString(context, null, key, String.valueOf(System.currentTimeMillis()));
        // Only these two keys also clear their usage counters; any other key just restarts its
        // period.
        if ("MonthlyCellQuotaStartTime".equals(key)) {
            PrefsStore.putString(context, null, "CurrentMonthlyCellUsage", "0");
            PrefsStore.putString(context, null, "w_limit_0", "0");
        } else if ("MonthlyCellQuotaVidStartTime".equals(key)) {
            PrefsStore.putString(context, null, "CurrentMonthlyCellUsageVIDEO", "0");
            PrefsStore.putString(context, null, "w_limit_1", "0");
        }
        return true;
    }

    public static long getStoredUsage(Context context, String key) {
        String defaultString = PrefsStore.getDefaultString(context, key);
        if (defaultString == null) {
            PrefsStore.putString(context, null, key, "0");
            defaultString = "0";
        }
        return Long.parseLong(defaultString);
    }

    public static long computeTotalBytes(int count, int payloadBytes) {
        // e.g. count 2, payload 100: 108*2 + 128*2 = 472.
        return (payloadBytes + 8) * count + (payloadBytes + 20 + 8) * count;
    }

    /**
     * Returns 0 for size 0. e.g. size 3000: (1500+40)*(2+4) = 9240; size 1000: 1040*(1+4) = 5200.
     */
    public static long computeOverhead(long size) {
        if (size == 0) {
            return size;
        }
        long chunk = 1500;
        if (size <= 1500) {
            chunk = size;
        }
        return (chunk + 20 + 20) * (size / chunk + 1 + 3);
    }

    /**
     * The check and the recording share one lock, so two callers cannot both spend the same
     * remaining quota. A cost equal to the remaining quota passes. With record false, this only
     * checks.
     */
    public static boolean tryConsumeQuota(Context context, long cost, boolean record, long limit, String key) {
        synchronized (lock) {
            if (remainingQuota(context, limit, key) >= cost) {
                if (record) {
                    PrefsStore.putString(context, null, key, String.valueOf(getStoredUsage(context, key) + cost));
                }
                return true;
            }
            return false;
        }
    }

    public static long remainingQuota(Context context, long limit, String key) {
        // Goes negative once stored usage exceeds the limit.
        return limit - getStoredUsage(context, key);
    }
}
