/*
 * Runs ExampleApp under Robolectric against a local StubServer. Before each test, the setup writes
 * the server's register and token-check URLs into the SDK configuration preferences, and after
 * each test the server is stopped. The first test starts the SDK and advances the main looper
 * until ExampleApp records a key status, expecting false. The second test removes the Wi-Fi state
 * permission from the declared permissions and expects startSdk to throw a ConfigException that
 * names it.
 */
package app.telemetry.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.telemetry.ConfigException;
import app.telemetry.DscConfiguration;
import stubs.StubServer;

/**
 * The host example: a Robolectric app that starts the SDK with the API key given as
 * -DapiKey=... against the stand-in servers, and prints the key status that comes back.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, application = ExampleApp.class)
public class HostExample {
    private StubServer stub;

    @Before
    public void pointSettingsAtStandIn() throws Exception {
        stub = StubServer.start();
        // Static fields outlive the application Robolectric builds for each test, so a
        // DscConfiguration left by an earlier test is cleared here.
        DscConfiguration.instance = null;
        ExampleApp app = (ExampleApp) RuntimeEnvironment.getApplication();
        // The "tut" entry holds JSON with both endpoint URLs built from stub.baseUrl(). commit()
        // writes synchronously, so the values are stored before the test body starts the SDK.
        app.getSharedPreferences(app.getPackageName() + ":DSCConfiguration", 0).edit()
                .putString("tut", "{\"tutRegistrationUrl\":\"" + stub.baseUrl() + "/register.php\","
                        + "\"tutDeploymentCheckUrl\":\"" + stub.baseUrl() + "/tokenCheck.php\"}")
                .commit();
    }

    @After
    public void stopStandIn() {
        stub.stop();
    }

    @Test
    public void startsAndPrintsKeyStatus() throws Exception {
        ExampleApp app = (ExampleApp) RuntimeEnvironment.getApplication();
        // the user granted location when the host app asked
        shadowOf(app).grantPermissions("android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION");
        String apiKey = System.getProperty("apiKey", "example-api-key");
        System.out.println("starting the SDK with API key " + apiKey);
        app.startSdk(apiKey);
        // Runs at most 600 rounds, each advancing the main looper by 100 ms and sleeping 20 ms,
        // which caps the wait at about 60 s of looper time and 12 s of real time. The loop stops
        // as soon as keyStatus is set, because broadcast delivery runs on the main looper.
        for (int i = 0; i < 600 && app.keyStatus == null; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        System.out.println("key status: " + app.keyStatus);
        // If no broadcast ever arrives, keyStatus stays null and this assertion fails.
        assertEquals(Boolean.FALSE, app.keyStatus);
    }

    @Test
    public void printsMissingPermission() throws Exception {
        ExampleApp app = (ExampleApp) RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions("android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION");
        // the host's manifest without the Wi-Fi state permission
        PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        // The array is copied into an ArrayList because the list from Arrays.asList has a fixed
        // size and its remove would throw.
        List<String> declared = new ArrayList<>(Arrays.asList(info.requestedPermissions));
        declared.remove("android.permission.ACCESS_WIFI_STATE");
        info.requestedPermissions = declared.toArray(new String[0]);
        try {
            app.startSdk(System.getProperty("apiKey", "example-api-key"));
        } catch (ConfigException e) {
            System.out.println("ConfigException: " + e.getMessage());
            assertTrue(e.getMessage().contains("ACCESS_WIFI_STATE"));
            return;
        }
        // Reached only when startSdk returns without throwing.
        throw new AssertionError("no ConfigException for the missing permission");
    }
}
