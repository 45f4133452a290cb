/*
 * Builds lookup tables, once at class initialization, that turn a constant's ordinal into a fixed
 * case number starting at 1, for three enums. A switch written over table[value.ordinal()] then
 * keeps its case labels even if the enum's constants are reordered or some are absent when the
 * code runs. Slots for constants not assigned here hold 0, which matches none of the numbers
 * given.
 */
package app.telemetry;

import com.tutelatechnologies.sdk.framework.AppState;
import com.tutelatechnologies.sdk.framework.DataDisabledReason;
import com.tutelatechnologies.sdk.framework.NetworkType;

/**
 * Holds switch/case maps of enums, indexed by ordinal.
 */
public class EnumSwitchMaps {
    /**
     * Sized from values().length at load time, so the table has one slot per constant present at
     * runtime; static initializers run in textual order, so this array exists before the static
     * block writes to it.
     */
    public static final int[] appStateMap = new int[AppState.values().length];
    public static final int[] dataDisabledReasonMap;
    public static final int[] networkTypeMap;

    static {
        // a constant missing at runtime is skipped
        try {
            // Example: if BACKGROUND has ordinal 0, slot 0 becomes 1; the stored number is the
            // case label, not the ordinal.
            appStateMap[AppState.BACKGROUND.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            appStateMap[AppState.FOREGROUND.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            appStateMap[AppState.UNKNOWN.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        // Created inside the static block but before its first write, since the final field must
        // be assigned exactly once and the writes below need the array.
        dataDisabledReasonMap = new int[DataDisabledReason.values().length];
        try {
            dataDisabledReasonMap[DataDisabledReason.DATA_DISABLED_REASON_USER.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            dataDisabledReasonMap[DataDisabledReason.DATA_DISABLED_REASON_POLICY.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            dataDisabledReasonMap[DataDisabledReason.DATA_DISABLED_REASON_CARRIER.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        try {
            dataDisabledReasonMap[DataDisabledReason.DATA_DISABLED_REASON_THERMAL.ordinal()] = 4;
        } catch (NoSuchFieldError e) {}
        // Same pattern for network types: 22 labels, from GPRS at 1 to FIVEG_UNKNOWN at 22, each
        // write guarded on its own so the others still run.
        networkTypeMap = new int[NetworkType.values().length];
        try {
            networkTypeMap[NetworkType.GPRS.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            networkTypeMap[NetworkType.GSM.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            networkTypeMap[NetworkType.EDGE.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        try {
            networkTypeMap[NetworkType.IDEN.ordinal()] = 4;
        } catch (NoSuchFieldError e) {}
        try {
            networkTypeMap[NetworkType.CDMA.ordinal()] = 5;
        } catch (NoSuchFieldError e) {}
        try {
            networkTypeMap[NetworkType.XRTT.ordinal()] = 6;
        } catch (NoSuchFieldError e) {}
        try {
            networkTypeMap[NetworkType.EVDO0.ordinal()] = 7;
        } catch (NoSuchFieldError e) {}
        try {
            networkTypeMap[NetworkType.EVDOA.ordinal()] = 8;
        } catch (NoSuchFieldError e) {}
        try {
            networkTypeMap[NetworkType.EVDOB.ordinal()] = 9;
        } catch (NoSuchFieldError e) {}
        try {
            networkTypeMap[NetworkType.EHRPD.ordinal()] = 10;
        } catch (NoSuchFieldError e) {}
        try {
            networkTypeMap[NetworkType.UMTS.ordinal()] = 11;
        } catch (NoSuchFieldError e) {}
        try {
            networkTypeMap[NetworkType.HSDPA.ordinal()] = 12;
        } catch (NoSuchFieldError e) {}
        try {
            networkTypeMap[NetworkType.HSUPA.ordinal()] = 13;
        } catch (NoSuchFieldError e) {}
        try {
            networkTypeMap[NetworkType.HSPA.ordinal()] = 14;
        } catch (NoSuchFieldError e) {}
        try {
            networkTypeMap[NetworkType.HSPAP.ordinal()] = 15;
        } catch (NoSuchFieldError e) {}
        try {
            networkTypeMap[NetworkType.TD_SCDMA.ordinal()] = 16;
        } catch (NoSuchFieldError e) {}
        try {
            networkTypeMap[NetworkType.LTE.ordinal()] = 17;
        } catch (NoSuchFieldError e) {}
        try {
            networkTypeMap[NetworkType.LTE_CA.ordinal()] = 18;
        } catch (NoSuchFieldError e) {}
        try {
            networkTypeMap[NetworkType.IWLAN.ordinal()] = 19;
        } catch (NoSuchFieldError e) {}
        try {
            networkTypeMap[NetworkType.NR_5G.ordinal()] = 20;
        } catch (NoSuchFieldError e) {}
        try {
            networkTypeMap[NetworkType.FIVEG_LTE.ordinal()] = 21;
        } catch (NoSuchFieldError e) {}
        try {
            // The last label; a constant present in the enum but not listed here keeps 0.
            networkTypeMap[NetworkType.FIVEG_UNKNOWN.ordinal()] = 22;
        } catch (NoSuchFieldError e) {}
    }

}
