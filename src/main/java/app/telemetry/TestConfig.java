package app.telemetry;

/**
 * A QoS test to run: its type, the per-token test-size quota in bytes (endTime; 0 means no limit)
 * and the token the quota is counted under.
 */
public class TestConfig {
    public static final int THROUGHPUT = 1;
    public static final int SERVER_RESPONSE = 2;

    public int testType;
    public long endTime;
    public String token;

    public TestConfig(int testType, long endTime, String token) {
        this.testType = testType;
        this.endTime = endTime;
        this.token = token;
    }
}
