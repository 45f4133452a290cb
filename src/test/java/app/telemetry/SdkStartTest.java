/*
 * Runs the SDK start the way a host app calls it. The registration and key-check URLs point at a
 * local StubServer through the configuration stored in shared preferences. A receiver on the
 * key-status broadcast collects each status into statuses, and waitForStatus polls that list while
 * advancing the main looper. The tests cover retries against the licence stub, the configuration
 * exceptions, offline rejection of malformed keys, the multi-SDK priority list, and the export
 * flag of the start-request receiver.
 */
package app.telemetry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.tutelatechnologies.sdk.framework.TutelaSDKService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowApplication;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubs.LicenceStub;
import stubs.StubServer;

/**
 * The start as a host app calls it, and the checks it rests on.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class SdkStartTest {
    private StubServer stub;
    private Application app;
    /**
     * Each key-status value in arrival order; a missing extra counts as true.
     */
    private final List<Boolean> statuses = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        stub = StubServer.start();
        LicenceStub.requests.clear();
        // Cleared so the configuration is read again from the preferences written below.
        DscConfiguration.instance = null;
        app.getSharedPreferences(app.getPackageName() + ":DSCConfiguration", Context.MODE_PRIVATE).edit()
                .putString("tut", "{\"tutRegistrationUrl\":\"" + stub.baseUrl() + "/register.php\","
                        + "\"tutDeploymentCheckUrl\":\"" + stub.baseUrl() + "/tokenCheck.php\"}")
                .commit();
        LocalBroadcaster.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                statuses.add(intent.getBooleanExtra("SdkDeploymentKeyStatusExtra", true));
            }
        }, new IntentFilter("SdkDeploymentKeyBroadcast"));
    }

    @After
    public void tearDown() {
        stub.stop();
    }

    private void grantLocation() {
        shadowOf(app).grantPermissions("android.permission.ACCESS_FINE_LOCATION");
    }

    private void waitForStatus() throws InterruptedException {
        // Up to 600 rounds of 100 ms looper time plus 20 ms real sleep. Returns when a status
        // arrives or the rounds run out, and the assertion that follows reports the failure.
        for (int i = 0; i < 600 && statuses.isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
    }

    /**
     * Returns the ConfigException message, or null when initialize throws nothing.
     */
    private String configError(String apiKey, Context context) {
        try {
            new SdkInitializer().initialize(apiKey, context);
        } catch (ConfigException e) {
            return e.getMessage();
        }
        return null;
    }

    @Test
    public void startIsRefusedByLicenceServerAfterTwoRetries() throws Exception {
        grantLocation();
        new SdkInitializer().initialize("host-api-key", app);
        waitForStatus();

        // Exactly one status arrives, and it is a refusal.
        assertEquals(Arrays.asList(false), statuses);
        List<String> registrations = new ArrayList<>();
        // Only register POSTs are counted; other requests to the stub are ignored.
        for (String request : LicenceStub.requests) {
            if (request.startsWith("POST /register.php")) {
                registrations.add(request);
            }
        }
        // the first request and the retries after 2 s and 4 s
        assertEquals(3, registrations.size());
        // After the refusal, the retry counter is stored back as "0".
        assertEquals("0", PrefsStore.getDefaultString(app, "GetDKFromKeyRetryAttempts"));
    }

    @Test
    public void configurationChecksThrow() {
        // Location is not yet granted for the first two cases, so the base-context and API-key
        // errors are reported ahead of the permission error.
        assertTrue(configError("host-api-key", app.getBaseContext())
                .contains("not an application context"));
        assertTrue(configError("Your Tutela API Key", app).contains("invalid API key"));

        // no location permission granted
        assertTrue(configError("host-api-key", app).contains("ACCESS_COARSE_LOCATION"));

        grantLocation();
        PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        String[] declared = info.requestedPermissions;
        List<String> withoutInternet = new ArrayList<>(Arrays.asList(declared));
        withoutInternet.remove("android.permission.INTERNET");
        info.requestedPermissions = withoutInternet.toArray(new String[0]);
        assertTrue(configError("host-api-key", app).contains("android.permission.INTERNET"));
        // Restoring the declared permissions makes the next case fail only on the missing service.
        info.requestedPermissions = declared;

        shadowOf(app.getPackageManager()).removeService(new ComponentName(app, TutelaSDKService.class));
        assertTrue(configError("host-api-key", app).contains("Missing TutelaSDKService declaration"));
    }

    @Test
    public void offlineCheckRejectsMalformedKeyWithoutAskingServer() {
        PrefsStore.putString(app, null, "DeploymentKey", "stored");
        // Both keys must fail offline. Each records its own error code, the stored key is cleared,
        // and no request reaches the stub.
        for (String key : new String[]{"abc-def", "abc-0123-def"}) {
            SdkSettings request = new SdkSettings(app, key, null, true, null, false);
            new TuRegistration.DeploymentKeyCheckTask(request).run();
            assertFalse(request.getFlag());
        }
        assertTrue(TuRegistration.errorCode.contains("6851"));
        assertTrue(TuRegistration.errorCode.contains("6757"));
        assertEquals(null, PrefsStore.getDefaultString(app, "DeploymentKey"));
        assertTrue(LicenceStub.requests.isEmpty());
    }

    @Test
    public void anotherSdkFirstInPriorityListHoldsTheStart() {
        String prefs = PrefsStore.getMultiSdkPrefsName(app);
        // SDK 7 leads the priority list, is listed as initializing and ran just now, so this start
        // returns false and no initializing SDK is recorded (-1).
        PrefsStore.putString(app, prefs, "PrioritySDKIdList", "7,16");
        PrefsStore.putString(app, prefs, "InitializationSDKIdList", "7");
        PrefsStore.putString(app, prefs, "LAST_RUNNING_SDK_BEHAVIOR_TIME", String.valueOf(System.currentTimeMillis()));

        assertFalse(SdkInitializer.tryInitialize(new SdkInitializer(), app, "host-api-key", "thecrowd", false));
        assertEquals(-1, PrefsStore.getInitializingSdk(app));

        // alone in the list, this SDK starts
        PrefsStore.putString(app, prefs, "PrioritySDKIdList", "16");
        PrefsStore.putString(app, prefs, "InitializationSDKIdList", "");
        try {
            // With 16 alone in the priority list and nothing initializing, the start goes ahead.
            assertTrue(SdkInitializer.tryInitialize(new SdkInitializer(), app, "host-api-key", "thecrowd", false));
        } catch (Exception e) {
            fail(e.toString());
        }
    }

    @Test
    public void startRequestReceiverIsNotOpenToOtherApps() {
        String prefs = PrefsStore.getMultiSdkPrefsName(app);
        PrefsStore.putString(app, prefs, "PrioritySDKIdList", "16,7");
        PrefsStore.putString(app, prefs, "InitializationSDKIdList", "7");
        PrefsStore.putString(app, prefs, "LastRunningSDKIdPref", "7");
        // the other SDK's job is pending, so this SDK waits for its start request
        app.getSystemService(JobScheduler.class).schedule(new JobInfo.Builder(11195028,
                new ComponentName(app, TutelaSDKService.class)).setPeriodic(900000L).build());
        SdkInitializer initializer = new SdkInitializer();

        // The start is held, so the initializer registers its start-request receiver, whose flags
        // are looked up below.
        assertFalse(SdkInitializer.tryInitialize(initializer, app, "host-api-key", "thecrowd", false));
        int flags = -1;
        for (ShadowApplication.Wrapper wrapper : shadowOf(app).getRegisteredReceivers()) {
            if (wrapper.broadcastReceiver == initializer.startRequestReceiver) {
                flags = wrapper.flags;
            }
        }
        // The mask compares only the not-exported bit, since other flag bits may be set.
        assertEquals(Context.RECEIVER_NOT_EXPORTED, flags & Context.RECEIVER_NOT_EXPORTED);
    }
}
