package app.telemetry;

/**
 * Thrown when the SDK is set up wrongly: a bad context, API key, manifest or permission.
 */
public class ConfigException extends RuntimeException {

    public ConfigException(String message) {
        super(message);
    }
}
