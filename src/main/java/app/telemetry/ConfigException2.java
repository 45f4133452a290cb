package app.telemetry;

public class ConfigException2 extends ConfigException {

    /**
     * Carries only a message, with no cause chained.
     */
    public ConfigException2(String message) {
        super(message);
    }
}
