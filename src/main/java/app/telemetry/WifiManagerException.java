/*
 * Adds no state: the message goes straight to ConfigException.
 */
package app.telemetry;

public class WifiManagerException extends ConfigException {

    public WifiManagerException(String message) {
        super(message);
    }
}
