package app.telemetry;

import com.tutelatechnologies.sdk.framework.j0_2;
import com.tutelatechnologies.sdk.framework.x_2;

public class DeviceSnapshot {
    public long creationDate;
    public int rootState;
    public int emulatorState;
    public int standbyBucket;
    public String installedApps;
    public String runningApps;
    public j0_2 performanceState;
    public x_2 networkType;
    public String localeCode;
    public String countryCode;

    /**
     * -16384, "-16384", "[]" and NOT_PERFORMED mark fields not yet filled. -16384 matches the
     * unchecked root status in DeviceInfo.
     */
    public DeviceSnapshot() {
        creationDate = -16384;
        rootState = -16384;
        emulatorState = -16384;
        standbyBucket = -16384;
        installedApps = "[]";
        runningApps = "[]";
        performanceState = j0_2.NOT_PERFORMED;
        networkType = x_2.NOT_PERFORMED;
        localeCode = "-16384";
        countryCode = "-16384";

    }
}
