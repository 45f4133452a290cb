/*
 * Holds a field-by-field snapshot of a SettingsSource. The no-argument constructor leaves enabled
 * and running false and every other field at its Java default, null or 0. The copying constructor
 * takes each value as it stands in config at that moment. enabled and running are final, while the
 * other fields can be changed later.
 */
package app.telemetry;

import com.tutelatechnologies.sdk.framework.SettingsSource;

import java.util.List;

public class SettingsSnapshot {
    public final boolean enabled;
    public final boolean running;
    public String label;
    public int retryCount;
    public long timestampMs;
    public int mode;
    public int level;
    public String token;
    public int limitA;
    public int limitB;
    public int limitC;
    public int limitD;
    public int limitE;
    public int limitF;
    public int limitG;
    public String host;
    public String path;
    public int port;
    /**
     * Assigned by reference, so this is the same List object as config.entries and changes made
     * through either show in both.
     */
    public List<String> entries;

    public SettingsSnapshot() {
        this.enabled = this.running = false;
    }

    /**
     * A null config throws NullPointerException at the first field read.
     */
    public SettingsSnapshot(SettingsSource config) {
        this.enabled = config.enabled;
        this.running = config.running;
        this.label = config.label;
        this.retryCount = config.retryCount;
        this.timestampMs = config.timestampMs;
        this.mode = config.mode;
        this.level = config.level;
        this.token = config.token;
        this.limitA = config.limitA;
        this.limitB = config.limitB;
        this.limitC = config.limitC;
        this.limitD = config.limitD;
        this.limitE = config.limitE;
        this.limitF = config.limitF;
        this.limitG = config.limitG;
        this.host = config.host;
        this.path = config.path;
        this.port = config.port;
        this.entries = config.entries;
    }
}
