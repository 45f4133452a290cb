package app.telemetry;

/**
 * Run state of the SDK set up at start.
 */
public final class ProbeSettings {
    /** True while the schedule receiver (NAT_6) is registered. */
    public static boolean enabled = false;
    /** 1 once location services were found at start: the background checks then apply. */
    public static int mode = 0;
    /** 1 when background location was granted. */
    public static int backgroundLocationPermission = 0;

    private ProbeSettings() {
    }

    /** Marks location services as present (mode 1) or not. */
    public static void setActive(boolean active) {
        mode = active ? 1 : 0;
    }
}
