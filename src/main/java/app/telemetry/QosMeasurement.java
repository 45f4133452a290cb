/*
 * Holds one QoS measurement result as public fields that callers fill in. Every field first takes
 * the instance initializer's defaults, which Java runs before either constructor body. The
 * no-argument constructor keeps those defaults, while the five-argument one sets the
 * classification fields and replaces the numeric defaults. formatDetail replaces detail with
 * bracketed text built from timing and bandwidth arrays.
 */
package app.telemetry;

import com.tutelatechnologies.sdk.framework.a1_2;
import com.tutelatechnologies.sdk.framework.l1_2;
import com.tutelatechnologies.sdk.framework.TestResult;

public class QosMeasurement {
    public double avgDownlink;
    public double avgUplink;
    public double peakDownlink;
    public double peakUplink;
    public double minLatency;
    public double maxLatency;
    public int signalLevel;
    public int cellId;
    public double jitter;
    public long measuredAt;
    public double packetLoss;
    public int qosCode;
    public int qosLevel;
    public int qosStatus;
    public int qosCount;
    public String label;
    public String summary;
    public int status;
    public String detail;
    public boolean isCapped;
    public boolean isFlagged;

    {
        isCapped = false;
        isFlagged = false;
        avgDownlink = -16384;
        avgUplink = -16384;
        peakDownlink = -16384;
        peakUplink = -16384;
        minLatency = -16384;
        maxLatency = -16384;
        signalLevel = -16384;
        cellId = -16384;
        jitter = -16384;
        measuredAt = -16384;
        packetLoss = -16384;
        qosCode = -16384;
        qosLevel = -16384;
        qosStatus = -16384;
        qosCount = -16384;
        label = "-16384";
        summary = "-16384";
        status = TestResult.NOT_PERFORMED.getCode();
        detail = l1_2.EMPTY_DETAIL;
    }

    /**
     * Sets code, level, result, label and status from its arguments and puts -32768 into every
     * measured value and the summary, while isCapped and isFlagged stay false from the
     * initializer. detail becomes DEFAULT_DETAIL only when the helper's detailEnabled is set, and
     * otherwise keeps EMPTY_DETAIL.
     */
    public QosMeasurement(int classCode, int level, int qosResult, String labelStr, int statusCode) {
        this.qosCode = classCode;
        this.qosLevel = level;
        this.qosStatus = qosResult;
        this.label = labelStr;
        this.status = statusCode;
        this.avgDownlink = -32768;
        this.avgUplink = -32768;
        this.peakDownlink = -32768;
        this.peakUplink = -32768;
        this.minLatency = -32768;
        this.maxLatency = -32768;
        this.signalLevel = -32768;
        this.cellId = -32768;
        this.jitter = -32768;
        this.measuredAt = -32768;
        this.packetLoss = -32768;
        this.qosCount = -32768;
        this.summary = "-32768";
        if (SdkState.getHelper().detailEnabled) {
            this.detail = l1_2.DEFAULT_DETAIL;
        }
    }

    public QosMeasurement() {
    }

    /**
     * Does nothing unless detailEnabled is set. A null phaseTimes or bandwidths becomes an empty
     * array before formatting, while dataTimes goes to formatLongArray as given. A snapshot of 3
     * gives text that starts with "[3," and is followed by the three formatted arrays separated by
     * commas and a closing bracket.
     */
    public void formatDetail(int snapshot, long[] dataTimes, long[] phaseTimes, int[] bandwidths) {
        if (!SdkState.getHelper().detailEnabled) {
            return;
        }
        if (phaseTimes == null) {
            phaseTimes = new long[0];
        }
        if (bandwidths == null) {
            bandwidths = new int[0];
        }
        this.detail = String.format(
                "[%d,%s,%s,%s]"
                , snapshot
                , a1_2.formatLongArray(dataTimes)
                , a1_2.formatLongArray(phaseTimes)
                , a1_2.formatIntArray(bandwidths));
    }
}
