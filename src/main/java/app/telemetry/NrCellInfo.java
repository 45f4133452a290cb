package app.telemetry;

import com.tutelatechnologies.sdk.framework.RadioTechnology;
import com.tutelatechnologies.sdk.framework.CellConnectionStatus;

/**
 * The NR cell of a non-standalone 5G connection, as read by ConnectionInformation2.getNrNsaCellInfo.
 * Without an NSA connection every field keeps its "not performed" marker: -16384, "-16384", "[]" or
 * NOT_PERFORMED.
 */
public class NrCellInfo {
    public long nci = -16384;
    public int tac = -16384;
    public int pci = -16384;
    public int nrarfcn = -16384;
    public String bands = "[]";
    public String additionalPlmns = "[]";
    public CellConnectionStatus connectionStatus = CellConnectionStatus.NOT_PERFORMED;
    public RadioTechnology generation = RadioTechnology.NOT_PERFORMED;
    public String mcc = "-16384";
    public String mnc = "-16384";
}
