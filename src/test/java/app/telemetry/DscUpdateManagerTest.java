/*
 * Tests the configuration refresh and the checks a fetched configuration must pass before it is
 * accepted. setUp points shared SDK state at the Robolectric application, stores the deployment
 * key, starts a local ConfigServer and collects every configuration-refreshed broadcast. One test
 * runs a full refreshConfig against that server and checks the query it received, the broadcast
 * flags and that the earlier configuration is left in place. The other tests use the fetch helper,
 * which gives a ConfigFetcher a canned HttpDownloader so each case sets the status, the expiry
 * header and the server time itself.
 */
package app.telemetry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Looper;
import android.util.Base64;

import com.tutelatechnologies.sdk.framework.DownloadResponse;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import stubs.ConfigServer;
import stubs.StubServer;

@RunWith(RobolectricTestRunner.class)
public class DscUpdateManagerTest {
    /**
     * The deployment key stored in setUp. It must come back unchanged after "token=" in the
     * server's query and is also given to each ConfigFetcher.
     */
    private static final String KEY = "enc-hash-salt";
    private Context context;
    private ConfigServer server;
    /**
     * The receiver fills this on the main looper, so a test must idle the looper before reading
     * it.
     */
    private final List<Intent> refreshed = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        SdkState.context = context;
        // Allows a 300-second gap between server time and device time.
        // serverDateOutsideToleranceIsRejected sets the server clock exactly this far behind and
        // still expects rejection.
        SdkState.getHelper().timeToleranceSeconds = 300;
        // Drops the cached configuration so that getInstance in the assertions reads what this
        // test stored, not what an earlier test left.
        DscConfiguration.instance = null;
        PrefsStore.putString(context, null, "DeploymentKey", KEY);
        server = new ConfigServer();
        server.start();
        LocalBroadcaster.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                refreshed.add(intent);
            }
        }, new IntentFilter("TU: Configuration_Refreshed"));
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
    }

    private String storedTut() {
        return new PrefsConfigStore(context).preferences.getString("tut", null);
    }

    @Test
    public void refreshFromStandInSendsTokenAndRejectsUnsignedDocument() {
        // The stored "tut" setting sends the refresh to the local server and carries the marker
        // value 7, which later shows that the old configuration survived.
        String setting = "{\"tutConfigurationUrl\":\"" + server.url() + "\",\"tutMaxDailyErrors\":7}";
        new PrefsConfigStore(context).put("tut", setting);

        new DscUpdateManager(context).refreshConfig(true);
        // The result broadcast is queued on the main looper, and idling it runs the receiver
        // before the assertions read the list.
        shadowOf(Looper.getMainLooper()).idle();

        // The request carries the deployment key as the token, fixed credential, algorithm and SDK
        // versions, and the release and API level that Robolectric reports.
        assertEquals("token=" + KEY + "&credentialVersion=3&algorithmVersion=1&os=android&osVersion="
                + Build.VERSION.RELEASE + "&sdkVersion=11.0.66&apiVersion=" + Build.VERSION.SDK_INT, server.lastQuery);
        assertEquals(1, refreshed.size());
        // Exactly one broadcast arrives, flagging a signature failure and no successful download.
        // The stored setting, its value 7 and the missing expiry time all stay as they were.
        assertTrue(refreshed.get(0).getBooleanExtra("SIGNATURE_FAILURE", false));
        assertFalse(refreshed.get(0).getBooleanExtra("TU: DOWNLOAD_DSC_SUCCESS", true));
        assertEquals(setting, storedTut());
        assertEquals(7, DscConfiguration.getInstance(context).getInt("tutMaxDailyErrors"));
        assertNull(PrefsStore.getDefaultString(context, "LastDSCExpiryTime"));
    }

    /**
     * Builds a ConfigFetcher whose client returns a fixed response: the given status, a body
     * holding an empty "tut" object and the given server time. Unless expirySeconds is null, the
     * uTimeSecondsSalt header holds the expiry as decimal seconds, Base64-encoded with NO_WRAP.
     */
    private DscUpdateManager.ConfigFetcher.FetchResult fetch(final int status, final Long expirySeconds, final long serverTime) {
        DscUpdateManager.ConfigFetcher fetcher = new DscUpdateManager.ConfigFetcher(KEY, context);
        final Map<String, List<String>> headers = new HashMap<>();
        if (expirySeconds != null) {
            headers.put("uTimeSecondsSalt", Collections.singletonList(
                    Base64.encodeToString(String.valueOf(expirySeconds).getBytes(), Base64.NO_WRAP)));
        }
        // Every fetch carries the same Signature header, so the rejection cases differ only in
        // status, expiry header and server time.
        headers.put("Signature", Collections.singletonList("00ff"));
        fetcher.httpClient = new HttpDownloader() {
            @Override
            public DownloadResponse download(URL url) {
                return new DownloadResponse(status, headers, "{\"tut\":{}}".getBytes(), serverTime);
            }
        };
        return fetcher.fetch();
    }

    private static long now() {
        return System.currentTimeMillis() / 1000L;
    }

    /**
     * Each case below is turned down before any signature check: no signature failure is flagged
     * and no configuration is returned.
     */
    private static void assertRejectedBeforeSignature(DscUpdateManager.ConfigFetcher.FetchResult result) {
        assertFalse(result.signatureFailure);
        assertFalse(result.hasConfig);
        assertNull(result.configJson);
    }

    @Test
    public void responseWithoutSaltHeaderIsRejected() {
        assertRejectedBeforeSignature(fetch(200, null, now()));
    }

    @Test
    public void serverDateOutsideToleranceIsRejected() {
        // The expiry is a minute ahead, but the server clock is 300 seconds behind the device, the
        // tolerance set in setUp.
        assertRejectedBeforeSignature(fetch(200, now() + 60, now() - 300));
    }

    @Test
    public void expiredDocumentIsRejected() {
        // The expiry was one second ago, while the server time is current.
        assertRejectedBeforeSignature(fetch(200, now() - 1, now()));
    }

    @Test
    public void errorStatusIsRejected() {
        // The headers and time are valid, so only the 400 status causes the rejection.
        assertRejectedBeforeSignature(fetch(400, now() + 60, now()));
    }

    @Test
    public void errorStatusWithoutBodyIsDownloadedWithItsStatus() throws Exception {
        StubServer stub = StubServer.start();
        try {
            // StubServer answers an unknown path with 404. The downloader still returns a response
            // carrying that status and an empty body, rather than failing.
            DownloadResponse response = new HttpDownloader().download(new URL(stub.baseUrl() + "/video/missing"));
            assertEquals(404, response.statusCode);
            assertEquals(0, response.body.length);
        } finally {
            stub.stop();
        }
    }
}
