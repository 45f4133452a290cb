package app.telemetry;

/**
 * One download-throughput measurement kept per radio key by HistoricalStore. timeStamp is in
 * seconds.
 */
public class HistoricalRecord {
    public long timeStamp;
    public double dltp;
    public long transBytesSum;
    public int numOfActiveDays;
    public int dltpStatus;

    public HistoricalRecord(long timeStamp, double dltp, long transBytesSum, int numOfActiveDays, int dltpStatus) {
        this.timeStamp = timeStamp;
        this.dltp = dltp;
        this.transBytesSum = transBytesSum;
        this.numOfActiveDays = numOfActiveDays;
        this.dltpStatus = dltpStatus;
    }
}
