package app.telemetry;

import java.util.Set;

/**
 * class CellSettings.
 */
public class CellSettings {

    /**
     * cellId.
     */
    public long cellId = -32768L;

    /**
     * lac.
     */
    public int lac = -32768;

    /**
     * pci.
     */
    public int pci = -16384;

    /**
     * psc.
     */
    public int psc = -16384;

    /**
     * cpid.
     */
    public int cpid = -16384;

    /**
     * bsic.
     */
    public int bsic = -16384;

    /**
     * arfcn.
     */
    public int arfcn = -16384;

    /**
     * bandwidth.
     */
    public int bandwidth = -16384;

    /**
     * bands.
     */
    public String bands = "[]";

    /**
     * additionalPlmns.
     */
    public String additionalPlmns = "[]";

    /**
     * generation.
     */
    public com.tutelatechnologies.sdk.framework.RadioTechnology generation =
            com.tutelatechnologies.sdk.framework.RadioTechnology.UNKNOWN;

    /**
     * mcc.
     */
    public String mcc = "-16384";

    /**
     * mnc.
     */
    public String mnc = "-16384";

    /**
     * connectionStatus.
     */
    public int connectionStatus = com.tutelatechnologies.sdk.framework.CellConnectionStatus
            .NOT_PERFORMED.getCode();

    /**
     * nrBearerStatus.
     */
    public int nrBearerStatus = com.tutelatechnologies.sdk.framework.NrBearerStatus
            .NOT_PERFORMED.getCode();

    /**
     * simMcc.
     */
    public String simMcc = "-32768";

    /**
     * simMnc.
     */
    public String simMnc = "-32768";

    /**
     * networkType.
     */
    public com.tutelatechnologies.sdk.framework.NetworkType networkType;

    /**
     * CellSettings initialization.
     *
     * @param simMcc         String.
     * @param simMnc          String.
     * @param networkType NetworkType.
     */
    public CellSettings(String simMcc, String simMnc,
                        com.tutelatechnologies.sdk.framework.NetworkType networkType) {
        // Only these three fields are set here; the rest keep their defaults until a setter runs.
        // networkType has no default, so it holds whatever the caller passes, null included.
        this.simMcc = simMcc;
        this.simMnc = simMnc;
        this.networkType = networkType;
    }

    /**
     * isValidMcc.
     *
     * @param value String.
     * @return boolean.
     */
    public static boolean isValidMcc(String value) {
        // These are exact string comparisons. Null, "0" and the two SizeConstants values are
        // rejected, while variants such as "00" or " 0" pass.
        return value != null && !value.equals("0") && !value.equals(SizeConstants.MAX_28_BIT_VALUE) &&
                !value.equals(SizeConstants.MAX_INT_VALUE);
    }

    /**
     * isValidMnc.
     *
     * @param value String.
     * @return boolean.
     */
    public static boolean isValidMnc(String value) {
        // This is the same as isValidMcc except that "0" is accepted.
        return value != null && !value.equals(SizeConstants.MAX_28_BIT_VALUE) &&
                !value.equals(SizeConstants.MAX_INT_VALUE);
    }

    /**
     * normalizeLac.
     *
     * @param cellId  int.
     * @param techStr com.tutelatechnologies.sdk.framework.RadioTechnology.
     * @return int.
     */
    public static int normalizeLac(int cellId,
                                       com.tutelatechnologies.sdk.framework.RadioTechnology techStr) {
        // The upper bound is 65535 (2^16 - 1) for every generation except _5G, which allows
        // 16777215 (2^24 - 1). Both bounds are inclusive, and negative or larger values map to
        // -32768.
        int maxValue = 65535;
        if (techStr == com.tutelatechnologies.sdk.framework.RadioTechnology._5G) {
            maxValue = 16777215;
        }
        if (cellId < 0 || cellId > maxValue) {
            return -32768;
        }
        return cellId;
    }

    /**
     * normalizeCellId.
     *
     * @param cellId   long.
     * @param techStr com.tutelatechnologies.sdk.framework.RadioTechnology.
     * @return long.
     */
    public static long normalizeCellId(long cellId,
                                       com.tutelatechnologies.sdk.framework.RadioTechnology techStr) {
        // Limits depend on generation: 2G and CDMA allow 65535 (2^16 - 1); 3G, 4G, TD_SCDMA and
        // UNKNOWN allow 268435455 (2^28 - 1); _5G allows 68719476735 (2^36 - 1). Any other
        // generation only rejects negatives. For example, 70000 passes for 4G but becomes -32768
        // for 2G.
        if (cellId < 0) {
            return -32768;
        }
        if ((techStr == com.tutelatechnologies.sdk.framework.RadioTechnology._2G
                || techStr == com.tutelatechnologies.sdk.framework.RadioTechnology.CDMA) &&
                cellId > 65535L) {
            return -32768;
        }
        if ((techStr == com.tutelatechnologies.sdk.framework.RadioTechnology._3G
                || techStr == com.tutelatechnologies.sdk.framework.RadioTechnology._4G
                || techStr == com.tutelatechnologies.sdk.framework.RadioTechnology.TD_SCDMA
                || techStr == com.tutelatechnologies.sdk.framework.RadioTechnology.UNKNOWN)
                &&
                cellId > 268435455L) {
            return -32768;
        }
        if (techStr == com.tutelatechnologies.sdk.framework.RadioTechnology._5G &&
                cellId > 68719476735L) {
            return -32768;
        }
        return cellId;
    }

    /**
     * setCellId.
     *
     * @param cellId long.
     */
    public void setCellId(long cellId) {
        // These are the normalizeCellId limits inline, because failing an upper bound also resets
        // lac to -32768. A negative value resets only cellId.
        com.tutelatechnologies.sdk.framework.RadioTechnology techStr =
                com.tutelatechnologies.sdk.framework.RadioTechnology.fromNetworkType(networkType);
        if (cellId < 0) {
            this.cellId = -32768;
        } else if ((techStr == com.tutelatechnologies.sdk.framework.RadioTechnology._2G
                || techStr == com.tutelatechnologies.sdk.framework.RadioTechnology.CDMA) &&
                cellId > 65535L) {
            this.cellId = -32768;
            lac = -32768;
        } else if ((techStr == com.tutelatechnologies.sdk.framework.RadioTechnology._3G
                || techStr == com.tutelatechnologies.sdk.framework.RadioTechnology._4G
                || techStr == com.tutelatechnologies.sdk.framework.RadioTechnology.TD_SCDMA
                || techStr == com.tutelatechnologies.sdk.framework.RadioTechnology.UNKNOWN)
                &&
                cellId > 268435455L) {
            this.cellId = -32768;
            lac = -32768;
        } else if (techStr == com.tutelatechnologies.sdk.framework.RadioTechnology._5G &&
                cellId > 68719476735L) {
            this.cellId = -32768;
            lac = -32768;
        } else {
            this.cellId = cellId;
        }
    }

    /**
     * setMcc.
     *
     * @param mcc String.
     */
    public void setMcc(String mcc) {
        // Null, "0" and the SizeConstants values are stored as "-32768".
        if (!isValidMcc(mcc)) {
            mcc = "-32768";
        }
        this.mcc = mcc;
    }

    /**
     * setMnc.
     *
     * @param mnc String.
     */
    public void setMnc(String mnc) {
        // Unlike setMcc, this keeps "0".
        if (!isValidMnc(mnc)) {
            mnc = "-32768";
        }
        this.mnc = mnc;
    }

    /**
     * setAdditionalPlmns.
     *
     * @param additionalPlmns Set.
     */
    public void setAdditionalPlmns(Set<String> additionalPlmns) {
        this.additionalPlmns = com.tutelatechnologies.sdk.framework.a1_2.formatCollection(additionalPlmns);
    }

    /**
     * setLac.
     *
     * @param lac int.
     */
    public void setLac(int lac) {
        // lac takes the normalizeLac bounds, so it follows the 65535 or 16777215 limit
        // of the current networkType.
        this.lac =
                normalizeLac(lac, com.tutelatechnologies.sdk.framework.RadioTechnology.fromNetworkType(networkType));
    }

    /**
     * setArfcn.
     *
     * @param arfcn int.
     */
    public void setArfcn(int arfcn) {
        this.arfcn = com.tutelatechnologies.sdk.framework.a1_2.readingOrInvalid(arfcn);
    }

    /**
     * setPsc.
     *
     * @param psc int.
     */
    public void setPsc(int psc) {
        // Values from 0 to 511 inclusive are kept; anything else, negatives included, is stored as
        // -32768.
        if (!(psc >= 0 && psc <= 511)) {
            psc = -32768;
        }
        this.psc = psc;
    }

    /**
     * setPci.
     *
     * @param signal int.
     */
    public void setPci(int signal) {
        this.pci = com.tutelatechnologies.sdk.framework.a1_2.readingOrInvalid(signal);
    }
}
