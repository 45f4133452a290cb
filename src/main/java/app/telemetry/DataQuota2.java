package app.telemetry;

import android.content.Context;

    /**
     * Static helpers. Quota start time and tally are kept in preferences under keys suffixed with
     * the task token.
     */
    public class DataQuota2 {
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
            long countFromPref = QoSPreferences.getLong2(mContext, "TestSizeQuotaStartTime" + ":" + task.token, firstCount);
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
            return QoSPreferences.getLong2(mContext, "TestSizeCurrentQuota" + ":" + token, 0L);
        }

    }
