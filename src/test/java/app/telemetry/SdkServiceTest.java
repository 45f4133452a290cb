/*
 * Builds the SDK service under Robolectric with a key that has passed its check, a scheduled
 * periodic job and a local StubServer as the upload target. It checks the collection loop, the
 * events table and each stop condition. setUp clears the static state an earlier test may leave in
 * EventRecorder, SdkState, the database and the registration caches. It also gives each timer
 * equal minimum and maximum so ticks fire at known counts. Most tests call startService, which
 * waits for the first run and its export; assertStopped is the shared check that the recorder is
 * off, the job is gone and the stop flag is set.
 */
package app.telemetry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Looper;

import com.tutelatechnologies.sdk.framework.EventRecorder;
import com.tutelatechnologies.sdk.framework.EventType;
import com.tutelatechnologies.sdk.framework.SdkHelper;
import com.tutelatechnologies.sdk.framework.TutelaSDKService;
import com.tutelatechnologies.sdk.framework.f_2;
import com.tutelatechnologies.sdk.framework.DatabaseReset;
import com.tutelatechnologies.sdk.framework.SdkJobScheduler;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.zip.ZipInputStream;

import stubs.StubServer;
import stubs.UploadStub;

/**
 * The SDK service as the framework runs it after a passed key check: the collection loop, the
 * events table, the stop paths, the error limit, a crash and a database repair.
 */
@RunWith(RobolectricTestRunner.class)
public class SdkServiceTest {
    private Context context;
    private TutelaSDKService service;
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        // state left in static fields by an earlier test
        EventRecorder.stop();
        EventRecorder.pending.clear();
        DatabaseReset.reset();
        SdkState.database = null;
        SdkState.running = false;
        SdkState.listener = null;
        f_2.keyCheckReceiver = null;
        ProbeSettings.enabled = false;
        ErrorReporter.killSwitchActivated = false;
        TuRegistration.cachedExpirationTime = -16384;
        TuRegistration.expiredFlagSet = false;
        SdkState.context = context;
        // configuration downloads go to a closed loopback port
        DscConfiguration.instance = null;
        new PrefsConfigStore(context).put("tut", "{\"tutConfigurationUrl\":\"http://127.0.0.1:9/cfg\"}");
        // the key passed its check and expires in an hour; a fresh process has no session id
        SdkState.sessionId = "";
        PrefsStore.putString(context, null, "DeploymentKey", "enc-hash-salt");
        // Expiration is stored in seconds since the epoch, one hour from now.
        PrefsStore.putString(context, null, "GetDKExpirationTime", String.valueOf(System.currentTimeMillis() / 1000 + 3600));
        SdkHelper helper = new SdkHelper();
        // one tick at start; the test makes the later ticks itself
        helper.collectionTickMs = 3600000L;
        // Equal bounds give fixed periods: server response every 3 ticks, throughput every 4,
        // passive every 5, video every 6. The loop test's expected list is built from these
        // periods.
        helper.throughputMin = helper.throughputMax = 4;
        helper.serverResponseMin = helper.serverResponseMax = 3;
        helper.passiveMin = helper.passiveMax = 5;
        helper.videoInterval = 6;
        UploadStub.uploads.clear();
        server = StubServer.start();
        // Uploads go to the stub, so tests can read the posted form fields from
        // UploadStub.uploads.
        helper.uploadUrl = server.baseUrl() + UploadStub.PATH;
        SdkState.helper = helper;
        // The job must exist before the service is built, so the stop paths can be seen cancelling
        // it.
        scheduleJob();
        service = Robolectric.buildService(TutelaSDKService.class).create().get();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void serviceRunsCollectionLoopAndStoresEvents() throws Exception {
        startService();
        List<String> byTick = new ArrayList<>();
        // Ten manual ticks, each new event tagged with the tick that produced it.
        for (int tick = 1; tick <= 10; tick++) {
            EventRecorder.collectionTask.run();
            for (String type : newEvents()) {
                byTick.add(tick + ":" + type);
            }
        }
        // Server response fires at 3, 6 and 9; throughput at 4 and 8; passive at 5 and 10; video
        // start at 6, its only multiple up to ten.
        assertEquals("[3:OnServerResponseTimer, 4:OnThroughputTimer, 5:OnPassiveTimer, 6:OnServerResponseTimer,"
                + " 6:VideoStart, 8:OnThroughputTimer, 9:OnServerResponseTimer, 10:OnPassiveTimer]", byTick.toString());
    }

    @Test
    public void stopFlagKeepsServiceFromCollecting() throws Exception {
        // The stop flag is set before the job task runs, so the task must neither start the
        // recorder nor leave the job scheduled.
        PrefsHelper.setBoolean(context, "tut_stop_service", true);
        new ServiceTask(service, false).run();
        assertFalse(EventRecorder.isRunning());
        assertFalse(SdkJobScheduler.isScheduled(context, true));
    }

    @Test
    public void expiredKeyLeavesTheStartToTheForcedCheck() throws Exception {
        // Expired a day ago with retries used up: the start must stop without collecting, so the
        // passive tick count stays 0 and nothing is uploaded.
        PrefsStore.putString(context, null, "GetDKExpirationTime", String.valueOf(System.currentTimeMillis() / 1000 - 86400));
        // retries already used up
        PrefsStore.putString(context, null, "DKRetryAttempts", "2");
        f_2.passiveTicks = 0;
        service.onStartCommand(new Intent(context, TutelaSDKService.class), 0, 1);
        // The check runs off the calling thread, so the test waits for the stop flag before
        // asserting.
        waitFor(() -> PrefsHelper.getBoolean(context, "tut_stop_service"));
        assertStopped();
        assertEquals(0, f_2.passiveTicks);
        assertTrue(UploadStub.uploads.isEmpty());
    }

    @Test
    public void startInAFreshProcessExportsUnderTheStoredKey() throws Exception {
        startService();
        Map<String, byte[]> form = UploadStub.uploads.get(0);
        // Both the deployment field and the zip entry name carry the stored key, although
        // sessionId was blanked in setUp.
        assertEquals("enc-hash-salt", new String(form.get("deployment"), StandardCharsets.UTF_8));
        assertEquals("enc-hash-salt_TNData_0.sqlite",
                new ZipInputStream(new ByteArrayInputStream(form.get("payload"))).getNextEntry().getName());
    }

    @Test
    public void pausedServiceRunsOnlyWhenForced() throws Exception {
        // A paused service ignores an ordinary job run; only the forced run starts the recorder.
        service.paused = true;
        new ServiceTask(service, false).run();
        assertFalse(EventRecorder.isRunning());
        new ServiceTask(service, true).run();
        assertTrue(EventRecorder.isRunning());
    }

    @Test
    public void deviceShutdownStopsAndCancelsJob() throws Exception {
        startService();
        context.sendBroadcast(new Intent("android.intent.action.ACTION_SHUTDOWN"));
        // Both the main looper and the SdkController handler's looper are drained, so the receiver
        // and the work it posts have run before the assertions.
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(SdkController.handler.getLooper()).idle();
        assertStopped();
        // a later job run does not start collecting again
        new ServiceTask(service, false).run();
        assertFalse(EventRecorder.isRunning());
    }

    @Test
    public void refusedKeyCheckStopsTheSdk() throws Exception {
        startService();
        // retries already used up
        PrefsStore.putString(context, null, "DKRetryAttempts", "2");
        final AtomicReference<Boolean> status = new AtomicReference<>();
        // The receiver sits on the broadcaster for the main looper, and a missing extra reads as
        // true, so only an explicit refusal gives false.
        LocalBroadcaster.getInstanceForLooper(context, context.getMainLooper()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                status.set(intent.getBooleanExtra("SdkDeploymentKeyStatusExtra", true));
            }
        }, new IntentFilter("SdkDeploymentKeyBroadcast"));
        SdkInitializer.registerScheduleReceiver(context);
        f_2.i("abc-def-ghi", context, true);
        waitFor(() -> status.get() != null);
        assertFalse(status.get());
        assertStopped();
    }

    @Test
    public void errorLimitStopsTheSdk() throws Exception {
        startService();
        // Three logged throwables must set the kill switch at once; the assertions follow with no
        // wait.
        for (int i = 0; i < 3; i++) {
            ErrorReporter.logThrowable("Test", "failure " + i, new IllegalStateException("x"));
        }
        assertTrue(ErrorReporter.killSwitchActivated);
        assertStopped();
    }

    @Test
    public void outOfMemoryOnSdkThreadStopsTheSdk() throws Exception {
        startService();
        // The error is thrown on a worker thread, so the test waits for the stop flag that the
        // crash handling sets.
        SdkState.getWorkerExecutor().execute(() -> {
            throw new OutOfMemoryError("test");
        });
        waitFor(() -> PrefsHelper.getBoolean(context, "tut_stop_service"));
        assertStopped();
    }

    @Test
    public void corruptDatabaseIsRepaired() throws Exception {
        startService();
        // An event is stored first, so the database file exists with content to overwrite.
        EventRecorder.record(1L, false, EventType.LocationChange, 0, null);
        assertTrue(countEvents() >= 1);
        // the file is overwritten under the open database
        for (String suffix : new String[] {"", "-wal"}) {
            java.io.File file = new java.io.File(context.getDatabasePath("TNData").getPath() + suffix);
            if (file.exists()) {
                try (FileOutputStream out = new FileOutputStream(file)) {
                    // Zeros of the same length replace the content while the database stays open.
                    out.write(new byte[(int) file.length()]);
                }
            }
        }
        // storing the next event fails, and the error reaches DbRecovery through ErrorReporter
        EventRecorder.record(2L, false, EventType.LocationChange, 0, null);
        // Queries may throw while the database is broken or being rebuilt, so a RuntimeException
        // counts as not ready. The wait ends once the SDK has stopped and the table holds exactly
        // one event.
        waitFor(() -> {
            try {
                return !SdkState.running && countEvents() == 1;
            } catch (RuntimeException e) {
                return false;
            }
        });
        // The failure flag must be cleared once the repair is done.
        assertFalse(PrefsHelper.getBoolean(context, "tut:DB_FAILURE_PREFERENCE"));
    }

    private void startService() throws Exception {
        // Set by the export broadcast the receiver below filters on.
        final AtomicBoolean exported = new AtomicBoolean();
        LocalBroadcaster.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                exported.set(true);
            }
        }, new IntentFilter("tusdk_6"));
        service.onStartCommand(new Intent(context, TutelaSDKService.class), 0, 1);
        // each run also exports and clears the tables; the test's events come after that
        waitFor(() -> EventRecorder.isRunning() && f_2.passiveTicks != 0 && exported.get());
        // Moves lastId past everything stored during startup, so each test sees only its own
        // events.
        newEvents();
    }

    private void scheduleJob() {
        JobScheduler scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // A 15-minute periodic job under the SDK's job id, so isScheduled has a job to report
        // until a stop cancels it.
        scheduler.schedule(new JobInfo.Builder(SdkJobScheduler.JOB_ID, new ComponentName(context, TutelaSDKService.class))
                .setPeriodic(900000L).build());
    }

    private void assertStopped() {
        assertFalse(EventRecorder.isRunning());
        assertFalse(SdkJobScheduler.isScheduled(context, true));
        assertTrue(PrefsHelper.getBoolean(context, "tut_stop_service"));
    }

    /**
     * Highest event id returned so far; newEvents reads only rows after it.
     */
    private long lastId = 0;

    private List<String> newEvents() {
        // Pending events are flushed first, or rows still in memory would be missed.
        EventRecorder.flushAll();
        List<String> types = new ArrayList<>();
        try (Cursor c = SdkState.getDatabase().rawQuery("SELECT id, type FROM events WHERE id > ? ORDER BY id",
                new String[] {String.valueOf(lastId)})) {
            while (c.moveToNext()) {
                lastId = c.getLong(0);
                types.add(c.getString(1));
            }
        }
        return types;
    }

    private int countEvents() {
        EventRecorder.flushAll();
        try (Cursor c = SdkState.getDatabase().rawQuery("SELECT COUNT(*) FROM events", null)) {
            c.moveToFirst();
            return c.getInt(0);
        }
    }

    private void waitFor(Callable<Boolean> condition) throws Exception {
        // Gives up after 60 s. Each round idles the main looper so posted work can run, then
        // sleeps 20 ms.
        long end = System.currentTimeMillis() + 60000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }
}
