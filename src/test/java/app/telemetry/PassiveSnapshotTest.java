/*
 * Tests the passive network snapshot: the rows an OnPassiveTimer run writes to passive_snapshots
 * and passive_cells, and how PassiveSnapshot.take and ConnectionInformation2.getCellRecords treat
 * permissions, out-of-range readings, the ten-cell cap and CDMA cells. setUp clears the cached
 * singletons and sets up the Robolectric telephony shadow as an LTE network with SIM and network
 * operator "310260". It also turns Wi-Fi off, makes mobile data the active connection and sends a
 * sticky battery broadcast at 45 of 100, discharging. Each test then supplies its cells through
 * setCells and grants or denies the phone-state and location permissions.
 */
package app.telemetry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.telephony.CellIdentityCdma;
import android.telephony.CellInfo;
import android.telephony.CellInfoCdma;
import android.telephony.CellInfoLte;
import android.telephony.TelephonyManager;

import com.tutelatechnologies.sdk.framework.EventType;
import com.tutelatechnologies.sdk.framework.f_2;
import com.tutelatechnologies.sdk.framework.NetworkType;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.CellIdentityLteBuilder;
import org.robolectric.shadows.CellInfoLteBuilder;
import org.robolectric.shadows.CellSignalStrengthLteBuilder;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowTelephonyManager;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PassiveSnapshotTest {
    private Application app;
    private TelephonyManager telephonyManager;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Singletons keep the previous test's application; start each test with fresh ones.
        SdkState.context = app;
        SdkState.database = null;
        SdkState.registeredPlmn = null;
        SdkState.helper = null;
        DatabaseHelper.instance = null;
        SignalMonitor.instance = null;
        WifiStateManager.instance = null;
        DscConfiguration.instance = null;
        PrefsStore.sdkManager = null;
        telephonyManager = app.getSystemService(TelephonyManager.class);
        ShadowTelephonyManager shadowTm = shadowOf(telephonyManager);
        shadowTm.setSimState(TelephonyManager.SIM_STATE_READY);
        shadowTm.setSimOperator("310260");
        shadowTm.setNetworkOperator("310260");
        shadowTm.setNetworkType(TelephonyManager.NETWORK_TYPE_LTE);
        shadowTm.setDataNetworkType(TelephonyManager.NETWORK_TYPE_LTE);
        app.getSystemService(WifiManager.class).setWifiEnabled(false);
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_LTE,
                true, NetworkInfo.State.CONNECTED));
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 45)
                .putExtra(BatteryManager.EXTRA_SCALE, 100)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_DISCHARGING));
    }

    /**
     * Builds an LTE cell with MCC 310 and MNC 260 and fixed PCI, EARFCN, RSSI -70, RSSNR 12 and
     * timing advance 3. Only the registered flag, cell id, TAC, RSRP, RSRQ and CQI vary between
     * calls.
     */
    private static CellInfoLte lteCell(boolean registered, int ci, int tac, int rsrp, int rsrq, int cqi) {
        return CellInfoLteBuilder.newBuilder().setRegistered(registered)
                .setCellIdentity(CellIdentityLteBuilder.newBuilder().setMcc("310").setMnc("260").setCi(ci).setTac(tac)
                        .setPci(101).setEarfcn(5230).build())
                .setCellSignalStrength(CellSignalStrengthLteBuilder.newBuilder().setRssi(-70).setRsrp(rsrp).setRsrq(rsrq)
                        .setRssnr(12).setCqi(cqi).setTimingAdvance(3).build())
                .build();
    }

    /**
     * Sets both the list returned by getAllCellInfo and the list given to cell-info callbacks, so
     * whichever path the snapshot code takes sees the same cells.
     */
    private void setCells(List<CellInfo> cells) {
        shadowOf(telephonyManager).setAllCellInfo(cells);
        shadowOf(telephonyManager).setCallbackCellInfos(cells);
    }

    private void grantPhoneState() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    /** The passive trigger stores one snapshot row with the serving cell's signal, the cells and the battery. */
    @Test
    public void passiveTriggerStoresSnapshot() {
        grantPhoneState();
        // One registered cell and one neighbour; the snapshot row takes its serving values from
        // the registered cell.
        setCells(Arrays.asList(lteCell(true, 1234567, 4321, -95, -10, 9), lteCell(false, 7654321, 4321, -110, -14, 5)));

        f_2.runTest(false, false, 0, EventType.OnPassiveTimer);

        SQLiteDatabase db = SdkState.getDatabase();
        try (Cursor row = db.rawQuery("SELECT * FROM passive_snapshots", null)) {
            assertEquals(1, row.getCount());
            row.moveToFirst();
            assertEquals(1234567L, row.getLong(row.getColumnIndexOrThrow("servingCellId")));
            assertEquals(-95, row.getInt(row.getColumnIndexOrThrow("rsrp")));
            assertEquals(-10, row.getInt(row.getColumnIndexOrThrow("rsrq")));
            assertEquals(9, row.getInt(row.getColumnIndexOrThrow("cqi")));
            assertEquals(2, row.getInt(row.getColumnIndexOrThrow("cellCount")));
            // A level of 45 on a scale of 100 is stored as 0.45.
            assertEquals(0.45, row.getDouble(row.getColumnIndexOrThrow("batteryLevel")), 0.001);
            // The registered PLMN is kept as MCC and MNC joined by "|".
            assertEquals("310|260", SdkState.registeredPlmn);
        }
        // Sorting by registered, descending, puts the serving cell (registered 1) first and the
        // neighbour second.
        try (Cursor cells = db.rawQuery("SELECT registered, cellId, rsrp FROM passive_cells ORDER BY registered DESC", null)) {
            assertEquals(2, cells.getCount());
            cells.moveToFirst();
            assertEquals(1234567L, cells.getLong(1));
            cells.moveToNext();
            assertEquals(0, cells.getInt(0));
            assertEquals(-110, cells.getInt(2));
        }
    }

    /** Without the phone-state permission the cell list is not read: its count is the -16384 marker. */
    @Test
    public void noPhoneStatePermissionGivesNotPerformed() {
        shadowOf(app).denyPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        setCells(Arrays.asList(lteCell(true, 1234567, 4321, -95, -10, 9)));

        NetworkSnapshot snapshot = PassiveSnapshot.take(app, new NrCellInfo[1]);

        assertEquals(-16384, snapshot.cellCount);
        // With the permissions denied, no cell records are built either.
        assertNull(snapshot.samples);
    }

    /** Readings out of range are stored as -32768, in the signal measurement and in the cell list. */
    @Test
    public void invalidReadingsGiveInvalidMarker() {
        grantPhoneState();
        // RSRP -150, RSRQ -30 and CQI 20 all come back as the invalid marker, while RSSI -70 is
        // kept in the cell record.
        setCells(Arrays.asList(lteCell(true, 1234567, 4321, -150, -30, 20)));

        NetworkSnapshot snapshot = PassiveSnapshot.take(app, new NrCellInfo[1]);

        assertEquals(-32768, snapshot.cellInfo.rsrp);
        assertEquals(-32768, snapshot.cellInfo.rsrq);
        assertEquals(-32768, snapshot.cellInfo.cqi);
        CellRecord cell = snapshot.samples.get(0);
        assertEquals(-32768, cell.rsrp);
        assertEquals(-32768, cell.rsrq);
        assertEquals(-32768, cell.cqi);
        assertEquals(-70, cell.rssi);
    }

    /** At most ten cells are kept, the first ten of the list. */
    @Test
    public void neighbourCellsCappedAtTen() {
        List<CellInfo> cells = new ArrayList<>();
        for (int i = 1; i <= 12; i++) {
            cells.add(lteCell(i == 1, 1000 + i, 4321, -100, -12, 7));
        }

        // Twelve cells with ids 1001 to 1012 are passed in. Ten records come back, the last with
        // id 1010, so the two cells at the end of the list are dropped.
        List<CellRecord> records = ConnectionInformation2.getCellRecords(app, 0L, 4, NetworkType.LTE, telephonyManager, cells);

        assertEquals(10, records.size());
        assertEquals(1010L, records.get(9).cellId);
    }

    /**
     * The CDMA identity and info constructors are not public, so reflection builds the cell. The
     * identity gets network id, system id and base station id, then two Integer.MAX_VALUE ints and
     * two null strings, and the cell is marked registered.
     */
    private static CellInfo cdmaCell(int baseStationId, int networkId, int systemId) throws Exception {
        Constructor<CellIdentityCdma> identity = CellIdentityCdma.class.getDeclaredConstructor(int.class, int.class,
                int.class, int.class, int.class, String.class, String.class);
        identity.setAccessible(true);
        Constructor<CellInfoCdma> info = CellInfoCdma.class.getDeclaredConstructor();
        info.setAccessible(true);
        CellInfoCdma cell = info.newInstance();
        CellInfoCdma.class.getMethod("setCellIdentity", CellIdentityCdma.class).invoke(cell,
                identity.newInstance(networkId, systemId, baseStationId, Integer.MAX_VALUE, Integer.MAX_VALUE, null, null));
        CellInfo.class.getMethod("setRegistered", boolean.class).invoke(cell, true);
        return cell;
    }

    /** CDMA cells carry no MCC: they are kept on a CDMA network only, and never with all ids 0. */
    @Test
    public void cdmaCellsKeptOnlyOnCdmaNetworks() throws Exception {
        // The filtering below is checked with reportAllCells turned off.
        SdkState.getHelper().reportAllCells = false;
        // The second cell has every id at 0.
        List<CellInfo> cells = Arrays.asList(cdmaCell(5, 3, 7), cdmaCell(0, 0, 0));

        List<CellRecord> onCdma = ConnectionInformation2.getCellRecords(app, 0L, 6, NetworkType.EVDOA, telephonyManager, cells);
        List<CellRecord> onLte = ConnectionInformation2.getCellRecords(app, 0L, 4, NetworkType.LTE, telephonyManager, cells);

        // On the EVDOA network only the cell with non-zero ids is kept: its cellId is the base
        // station id 5 and its mnc is the system id as the text "7". On LTE both cells are
        // dropped.
        assertEquals(1, onCdma.size());
        assertEquals(5L, onCdma.get(0).cellId);
        assertEquals("7", onCdma.get(0).mnc);
        assertTrue(onLte.isEmpty());
    }
}
