package app.telemetry;

/**
 * Codes a cell's MCC or MNC holds when it cannot be used: "-32768" when it could not be read, and
 * the empty text a cell identity gives when it has none.
 */
public class CellDefaults {
    public static String unavailableCode = "-32768";
    public static String notApplicableCode = "";
}
