/*
 * Tests that database exports and SDK log archives reach the local server as multipart forms,
 * which UploadStub records as maps from field name to bytes. setUp resets the static SDK state an
 * earlier test may leave behind, reports a connected Wi-Fi network and collects every "tusdk_6"
 * broadcast. The export tests call DbExporter directly and open the zipped SQLite file taken from
 * the form. The log tests drive LogManager through flush, its failure count and its retry timer,
 * waiting on the worker executor so that written lines land before each flush. A final test checks
 * how StringRingBuffer wraps around.
 */
package app.telemetry;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Looper;

import com.tutelatechnologies.sdk.framework.LogLevel;
import com.tutelatechnologies.sdk.framework.a1_2;
import com.tutelatechnologies.sdk.framework.f_2;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import stubs.StubServer;
import stubs.UploadStub;

/**
 * Database export and SDK log upload against the stand-in upload server.
 */
@RunWith(RobolectricTestRunner.class)
public class ExportUploadTest {
    private Application app;
    private StubServer server;
    private String uploadUrl;
    private final List<Intent> results = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        SdkState.context = app;
        // The same "KEY" comes back as the form's deployment field, in the exported file name and
        // as the log payload's deploymentKey.
        SdkState.sessionId = "KEY";
        SdkState.reportingEnabled = true;
        SdkState.database = null;
        DatabaseHelper.instance = null;
        ErrorReporter.logSink = null;
        ErrorReporter.killSwitchActivated = false;
        LogRegistry.handler = null;
        ExportState.pendingListeners.clear();
        // Reopens the export gate and drops any pending listeners left by another test.
        ExportState.canExport.set(true);
        NetQueueExecutor.currentRequestId = null;
        UploadStub.uploads.clear();
        server = StubServer.start();
        uploadUrl = server.baseUrl() + UploadStub.PATH;
        SdkState.getHelper().uploadUrl = uploadUrl;
        // Reports a connected Wi-Fi network; the log-upload test expects its error to be sent over
        // this connection.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        LocalBroadcaster.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                results.add(intent);
            }
        }, new IntentFilter("tusdk_6"));
    }

    @After
    public void tearDown() {
        server.stop();
        // Only tests that open the database create the helper, so it can still be null here.
        if (DatabaseHelper.instance != null) {
            DatabaseHelper.instance.close();
        }
    }

    @Test
    public void exportUploadsZipOfDatabaseWithItsRowsThenClearsIt() throws Exception {
        SQLiteDatabase db = SdkState.getDatabase();
        ContentValues row = new ContentValues();
        row.put("time", 1234L);
        row.put("type", "OnPassiveTimer");
        db.insert("events", null, row);

        // Runs the export runnable on the test thread, then idles the main looper so the result
        // broadcast reaches the receiver before the checks.
        new DbExporter.ExportRunnable(new ExportArgs(app, "KEY", db, uploadUrl, false)).run();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, UploadStub.uploads.size());
        Map<String, byte[]> form = UploadStub.uploads.get(0);
        assertEquals("KEY", text(form.get("deployment")));
        assertEquals("database", text(form.get("type")));
        ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(form.get("payload")));
        // The archive's first entry is the database file named after the key. It is written to the
        // cache directory so that SQLite can open it and show that the inserted row was uploaded.
        assertEquals("KEY_TNData_0.sqlite", zip.getNextEntry().getName());
        File copy = new File(app.getCacheDir(), "uploaded.sqlite");
        try (FileOutputStream out = new FileOutputStream(copy)) {
            out.write(readAll(zip));
        }
        SQLiteDatabase uploaded = SQLiteDatabase.openDatabase(copy.getPath(), null, SQLiteDatabase.OPEN_READONLY);
        try (Cursor c = uploaded.rawQuery("SELECT time, type FROM events", null)) {
            assertTrue(c.moveToFirst());
            assertEquals(1234L, c.getLong(0));
            assertEquals("OnPassiveTimer", c.getString(1));
        }
        uploaded.close();

        // the database is cleared, the uploaded copy deleted, and the result broadcast with the clear flag
        try (Cursor c = db.rawQuery("SELECT COUNT(*) FROM events", null)) {
            c.moveToFirst();
            assertEquals(0, c.getInt(0));
        }
        assertArrayEquals(new String[]{"TEMPZIP.zip"}, zipsIn(app.getFilesDir()));
        assertEquals(1, results.size());
        assertTrue(results.get(0).getBooleanExtra("tusdk_3", false));
        assertTrue(results.get(0).getBooleanExtra("tusdk_4", false));
    }

    @Test
    public void exportOfAnOlderArchiveIsDroppedAsDuplicate() throws Exception {
        SdkState.getDatabase();
        // The archive is created with 3 as the last argument.
        assertTrue(a1_2.createArchive(app, "KEY", 3L));

        // A run given 4, which differs from the archive's 3, returns a false result flag and
        // uploads nothing. The run given 3 uploads exactly once.
        Bundle duplicate = DbExporter.runExport(app, "KEY", uploadUrl, true, 4L);
        assertFalse(duplicate.getBoolean("Export_Result_Flag"));
        assertTrue(UploadStub.uploads.isEmpty());

        Bundle current = DbExporter.runExport(app, "KEY", uploadUrl, true, 3L);
        assertTrue(current.getBoolean("Export_Result_Flag"));
        assertEquals(1, UploadStub.uploads.size());
    }

    @Test
    public void errorLoggedOnWifiIsUploadedInTheLogArchiveWithItsFields() throws Exception {
        f_2.startLog();
        // The message contains a pipe and a newline, and an exception is attached so the stack
        // trace can be checked.
        LogRegistry.dispatch(LogLevel.ERROR.level, "TUTest", "upload | failed\nagain", new IllegalStateException("boom"));

        // The upload happens on another thread, so the test polls for up to ten seconds: 100
        // tries, 100 ms apart.
        for (int i = 0; i < 100 && UploadStub.uploads.isEmpty(); i++) {
            Thread.sleep(100);
        }
        assertEquals(1, UploadStub.uploads.size());
        Map<String, byte[]> form = UploadStub.uploads.get(0);
        assertEquals("log", text(form.get("type")));
        JSONObject payload = null;
        ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(form.get("payload")));
        for (ZipEntry e = zip.getNextEntry(); e != null; e = zip.getNextEntry()) {
            if (e.getName().startsWith("tlog_sdk_")) {
                payload = new JSONObject(new String(readAll(zip), StandardCharsets.UTF_8));
            }
        }
        assertEquals("KEY", payload.getJSONObject("device").getString("deploymentKey"));
        JSONArray messages = payload.getJSONArray("messages");
        assertEquals(1, messages.length());
        JSONObject message = messages.getJSONObject(0);
        assertEquals(LogLevel.ERROR.level, message.getInt("code"));
        // The pipe and the newline each come back as a single space, so "upload | failed\nagain"
        // becomes "upload   failed again".
        assertEquals("upload   failed again", message.getString("message"));
        // className holds the tag followed by ": 1".
        assertEquals("TUTest: 1", message.getString("className"));
        assertTrue(message.getString("stackTrace").contains("IllegalStateException: boom"));
        assertTrue(message.getJSONObject("location").has("latitude"));
        // after the upload the log directory holds only the new device file (the archive stays until the reply)
        File dir = new File(app.getFilesDir(), "tlogs");
        // Polls for up to five seconds until the directory lists only the deviceInfo file.
        for (int i = 0; i < 50 && !Arrays.equals(new String[]{"deviceInfo"}, dir.list()); i++) {
            Thread.sleep(100);
        }
        assertArrayEquals(new String[]{"deviceInfo"}, dir.list());
    }

    @Test
    public void failedUploadsKeepTheArchiveAndCountThenBlockUntilTheTimerResets() throws Exception {
        f_2.startLog();
        LogManager log = (LogManager) ErrorReporter.logSink;
        // An unknown path on the server makes each upload fail. Each flush therefore raises
        // failedAttempts by one and keeps the zipped logs for another try.
        log.config.uploadUrl = server.baseUrl() + "/missing";
        for (int attempt = 1; attempt <= 3; attempt++) {
            writeLine(log, "line " + attempt);
            log.flush();
            assertEquals(attempt, log.failedAttempts);
            assertTrue(log.hasZippedLogs());
        }

        // After three failures, even a flush to the working URL uploads nothing and uploadAllowed
        // is false.
        log.config.uploadUrl = uploadUrl;
        log.flush();
        assertTrue(UploadStub.uploads.isEmpty());
        assertFalse(log.uploadAllowed);
        // a later blocked attempt leaves the hour running
        Timer armed = log.retryTimer;
        log.flush();
        // assertSame shows that a blocked flush keeps the timer already armed instead of starting
        // a new one.
        assertSame(armed, log.retryTimer);

        // Running the reset task directly, instead of waiting for the timer, allows uploads again.
        // The next flush sends the kept archive, sets the count back to 0 and leaves no zipped
        // logs.
        log.new ResetTimerTask().run();
        log.flush();
        assertEquals(1, UploadStub.uploads.size());
        assertEquals(0, log.failedAttempts);
        assertFalse(log.hasZippedLogs());
    }

    @Test
    public void anArchiveThatCannotBeBuiltKeepsTheEarlierOne() throws Exception {
        f_2.startLog();
        LogManager log = (LogManager) ErrorReporter.logSink;
        log.config.uploadUrl = server.baseUrl() + "/missing";
        // The upload fails, so this first archive is built and kept.
        writeLine(log, "kept");
        log.flush();
        assertTrue(log.hasZippedLogs());

        log.config.uploadUrl = uploadUrl;
        writeLine(log, "lost");
        // Overwriting the device-info file with text that is not JSON makes building the next
        // archive fail. The earlier archive must survive this, and the following flush uploads
        // exactly once.
        try (FileOutputStream out = new FileOutputStream(log.config.deviceInfoFile)) {
            out.write("not json".getBytes(StandardCharsets.UTF_8));
        }
        log.flush();
        assertTrue(log.hasZippedLogs());
        log.flush();
        assertEquals(1, UploadStub.uploads.size());
    }

    /**
     * Writes a warning line, then waits on an empty task submitted to the worker executor, so that
     * work queued there before it has run before the caller flushes.
     */
    private static void writeLine(LogManager log, String message) throws Exception {
        log.write(LogLevel.WARNING.level, "TUTest", message, "");
        SdkState.getWorkerExecutor().submit(new Runnable() {
            @Override
            public void run() {
            }
        }).get();
    }

    @Test
    public void ringBufferAfterAWrapDrainsOnlyNewEntries() {
        StringRingBuffer buffer = new StringRingBuffer();
        // After eleven adds, drain returns a1 to a10 in order: a0 was overwritten, so ten entries
        // are kept. After a drain, a single new add drains on its own, with nothing from before
        // the wrap.
        for (int i = 0; i < 11; i++) {
            buffer.add("a" + i);
        }
        assertEquals(Arrays.asList("a1", "a2", "a3", "a4", "a5", "a6", "a7", "a8", "a9", "a10"), buffer.drain());
        buffer.add("b");
        assertEquals(Arrays.asList("b"), buffer.drain());
    }

    /**
     * Returns only the names ending in ".zip", in the order dir.list() gives them.
     */
    private static String[] zipsIn(File dir) {
        List<String> zips = new ArrayList<>();
        for (String name : dir.list()) {
            if (name.endsWith(".zip")) {
                zips.add(name);
            }
        }
        return zips.toArray(new String[0]);
    }

    private static String text(byte[] bytes) {
        return new String(bytes, StandardCharsets.UTF_8);
    }

    private static byte[] readAll(ZipInputStream zip) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        // read returns -1 at the end of the current entry, so the loop reads exactly that entry
        // and stops.
        while ((n = zip.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
