/*
 * Holds one set of radio measurement values in public fields that start at -16384 (rawSignal as
 * its text form, csiCqiReport as "[]"). Six setters check their input against a fixed range and
 * store -32768 when the input falls outside it, and three static checks test RSRP, RSRQ and CQI
 * ranges. All other fields are assigned directly.
 */
package app.telemetry;

public class CellMeasurementSettings {
    public int linkSpeedUp;
    public int linkSpeedDown;
    public int ecio;
    public int evdoSnr;
    public int asuLevel;
    public int level;
    public int bitErrorRate;
    public int csiRsrq;
    public int ssRsrp;
    public int cqi;
    public int cqiTableIndex;
    public int csiCqiTableIndex;
    public int csiRsrp;
    public int rsrp;
    public int rscp;
    public int csiSinr;
    public int ecNo;
    public int rsrq;
    public int rssnr;
    public int ssRsrq;
    public String rawSignal;
    public int rssi;
    public int ssSinr;
    public int timingAdvance;
    public String csiCqiReport;

    /**
     * Every numeric field starts at -16384, which differs from the -32768 that the setters store.
     * A reader can therefore tell a field that was never set from one that was given an
     * out-of-range value.
     */
    public CellMeasurementSettings() {
        int errorValue = -16384;
        linkSpeedUp = errorValue;
        linkSpeedDown = errorValue;
        ecio = errorValue;
        evdoSnr = errorValue;
        asuLevel = errorValue;
        level = errorValue;
        bitErrorRate = errorValue;
        csiRsrq = errorValue;
        ssRsrp = errorValue;
        cqi = errorValue;
        cqiTableIndex = errorValue;
        csiCqiTableIndex = errorValue;
        csiRsrp = errorValue;
        rsrp = errorValue;
        rscp = errorValue;
        csiSinr = errorValue;
        ecNo = errorValue;
        rsrq = errorValue;
        rssnr = errorValue;
        ssRsrq = errorValue;
        // The string field holds the same default as text, "-16384", rather than null.
        rawSignal = errorValue + "";
        rssi = errorValue;
        ssSinr = errorValue;
        timingAdvance = errorValue;
        String EMPTY_JSON_ARRAY = "[]";
        csiCqiReport = EMPTY_JSON_ARRAY;
    }

    /**
     * The range test is shared with isValidRsrp, so both bounds are inclusive. For example, -140
     * and -44 are stored as given, while -139.5 cannot occur and -30 becomes -32768.
     */
    public void setCsiRsrp(int rsrp) {
        if (!isValidRsrp(rsrp)) {
            rsrp = -32768;
        }
        this.csiRsrp = rsrp;
    }

    public void setCsiSinr(int snr) {
        if (snr < -23 || snr > 23) {
            snr = -32768;
        }
        this.csiSinr = snr;
    }

    public void setSsRsrq(int rsrq) {
        if (rsrq < -43 || rsrq > 20) {
            rsrq = -32768;
        }
        this.ssRsrq = rsrq;
    }

    public void setSsSinr(int rssnr) {
        if (rssnr < -23 || rssnr > 40) {
            rssnr = -32768;
        }
        this.ssSinr = rssnr;
    }

    /**
     * Accepts -24 through 1 inclusive. For example, -25 is stored as -32768.
     */
    public void setEcNo(int rxLev) {
        if (rxLev < -24 || rxLev > 1) {
            rxLev = -32768;
        }
        this.ecNo = rxLev;
    }

    /**
     * Accepts -120 through -24 inclusive.
     */
    public void setRscp(int rssi) {
        if (rssi < -120 || rssi > -24) {
            rssi = -32768;
        }
        this.rscp = rssi;
    }

    /**
     * These static checks accept inclusive ranges: RSRP from -140 to -44, RSRQ from -20 to -3, and
     * CQI from 0 to 15. Only setCsiRsrp calls one of them here.
     */
    public static boolean isValidRsrp(int value) {
        return value >= -140 && value <= -44;
    }

    public static boolean isValidRsrq(int value) {
        return value >= -20 && value <= -3;
    }

    public static boolean isValidCqi(int value) {
        return value >= 0 && value <= 15;
    }
}
