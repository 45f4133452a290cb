/*
 * Collects device health readings for an SDK on Android: free space on the data volume, memory,
 * storage totals across the data directory and external volumes, doze, power-save and
 * background-data restrictions, interactivity, battery and CPU load. Every method is static, and
 * results come back as ints, doubles, long arrays or Bundles keyed by fixed strings, with -32768
 * marking a value that could not be read. Most public readers catch their own exceptions and send
 * them to ErrorReporter or LogRegistry; getExternalStoragePaths instead lets IOException out to
 * getStorageMetrics. Two public static fields carry state between calls: lastStorageCheck
 * throttles validateDataStorage, and procStatAvailable switches getCpuUsage off once /proc/stat is
 * found missing.
 */
package app.telemetry;

import android.Manifest;
import android.app.ActivityManager;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.PowerManager;
import android.os.StatFs;
import android.support.v4.media.a_2;

import com.tutelatechnologies.sdk.framework.a1_2;
import com.tutelatechnologies.sdk.framework.BatteryOptimizationState;
import com.tutelatechnologies.sdk.framework.LogLevel;
import com.tutelatechnologies.sdk.framework.BatteryState;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

public class DeviceMetrics {
    /**
     * Tag passed to each log and error report made by this class.
     */
    private static final String SdkClassName = "TUDeviceMetrics";
    /**
     * Time of the last data-storage check, on the same clock as the cts argument; 0 means no check
     * has run yet, which forces the next call to check. It is public and static, so any caller can
     * reset it.
     */
    public static long lastStorageCheck = 0;

    /**
     * Returns false only when a check actually runs and finds fewer than 20,000,000 bytes
     * available on the data directory; a skipped check, a passing check or an unreadable volume
     * all return true.
     */
    public static boolean validateDataStorage(boolean must_validate, long cts) {
        // A check runs when forced, on the first call, or once cts exceeds the last check by more
        // than 600,000. For example, with last=1,000,000, cts=1,500,000 skips the check and
        // cts=1,600,001 runs it.
        if (must_validate || lastStorageCheck == 0 || cts > lastStorageCheck + 10 * 60 * 1000) {
            // Cache the timestamp
            lastStorageCheck = cts;

            // Check if it's safe to run the SDK on the data volume
            long availStorage;
            // Because the timestamp is stored before the check, a low-storage result is not looked
            // at again inside the window unless must_validate is set, and calls in that window
            // return true.
            try {
                availStorage = getAvailableStorageBytes(Environment.getDataDirectory().toString());
            } catch (Exception e) {
                ErrorReporter.report(e, a_2.a("Cannot validate sufficient data storage space: "),
                        LogLevel.WARNING.level, SdkClassName, e);
                // -1 marks an unreadable volume, and the test below lets it pass.
                availStorage = -1;
            }

            if (availStorage != -1 && availStorage < 20000000) {
                LogRegistry.dispatch(LogLevel.WARNING.level, SdkClassName,
                        "Low data storage space to safely run SDK: " +
                                availStorage + ", Req:20000000", null);
                return false;
            }
        }
        return true;
    }

    /**
     * Get the total bytes of storage in a given directory path.
     *
     * @param path Directory path
     * @return total bytes in the directory
     */
    public static long getTotalStorageBytes(String path) {
        // Multiplies the StatFs block count by the block size. A path that is not an existing
        // directory yields 0 instead of being handed to StatFs.
        long totalStorage = 0;
        File file = new File(path);
        if (file.isDirectory()) {
            StatFs statFs = new StatFs(path);
            totalStorage = statFs.getBlockCountLong() * statFs.getBlockSizeLong();
        }
        return totalStorage;
    }

    /**
     * Get the available free bytes of storage in a given directory path.
     *
     * @param path Directory path
     * @return available free bytes in the directory
     */
    public static long getAvailableStorageBytes(String path) {
        // Counts only the blocks available to the app, not all free blocks. A path that is not a
        // directory gives 0.
        long availableStorage = 0;
        File file = new File(path);
        if (file.isDirectory()) {
            StatFs statFs = new StatFs(path);
            availableStorage = statFs.getAvailableBlocksLong() * statFs.getBlockSizeLong();
        }
        return availableStorage;
    }

    /**
     * The granularity for reported memory and storage totals: 100 times SizeConstants.MEGABYTE.
     */
    public static final Long UNIT_SIZE = SizeConstants.MEGABYTE * 100L;

    /**
     * Rounds the value to the nearest multiple of UNIT_SIZE.
     *
     * @param value long for which we will round off and return value
     * @return rounded value for the given input value
     */
    public static long roundToUnit(final long value) {
        // Zero and the undefined markers -32768 and -16384 are returned unchanged
        if (value == 0 || value == -32768 || value == -16384) {
            return value;
        }

        try {
            // Adds half a unit, then truncates by integer division. With U = UNIT_SIZE, 2.6U
            // becomes (3.1U / U) * U = 3U and 2.4U becomes 2U; for negative inputs the truncation
            // goes toward zero, so -2.6U becomes -2U.
            return UNIT_SIZE * ((value + UNIT_SIZE / 2) / UNIT_SIZE);
        } catch (Exception e) {
            return value;
        }
    }

    /**
     * Fetches the used memory, free memory and total memory from device.
     */
    public static Bundle getMemoryMetrics(Context context) {
        // All three values keep -32768 if the ActivityManager is missing or throws. The total then
        // passes through roundToUnit unchanged.
        long total = -32768;
        long free = -32768;
        long used = -32768;

        try {
            ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            if (manager != null) {
                ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();
                manager.getMemoryInfo(memInfo);

                total = memInfo.totalMem;
                free = memInfo.availMem;
                // Used memory is not read directly; it is derived as total minus the memory the
                // system reports as available.
                used = total - free;
            }

        } catch (Exception e) {
            ErrorReporter.report(e, a_2.a("getDeviceMemory failed: "),
                    LogLevel.WARNING.level, SdkClassName, e);
        }

        Bundle memoryInfo = new Bundle();
        memoryInfo.putLong("MEMORY_FREE", free);
        memoryInfo.putLong("MEMORY_USED", used);
        // Only the total is rounded to UNIT_SIZE; free and used stay in raw bytes.
        memoryInfo.putLong("MEMORY_TOTAL", roundToUnit(total));

        return memoryInfo;
    }

    /**
     * Get the metrics related to storage such as total and available storage.
     *
     * @param context application context
     * @return long[] metric values
     */
    public static long[] getStorageMetrics(Context context) {
        // Returns {total, available}. Each sum covers the data directory plus, when external
        // storage is readable, the primary external volume if it is not emulated and each extra
        // mount from getExternalStoragePaths.
        long totalStorage = 0;
        long availableStorage = 0;
        try {
            totalStorage = getTotalStorageBytes(Environment.getDataDirectory().toString());
            availableStorage = getAvailableStorageBytes(Environment.getDataDirectory().toString());
        } catch (Exception e) {
            ErrorReporter.report(e, a_2.a("Internal data storage not accessible: "),
                    LogLevel.WARNING.level, SdkClassName, e);
        }

        // Check if external storage permission was granted or not
        if (!a1_2.externalStorageReadable) {
            if (!a1_2.hasAnyPermission(context, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}) &&
                    !a1_2.hasAnyPermission(context, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE})) {
                a1_2.externalStorageReadable = true;
            } else {
                if (a1_2.hasPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) ||
                        a1_2.hasPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE)) {
                    a1_2.externalStorageReadable = true;
                }
            }
        }

        // Check if external storage is allowed
        long extTotalStorage = 0;
        long extAvailStorage = 0;
        // External volumes are added only when a1_2.externalStorageReadable is true; otherwise both sums cover the data
        // directory alone.
        if (a1_2.externalStorageReadable) {
            List<String> mExternalStoragePaths = null;
            try {
                // If reading /proc/mounts fails, the list stays null and only the primary external
                // volume can be added.
                mExternalStoragePaths = DeviceMetrics.getExternalStoragePaths();
            } catch (Exception e) {
                ErrorReporter.report(e, a_2.a("Accessing proc/mounts failed: "),
                        LogLevel.WARNING.level, SdkClassName, e);
            }

            try {
                // The primary external storage only counts when it is not emulated
                boolean secondaryStorageAdded = false;
                // On API 21 and up the platform is asked whether primary external storage is
                // emulated; older versions look for "emulated" in its path instead.
                if (Build.VERSION.SDK_INT >= 21) {
                    if (!Environment.isExternalStorageEmulated()) {
                        secondaryStorageAdded = true;
                    }
                } else {
                    String addPathName = Environment.getExternalStorageDirectory().getAbsoluteFile().toString();
                    if (!addPathName.contains("emulated")) {
                        secondaryStorageAdded = true;
                    }
                }

                if (secondaryStorageAdded) {
                    // These plain assignments start the external sums, and the loop below adds to
                    // them.
                    extTotalStorage =
                            getTotalStorageBytes(Environment.getExternalStorageDirectory().getAbsolutePath());
                    extAvailStorage =
                            getAvailableStorageBytes(Environment.getExternalStorageDirectory().getAbsolutePath());
                }
            } catch (Exception e) {
                ErrorReporter.report(e, a_2.a("Getting primary storage size failed: "),
                        LogLevel.WARNING.level, SdkClassName, e);
            }

            // getExternalStoragePaths leaves out the primary external path, so that volume is not
            // counted twice. Each path is tried on its own, so one unreadable card does not drop
            // the others.
            if (mExternalStoragePaths != null && mExternalStoragePaths.size() != 0) {
                for (String path : mExternalStoragePaths) {
                    try {
                        extTotalStorage += getTotalStorageBytes(path);
                        extAvailStorage += getAvailableStorageBytes(path);
                    } catch (Exception e) {
                        ErrorReporter.report(e, a_2.a("External SD card path not accessible: "),
                                LogLevel.WARNING.level, SdkClassName, e);
                    }
                }
            }
        }

        long total = totalStorage + extTotalStorage;
        long avail = availableStorage + extAvailStorage;

        // A zero sum means nothing was readable, and it is turned into the -32768 marker, which
        // roundToUnit then passes through unchanged.
        if (avail == 0) {
            avail = -32768;
        }
        if (total == 0) {
            total = -32768;
        }

        // Only the total is rounded; the available figure stays in bytes.
        return new long[]{roundToUnit(total), avail};
    }

    /**
     * Lists mount points under /storage/ taken from /proc/mounts, skipping the primary external
     * directory, any path containing "emulated" or "self", and duplicates. It returns an empty
     * list when the file is absent and lets read errors propagate.
     */
    public static List<String> getExternalStoragePaths() throws IOException {
        List<String> mExternalStoragePaths = new ArrayList<>();
        File file = new File("/proc/mounts");
        BufferedReader reader = null;
        try {
            if (file.exists()) {

                reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"));
                String line;
                while ((line = reader.readLine()) != null) {
                    // Because of the leading space, the match must start at a field after the
                    // first one, normally the mount point, and that field must begin with
                    // /storage/.
                    if (line.contains(" /storage/")) {
                        String[] parts = line.split(" ");
                        // Field 1 of a space-separated /proc/mounts line is the mount point: for
                        // example, "/dev/block/vold/x /storage/ABCD-1234 vfat ..." gives
                        // /storage/ABCD-1234.
                        String mounted_path = parts[1];

                        String primaryExternalStoragePath =
                                Environment.getExternalStorageDirectory().getAbsolutePath();
                        boolean isPrimaryExternalStorage = mounted_path.equals(primaryExternalStoragePath);
                        boolean isEmulated = mounted_path.contains("emulated");
                        boolean isSelf = mounted_path.contains("self");

                        if (!isPrimaryExternalStorage && !isEmulated && !isSelf
                                && !mExternalStoragePaths.contains(mounted_path)) {
                            mExternalStoragePaths.add(mounted_path);
                        }
                    }
                }
            }
        } finally {
            // The reader is closed in finally, so the file is released even when reading throws; a
            // failure to close is only logged.
            if (reader != null) {
                try {
                    reader.close();
                } catch (Exception e) {
                    LogRegistry.dispatch(LogLevel.INFO.level, SdkClassName,
                            "Exception while closing BufferedReader.", null);
                }
            }
        }
        return mExternalStoragePaths;
    }


    /**
     * Get the device doze state.
     *
     * @param context application context
     * @return the doze state: 0 if unknown, 1 below API 23, 2 when not dozing, 3 when dozing
     */
    public static int getDozeState(Context context) {

        final int unknownDozeState = 0;
        final int notDozeState = 1;
        final int notDozing = 2;
        final int dozing = 3;
        int dozeState = unknownDozeState;

        // SDK_INT above LOLLIPOP_MR1 means API 23 or later, where isDeviceIdleMode exists.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
            try {
                PowerManager powerManager =
                        (PowerManager) context.getSystemService(Context.POWER_SERVICE);
                if (powerManager != null) {
                    // This is set before the query, so if isDeviceIdleMode throws, the method
                    // returns 2, not 0.
                    dozeState = notDozing;
                    if (powerManager.isDeviceIdleMode()) {
                        dozeState = dozing;
                    }
                }
            } catch (Exception ex) {
                LogRegistry.dispatch(LogLevel.ERROR.level, SdkClassName,
                        "Ex in getDozeState method", ex);
            }
        } else {
            dozeState = notDozeState;
        }
        return dozeState;
    }

    /**
     * Get the application's network restricted state.
     *
     * @param context application context
     * @return the network restricted state:
     * 0. unknown, or an error occurred
     * 1. power save mode off
     * 2. power save mode on
     * 3. background data restricted on a metered network
     * 4. background data restricted on a metered network while in power save mode
     */
    public static int getNetworkRestrictions(Context context) {

        int result = 0;
        try {
            // Starts at 1, so API 20 and below, which cannot query power save, report it as off. A
            // missing PowerManager sets it to 0.
            int devicePowerSaveState = 1;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                PowerManager powerManager =
                        (PowerManager) context.getSystemService(Context.POWER_SERVICE);
                if (powerManager != null) {
                    if (powerManager.isPowerSaveMode()) {
                        devicePowerSaveState = 2;
                    }
                } else {
                    devicePowerSaveState = 0;
                }
            }
            // Background-data restriction is checked only above API 23 and only while the active
            // network is metered. A match returns at once and overrides the power-save code, so a
            // missing PowerManager (0) still gives 3.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
                ConnectivityManager connectivityManager = (ConnectivityManager)
                        context.getSystemService(Context.CONNECTIVITY_SERVICE);
                if (connectivityManager != null) {
                    if (connectivityManager.isActiveNetworkMetered()) {
                        if (connectivityManager.getRestrictBackgroundStatus() ==
                                ConnectivityManager.RESTRICT_BACKGROUND_STATUS_ENABLED) {
                            if (devicePowerSaveState == 2) {
                                return 4;
                            } else {
                                return 3;
                            }
                        }
                    }
                }
            }
            result = devicePowerSaveState;
        } catch (Exception ex) {
            LogRegistry.dispatch(LogLevel.ERROR.level, SdkClassName, "Ex in getNetworkRestrictions method", ex);
        }

        return result;
    }

    /**
     * Get the application's interactive state.
     *
     * @param context application context
     * @return the interactive state:
     * 0. Unknown/Undefined
     * 1. device interactive
     * 2. device not interactive
     * 3. device interactive, app inactive
     * 4. device not interactive, app inactive
     */
    public static int getUserInteraction(Context context) {
        // Stays 0 when the PowerManager is missing; the app-inactive step below then leaves it at
        // 0 as well.
        int newState = 0;
        try {
            PowerManager powerManager =
                    (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            if (powerManager != null) {
                // Above KITKAT, isInteractive is used; older versions fall back to isScreenOn.
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
                    if (powerManager.isInteractive()) {
                        newState = 1;
                    } else {
                        newState = 2;
                    }
                } else {
                    if (powerManager.isScreenOn()) {
                        newState = 1;
                    } else {
                        newState = 2;
                    }
                }
            }
            // On API 23 and up, an inactive app moves 1 to 3 and 2 to 4. For example, screen off
            // with the app inactive gives 4.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
                UsageStatsManager usageStatsManager = (UsageStatsManager)
                        context.getSystemService(Context.USAGE_STATS_SERVICE);
                if (usageStatsManager != null) {
                    if (newState == 1) {
                        if (usageStatsManager.isAppInactive(context.getPackageName())) {
                            newState = 3;
                        }
                    } else if (newState == 2) {
                        if (usageStatsManager.isAppInactive(context.getPackageName())) {
                            newState = 4;
                        }
                    }
                }
            }
        } catch (Exception ex) {
            LogRegistry.dispatch(LogLevel.ERROR.level, SdkClassName, "Ex in getUserInteraction method", ex);
        }
        return newState;
    }

    /**
     * Get the battery related info.
     *
     * @param context application context
     * */
    public static Bundle getBatteryInfo(Context context) {
        Bundle bundle = new Bundle();
        try {
            IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
            // A null receiver returns the last sticky ACTION_BATTERY_CHANGED intent without
            // registering anything. A null result means no such broadcast exists, and an empty
            // Bundle is returned.
            Intent batteryStatus = context.registerReceiver(null, ifilter);
            if (batteryStatus == null) {
                return bundle;
            }

            // Battery level
            int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -32768);
            int scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -32768);
            // Battery Status
            int status = batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS, -32768);
            // Battery Temperature
            int temperature = batteryStatus.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, -32768);

            // Level is divided by scale to give a fraction, for example 45 / 100 = 0.45; the
            // division is done in float and then stored as a double.
            float batteryScale = (float) level / scale;
            bundle.putDouble("BATTERY_LEVEL", batteryScale);
            // Temperature is stored as the raw extra, or as -32768 if the extra is absent.
            bundle.putInt("BATTERY_TEMPERATURE", temperature);

            // A missing status is mapped to the platform's unknown status, so it ends up as the
            // unknown BatteryState code.
            if (status == -32768)
                status = BatteryManager.BATTERY_STATUS_UNKNOWN;

            // Statuses outside the known range are passed through unchanged
            int batteryState = status;
            // Known platform statuses are replaced by the matching BatteryState constant's getCode() value.
            if (status == BatteryManager.BATTERY_STATUS_UNKNOWN) {
                batteryState = BatteryState.TUDeviceBatteryStateUnknown.getCode();
            } else if (status == BatteryManager.BATTERY_STATUS_CHARGING) {
                batteryState = BatteryState.TUDeviceBatteryStateCharging.getCode();
            } else if (status == BatteryManager.BATTERY_STATUS_DISCHARGING) {
                batteryState = BatteryState.TUDeviceBatteryStateDischarging.getCode();
            } else if (status == BatteryManager.BATTERY_STATUS_NOT_CHARGING) {
                batteryState = BatteryState.TUDeviceBatteryStateNotCharging.getCode();
            } else if (status == BatteryManager.BATTERY_STATUS_FULL) {
                batteryState = BatteryState.TUDeviceBatteryStateFull.getCode();
            }
            bundle.putInt("BATTERY_STATE", batteryState);

        } catch (Exception e) {
            // Any keys put before the exception stay in the returned Bundle.
            LogRegistry.dispatch(LogLevel.WARNING.level, SdkClassName,
               "Err retrieving battery level, status & temperature",e);
        }
        return bundle;
    }

    /**
     * Get a state indicating if the user has opted the application out of battery optimizations.
     *
     * @return the battery optimization state of an app.
     */
    public static int getBatteryOptimizationState(Context context) {

        // isIgnoringBatteryOptimizations exists only from API 23, so older versions report
        // NOT_PERFORMED.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return BatteryOptimizationState.NOT_PERFORMED.getCode();
        } else {
            try {
                PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
                if (pm == null) {
                    return BatteryOptimizationState.ERROR.getCode();
                }
                // YES means the app is exempt from battery optimizations; NO means it is not.
                BatteryOptimizationState batteryOptimizationState =
                        pm.isIgnoringBatteryOptimizations(context.getPackageName()) ?
                                BatteryOptimizationState.YES : BatteryOptimizationState.NO;
                return batteryOptimizationState.getCode();
            } catch (Exception e) {
                LogRegistry.dispatch(LogLevel.ERROR.level, SdkClassName,
                        "Ex in isIgnoringBatteryOptimization method", e);
                return BatteryOptimizationState.ERROR.getCode();
            }
        }
    }

    /**
     * getCpuUsage clears this when /proc/stat cannot be opened. After that, every call returns
     * -32768 without touching the file, and nothing in this class sets it back to true.
     */
    public static boolean procStatAvailable = true;

    /**
     * Get the CPU usage of the device
     *
     * @return CPU usage, if available, -32768 otherwise
     */
    public static double getCpuUsage() {
        if (!procStatAvailable) {
            return -32768;
        }

        long idle1 = 0, total1 = 0;
        long idle2 = 0, total2 = 0;
        RandomAccessFile reader = null;
        Exception ex;
        try {
            // The first line of /proc/stat, the aggregate cpu line, is read twice, 360 ms apart,
            // and the calling thread sleeps for that time.
            reader = new RandomAccessFile("/proc/stat", "r");
            String statLine = reader.readLine();
            // Splitting on runs of spaces turns "cpu  100 20 30 5000 4 3 2" into toks[0] = "cpu"
            // followed by the counters, so the counter indexes start at 1.
            String[] toks = statLine.split(" +");

            /*
                toks[4] is the idle time; toks[1] to toks[3] and toks[5] to toks[7]
                are summed as the busy time.
             */
            long userTime = Long.parseLong(toks[1]);
            long niceTime = Long.parseLong(toks[2]);
            long sysTime = Long.parseLong(toks[3]);
            idle1 = Long.parseLong(toks[4]);
            total1 = userTime + niceTime + sysTime + Long.parseLong(toks[5]) +
                    Long.parseLong(toks[6]) + Long.parseLong(toks[7]);

            Thread.sleep(360);

            // Seeking back to 0 re-reads the first line with the counters as they stand after the
            // sleep.
            reader.seek(0);
            statLine = reader.readLine();
            reader.close();

            toks = statLine.split(" +");
            idle2 = Long.parseLong(toks[4]);
            total2 = Long.parseLong(toks[1]) + Long.parseLong(toks[2]) + Long.parseLong(toks[3]) +
                    Long.parseLong(toks[5]) + Long.parseLong(toks[6]) +
                    Long.parseLong(toks[7]);

            // The busy delta is divided by the busy-plus-idle delta. For example, busy going from
            // 1000 to 1090 and idle from 5000 to 5270 gives 90 / 360 = 0.25; the result is a
            // fraction from 0 to 1, not a percentage.
            double percent = (double) (total2 - total1) / (double) ((total2 + idle2) - (total1 + idle1));
            // Equal samples give 0/0 = NaN, and decreasing counters give values outside 0..1; both
            // cases return -32768.
            if ((percent < 0.0) || (percent > 1.0) || Double.isNaN(percent) || Double.isInfinite(percent)) {
                return -32768;
            }
            BigDecimal bd = BigDecimal.valueOf(percent);
            // Rounds half-up to two decimals, so 0.245 becomes 0.25.
            bd = bd.setScale(2, BigDecimal.ROUND_HALF_UP);
            return bd.doubleValue();
        } catch (Exception e) {
            ex = e;
        }

        // Only a missing file disables later calls; parse and read errors are tried again on the
        // next call.
        if (ex instanceof FileNotFoundException) {
            procStatAvailable = false;
        }
        // Closed again here because the exception may have skipped the close after the second
        // read.
        if (reader != null) {
            try {
                reader.close();
            } catch (IOException f) {
                LogRegistry.dispatch(LogLevel.INFO.level, SdkClassName, f.getMessage(), f);
            }
        }

        LogRegistry.dispatch(LogLevel.WARNING.level, SdkClassName, ex.getMessage(), ex);
        return -32768;
    }
}
