/*
 * Holds one cell: the identity fields are fixed by the constructor, and the measurement fields are
 * public and filled through setters. Fields start at -16384, or "[]" for list-valued text. The
 * range setters keep -16384 or any in-range value and store -32768 for everything else.
 */
package app.telemetry;

import com.tutelatechnologies.sdk.framework.a1_2;
import com.tutelatechnologies.sdk.framework.RadioTechnology;
import com.tutelatechnologies.sdk.framework.CellConnectionStatus;

import java.util.Set;

/**
 * One serving or neighbour cell of ConnectionInformation2.getCellRecords: its identity and signal.
 * Values not read for the cell's technology keep -16384; readings out of range are stored as
 * -32768, with the same ranges as CellMeasurementSettings and getSignalMeasurement.
 */
public class CellRecord {
    public final RadioTechnology generation;
    public final long cellId;
    public final int lacTac;
    public final String mcc;
    public final String mnc;
    /** 1 for a registered (serving) cell, 0 for a neighbour. */
    public final int registered;

    /**
     * Starts at the code of NOT_PERFORMED until a connection status is assigned.
     */
    public int connectionStatus = CellConnectionStatus.NOT_PERFORMED.getCode();
    public int arfcn = -16384;
    public int pci = -16384;
    public int bandwidth = -16384;
    public int psc = -16384;
    public int bsic = -16384;
    public int cpid = -16384;
    public String bands = "[]";
    public String additionalPlmns = "[]";
    public int csgIdentity = -16384;
    public int csgIndicator = -16384;
    /**
     * This is text, unlike the numeric markers, and setHomeNodebName replaces null with the text
     * "-32768".
     */
    public String homeNodebName = "-16384";
    public int rssi = -16384;
    public int asuLevel = -16384;
    public int level = -16384;
    public int timingAdvance = -16384;
    public int cqi = -16384;
    public int cqiTableIndex = -16384;
    public int rsrp = -16384;
    public int rsrq = -16384;
    public int rssnr = -16384;
    public int ecNo = -16384;
    public int rscp = -16384;
    public int ecio = -16384;
    public int evdoSnr = -16384;
    public int bitErrorRate = -16384;
    public int csiRsrp = -16384;
    public int csiRsrq = -16384;
    public int csiSinr = -16384;
    public int ssRsrp = -16384;
    public int ssRsrq = -16384;
    public int ssSinr = -16384;
    public int csiCqiTableIndex = -16384;
    public String csiCqiReport = "[]";

    /**
     * registered is 1 for a serving cell and 0 for a neighbour.
     */
    public CellRecord(RadioTechnology generation, long cellId, int lacTac, String mcc, String mnc, int registered) {
        this.generation = generation;
        this.cellId = cellId;
        this.lacTac = lacTac;
        this.mcc = mcc;
        this.mnc = mnc;
        this.registered = registered;
    }

    public void setArfcn(int arfcn) {
        this.arfcn = a1_2.readingOrInvalid(arfcn);
    }

    public void setAdditionalPlmns(Set<String> plmns) {
        this.additionalPlmns = a1_2.formatCollection(plmns);
    }

    public void setCsgIdentity(int csgIdentity) {
        this.csgIdentity = a1_2.readingOrInvalid(csgIdentity);
    }

    public void setCsgIndicator(boolean csgIndicator) {
        // Stored as 1 or 0 to fit the int field; the field stays -16384 until this setter is
        // called.
        this.csgIndicator = csgIndicator ? 1 : 0;
    }

    public void setHomeNodebName(String name) {
        this.homeNodebName = name == null ? "-32768" : name;
    }

    /** -160..-1 dBm; like the next three, it keeps the -16384 marker. */
    public void setRssi(int rssi) {
        this.rssi = valid(rssi, -160, -1);
    }

    /** 0..99. */
    public void setAsuLevel(int asuLevel) {
        this.asuLevel = valid(asuLevel, 0, 99);
    }

    /** 0..4. */
    public void setLevel(int level) {
        this.level = valid(level, 0, 4);
    }

    /** 0..1282. */
    public void setTimingAdvance(int timingAdvance) {
        this.timingAdvance = valid(timingAdvance, 0, 1282);
    }

    /** -120..-24 dBm, as CellMeasurementSettings.setRscp. */
    public void setRscp(int rscp) {
        // Unlike valid(), this setter has no exception for -16384. For example, -16384 is below
        // -120, so it is stored as -32768, while -95 is kept as -95.
        this.rscp = (rscp < -120 || rscp > -24) ? -32768 : rscp;
    }

    private static int valid(int value, int min, int max) {
        // Both bounds are inclusive. For example, with 0..4, setLevel(3) keeps 3, setLevel(5)
        // stores -32768, and setLevel(-16384) keeps -16384.
        return (value == -16384 || (value >= min && value <= max)) ? value : -32768;
    }
}
