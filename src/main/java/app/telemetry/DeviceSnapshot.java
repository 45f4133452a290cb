/*
 * Holds one snapshot of device state in public fields that callers fill in; the constructor gives
 * every field a known default, so a field never set can be told apart.
 */
package app.telemetry;

import com.tutelatechnologies.sdk.framework.RadioTechnology;
import com.tutelatechnologies.sdk.framework.CellConnectionStatus;

public class DeviceSnapshot {
    public long creationDate;
    public int rootState;
    public int emulatorState;
    public int standbyBucket;
    public String installedApps;
    public String runningApps;
    public RadioTechnology performanceState;
    public CellConnectionStatus networkType;
    public String localeCode;
    public String countryCode;

    /**
     * Numbers start at -16384, the code strings at "-16384", app lists at "[]", and the radio and
     * connection fields at NOT_PERFORMED.
     */
    public DeviceSnapshot() {
        creationDate = -16384;
        rootState = -16384;
        emulatorState = -16384;
        standbyBucket = -16384;
        installedApps = "[]";
        runningApps = "[]";
        performanceState = RadioTechnology.NOT_PERFORMED;
        networkType = CellConnectionStatus.NOT_PERFORMED;
        localeCode = "-16384";
        countryCode = "-16384";

    }
}
