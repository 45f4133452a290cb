package app.telemetry;

/**
 * State kept for the open database.
 */
public class DatabaseState {

    /**
     * Drops the cached configuration after the tables were cleared; the open database stays
     * open for its other users.
     */
    public static void reset() {
        SdkState.config = null;
    }
}
