package app.telemetry;

public class CellMeasurementSettings {
    public int cellId;
    public int pci;
    public int earfcn;
    public int bandwidth;
    public int tac;
    public int lac;
    public int mcc;
    public int mnc;
    public int cid;
    public int pscId;
    public int sectorId;
    public int bsic;
    public int arfcn;
    public int rsrp;
    public int rscp;
    public int snr;
    public int ecNo;
    public int rsrq;
    public int rssnr;
    public int rxLev;
    public String networkType;
    public int rssi;
    public int ber;
    public int timingAdvance;
    public String neighborsJson;

    /**
     * -16384 marks "never set", unlike the -32768 that setters store for out-of-range input.
     */
    public CellMeasurementSettings() {
        int errorValue = -16384;
        cellId = errorValue;
        pci = errorValue;
        earfcn = errorValue;
        bandwidth = errorValue;
        tac = errorValue;
        lac = errorValue;
        mcc = errorValue;
        mnc = errorValue;
        cid = errorValue;
        pscId = errorValue;
        sectorId = errorValue;
        bsic = errorValue;
        arfcn = errorValue;
        rsrp = errorValue;
        rscp = errorValue;
        snr = errorValue;
        ecNo = errorValue;
        rsrq = errorValue;
        rssnr = errorValue;
        rxLev = errorValue;
        networkType = errorValue + "";
        rssi = errorValue;
        ber = errorValue;
        timingAdvance = errorValue;
        String EMPTY_JSON_ARRAY = "[]";
        neighborsJson = EMPTY_JSON_ARRAY;
    }

    public void setRsrp(int rsrp) {
        if (!isValidRsrp(rsrp)) {
            // Valid range is -140..-44. For example, -150 is stored as -32768.
            rsrp = -32768;
        }
        this.rsrp = rsrp;
    }

    public void setSnr(int snr) {
        if (snr < -23 || snr > 23) {
            snr = -32768;
        }
        this.snr = snr;
    }

    public void setRsrq(int rsrq) {
        // This setter accepts -43..20, wider than isValidRsrq's -20..-3.
        if (rsrq < -43 || rsrq > 20) {
            rsrq = -32768;
        }
        this.rsrq = rsrq;
    }

    public void setRssnr(int rssnr) {
        if (rssnr < -23 || rssnr > 40) {
            rssnr = -32768;
        }
        this.rssnr = rssnr;
    }

    public void setRxLev(int rxLev) {
        if (rxLev < -24 || rxLev > 1) {
            rxLev = -32768;
        }
        this.rxLev = rxLev;
    }

    public void setRssi(int rssi) {
        // Accepts -120..-24. For example, -130 becomes -32768.
        if (rssi < -120 || rssi > -24) {
            rssi = -32768;
        }
        this.rssi = rssi;
    }

    public static boolean isValidRsrp(int value) {
        return value >= -140 && value <= -44;
    }

    public static boolean isValidRsrq(int value) {
        return value >= -20 && value <= -3;
    }

    public static boolean isValidBer(int value) {
        return value >= 0 && value <= 15;
    }
}
