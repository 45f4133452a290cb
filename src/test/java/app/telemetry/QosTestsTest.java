/*
 * Runs the throughput and server-response collection paths end to end against a local
 * QosTestServer and reads back the QosMeasurements rows they write. It also checks the quota,
 * nearest-server, history and queue rules beneath them. setUp points the shared SdkState at a
 * fresh SdkHelper whose server list comes from the running server, and stores deployment key
 * key-1, the key the throughput test later reads its quota under. The network queue and SdkState
 * are static, so setUp waits for any request an earlier case left running before each test starts.
 */
package app.telemetry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;

import org.robolectric.RuntimeEnvironment;

import com.tutelatechnologies.sdk.framework.a1_2;
import com.tutelatechnologies.sdk.framework.QosTestRunner;
import com.tutelatechnologies.sdk.framework.SdkHelper;
import com.tutelatechnologies.sdk.framework.f_2;
import com.tutelatechnologies.sdk.framework.ConnectionType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.QosTestServer;

/**
 * Throughput and server-response tests against the stand-in QoS server, and the quota, server
 * choice and history rules they rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class QosTestsTest {
    /**
     * One day in milliseconds, used to move quota start times back by 29 or 30 days and to date
     * history entries.
     */
    private static final long DAY = 86400000L;
    private Context context;
    private QosTestServer server;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        SdkState.context = context;
        SdkState.helper = new SdkHelper();
        server = new QosTestServer();
        server.start();
        // The server list must be set before any collection task runs, because the tests expect
        // measurements taken against this local server.
        SdkState.getHelper().qtServers = server.serverList();
        PrefsStore.putString(context, null, "DeploymentKey", "key-1");
        awaitIdleNetworkQueue();
    }

    /** The network queue is static: lets a test queued by an earlier case finish. */
    static void awaitIdleNetworkQueue() throws InterruptedException {
        // Polls at most 100 times at 100 ms, about ten seconds; if a request is still running
        // after that, setup carries on regardless.
        for (int i = 0; i < 100 && NetQueueExecutor.currentRequestId != null; i++) {
            Thread.sleep(100);
        }
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private Cursor waitForRow(int testType) throws InterruptedException {
        // Collection runs on other threads, so this polls up to 200 times at 100 ms (about 20 s);
        // each empty cursor is closed before the retry, and the returned cursor is left on its
        // first row for the caller to close.
        for (int i = 0; i < 200; i++) {
            Cursor c = SdkState.getDatabase().rawQuery("SELECT * FROM QosMeasurements WHERE testType = ?",
                    new String[]{String.valueOf(testType)});
            if (c.moveToFirst()) {
                return c;
            }
            c.close();
            Thread.sleep(100);
        }
        throw new AssertionError("no measurement stored");
    }

    private static double col(Cursor c, String name) {
        // getColumnIndexOrThrow throws on an unknown column, so a renamed column fails the test
        // instead of reading index -1.
        return c.getDouble(c.getColumnIndexOrThrow(name));
    }

    @Test
    public void throughputTimerStoresRatesQuotaAndHistory() throws Exception {
        // A large per-key quota, so the throughput run is not refused for lack of quota.
        SdkState.getHelper().testSizeQuota = 100000000L;
        // Tick counter 0 and interval 1 set up the single run below to produce a throughput row.
        f_2.throughputTicks = 0;
        f_2.throughputInterval = 1;
        // Only the first flag is set here, and the server-response test sets only the second, so
        // each run waits for its own test type.
        new CollectionTask(true, false, false, false).run();
        Cursor c = waitForRow(TestConfig.THROUGHPUT);
        assertEquals(com.tutelatechnologies.sdk.framework.TestResult.COMPLETED.getCode(), c.getInt(c.getColumnIndexOrThrow("status")));
        assertTrue(col(c, "avgDownlink") > 0);
        // A peak rate can never be below the average of the same transfer.
        assertTrue(col(c, "peakDownlink") >= col(c, "avgDownlink"));
        assertTrue(col(c, "avgUplink") > 0);
        assertTrue(col(c, "peakUplink") >= col(c, "avgUplink"));
        // Robolectric's default connection is mobile, so the monthly cellular quota is charged too.
        assertEquals(ConnectionType.MOBILE.getId(), c.getInt(c.getColumnIndexOrThrow("connectionType")));
        // Read before the cursor closes, because the history lookup below is keyed by this network
        // type.
        int networkType = c.getInt(c.getColumnIndexOrThrow("networkType"));
        c.close();
        // Both the per-key quota counter and the monthly cellular usage must have been charged for
        // the test.
        assertTrue(DataQuota.getCurrentQuota(context, "key-1") > 0);
        assertTrue(DataQuota.getStoredUsage(context, "CurrentMonthlyCellUsage") > 0);
        // -16384 is the same second argument historyIsPrunedAndRounded passes to addRecord.
        List<HistoricalRecord> history = HistoricalStore.loadTpRecords(networkType, -16384);
        assertNotNull(history);
        assertTrue(history.get(0).dltp > 0);
        // A first stored result counts as one active day.
        assertEquals(1, history.get(0).numOfActiveDays);
    }

    @Test
    public void serverResponseTimerStoresLatencyAndCounts() throws Exception {
        f_2.serverResponseTicks = 0;
        f_2.serverResponseInterval = 1;
        new CollectionTask(false, true, false, false).run();
        Cursor c = waitForRow(TestConfig.SERVER_RESPONSE);
        // With a local server, every packet in the policy's count is expected back, with zero
        // loss.
        QuotaPolicy policy = new QuotaPolicy(TestConfig.SERVER_RESPONSE);
        assertEquals(policy.packetCount, c.getInt(c.getColumnIndexOrThrow("packetCount")));
        assertEquals(0.0, col(c, "packetLoss"), 0);
        assertTrue(col(c, "minLatency") > 0);
        assertTrue(col(c, "maxLatency") >= col(c, "minLatency"));
        assertTrue(col(c, "jitter") >= 0);
        c.close();
    }

    @Test
    public void exhaustedQuotaSkipsTest() {
        // First case: a 1000-byte per-key quota is expected to be too small for the test, so
        // runTest returns null.
        SdkState.getHelper().testSizeQuota = 1000;
        assertNull(QosTestRunner.runTest(context, false));
        SdkState.getHelper().testSizeQuota = 0;
        // Second case: the monthly cellular usage is set to the whole monthly quota, and the
        // window start is initialised now so it is not due for reset; runTest must again return
        // null.
        PrefsStore.putString(context, null, "CurrentMonthlyCellUsage", String.valueOf(SdkState.getHelper().monthlyCellQuota));
        DataQuota.getOrInitTime(context, "MonthlyCellQuotaStartTime");
        assertNull(QosTestRunner.runTest(context, false));
        // Neither refused call may have left a measurement row.
        Cursor c = SdkState.getDatabase().rawQuery("SELECT COUNT(*) FROM QosMeasurements", null);
        c.moveToFirst();
        assertEquals(0, c.getInt(0));
        c.close();
    }

    @Test
    public void quotasResetAfterThirtyDays() {
        TestConfig config = new TestConfig(TestConfig.THROUGHPUT, 100000, "t");
        QuotaPolicy policy = new QuotaPolicy(TestConfig.THROUGHPUT);
        // The cost of one throughput test is the upload and download sizes, each with overhead
        // added. With endTime set to it, the first check against the 100000 quota passes and the
        // second is refused, so two charges must exceed the quota.
        long cost = DataQuota.estimateSizeWithOverhead(policy.uploadSize) + DataQuota.estimateSizeWithOverhead(policy.downloadSize);
        config.endTime = cost;
        assertTrue(DataQuota.checkQuota(context, config, true));
        assertTrue(!DataQuota.checkQuota(context, config, true));
        // Moving the start back exactly 30 days opens a new period, so the check passes and the
        // current quota is this single charge.
        QoSPreferences.putLong(context, "TestSizeQuotaStartTime:t", System.currentTimeMillis() - 30 * DAY);
        assertTrue(DataQuota.checkQuota(context, config, true));
        assertEquals(cost, DataQuota.getCurrentQuota(context, "t"));

        // At 29 days the monthly window is not due and usage 500 is kept; at 30 days it resets and
        // the stored usage becomes 0.
        PrefsStore.putString(context, null, "MonthlyCellQuotaStartTime", String.valueOf(System.currentTimeMillis() - 29 * DAY));
        PrefsStore.putString(context, null, "CurrentMonthlyCellUsage", "500");
        assertTrue(!DataQuota.resetMonthlyQuotaIfDue(context, "MonthlyCellQuotaStartTime"));
        PrefsStore.putString(context, null, "MonthlyCellQuotaStartTime", String.valueOf(System.currentTimeMillis() - 30 * DAY));
        assertTrue(DataQuota.resetMonthlyQuotaIfDue(context, "MonthlyCellQuotaStartTime"));
        assertEquals(0, DataQuota.getStoredUsage(context, "CurrentMonthlyCellUsage"));
    }

    @Test
    public void nearestServerFollowsLastFix() throws Exception {
        // One server at 40.7,-74.0, one without coordinates, one at 48.8,2.3. A fix at 51.5,-0.1
        // is about 2.7° and 2.4° from the third and tens of degrees from the first.
        String list = "[" + "{\"server\":\"far\",\"latitude\":40.7,\"longitude\":-74.0},"
                + "{\"server\":\"none\"},"
                + "{\"server\":\"near\",\"latitude\":48.8,\"longitude\":2.3}]";
        ArrayList<QtServerParser.QtServer> servers = QtServerParser.parseQtServers(new JSONArray(list));
        // Both coordinates are written under stateLock, so a reader holding the same lock sees
        // them change together.
        synchronized (GoogleLocationService.stateLock) {
            GoogleLocationService.roundedLat = 51.5;
            GoogleLocationService.roundedLng = -0.1;
        }
        assertEquals("near", QosTestRunner.nearestServer(servers).server);
        synchronized (GoogleLocationService.stateLock) {
            // With -32768 in both coordinates, nearestServer must return the first list entry
            // itself, as assertSame checks identity.
            GoogleLocationService.roundedLat = -32768;
            GoogleLocationService.roundedLng = -32768;
        }
        assertSame(servers.get(0), QosTestRunner.nearestServer(servers));
        // toString is the server's JSON again.
        assertEquals("near", new JSONObject(servers.get(2).toString()).getString("server"));
    }

    @Test
    public void historyIsPrunedAndRounded() throws Exception {
        SdkHelper helper = SdkState.getHelper();
        // Keep two days and five records at most; round downlink to steps of 100 (1234.7 gives
        // 1200) and byte sums to steps of 1000.
        helper.historyDays = 2;
        helper.maxRecords = 5;
        helper.dltpStep = 100;
        helper.transBytesStep = 1000;
        helper.timeStampStep = 0;
        // Day boundary for today, from which the stored entries below are dated.
        long today = a1_2.truncateToDay(System.currentTimeMillis());
        List<HistoricalRecord> old = new ArrayList<>();
        // A record ten days old, outside the two-day window, stored as JSON under network type 7
        // in the preferences file the store reads.
        old.add(new HistoricalRecord((today - 10 * DAY) / 1000, 50, 10, 1, 0));
        context.getSharedPreferences("com.Tutela.NAT.TPHistoricals", Context.MODE_PRIVATE).edit()
                .putString("7", HistoricalStore.recordsToJson(old).toString()).commit();
        Map<Long, Long> bytes = new HashMap<>();
        // The 999-byte entry is ten days old and falls outside the window; the 4000-byte entry
        // from yesterday stays inside.
        bytes.put(today - 10 * DAY, 999L);
        bytes.put(today - DAY, 4000L);
        context.getSharedPreferences("com.Tutela.NAT.BytesHistoricals", Context.MODE_PRIVATE).edit()
                .putString("7", HistoricalStore.bytesMapToJson(bytes).toString()).commit();

        HistoricalStore.addRecord(7, -16384, 1234.7, 2600, 0);

        List<HistoricalRecord> records = HistoricalStore.loadTpRecords(7, -16384);
        // Only today's record survives. Its byte sum of 7000 matches yesterday's 4000 plus today's
        // 2600, which is 6600, at the 1000 step, and those two days give two active days and two
        // map entries.
        assertEquals(1, records.size());
        assertEquals(1200.0, records.get(0).dltp, 0);
        assertEquals(7000, records.get(0).transBytesSum);
        assertEquals(2, records.get(0).numOfActiveDays);
        assertEquals(2, HistoricalStore.loadBytesMap(7).size());

        // A key without a map is saved empty, not with the previous key's map.
        Map<Integer, Map<Long, Long>> maps = new HashMap<>();
        maps.put(7, bytes);
        maps.put(9, null);
        // Entries older than three days before today are pruned while both keys are saved.
        HistoricalStore.pruneAndSaveBytes(today - 3 * DAY, maps);
        assertTrue(HistoricalStore.loadBytesMap(9).isEmpty());
    }

    @Test
    public void removeByTagRemovesAdjacentEntries() {
        // With export off, listeners stay in the pending list, so the queue size can be counted.
        // The finally block restores the flag and empties the static queue for later tests.
        ExportState.canExport.set(false);
        try {
            NetworkQueueController.clear();
            ExportState.pendingListeners.add(new ExportListener(null, "a"));
            ExportState.pendingListeners.add(new ExportListener(null, "a"));
            ExportState.pendingListeners.add(new ExportListener(null, "b"));
            // The two "a" entries sit side by side; both must go, leaving only "b".
            NetworkQueueController.removeByTag("a");
            assertEquals(1, NetworkQueueController.size());
        } finally {
            NetworkQueueController.clear();
            ExportState.canExport.set(true);
        }
    }
}
