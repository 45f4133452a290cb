/*
 * Holds one set of radio and network quality readings. The no-argument constructor gives every
 * field a sentinel. The four-argument constructor starts from those sentinels and applies the
 * given signal level, cell id, area code and address. It then moves the speeds, latency, jitter,
 * loss, throughput, country and network codes, and SIM name to -32768, and leaves the other fields
 * at the no-argument values.
 */
package app.telemetry;

import com.tutelatechnologies.sdk.framework.b_2;
import com.tutelatechnologies.sdk.framework.l1_2;
import com.tutelatechnologies.sdk.framework.MetricsState;

public class QualityMetrics {

    public double latency;

    public double jitter;

    public double downloadSpeed;

    public double uploadSpeed;

    public double packetLoss;

    public double throughput;

    public int cellId;

    public int signalLevel;

    public int networkType;

    public int dataState;

    public int areaCode;

    public int countryCode;

    public int networkCode;

    public String carrierName;

    public String deviceModel;

    public String ipAddress;

    public int errorCode;

    public int rssi;
    public int ber;
    public int cqi;
    public int rsrp;
    public int rsrq;
    public String simName;

    public QualityMetrics(int signalLevel, int cellId, int areaCode, String ipAddress) {
        // Fields not overwritten below, such as rssi, carrierName and networkType, keep the values
        // this() set.
        this();
        this.signalLevel = signalLevel;
        this.cellId = cellId;
        this.areaCode = areaCode;
        this.ipAddress = ipAddress;
        // These change from -16384 to -32768, so records from the two constructors differ in
        // exactly these fields.
        downloadSpeed = -32768;
        uploadSpeed = -32768;
        latency = -32768;
        jitter = -32768;
        packetLoss = -32768;
        throughput = -32768;
        countryCode = -32768;
        networkCode = -32768;
        simName = "-32768";
    }

    /**
     * Every numeric field starts at -16384 and every string at "-16384", except networkType and
     * dataState, which take MetricsState.NOT_PERFORMED.getCode().
     */
    public QualityMetrics() {
        b_2 bundle = l1_2.a;
        downloadSpeed = -16384;
        uploadSpeed = -16384;
        latency = -16384;
        jitter = -16384;
        packetLoss = -16384;
        throughput = -16384;
        signalLevel = -16384;
        cellId = -16384;
        areaCode = -16384;
        countryCode = -16384;
        networkCode = -16384;
        networkType = MetricsState.NOT_PERFORMED.getCode();
        carrierName = "-16384";
        simName = "-16384";
        ipAddress = "-16384";
        dataState = MetricsState.NOT_PERFORMED.getCode();
        rssi = -16384;
        ber = -16384;
        cqi = -16384;
        rsrp = -16384;
        rsrq = -16384;

        deviceModel = "-16384";
        errorCode = -16384;
    }
}
