package app.telemetry;

/**
 * Bytes a test of the given type moves: the TCP download and upload sizes of a throughput test,
 * or the UDP echo of a server-response test (packetCount packets of payloadSize bytes each way).
 */
public class QuotaPolicy {
    public long uploadSize;
    public long downloadSize;
    public int packetCount;
    public int payloadSize;

    public QuotaPolicy(int testType) {
        if (testType == TestConfig.THROUGHPUT) {
            downloadSize = 2 * SizeConstants.MEGABYTE;
            uploadSize = SizeConstants.MEGABYTE / 2;
        } else if (testType == TestConfig.SERVER_RESPONSE) {
            packetCount = 20;
            payloadSize = 64;
            uploadSize = (long) packetCount * payloadSize;
            downloadSize = uploadSize;
        }
    }
}
