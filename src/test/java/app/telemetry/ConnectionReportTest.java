/*
 * Robolectric tests of connection reporting: wifi and LTE changes seen by ConnectivityReceiver and
 * SignalMonitor become "tusdk_7" local broadcasts, caught by collector, plus ConnDetailsReporter
 * tasks found in ExportState.pendingListeners under "_CR_WIFI" or "_CR_MOBILE". setUp grants the
 * permissions, clears static singletons and the last connection fields, sets ExportState.canExport
 * false, and fakes a ready LTE SIM of operator 310260. The helpers fake an active network, a wifi
 * connect and a registered LTE cell. Further tests check repeat dropping, report intervals, the
 * -32768 and -16384 markers, multi-SIM cell choice and a radio state event.
 */
package app.telemetry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.telephony.CellInfo;
import android.telephony.TelephonyDisplayInfo;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;

import com.tutelatechnologies.sdk.framework.EventRecorder;
import com.tutelatechnologies.sdk.framework.OverrideNetworkType;
import com.tutelatechnologies.sdk.framework.NrState;
import com.tutelatechnologies.sdk.framework.a1_2;
import com.tutelatechnologies.sdk.framework.NetworkType;
import com.tutelatechnologies.sdk.framework.CellConnectionStatus;
import com.tutelatechnologies.sdk.framework.ConnectionType;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.CellIdentityLteBuilder;
import org.robolectric.shadows.CellInfoLteBuilder;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.shadows.ShadowWifiInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ConnectionReportTest {
    /**
     * One BSSID is reused so that repeated connects describe the same network; the repeat test
     * changes only its last octet to make a new one.
     */
    private static final String BSSID = "aa:bb:cc:dd:ee:01";
    private Application app;
    private TelephonyManager telephonyManager;
    /**
     * Filled by collector on the main looper, so the list is read only through received(), which
     * idles that looper first.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    private final BroadcastReceiver collector = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Location, phone state, wifi state and network state are granted so the cell and wifi
        // reads succeed; the last test revokes fine location to check that the listening flag
        // follows.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_WIFI_STATE,
                Manifest.permission.ACCESS_NETWORK_STATE);
        SdkState.context = app;
        // process-wide state that survives between tests
        SignalMonitor.instance = null;
        PrefsStore.sdkManager = null;
        WifiStateManager.instance = null;
        // Resetting the last connection type and carrier means a test's first connection is not
        // compared with one left behind by an earlier test.
        ConnectivityReceiver.lastConnectionType = ConnectionType.UNKNOWN;
        ConnectivityReceiver.lastCarrier = "-16384";
        ConnectivityReceiver.resetSignalValues();
        ConnectivityReceiver.resetTimers();
        ExportState.pendingListeners.clear();
        ExportState.canExport.set(false);
        EventRecorder.pending.clear();
        // Wifi details and both kinds of report are switched on, since the record and report
        // assertions below depend on them.
        a1_2.collectWifiDetails = true;
        SdkState.getHelper().reportWifiConnections = true;
        SdkState.getHelper().reportMobileConnections = true;
        telephonyManager = app.getSystemService(TelephonyManager.class);
        ShadowTelephonyManager shadowTm = shadowOf(telephonyManager);
        shadowTm.setSimState(TelephonyManager.SIM_STATE_READY);
        // MCC 310 and MNC 260 match the cells built in setLteCell, and both the network and the
        // data network type are LTE.
        shadowTm.setNetworkOperator("310260");
        shadowTm.setNetworkType(TelephonyManager.NETWORK_TYPE_LTE);
        shadowTm.setDataNetworkType(TelephonyManager.NETWORK_TYPE_LTE);
        // "tusdk_7" is the action of the connection records that the tests count and read.
        LocalBroadcaster.getInstance(app).registerReceiver(collector, new IntentFilter("tusdk_7"));
    }

    @After
    public void tearDown() {
        LocalBroadcaster.getInstance(app).unregisterReceiver(collector);
        // The receiver is unregistered and SignalMonitor stops listening, so no callbacks from
        // this test reach the next one.
        ConnectivityReceiver.unregister(app);
        ConnectivityReceiver.lastConnectionType = ConnectionType.UNKNOWN;
        if (SignalMonitor.instance != null) {
            SignalMonitor.instance.stopListening();
            SignalMonitor.instance = null;
        }
        PrefsStore.sdkManager = null;
        WifiStateManager.instance = null;
        ExportState.pendingListeners.clear();
        // canExport is set back to true for code outside these tests.
        ExportState.canExport.set(true);
    }

    private void activeNetwork(int type, int subtype) {
        // Makes the given type and subtype the connected active network that the connection code
        // reads.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, type, subtype, true, NetworkInfo.State.CONNECTED));
    }

    /**
     * Sets a WifiManager connection of the given ssid and bssid at 5180 MHz, makes wifi active,
     * and then sends CONNECTING and CONNECTED STATE_CHANGE broadcasts, idling after each so the
     * receiver handles them in order.
     */
    private void connectWifi(String ssid, String bssid) {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        shadowOf(info).setBSSID(bssid);
        shadowOf(info).setFrequency(5180);
        shadowOf(app.getSystemService(WifiManager.class)).setConnectionInfo(info);
        activeNetwork(ConnectivityManager.TYPE_WIFI, 0);
        for (NetworkInfo.State state : new NetworkInfo.State[]{NetworkInfo.State.CONNECTING, NetworkInfo.State.CONNECTED}) {
            NetworkInfo networkInfo = ShadowNetworkInfo.newInstance(null, ConnectivityManager.TYPE_WIFI, 0, true, state);
            app.sendBroadcast(new Intent("android.net.wifi.STATE_CHANGE").putExtra("networkInfo", networkInfo));
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Builds one registered LTE cell of MCC 310 and MNC 260 and gives it both to getAllCellInfo
     * and to the cell info callbacks, so both read paths see the same cell.
     */
    private void setLteCell(int ci, int tac, int pci, int earfcn) {
        List<CellInfo> cells = Collections.singletonList(CellInfoLteBuilder.newBuilder().setRegistered(true)
                .setCellIdentity(CellIdentityLteBuilder.newBuilder().setMcc("310").setMnc("260").setCi(ci).setTac(tac)
                        .setPci(pci).setEarfcn(earfcn).build())
                .build());
        shadowOf(telephonyManager).setAllCellInfo(cells);
        shadowOf(telephonyManager).setCallbackCellInfos(cells);
    }

    private List<Intent> received() {
        shadowOf(Looper.getMainLooper()).idle();
        return broadcasts;
    }

    /**
     * Returns the task of the first pending listener with the tag, or null when none has it; the
     * interval test uses the null case.
     */
    private ConnDetailsReporter queued(String tag) {
        for (ExportListener listener : ExportState.pendingListeners) {
            if (tag.equals(listener.tag)) {
                return (ConnDetailsReporter) listener.task;
            }
        }
        return null;
    }

    @Test
    public void wifiConnectionIsBroadcastAndItsQueuedReportStoresARow() {
        ConnectivityReceiver.register(app);
        connectWifi("HomeNet", BSSID);

        // A single connect gives one record, carrying the connection type id in "tusdk_8", the
        // ssid in "tusdk_28" and the bssid in "tusdk_20".
        assertEquals(1, received().size());
        Intent record = received().get(0);
        assertEquals(ConnectionType.WIFI.getId(), record.getIntExtra("tusdk_8", -1));
        assertEquals("HomeNet", record.getStringExtra("tusdk_28"));
        assertEquals(BSSID, record.getStringExtra("tusdk_20"));
        ConnDetailsReporter reporter = queued("_CR_WIFI");
        assertEquals(BSSID, reporter.bssid);

        // Running the queued task by hand stores its row; the row has isWifi 1 and the stored last
        // wifi report time equals the reporter's timestamp.
        reporter.run();
        try (Cursor cursor = SdkState.getDatabase().rawQuery("SELECT ssid, bssid, isWifi FROM " + ConnDetailsReporter.TABLE, null)) {
            assertTrue(cursor.moveToFirst());
            assertEquals("HomeNet", cursor.getString(0));
            assertEquals(BSSID, cursor.getString(1));
            assertEquals(1, cursor.getInt(2));
        }
        assertEquals(reporter.timestamp, ConnDetailsReporter.getLastReportTime(app, true));
    }

    @Test
    public void lteCellChangeGivesTheCellIdentityInTheRecord() {
        activeNetwork(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_LTE);
        setLteCell(1234567, 4321, 101, 5230);
        SignalMonitor.getInstance().startListening();
        ShadowTelephonyManager shadowTm = shadowOf(telephonyManager);
        // the first callback after registering is skipped
        shadowTm.setCellLocation(new GsmCellLocation());
        shadowTm.setCellLocation(new GsmCellLocation());

        // Only the second cell location callback gives a record, with MCC "310" in "tusdk_25", MNC
        // "260" in "tusdk_24", TAC 4321, cell id 1234567 as a long, PCI 101 and EARFCN 5230.
        assertEquals(1, received().size());
        Intent record = received().get(0);
        assertEquals(ConnectionType.MOBILE.getId(), record.getIntExtra("tusdk_8", -1));
        assertEquals("310", record.getStringExtra("tusdk_25"));
        assertEquals("260", record.getStringExtra("tusdk_24"));
        assertEquals(4321, record.getIntExtra("tusdk_22", -1));
        assertEquals(1234567L, record.getLongExtra("tusdk_23", -1));
        assertEquals(101, record.getIntExtra("tusdk_27", -1));
        assertEquals(5230, record.getIntExtra("tusdk_26", -1));
        assertEquals(1234567L, queued("_CR_MOBILE").cellId);
    }

    @Test
    public void displayInfoChangeToNrNsaRecordsARadioEvent() {
        activeNetwork(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_LTE);
        setLteCell(1234567, 4321, 101, 5230);
        // A mobile connection is recorded at 1000 before listening starts, so the display info
        // change below happens on a known LTE connection.
        ConnectivityReceiver.updateConnection(app, ConnectivityReceiver.createConnectionInfo(app, 1000L, ConnectionType.MOBILE));
        SignalMonitor.getInstance().startListening();
        shadowOf(telephonyManager).setTelephonyDisplayInfo(ShadowTelephonyManager.createTelephonyDisplayInfo(
                TelephonyManager.NETWORK_TYPE_LTE, TelephonyDisplayInfo.OVERRIDE_NETWORK_TYPE_NR_NSA));
        // Pending events are written so that the query below sees the radio event.
        EventRecorder.flushAll();

        try (Cursor cursor = SdkState.getDatabase().rawQuery("SELECT flag, detail FROM events WHERE type = ?",
                new String[]{"OnRadioStateChange"})) {
            // Exactly one OnRadioStateChange row is expected, with flag 1 and JSON detail holding
            // nrState CONNECTED, overrideNetworkType NR_NSA and networkType LTE.
            assertEquals(1, cursor.getCount());
            cursor.moveToFirst();
            assertEquals(1, cursor.getInt(0));
            String detail = cursor.getString(1);
            assertTrue(detail, detail.contains("\"nrState\":" + NrState.CONNECTED.getCode()));
            assertTrue(detail, detail.contains("\"overrideNetworkType\":" + OverrideNetworkType.NR_NSA.getCode()));
            assertTrue(detail, detail.contains("\"networkType\":" + TelephonyManager.NETWORK_TYPE_LTE));
        }
    }

    @Test
    public void repeatsAreDroppedAndAChangeIsRecorded() {
        ConnectivityReceiver.register(app);
        connectWifi("HomeNet", BSSID);
        // The same ssid and bssid again gives no new record, so the count stays 1; the changed
        // bssid then makes it 2.
        connectWifi("HomeNet", BSSID);
        assertEquals(1, received().size());
        connectWifi("HomeNet", "aa:bb:cc:dd:ee:02");
        assertEquals(2, received().size());

        activeNetwork(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_LTE);
        setLteCell(1234567, 4321, 101, 5230);
        TestResult first = ConnectivityReceiver.createConnectionInfo(app, 1000L, ConnectionType.MOBILE);
        ConnectivityReceiver.updateConnection(app, first);
        // Wifi to mobile at 1000 gives record 3; the same cell at 2000 is a repeat, so a later
        // timestamp alone is no change; PCI 101 to 102 at 3000 gives record 4.
        ConnectivityReceiver.updateConnection(app, ConnectivityReceiver.createConnectionInfo(app, 2000L, ConnectionType.MOBILE));
        assertEquals(3, received().size());
        setLteCell(1234567, 4321, 102, 5230);
        ConnectivityReceiver.updateConnection(app, ConnectivityReceiver.createConnectionInfo(app, 3000L, ConnectionType.MOBILE));
        assertEquals(4, received().size());
    }

    @Test
    public void aReportIsQueuedOnlyAfterItsInterval() {
        SdkState.getHelper().wifiReportIntervalForeground = 600000L;
        SdkState.getHelper().wifiReportIntervalBackground = 600000L;
        SdkState.getHelper().mobileReportIntervalForeground = 600000L;
        SdkState.getHelper().mobileReportIntervalBackground = 600000L;
        TestResult wifi = new TestResult(new ConnectionInformation(1000L, ConnectionType.WIFI, true));
        // due when the last report time plus the interval lies before the connection time
        assertNull(ConnectionInformation2.createConnectionReport(app, wifi, true, false, 600000L));
        ConnectionInformation2.createConnectionReport(app, wifi, true, false, 700000L).run();
        // Clears the queue so the lookups below see only reports made from here on.
        ExportState.pendingListeners.clear();

        // 700000 + 600000 = 1300000 does not lie before 1300000, so no report is queued; at
        // 1300001 one is, with that timestamp.
        assertNull(ConnectionInformation2.createConnectionReport(app, wifi, true, false, 1300000L));
        assertNull(queued("_CR_WIFI"));
        ConnectionInformation2.createConnectionReport(app, wifi, true, false, 1300001L);
        assertEquals(1300001L, queued("_CR_WIFI").timestamp);
        // the mobile report keeps its own last report time
        ConnectionInformation2.createConnectionReport(app, wifi, false, false, 700000L);
        assertEquals(700000L, queued("_CR_MOBILE").timestamp);
    }

    @Test
    public void unreadableValuesAreMarkedInvalidAndUncollectedOnesNotApplicable() {
        activeNetwork(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_LTE);
        // Integer.MAX_VALUE is given for the cell id and the TAC; the record built from this cell
        // is expected to hold -32768 for bytesSent and signalLevel and -16384 for networkName.
        setLteCell(Integer.MAX_VALUE, Integer.MAX_VALUE, 101, 5230);
        TestResult cell = ConnectivityReceiver.createConnectionInfo(app, 1000L, ConnectionType.MOBILE);
        assertEquals(-32768L, cell.bytesSent);
        assertEquals(-32768, cell.signalLevel);
        assertEquals("-16384", cell.networkName);

        ConnectivityReceiver.register(app);
        // "<unknown ssid>" and the all-zero BSSID come out as "-32768" in the record; with wifi
        // detail collection off, the carrier becomes "-16384".
        connectWifi("<unknown ssid>", "02:00:00:00:00:00");
        assertEquals("-32768", received().get(0).getStringExtra("tusdk_28"));
        assertEquals("-32768", received().get(0).getStringExtra("tusdk_20"));
        a1_2.collectWifiDetails = false;
        assertEquals("-16384", ConnectivityReceiver.createConnectionInfo(app, 2000L, ConnectionType.WIFI).carrier);
    }

    @Test
    public void multiSimPicksTheCellOfTheSimOperatorWithItsStatus() {
        List<CellInfo> cells = new ArrayList<>();
        // Both cells are registered and primary serving and differ only by operator, so the SIM
        // operator 311480 is all that picks cell 222 over cell 111.
        cells.add(CellInfoLteBuilder.newBuilder().setRegistered(true).setCellConnectionStatus(CellInfo.CONNECTION_PRIMARY_SERVING)
                .setCellIdentity(CellIdentityLteBuilder.newBuilder().setMcc("310").setMnc("260").setCi(111).setTac(11).build()).build());
        cells.add(CellInfoLteBuilder.newBuilder().setRegistered(true).setCellConnectionStatus(CellInfo.CONNECTION_PRIMARY_SERVING)
                .setCellIdentity(CellIdentityLteBuilder.newBuilder().setMcc("311").setMnc("480").setCi(222).setTac(22).build()).build());
        // slot 1 of three SIMs: the cell whose network is the SIM operator's is taken
        CellSettings settings = ConnectionInformation2.getCellSettings(cells, telephonyManager, null, true, "311", "480",
                NetworkType.LTE, 1, 3);
        assertEquals(222L, settings.cellId);
        assertEquals(CellConnectionStatus.PRIMARY_SERVING.getCode(), settings.connectionStatus);
    }

    @Test
    public void cellLocationListeningFollowsThePermission() {
        SignalMonitor monitor = SignalMonitor.getInstance();
        monitor.startListening();
        assertTrue(a1_2.cellLocationListening);
        // refresh reads the permission again each time, so the listening flag goes false when fine
        // location is denied and true again once it is granted.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        monitor.refresh();
        assertEquals(false, a1_2.cellLocationListening);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        monitor.refresh();
        assertTrue(a1_2.cellLocationListening);
    }
}
