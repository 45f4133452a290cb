package app.telemetry;

/**
 * Defaults of a network snapshot session.
 */
public class SessionDefaults {
    public static int mode = 0;
}
