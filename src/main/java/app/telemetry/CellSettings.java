package app.telemetry;

import java.util.Set;

/**
 * class CellSettings.
 */
public class CellSettings {

    /**
     * bytes.
     */
    public long bytes = -32768L;

    /**
     * sampleRate.
     */
    public int sampleRate = -32768;

    /**
     * signalLevel.
     */
    public int signalLevel = -16384;

    /**
     * psc.
     */
    public int psc = -16384;

    /**
     * dataCount.
     */
    public int dataCount = -16384;

    /**
     * networkCode.
     */
    public int networkCode = -16384;

    /**
     * counter.
     */
    public int counter = -16384;

    /**
     * mcc.
     */
    public int mcc = -16384;

    /**
     * typeList.
     */
    public String typeList = "[]";

    /**
     * tags.
     */
    public String tags = "[]";

    /**
     * technology.
     */
    public com.tutelatechnologies.sdk.framework.j0_2 technology =
            com.tutelatechnologies.sdk.framework.j0_2.UNKNOWN;

    /**
     * carrierName.
     */
    public String carrierName = "-16384";

    /**
     * regionName.
     */
    public String regionName = "-16384";

    /**
     * protocolCode.
     */
    public int protocolCode = com.tutelatechnologies.sdk.framework.x_2
            .NOT_PERFORMED.gF();

    /**
     * simCount.
     */
    public int simCount = com.tutelatechnologies.sdk.framework.p0_2
            .NOT_PERFORMED.gF();

    /**
     * vendor.
     */
    public String vendor = "-32768";

    /**
     * model.
     */
    public String model = "-32768";

    /**
     * connectionType.
     */
    public com.tutelatechnologies.sdk.framework.h_2 connectionType;

    /**
     * CellSettings initialization.
     *
     * @param vendor         String.
     * @param model          String.
     * @param connectionType h_2.
     */
    public CellSettings(String vendor, String model,
                        com.tutelatechnologies.sdk.framework.h_2 connectionType) {
        // Only these three fields are set here; the rest keep their defaults until a setter runs.
        // connectionType has no default, so it holds whatever the caller passes, null included.
        this.vendor = vendor;
        this.model = model;
        this.connectionType = connectionType;
    }

    /**
     * isMeaningful.
     *
     * @param strValue String.
     * @return boolean.
     */
    public static boolean isMeaningful(String strValue) {
        // These are exact string comparisons. Null, "0" and the two SizeConstants values are
        // rejected, while variants such as "00" or " 0" pass.
        return strValue != null && !strValue.equals("0") && !strValue.equals(SizeConstants.MAX_28_BIT_VALUE) &&
                !strValue.equals(SizeConstants.MAX_INT_VALUE);
    }

    /**
     * isPresent.
     *
     * @param stringValue String.
     * @return boolean.
     */
    public static boolean isPresent(String stringValue) {
        // This is the same as isMeaningful except that "0" is accepted.
        return stringValue != null && !stringValue.equals(SizeConstants.MAX_28_BIT_VALUE) &&
                !stringValue.equals(SizeConstants.MAX_INT_VALUE);
    }

    /**
     * checkCellIdRange.
     *
     * @param cellId  int.
     * @param techStr com.tutelatechnologies.sdk.framework.j0_2.
     * @return int.
     */
    public static int checkCellIdRange(int cellId,
                                       com.tutelatechnologies.sdk.framework.j0_2 techStr) {
        // The upper bound is 65535 (2^16 - 1) for every technology except _5G, which allows
        // 16777215 (2^24 - 1). Both bounds are inclusive, and negative or larger values map to
        // -32768.
        int maxValue = 65535;
        if (techStr == com.tutelatechnologies.sdk.framework.j0_2._5G) {
            maxValue = 16777215;
        }
        if (cellId < 0 || cellId > maxValue) {
            return -32768;
        }
        return cellId;
    }

    /**
     * checkBytesRange.
     *
     * @param bytes   long.
     * @param techStr com.tutelatechnologies.sdk.framework.j0_2.
     * @return long.
     */
    public static long checkBytesRange(long bytes,
                                       com.tutelatechnologies.sdk.framework.j0_2 techStr) {
        // Limits depend on technology: 2G and CDMA allow 65535 (2^16 - 1); 3G, 4G, TD_SCDMA and
        // UNKNOWN allow 268435455 (2^28 - 1); _5G allows 68719476735 (2^36 - 1). Any other
        // technology only rejects negatives. For example, 70000 passes for 4G but becomes -32768
        // for 2G.
        if (bytes < 0) {
            return -32768;
        }
        if ((techStr == com.tutelatechnologies.sdk.framework.j0_2._2G
                || techStr == com.tutelatechnologies.sdk.framework.j0_2.CDMA) &&
                bytes > 65535L) {
            return -32768;
        }
        if ((techStr == com.tutelatechnologies.sdk.framework.j0_2._3G
                || techStr == com.tutelatechnologies.sdk.framework.j0_2._4G
                || techStr == com.tutelatechnologies.sdk.framework.j0_2.TD_SCDMA
                || techStr == com.tutelatechnologies.sdk.framework.j0_2.UNKNOWN)
                &&
                bytes > 268435455L) {
            return -32768;
        }
        if (techStr == com.tutelatechnologies.sdk.framework.j0_2._5G &&
                bytes > 68719476735L) {
            return -32768;
        }
        return bytes;
    }

    /**
     * setBytes.
     *
     * @param bytes long.
     */
    public void setBytes(long bytes) {
        // These are the checkBytesRange limits inline, because failing an upper bound also resets
        // sampleRate to -32768. A negative value resets only bytes.
        com.tutelatechnologies.sdk.framework.j0_2 techStr =
                com.tutelatechnologies.sdk.framework.j0_2.b(connectionType);
        if (bytes < 0) {
            this.bytes = -32768;
        } else if ((techStr == com.tutelatechnologies.sdk.framework.j0_2._2G
                || techStr == com.tutelatechnologies.sdk.framework.j0_2.CDMA) &&
                bytes > 65535L) {
            this.bytes = -32768;
            sampleRate = -32768;
        } else if ((techStr == com.tutelatechnologies.sdk.framework.j0_2._3G
                || techStr == com.tutelatechnologies.sdk.framework.j0_2._4G
                || techStr == com.tutelatechnologies.sdk.framework.j0_2.TD_SCDMA
                || techStr == com.tutelatechnologies.sdk.framework.j0_2.UNKNOWN)
                &&
                bytes > 268435455L) {
            this.bytes = -32768;
            sampleRate = -32768;
        } else if (techStr == com.tutelatechnologies.sdk.framework.j0_2._5G &&
                bytes > 68719476735L) {
            this.bytes = -32768;
            sampleRate = -32768;
        } else {
            this.bytes = bytes;
        }
    }

    /**
     * setCarrierName.
     *
     * @param carrierName String.
     */
    public void setCarrierName(String carrierName) {
        // Null, "0" and the SizeConstants values are stored as "-32768".
        if (!isMeaningful(carrierName)) {
            carrierName = "-32768";
        }
        this.carrierName = carrierName;
    }

    /**
     * setRegionName.
     *
     * @param regionalName String.
     */
    public void setRegionName(String regionalName) {
        // Unlike setCarrierName, this keeps "0".
        if (!isPresent(regionalName)) {
            regionalName = "-32768";
        }
        this.regionName = regionalName;
    }

    /**
     * setTags.
     *
     * @param tags Set.
     */
    public void setTags(Set<String> tags) {
        this.tags = com.tutelatechnologies.sdk.framework.a1_2.t(tags);
    }

    /**
     * setSampleRate.
     *
     * @param sampleRate int.
     */
    public void setSampleRate(int sampleRate) {
        // sampleRate takes the checkCellIdRange bounds, so it follows the 65535 or 16777215 limit
        // of the current connectionType.
        this.sampleRate =
                checkCellIdRange(sampleRate, com.tutelatechnologies.sdk.framework.j0_2.b(connectionType));
    }

    /**
     * setCounter.
     *
     * @param counter int.
     */
    public void setCounter(int counter) {
        this.counter = com.tutelatechnologies.sdk.framework.a1_2.K(counter);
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
     * setSignal.
     *
     * @param signal int.
     */
    public void setSignal(int signal) {
        this.signalLevel = com.tutelatechnologies.sdk.framework.a1_2.K(signal);
    }
}
