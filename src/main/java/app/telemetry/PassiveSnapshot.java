/*
 * Takes one passive measurement of connectivity, radio, SIM and device state and saves it in
 * SQLite. run calls take, which fills a NetworkSnapshot and returns the NR non-standalone cell
 * through a one-element array, and then store. store writes the snapshot row and then one
 * passive_cells row per cell record, all in one transaction. putFields maps record fields to
 * columns by name, so the column lists in the two CREATE statements must match the public field
 * names of the records it is given. take also sets process-wide static SignalSnapshot fields
 * before store writes a new SignalSnapshot's text as signalSummary.
 */
package app.telemetry;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.os.Build;
import android.os.Bundle;
import android.telephony.CellInfo;
import android.telephony.TelephonyManager;

import com.tutelatechnologies.sdk.framework.LogLevel;
import com.tutelatechnologies.sdk.framework.a1_2;
import com.tutelatechnologies.sdk.framework.NetworkType;
import com.tutelatechnologies.sdk.framework.RadioTechnology;
import com.tutelatechnologies.sdk.framework.ConnectionType;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.List;

/**
 * The passive test: each passive trigger takes one snapshot of the current connection and device
 * into a NetworkSnapshot, with its SignalSnapshot, DeviceSnapshot and QualityMetrics, and stores it
 * as one row of passive_snapshots plus its cells in passive_cells.
 * <p>
 * Fields whose names do not tell their content hold, by their type and start marker:
 * lastTime the time of the snapshot; imei the device id; region the last location fix;
 * networkStatus the standby bucket; cellCount the number of visible cells; cellInfo the signal
 * measurement; cellularInfo the serving cell; samples the cell list (at most 10); carrier the
 * BSSID and sampleList the information elements of the connected access point; roamingState the
 * data roaming state; locale [tethering, VPN, call, metered] states; rxTime and txTime the
 * downstream and upstream link bandwidths (kbps); provider the DNS servers; agentTag the SIM group
 * id level 1; meanValue the battery level (0..1), sampleCount the battery temperature (0.1 degC),
 * pingTime the battery state; sampleRate the CPU usage (0..1); sentBytes, dataTime and maxTime the
 * used, free and total memory; startTime and minTime the total and available storage; operatorName
 * [doze, network restrictions, user interaction, battery optimisation] states; isActive whether
 * the serving cell stayed the same while the snapshot was taken.
 */
public class PassiveSnapshot {
    static final String TAG = "TUPassiveSnapshot";

    public static final String SNAPSHOT_TABLE = "passive_snapshots";
    public static final String CELL_TABLE = "passive_cells";
    /**
     * Every column store fills by name is listed here. Columns between operatorName and
     * signalSummary that store does not put by name get their values from putFields on
     * snapshot.cellInfo, or stay NULL. A public field of that record with no matching column makes
     * insertOrThrow fail, so run logs the error and nothing is saved.
     */
    public static final String CREATE_SNAPSHOT_TABLE = "CREATE TABLE IF NOT EXISTS " + SNAPSHOT_TABLE
                    + " (id INTEGER PRIMARY KEY AUTOINCREMENT, timestamp INTEGER, deviceId TEXT, location TEXT,"
                    + " cellCount INTEGER, connectionType INTEGER, servingCellId INTEGER, servingLacTac INTEGER,"
                    + " servingMcc TEXT, servingMnc TEXT, networkType INTEGER, operatorName TEXT, linkSpeedUp INTEGER,"
                    + " linkSpeedDown INTEGER, ecio INTEGER, evdoSnr INTEGER, asuLevel INTEGER, level INTEGER, bitErrorRate INTEGER,"
                    + " csiRsrq INTEGER, ssRsrp INTEGER, cqi INTEGER, cqiTableIndex INTEGER, csiCqiTableIndex INTEGER, rsrp INTEGER,"
                    + " csiRsrp INTEGER, rsrq INTEGER, csiSinr INTEGER, rssnr INTEGER, ssRsrq INTEGER, ssSinr INTEGER, ecNo INTEGER,"
                    + " rawSignal TEXT, rscp INTEGER, rssi INTEGER, timingAdvance INTEGER, csiCqiReport TEXT, signalSummary TEXT,"
                    + " nrNci INTEGER, nrTac INTEGER, nrPci INTEGER, nrArfcn INTEGER, nrBands TEXT, nrMcc TEXT, nrMnc TEXT,"
                    + " nrConnectionStatus INTEGER, bssid TEXT, informationElements TEXT, dataRoaming INTEGER, connectionStates TEXT,"
                    + " linkDownKbps INTEGER, linkUpKbps INTEGER, dnsServers TEXT, simGroupId TEXT, simMcc INTEGER, simMnc INTEGER,"
                    + " simOperatorName TEXT, simCarrierName TEXT, simCarrierId INTEGER, rootState INTEGER, standbyBucket INTEGER,"
                    + " languageCode TEXT, countryCode TEXT, deviceIdCreated INTEGER, batteryLevel REAL, batteryTemperature INTEGER,"
                    + " batteryState INTEGER, cpuUsage REAL, memoryUsed INTEGER, memoryFree INTEGER, memoryTotal INTEGER,"
                    + " storageTotal INTEGER, storageAvailable INTEGER, powerStates TEXT, connectionUnchanged INTEGER)";
    /**
     * Each row points at its snapshot through snapshotId; no foreign key is declared. Every other
     * column must have the same name as a public instance field of the cell record, because
     * putFields writes each field under its own name.
     */
    public static final String CREATE_CELL_TABLE = "CREATE TABLE IF NOT EXISTS " + CELL_TABLE
                    + " (snapshotId INTEGER, generation INTEGER, cellId INTEGER, lacTac INTEGER, mcc TEXT, mnc TEXT,"
                    + " registered INTEGER, connectionStatus INTEGER, arfcn INTEGER, pci INTEGER, bandwidth INTEGER,"
                    + " psc INTEGER, bsic INTEGER, cpid INTEGER, bands TEXT, additionalPlmns TEXT, csgIdentity INTEGER,"
                    + " csgIndicator INTEGER, homeNodebName TEXT, rssi INTEGER, asuLevel INTEGER, level INTEGER,"
                    + " timingAdvance INTEGER, cqi INTEGER, cqiTableIndex INTEGER, rsrp INTEGER, rsrq INTEGER, rssnr INTEGER,"
                    + " ecNo INTEGER, rscp INTEGER, ecio INTEGER, evdoSnr INTEGER, bitErrorRate INTEGER, csiRsrp INTEGER,"
                    + " csiRsrq INTEGER, csiSinr INTEGER, ssRsrp INTEGER, ssRsrq INTEGER, ssSinr INTEGER,"
                    + " csiCqiTableIndex INTEGER, csiCqiReport TEXT)";

    /**
     * Takes a snapshot and stores it; returns the row id, or -1 when nothing was stored.
     */
    public static long run(Context context) {
        // Any exception from taking or storing is logged at ERROR level and turned into -1, so
        // callers get a row id or -1 instead of an exception.
        try {
            // Used as an out parameter: take returns the snapshot and puts the NR cell in slot 0,
            // which store then needs as a separate argument.
            NrCellInfo[] nrCell = new NrCellInfo[1];
            NetworkSnapshot snapshot = take(context, nrCell);
            return store(SdkState.getDatabase(), snapshot, nrCell[0]);
        } catch (Exception e) {
            LogRegistry.dispatch(LogLevel.ERROR.level, TAG, "Passive snapshot failed", e);
            return -1L;
        }
    }

    /**
     * Reads the current state into a new NetworkSnapshot; nrCell[0] receives the NR NSA cell.
     */
    public static NetworkSnapshot take(Context context, NrCellInfo[] nrCell) {
        // One clock reading stamps the snapshot, the serving-cell read, the cell records and
        // SignalSnapshot, so all of them share the same time.
        long now = System.currentTimeMillis();
        NetworkSnapshot snapshot = new NetworkSnapshot(true);
        snapshot.lastTime = now;
        snapshot.imei = DeviceInfo.getDeviceId(context);
        // Read once and passed to every later reader (signal, metered state, bandwidths, DNS and
        // the final unchanged check), so all of them describe the same connection.
        ConnectionType state = ConnectionInformation2.getConnectivityState(context);

        // Cells and signal, as ConnectionInformation2.isConnectionUnchanged gathers them.
        TelephonyManager telephonyManager = null;
        // Without a TelephonyManager the snapshot still goes on: the cell list is not read, the
        // technology becomes UNKNOWN and the SIM readers get null.
        try {
            telephonyManager = SignalMonitor.getInstance().getTelephonyManager();
        } catch (TelephonyManagerException e) {
            LogRegistry.dispatch(LogLevel.WARNING.level, TAG, "No TelephonyManager", e);
        }
        // The cell list and the NR state resolver are read only when this check passes and a
        // manager exists. Otherwise both stay null, and later readers must accept null.
        boolean hasPhoneState = a1_2.hasLocationPermission(context, true);
        List<CellInfo> cellInfos = null;
        NrStateResolver nrStateResolver = null;
        if (hasPhoneState && telephonyManager != null) {
            cellInfos = ConnectionInformation2.getCellInfos(context, telephonyManager);
            nrStateResolver = ConnectionInformation2.getNrStateResolver(context);
        }
        // The flag is passed along with the list, which may be null, so the count reader sees both
        // why the list may be missing and what it holds.
        snapshot.cellCount = ConnectionInformation2.getCellInfoCount(cellInfos, hasPhoneState);
        // Read at time now. Its cellId and lac feed the signal measurement, and its fields are
        // compared again at the end to see if the serving cell changed.
        CellConnectionInfo serving = new CellConnectionInfo(context, now, state);
        snapshot.cellularInfo = serving;
        // The registered PLMN is shared as "mcc|mnc", for example "001|01". It is replaced only
        // when both codes are valid, so a bad read keeps the previous value.
        if (CellSettings.isValidMcc(serving.mcc) && CellSettings.isValidMnc(serving.mnc)) {
            SdkState.registeredPlmn = serving.mcc + "|" + serving.mnc;
        }
        // The platform's network type code is mapped through NetworkType.fromCode. With no manager
        // the technology is UNKNOWN without any telephony call.
        NetworkType technology = telephonyManager == null ? NetworkType.UNKNOWN
                : NetworkType.fromCode(ConnectionInformation2.getNetworkType(context, telephonyManager));
        // 0 puts no age limit on the last signal reading.
        CellMeasurementSettings signal = ConnectionInformation2.getSignalMeasurement(context, state, technology,
                telephonyManager, cellInfos, nrStateResolver, 0L, serving.cellId, serving.lac);
        // Passing 0 as the age limit means a cached signal reading of any age may be used.
        snapshot.cellInfo = signal;
        // Built from the same cellInfos list as the count and the NR cell, so all three describe
        // one read of the cells.
        snapshot.samples = ConnectionInformation2.getCellRecords(context, now, serving.radioTechnology.getCode(), technology,
                telephonyManager, cellInfos);
        // Set here so that run can pass it to store. When there is no NSA connection it keeps the
        // NrCellInfo markers.
        nrCell[0] = ConnectionInformation2.getNrNsaCellInfo(cellInfos, nrStateResolver);
        // These are static fields, so the values are shared across the process and each new
        // snapshot overwrites those of the previous one.
        SignalSnapshot.rssi = signal.rssi;
        SignalSnapshot.rsrp = signal.rsrp;
        SignalSnapshot.rsrq = signal.rsrq;
        SignalSnapshot.snr = signal.rssnr;
        SignalSnapshot.timestampMs = now;
        SignalSnapshot.networkType = serving.technology;
        SignalSnapshot.dataState = serving.servicePermission;

        // Wi-Fi access point.
        if (a1_2.isWifi(state)) {
            try {
                WifiStateManager wifi = WifiStateManager.getInstance(context.getApplicationContext());
                WifiInfo wifiInfo = wifi.getConnectionInfo();
                if (wifiInfo != null) {
                    snapshot.carrier = ConnectionInformation2.getBssid(context, wifiInfo);
                    List<ScanResult> scanResults = wifi.getScanResults();
                    if (scanResults != null) {
                        for (ScanResult result : scanResults) {
                            // The scan list is matched to the connected access point by BSSID,
                            // ignoring case. The first match supplies the information elements and
                            // ends the loop.
                            if (result.BSSID != null && result.BSSID.equalsIgnoreCase(wifiInfo.getBSSID())) {
                                snapshot.sampleList = ConnectionInformation2.getInformationElements(result);
                                break;
                            }
                        }
                    }
                }
            } catch (Exception e) {
                // Failing to read Wi-Fi is logged as a warning only; the rest of the snapshot is
                // still collected.
                LogRegistry.dispatch(LogLevel.WARNING.level, TAG, "Wi-Fi details not read", e);
            }
        }

        // Network.
        snapshot.roamingState = ConnectionInformation2.getDataRoamingState(context);
        // The order of this array sets the layout of the stored connectionStates text, so
        // reordering it changes what existing rows mean.
        snapshot.locale = a1_2.formatIntArray(new int[]{ConnectionInformation2.getTetheringState(context),
                ConnectionInformation2.getVpnState(context), ConnectionInformation2.getCallState(context),
                ConnectionInformation2.getMeteredState(context, state)});
        // Must hold at least two entries: index 0 downstream, index 1 upstream. A shorter array
        // throws here, and run stores nothing.
        int[] bandwidths = ConnectionInformation2.getLinkBandwidths(context, state);
        snapshot.rxTime = bandwidths[0];
        snapshot.txTime = bandwidths[1];
        snapshot.provider = ConnectionInformation2.getDnsServers(context, state);

        // SIM.
        snapshot.setAgentTag(ConnectionInformation2.getGroupIdLevel1(telephonyManager, a1_2.hasPhoneStatePermission(context)));
        QualityMetrics quality = new QualityMetrics();
        // Index 0 is the MCC text and index 1 the MNC text. parseCode turns "001" into 1, and a
        // text that is not a number into -32768.
        String[] simMccMnc = ConnectionInformation2.getSimMccMnc(context, telephonyManager);
        quality.countryCode = parseCode(simMccMnc[0]);
        quality.networkCode = parseCode(simMccMnc[1]);
        quality.simName = ConnectionInformation2.getSimOperatorName(telephonyManager);
        quality.carrierName = ConnectionInformation2.getSimSpecificCarrierName(telephonyManager);
        quality.errorCode = ConnectionInformation2.getSimCarrierId(telephonyManager, false, Build.VERSION_CODES.P);
        // Taken from the same measurement as the signal columns, so both sets of values come from
        // one reading.
        quality.signalLevel = signal.level;
        quality.rssi = signal.rssi;
        quality.rsrp = signal.rsrp;
        quality.rsrq = signal.rsrq;
        quality.cqi = signal.cqi;
        quality.ber = signal.bitErrorRate;
        snapshot.qualityMetrics = quality;

        // Device.
        DeviceSnapshot device = new DeviceSnapshot();
        device.rootState = DeviceInfo.checkRootStatus(context);
        device.standbyBucket = DeviceInfo.getAppStandbyBucket(context);
        device.localeCode = DeviceInfo.getLanguageCode();
        device.countryCode = DeviceInfo.getCountryCode();
        device.performanceState = serving.radioTechnology;
        try {
            // The creation date is stored in default preferences as decimal text. If it is missing
            // or not a number, the exception is swallowed.
            device.creationDate = Long.parseLong(PrefsStore.getDefaultString(context, "DeviceCreationDate"));
        } catch (Exception ignored) {
            // no stored creation date: the marker stays
        }
        snapshot.serviceInfo = device;
        snapshot.networkStatus = device.standbyBucket;
        // Each value falls back to -32768 when its key is missing from the bundle, the same marker
        // parseCode returns.
        Bundle battery = DeviceMetrics.getBatteryInfo(context);
        snapshot.meanValue = battery.getDouble("BATTERY_LEVEL", -32768);
        snapshot.sampleCount = battery.getInt("BATTERY_TEMPERATURE", -32768);
        snapshot.pingTime = battery.getInt("BATTERY_STATE", -32768);
        Bundle memory = DeviceMetrics.getMemoryMetrics(context);
        snapshot.sentBytes = memory.getLong("MEMORY_USED", -32768);
        snapshot.dataTime = memory.getLong("MEMORY_FREE", -32768);
        snapshot.maxTime = memory.getLong("MEMORY_TOTAL", -32768);
        // Needs two entries, total then available. A shorter array throws and run stores nothing.
        long[] storage = DeviceMetrics.getStorageMetrics(context);
        snapshot.startTime = storage[0];
        snapshot.minTime = storage[1];
        snapshot.sampleRate = DeviceMetrics.getCpuUsage();
        // The order sets the layout of the stored powerStates text, just as the connection states
        // above are laid out by theirs.
        snapshot.operatorName = a1_2.formatIntArray(new int[]{DeviceMetrics.getDozeState(context),
                DeviceMetrics.getNetworkRestrictions(context), DeviceMetrics.getUserInteraction(context),
                DeviceMetrics.getBatteryOptimizationState(context)});
        // Whether the serving cell read at the start still holds now that the snapshot is taken
        // (CellConnectionInfo keeps pci, psc, cpid, bsic, arfcn and bandwidth under its own names).
        snapshot.isActive = ConnectionInformation2.isConnectionUnchanged(context, state, String.valueOf(serving.cellId),
                String.valueOf(serving.lac), String.valueOf(serving.technology), String.valueOf(serving.signalStrength),
                String.valueOf(serving.ecio), String.valueOf(serving.rscp), String.valueOf(serving.voiceState),
                String.valueOf(serving.dataState), String.valueOf(serving.rssi), "-16384", String.valueOf(serving.status));
        // The NR cell has already been handed back through nrCell[0]; only the snapshot itself is
        // returned.
        return snapshot;
    }

    /**
     * Writes the snapshot as one row and its cells as rows pointing at it; returns the row id.
     */
    public static long store(SQLiteDatabase db, NetworkSnapshot snapshot, NrCellInfo nrCell) {
        // The snapshot must have cellularInfo, qualityMetrics and serviceInfo set, as take does.
        // If one is null, the method throws before the transaction starts and nothing is written.
        ContentValues row = new ContentValues();
        row.put("timestamp", snapshot.lastTime);
        row.put("deviceId", snapshot.imei);
        row.put("location", snapshot.region);
        row.put("cellCount", snapshot.cellCount);
        CellConnectionInfo serving = snapshot.cellularInfo;
        // Enums are stored by their numeric id or code, not their name, so the numbers must not
        // change for rows already saved.
        row.put("connectionType", serving.connectionType.getId());
        row.put("servingCellId", serving.cellId);
        row.put("servingLacTac", serving.lac);
        row.put("servingMcc", serving.mcc);
        row.put("servingMnc", serving.mnc);
        row.put("networkType", serving.technology);
        row.put("operatorName", serving.networkOperatorName);
        // Fills the measurement columns from the record's public fields, by name.
        putFields(row, snapshot.cellInfo);
        // Stores the text of a new SignalSnapshot instance; the static values set in take are not
        // passed to it here.
        row.put("signalSummary", new SignalSnapshot().toString());
        // Without an NSA connection these columns hold the NrCellInfo markers: -16384 for numbers,
        // the text "-16384" for MCC and MNC, and "[]" for bands.
        row.put("nrNci", nrCell.nci);
        row.put("nrTac", nrCell.tac);
        row.put("nrPci", nrCell.pci);
        row.put("nrArfcn", nrCell.nrarfcn);
        row.put("nrBands", nrCell.bands);
        row.put("nrMcc", nrCell.mcc);
        row.put("nrMnc", nrCell.mnc);
        row.put("nrConnectionStatus", nrCell.connectionStatus.getCode());
        row.put("bssid", snapshot.carrier);
        row.put("informationElements", snapshot.sampleList);
        row.put("dataRoaming", snapshot.roamingState);
        row.put("connectionStates", snapshot.locale);
        row.put("linkDownKbps", snapshot.rxTime);
        row.put("linkUpKbps", snapshot.txTime);
        row.put("dnsServers", snapshot.provider);
        row.put("simGroupId", snapshot.agentTag);
        QualityMetrics quality = snapshot.qualityMetrics;
        row.put("simMcc", quality.countryCode);
        row.put("simMnc", quality.networkCode);
        row.put("simOperatorName", quality.simName);
        row.put("simCarrierName", quality.carrierName);
        row.put("simCarrierId", quality.errorCode);
        DeviceSnapshot device = snapshot.serviceInfo;
        row.put("rootState", device.rootState);
        row.put("standbyBucket", device.standbyBucket);
        row.put("languageCode", device.localeCode);
        row.put("countryCode", device.countryCode);
        row.put("deviceIdCreated", device.creationDate);
        row.put("batteryLevel", snapshot.meanValue);
        row.put("batteryTemperature", snapshot.sampleCount);
        row.put("batteryState", snapshot.pingTime);
        row.put("cpuUsage", snapshot.sampleRate);
        row.put("memoryUsed", snapshot.sentBytes);
        row.put("memoryFree", snapshot.dataTime);
        row.put("memoryTotal", snapshot.maxTime);
        row.put("storageTotal", snapshot.startTime);
        row.put("storageAvailable", snapshot.minTime);
        row.put("powerStates", snapshot.operatorName);
        // SQLite has no boolean type, so the flag is stored as 1 or 0.
        row.put("connectionUnchanged", snapshot.isActive ? 1 : 0);
        // The snapshot row and its cell rows are committed together. If any insert throws,
        // setTransactionSuccessful is skipped and endTransaction rolls everything back.
        db.beginTransaction();
        try {
            // The AUTOINCREMENT key of the new row. It is copied into each cell row as snapshotId
            // and returned to run.
            long id = db.insertOrThrow(SNAPSHOT_TABLE, null, row);
            // When samples is null, the snapshot is stored with no cell rows.
            if (snapshot.samples != null) {
                for (CellRecord cell : snapshot.samples) {
                    ContentValues cellRow = new ContentValues();
                    cellRow.put("snapshotId", id);
                    putFields(cellRow, cell);
                    db.insertOrThrow(CELL_TABLE, null, cellRow);
                }
            }
            db.setTransactionSuccessful();
            return id;
        } finally {
            // Runs on both success and failure, so the database is never left inside an open
            // transaction.
            db.endTransaction();
        }
    }

    /**
     * Puts every public instance field of a plain record under its own name; a generation is
     * stored as its code.
     */
    static void putFields(ContentValues values, Object record) {
        // getFields returns public fields, including inherited ones. Static fields are skipped so
        // that shared constants never become columns.
        for (Field field : record.getClass().getFields()) {
            if (Modifier.isStatic(field.getModifiers())) {
                continue;
            }
            try {
                Object value = field.get(record);
                // A RadioTechnology is stored by its code, for example so the cell table's
                // generation column holds a number.
                if (value instanceof RadioTechnology) {
                    values.put(field.getName(), ((RadioTechnology) value).getCode());
                } else if (value instanceof Number) {
                    // Any Number (int, long, float or double) is written through longValue into a
                    // long column value.
                    values.put(field.getName(), ((Number) value).longValue());
                } else {
                    // Any other value, such as a String, Boolean or enum, is stored as its
                    // toString text; null becomes SQL NULL.
                    values.put(field.getName(), value == null ? null : value.toString());
                }
            } catch (IllegalAccessException e) {
                // Only a field that cannot be read is skipped and logged; the rest of the row is
                // still filled.
                LogRegistry.dispatch(LogLevel.WARNING.level, TAG, "Field not stored: " + field.getName(), e);
            }
        }
    }

    /**
     * An MCC/MNC text as a number; -32768 when it is not one.
     */
    static int parseCode(String code) {
        // "001" becomes 1. Null or a text such as "0A1" throws inside the parse and gives -32768.
        try {
            return Integer.parseInt(code);
        } catch (Exception e) {
            return -32768;
        }
    }
}
