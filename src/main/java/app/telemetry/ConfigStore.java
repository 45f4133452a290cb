package app.telemetry;

/**
 * A store of the downloaded configuration; PrefsConfigStore is the one kept on the device.
 */
public interface ConfigStore {
}
