/*
 * Tests the video measurement against loopback test servers, from the collection loop's trigger
 * through the link resolvers to the formatting of playback statistics. setUp resets the static SDK
 * state that tests share: the context, database, helper singleton and request log. tearDown clears
 * the static link parameters and stops whichever servers a test started, restoring the JVM-wide
 * HTTPS socket factory that httpsBase replaced. Playback tests set static link parameters and tick
 * counters, run one CollectionTask, then poll the database through storedVideoRow. Resolver tests
 * compare the resolved URL and the exact list of requests the server saw.
 */
package app.telemetry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;

import com.sun.net.httpserver.HttpsServer;
import com.tutelatechnologies.sdk.framework.f_2;
import com.tutelatechnologies.sdk.framework.VideoTestJob;

import java.time.Duration;
import java.util.ArrayList;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

import stubs.QosTestServer;
import stubs.StubServer;
import stubs.VideoStub;

/**
 * The video test against the stand-in media server: the collection loop's video trigger, the link
 * resolvers' branches and the codec choice of the playback statistics.
 */
@RunWith(RobolectricTestRunner.class)
public class VideoTestJobTest {
    private Context context;
    private StubServer stub;
    private QosTestServer qos;
    private HttpsServer https;
    /**
     * Set only by httpsBase; tearDown restores this factory when https is non-null.
     */
    private SSLSocketFactory defaultFactory;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        SdkState.context = context;
        SdkState.database = null;
        DatabaseHelper.instance = null;
        VideoStub.requests.clear();
        QosTestsTest.awaitIdleNetworkQueue();
    }

    @After
    public void tearDown() {
        // linkParams is static, so leaving it set would carry one test's link into the next.
        VideoTestJob.linkParams = null;
        if (stub != null) {
            stub.stop();
        }
        if (qos != null) {
            qos.stop();
            // Resets the server list so later tests do not point at the stopped QoS server.
            SdkState.getHelper().qtServers = "[]";
        }
        if (https != null) {
            https.stop(0);
            HttpsURLConnection.setDefaultSSLSocketFactory(defaultFactory);
        }
    }

    /**
     * Only type, URL, play time, pattern and decoder pairs vary; every other parameter is zero,
     * empty or null. These tests pass type 8 for HLS playback and type 3 for resolving.
     */
    static MediaLinkParams link(int type, String url, long playMs, String pattern, ArrayList<String[]> pairs) {
        return new MediaLinkParams(type, url, 0, playMs, 0, "0", new ArrayList<String>(), new ArrayList<String>(), new ArrayList<String>(),
                new ArrayList<Integer>(), new ArrayList<Double[]>(), "", pattern, 0, pairs, 1, null, null);
    }

    /** The resolvers open HTTPS connections only: the media endpoints on the stand-in's HTTPS port. */
    private String httpsBase() throws Exception {
        https = VideoStub.startHttps();
        // Saved before the replacement below, because after it the getter returns the test
        // server's factory.
        defaultFactory = HttpsURLConnection.getDefaultSSLSocketFactory();
        HttpsURLConnection.setDefaultSSLSocketFactory(VideoStub.sslContext.getSocketFactory());
        // The base ends in /video/, so relative paths such as page and hls/index.m3u8 land on the
        // server's routes.
        return "https://127.0.0.1:" + https.getAddress().getPort() + "/video/";
    }

    @Test
    public void videoTriggerPlaysTheLinkAndStoresTheResult() throws Exception {
        stub = StubServer.start();
        String hls = stub.baseUrl() + "/video/hls/index.m3u8";
        VideoTestJob.linkParams = link(8, hls, 6000L, "", new ArrayList<String[]>());
        // An interval of 1 with zero ticks makes the video job run in this single collection pass.
        f_2.videoInterval = 1;
        f_2.videoTicks = 0;
        new CollectionTask(false, false, false, true).run();

        String[] row = storedVideoRow();
        assertNotNull("no stored result", row);
        assertEquals(hls, row[0]);
        // Stats are stored as a bracketed comma list: "[a,b]" becomes "a,b" and then {"a","b"}.
        String[] stats = row[1].replaceAll("[\\[\\]]", "").split(",");
        assertTrue("start time " + row[1], Long.parseLong(stats[0]) > 0);
        assertTrue("buffering " + row[1], Integer.parseInt(stats[3]) >= 1);
        // The 240-line variant is expected, {320, 240, 300000} at 10 fps, so width 320 is reported
        // as 320 / 1000 = "0.32".
        assertEquals("avc1.42c01e", stats[9]);
        assertEquals("300000", stats[10]);
        assertEquals("0.32", stats[11]);
        assertEquals("240", stats[12]);
        assertEquals("10", stats[13]);
        // The segments column ends with bandwidth, frame rate, width, height and codec, in that
        // order.
        assertTrue(row[2], row[2].endsWith(",300000,10,320,240,avc1.42c01e]"));
        assertTrue(Long.parseLong(row[3]) > 0);
        assertNull(row[4]);
        assertEquals("0", row[5]);
        // Shows that the player fetched media from the 240-line variant.
        assertTrue(VideoStub.requests.toString(), VideoStub.requests.contains("GET /video/hls/240/seg0.ts"));
    }

    @Test
    public void videoRunsInTheSameTickAsAServerResponseTest() throws Exception {
        stub = StubServer.start();
        qos = new QosTestServer();
        qos.start();
        SdkState.getHelper().qtServers = qos.serverList();
        VideoTestJob.linkParams = link(8, stub.baseUrl() + "/video/hls/index.m3u8", 1000L, "", new ArrayList<String[]>());
        // Both jobs are due in the same tick; only the second CollectionTask flag differs from the
        // test above.
        f_2.videoInterval = f_2.serverResponseInterval = 1;
        f_2.serverResponseTicks = f_2.videoTicks = 0;
        new CollectionTask(false, true, false, true).run();

        assertNotNull("no stored result", storedVideoRow());
        try (Cursor c = SdkState.getDatabase().rawQuery("SELECT COUNT(*) FROM QosMeasurements", null)) {
            c.moveToFirst();
            // Exactly one QoS row shows that the server response test also ran in that pass.
            assertEquals(1, c.getInt(0));
        }
    }

    /** The player runs on Robolectric's clock: advance it with the real one until the result is stored. */
    private static String[] storedVideoRow() throws InterruptedException {
        // Polls for up to 6000 × 10 ms, about 60 s on each clock, then returns null.
        for (int i = 0; i < 6000; i++) {
            ShadowSystemClock.advanceBy(Duration.ofMillis(10));
            // The real sleep lets worker threads run while the Robolectric clock advances.
            Thread.sleep(10);
            try (Cursor c = SdkState.getDatabase().rawQuery("SELECT mediaUrl, stats, segments, bytesLoaded, error, stopFailed FROM " + VideoTestJob.TABLE, null)) {
                if (c.moveToFirst()) {
                    // Column order matches the indexes the tests read: URL, stats, segments,
                    // bytes, error, stopFailed.
                    return new String[] {c.getString(0), c.getString(1), c.getString(2), c.getString(3), c.getString(4), c.getString(5)};
                }
            }
        }
        return null;
    }

    @Test
    public void resolverFindsThePatternAndAppliesDecoderPairs() throws Exception {
        // Must run first, since the resolvers use HTTPS only.
        String base = httpsBase();
        // Mode 2 builds the hlsManifestUrl pattern (format 3).
        assertEquals(base + "hls/index.m3u8",
                new UrlResolver(link(3, base + "page", 0, "", new ArrayList<String[]>()), 2).resolve(context, base + "resolve/", "key"));
        ArrayList<String[]> pairs = new ArrayList<String[]>();
        pairs.add(new String[] {"\\/", "/"});
        pairs.add(new String[] {"\\u0026", "&"});
        assertEquals(base + "hls/index.m3u8?a=1&b=2",
                new UrlResolver(link(3, base + "page", 0, "\"streamUrl\":\"(.*?)\"", pairs), 0).resolve(context, base + "resolve/", "key"));
        // Two page fetches and no POST show that both links were resolved locally.
        assertEquals("[GET /video/page, GET /video/page]", VideoStub.requests.toString());
    }

    @Test
    public void invalidUrlFallsBackToTheRemoteResolver() throws Exception {
        String base = httpsBase();
        // The title is no URL, so the page goes to the remote resolver, which finds the stream link in it.
        assertEquals(base + "hls/index.m3u8?a=1&b=2",
                new UrlResolver(link(3, base + "page", 0, "\"title\":\"(.*?)\"", new ArrayList<String[]>()), 0).resolve(context, base + "resolve/", "key"));
        // The remote path is resolve/v1/{type 3}/{mode 0}. The server unescapes the page and
        // returns the first .m3u8 link, which is streamUrl with its query.
        assertEquals("[GET /video/page, POST /video/resolve/v1/3/0]", VideoStub.requests.toString());
    }

    @Test
    public void playbackStatsReportTheFirstVideoCodec() {
        // Audio is listed first, yet the video codec is chosen; width 1920 gives "1.92".
        String[] both = new PlaybackStats(0, 0, "mp4a.40.2, avc1.64001f", 1920, 1080, 30, 2).toString().split(",");
        assertEquals("avc1.64001f", both[9]);
        assertEquals("1.92", both[11]);
        String[] audio = new PlaybackStats(0, 0, "mp4a.40.2", 0, 0, 0, 2).toString().split(",");
        // With no video codec, field 9 holds -32768.
        assertEquals("-32768", audio[9]);
    }
}
