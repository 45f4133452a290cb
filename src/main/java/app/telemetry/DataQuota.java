package app.telemetry;

import android.content.Context;

/**
 * Data quotas: the monthly cell quotas, and the test-size quotas, whose start time and tally are
 * kept in preferences under keys suffixed with the task token.
 */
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

    /**
     * quotaLock will be used to make sure only one thread is accessing the quota methods at any one
     * time.
     */
    public static final Object quotaLock = new Object();

    /**
     * Estimates the size of a test transfer including the
     * overhead added by TCP or UDP
     *
     * @param data The send/receive buff size in Bytes.
     *             <p>
     * @return An estimate of the transfer size in Bytes.
     */
    public static long estimateSizeWithOverhead(long data) {
        // Zero returns early, which also avoids dividing by zero below.
        if (data == 0) {
            return data;
        }

        // data is split in chunks of at most one segment
        long mss = 1500L; // Segment size including headers
        // Example: 3000 bytes gives chunks of 1500 and 3000/1500 = 2 chunks, so the result is
        // (40 + 1500) * 6 = 9240. 100 bytes gives 140 * 5 = 700. Integer division truncates,
        // so 3001 bytes still counts 2 chunks.
        long data_quota = data <= mss ? data : mss;

        // 40 bytes of headers per chunk, over the number of chunks plus four more
        return (40L + data_quota) * (data / data_quota + 1L + 3L);
    }

    /**
     * Method that will check for test size quotas
     * and returns false if the test is over its limit and otherwise true.
     * If addToQuota is true, the quota will also be updated.
     *
     * @return true if the test passed for the quota check, otherwise false
     */
    public static boolean checkQuota(Context mContext, TestConfig task, boolean addToQuota) {


        // Set first count time if not set

        if (task.endTime == 0L) {
            // endTime serves as the quota limit here. Zero means no limit, and nothing is read
            // or stored.
            return true;
        }
        QuotaPolicy quotaPolicy = new QuotaPolicy(task.testType);
        long ul_quota = quotaPolicy.uploadSize;
        long dl_quota = quotaPolicy.downloadSize;

        long firstCount = System.currentTimeMillis();
        // The current time doubles as the default, so a returned value equal to it is treated
        // as no start time stored yet.
        long countFromPref = QoSPreferences.getLong(mContext, "TestSizeQuotaStartTime" + ":" + task.token, firstCount);
        if (countFromPref != firstCount) {//if testSizeCountFrom mapped to this token is not equal to the default millis then it has already be mapped before
            firstCount = countFromPref;
        } else {//if function does not return the default millis(has already been mapped before) then we map this value to the token as the quota is starting from zero again
            QoSPreferences.putLong(mContext, "TestSizeQuotaStartTime" + ":" + task.token, firstCount);
        }

        boolean isPassed = true;

        //check count from and reset count if the period (30 days) is exceeded
        if (System.currentTimeMillis() - firstCount >= 30L * 24L * 60L * 60L * 1000L) {
            // 30 days is 2,592,000,000 ms. The reset only rewrites preferences, and the check
            // below then reads the cleared tally.
            QoSPreferences.putLong(mContext, "TestSizeQuotaStartTime" + ":" + task.token, System.currentTimeMillis()); //resetting the quota start time for this token
            QoSPreferences.putLong(mContext, "TestSizeCurrentQuota" + ":" + task.token, 0L); //resetting the quota tally for this token
        }
        // Get an estimate of the test size (including overhead)
        long estimatedUpload = estimateSizeWithOverhead(ul_quota);
        long estimatedDownload = estimateSizeWithOverhead(dl_quota);
        long estimatedTotal = estimatedUpload + estimatedDownload;
        // Locking the "current quota" variable
        synchronized (quotaLock) {
            // Check the quota
            if (task.endTime - getCurrentQuota(mContext, task.token) >= estimatedTotal) {
                // Reading the tally and adding to it under one lock keeps two concurrent
                // checks from both passing on the same remaining amount. A remainder exactly
                // equal to the estimate passes.
                if (addToQuota) {
                    QoSPreferences.putLong(mContext, "TestSizeCurrentQuota" + ":" + task.token, getCurrentQuota(mContext, task.token) + estimatedTotal);
                }
            } else {
                isPassed = false;
            }
        }

        return isPassed;
    }

    public static long getCurrentQuota(Context mContext, String token) {
        return QoSPreferences.getLong(mContext, "TestSizeCurrentQuota" + ":" + token, 0L);
    }
}
