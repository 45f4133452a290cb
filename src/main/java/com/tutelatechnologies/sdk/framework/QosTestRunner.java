/*
 * Runs one network quality test against a server picked from the configured list and records the
 * outcome as a database row. schedule puts runTest on the network queue; runTest picks the nearest
 * server, checks the per-token size quota and, on mobile connections, charges the monthly cellular
 * quota before any traffic is sent. It then calls measureThroughput (two TCP transfers through
 * transfer) or measureServerResponse (UDP echo), which fill the QosMeasurement in place, and store
 * inserts it. Completed throughput runs are also added to the throughput history.
 */
package com.tutelatechnologies.sdk.framework;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import app.telemetry.ConnectionInformation2;
import app.telemetry.ConnectivityReceiver;
import app.telemetry.DataQuota;
import app.telemetry.DataQuota;
import app.telemetry.HistoricalStore;
import app.telemetry.GoogleLocationService;
import app.telemetry.LogRegistry;
import app.telemetry.NetworkQueueController;
import app.telemetry.PrefsStore;
import app.telemetry.QosMeasurement;
import app.telemetry.QtServerParser;
import app.telemetry.QtServerParser.QtServer;
import app.telemetry.QuotaPolicy;
import app.telemetry.SdkState;
import app.telemetry.TestConfig;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

/**
 * The throughput (TCP download and upload) and server-response (UDP echo) tests that f_2.runTest runs
 * for OnThroughputTimer and OnServerResponseTimer. A test goes to the nearest configured server,
 * runs only within the monthly cellular and per-token quotas, and stores a QosMeasurement row
 * with the connection it ran on.
 */
public class QosTestRunner {
    private static final String TAG = "TTQoS";
    public static final String TABLE = "QosMeasurements";
    /**
     * Used as both the TCP connect timeout and the read timeout of each throughput socket, so a
     * stalled transfer fails after 10 s with an IOException.
     */
    private static final int TIMEOUT_MS = 10000;
    /**
     * One rate window in nanoseconds (100 ms); transfer closes a window once this much time has
     * passed since the last one closed.
     */
    private static final long WINDOW_NS = 100000000L;

    /**
     * Queues the test on the network queue under its own tag "_QT" (the video test has "_V"). The
     * queue runs one job at a time, so a video test of the same tick runs before or after it.
     */
    public static boolean schedule(final boolean throughput) {
        return NetworkQueueController.enqueue(new Runnable() {
            @Override
            public void run() {
                // SdkState.context is read when the queued job runs, not when it is queued.
                runTest(SdkState.context, throughput);
            }
        }, "_QT");
    }

    /**
     * Returns the stored measurement, or null when no server is configured or a quota refuses the
     * test.
     */
    public static QosMeasurement runTest(Context context, boolean throughput) {
        try {
            int testType = throughput ? TestConfig.THROUGHPUT : TestConfig.SERVER_RESPONSE;
            SdkHelper helper = SdkState.getHelper();
            // A malformed qtServers string makes the JSONArray constructor throw, which the outer
            // catch turns into a null result; an empty list makes nearestServer return null.
            QtServer server = nearestServer(QtServerParser.parseQtServers(new JSONArray(helper.qtServers)));
            if (server == null) {
                return null;
            }
            // One timestamp feeds both the connection info and measuredAt, so the row and its
            // connection share the same time.
            long now = System.currentTimeMillis();
            ConnectionType connectionType = ConnectionInformation2.getConnectivityState(context);
            app.telemetry.TestResult connection = ConnectivityReceiver.createConnectionInfo(context, now, connectionType);
            QuotaPolicy policy = new QuotaPolicy(testType);
            // Estimated bytes the test will use, charged to the cellular quota: the
            // overhead-adjusted download plus upload sizes for throughput, or the total for
            // packetCount packets of payloadSize for server response.
            long cost = throughput
                    ? DataQuota.computeOverhead(policy.downloadSize) + DataQuota.computeOverhead(policy.uploadSize)
                    : DataQuota.computeTotalBytes(policy.packetCount, policy.payloadSize);
            TestConfig config = new TestConfig(testType, helper.testSizeQuota, PrefsStore.getDeploymentKey(context));
            // Called with false before the cellular quota is touched, so a test refused here
            // charges nothing.
            if (!DataQuota.checkQuota(context, config, false)) {
                LogRegistry.dispatch(LogLevel.DEBUG.level, TAG, "Test size quota reached, test skipped", null);
                return null;
            }
            // Only mobile and roaming connections are charged to the monthly cellular quota; every
            // other connection type skips this block.
            if (connectionType == ConnectionType.MOBILE || connectionType == ConnectionType.MOBILE_ROAMING) {
                // Runs before tryConsumeQuota so that any due reset of the period keyed by
                // MonthlyCellQuotaStartTime happens before this test's cost is counted.
                DataQuota.resetMonthlyQuotaIfDue(context, "MonthlyCellQuotaStartTime");
                if (!DataQuota.tryConsumeQuota(context, cost, true, helper.monthlyCellQuota, "CurrentMonthlyCellUsage")) {
                    LogRegistry.dispatch(LogLevel.DEBUG.level, TAG, "Monthly cellular quota reached, test skipped", null);
                    return null;
                }
            }
            // Reached only after both quota checks have passed; its return value is not used.
            DataQuota.checkQuota(context, config, true);

            // The row starts as ERROR and becomes COMPLETED only when the measure method returns
            // normally, so a failed test is stored with whatever partial values it had already
            // set.
            QosMeasurement measurement = new QosMeasurement(testType, connection.status.getId(), connection.networkType,
                    server.server, TestResult.ERROR.getCode());
            measurement.measuredAt = now;
            measurement.summary = server.toString();
            // -16384 is the not-performed code used by the state enums; in that case cellId and
            // signalLevel stay as the constructor left them.
            if (connection.bytesSent != -16384) {
                measurement.cellId = (int) connection.bytesSent;
                measurement.signalLevel = connection.sampleCount;
            }
            try {
                if (throughput) {
                    measureThroughput(server, policy, measurement);
                } else {
                    measureServerResponse(server, policy, measurement);
                }
                measurement.status = TestResult.COMPLETED.getCode();
            } catch (IOException e) {
                LogRegistry.dispatch(LogLevel.DEBUG.level, TAG, "Test against " + server.server + " failed: " + e.getMessage(), null);
            }
            // Stored for failed as well as completed tests.
            store(measurement);
            // History gets only completed throughput runs, with the average downlink and the
            // policy's download plus upload sizes rather than the bytes actually moved.
            if (throughput && measurement.status == TestResult.COMPLETED.getCode()) {
                HistoricalStore.addRecord(connection.networkType, nrState(context), measurement.avgDownlink,
                        policy.downloadSize + policy.uploadSize, measurement.status);
            }
            return measurement;
        } catch (Exception e) {
            LogRegistry.dispatch(LogLevel.ERROR.level, TAG, "Error running QoS test", e);
            return null;
        }
    }

    /**
     * The server closest to the last location fix. Servers without coordinates, or every server
     * when there is no fix, rank after the located ones in list order.
     */
    public static QtServer nearestServer(List<QtServer> servers) {
        double latitude;
        double longitude;
        // Both coordinates are read under the location lock so the pair comes from the same fix.
        synchronized (GoogleLocationService.stateLock) {
            latitude = GoogleLocationService.roundedLat;
            longitude = GoogleLocationService.roundedLng;
        }
        QtServer nearest = null;
        double best = Double.MAX_VALUE;
        for (QtServer server : servers) {
            // -32768 marks a missing coordinate on either side; such a server keeps distance
            // MAX_VALUE.
            double distance = Double.MAX_VALUE;
            if (latitude != -32768 && longitude != -32768 && server.latitude != -32768 && server.longitude != -32768) {
                distance = distanceKm(latitude, longitude, server.latitude, server.longitude);
            }
            // The first server is always taken and later ones replace it only when strictly
            // closer, so ties keep list order. Example: with no fix every distance is MAX_VALUE
            // and the first server wins; with [unlocated A, located B at 40 km], B replaces A.
            if (nearest == null || distance < best) {
                nearest = server;
                best = distance;
            }
        }
        return nearest;
    }

    // Great-circle distance (haversine).
    private static double distanceKm(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        // 6371 km is the mean Earth radius. Example: two points one degree of latitude apart on
        // one meridian give dLat ≈ 0.01745 rad, a ≈ 7.6e-5 and about 111.2 km.
        return 6371.0 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    private static int nrState(Context context) {
        try {
            // CONNECTED when the resolver reports NR non-standalone, UNKNOWN otherwise; any
            // exception from the resolver call gives NOT_PERFORMED.
            return ConnectionInformation2.getNrStateResolver(context).isNrNonStandalone()
                    ? NrState.CONNECTED.getCode() : NrState.UNKNOWN.getCode();
        } catch (Exception e) {
            return NrState.NOT_PERFORMED.getCode();
        }
    }

    // "host:port"
    private static InetSocketAddress address(String hostPort) throws IOException {
        // Splits at the last colon, so "host.example:5000" gives host "host.example" and port
        // 5000; a null or colon-less string throws IOException, while a non-numeric port throws
        // NumberFormatException.
        int colon = hostPort == null ? -1 : hostPort.lastIndexOf(':');
        if (colon < 0) {
            throw new IOException("Bad server address: " + hostPort);
        }
        return new InetSocketAddress(hostPort.substring(0, colon), Integer.parseInt(hostPort.substring(colon + 1)));
    }

    /**
     * Downloads then uploads the policy's sizes. Rates are kbit/s; the peak is the best 100 ms
     * window. Detail: [type,[down ms, up ms],[down connect ms, first byte ms, up connect ms],[window kbit/s]].
     */
    private static void measureThroughput(QtServer server, QuotaPolicy policy, QosMeasurement m) throws IOException {
        // The two transfer calls fill fixed slots: phases[0] download connect, phases[1] first
        // byte, phases[2] upload connect; dataTimes[0] download and dataTimes[1] upload, all in
        // ms.
        long[] phases = new long[3];
        long[] dataTimes = new long[2];
        // One list collects the windows of both transfers, so the detail holds the download
        // windows followed by the upload windows.
        List<Integer> windows = new ArrayList<>();
        // The download runs first; if it throws, the upload is never attempted and none of the
        // four rate fields is set.
        double[] down = transfer(address(server.downloadThroughput), true, policy.downloadSize, windows, phases, dataTimes);
        double[] up = transfer(address(server.uploadThroughput), false, policy.uploadSize, windows, phases, dataTimes);
        m.avgDownlink = down[0];
        m.peakDownlink = down[1];
        m.avgUplink = up[0];
        m.peakUplink = up[1];
        // The boxed Integers are copied into an int array for formatDetail.
        int[] bandwidths = new int[windows.size()];
        for (int i = 0; i < bandwidths.length; i++) {
            bandwidths[i] = windows.get(i);
        }
        m.formatDetail(m.qosCode, dataTimes, phases, bandwidths);
    }

    // Returns {average, peak} kbit/s.
    private static double[] transfer(InetSocketAddress address, boolean download, long size, List<Integer> windows,
                                     long[] phases, long[] dataTimes) throws IOException {
        Socket socket = new Socket();
        try {
            // start is taken before connecting, so the phases hold connect time and, for
            // downloads, time to first byte measured from the start of the connect.
            long start = System.nanoTime();
            socket.connect(address, TIMEOUT_MS);
            socket.setSoTimeout(TIMEOUT_MS);
            phases[download ? 0 : 2] = (System.nanoTime() - start) / 1000000L;
            DataOutputStream out = new DataOutputStream(socket.getOutputStream());
            // Request header: one byte, 'D' or 'U', then the size as an 8-byte big-endian long
            // written by DataOutputStream.
            out.writeByte(download ? 'D' : 'U');
            out.writeLong(size);
            out.flush();
            // An upload sends this zero-filled buffer's contents; a download reads into it.
            byte[] buffer = new byte[16384];
            long moved = 0;
            long windowBytes = 0;
            double peak = 0;
            // For downloads begin is reset at the first received byte, so the download time and
            // average exclude the wait for the server's first byte.
            long begin = System.nanoTime();
            long windowStart = begin;
            InputStream in = socket.getInputStream();
            OutputStream raw = socket.getOutputStream();
            while (moved < size) {
                int n;
                if (download) {
                    n = in.read(buffer);
                    // A stream that ends before size bytes fails the download instead of reporting
                    // a short transfer.
                    if (n < 0) {
                        throw new IOException("Download ended after " + moved + " bytes");
                    }
                    if (moved == 0) {
                        begin = System.nanoTime();
                        windowStart = begin;
                        phases[1] = (begin - start) / 1000000L;
                    }
                } else {
                    // The last write is trimmed to the bytes still owed, so exactly size bytes are
                    // uploaded. Example: size 40000 with the 16384-byte buffer writes 16384,
                    // 16384, then 7232.
                    n = (int) Math.min(buffer.length, size - moved);
                    raw.write(buffer, 0, n);
                }
                moved += n;
                windowBytes += n;
                long t = System.nanoTime();
                // A window closes after 100 ms or at the end of the transfer, so the last window
                // may be shorter; its rate is truncated to an int for the list.
                if (t - windowStart >= WINDOW_NS || moved >= size) {
                    double rate = kbps(windowBytes, t - windowStart);
                    peak = Math.max(peak, rate);
                    windows.add((int) rate);
                    windowBytes = 0;
                    windowStart = t;
                }
            }
            // After an upload the server answers with the byte count it received as a long, and
            // any mismatch fails the test; waiting for this reply counts toward the upload's
            // elapsed time.
            if (!download) {
                raw.flush();
                long received = new DataInputStream(in).readLong();
                if (received != size) {
                    throw new IOException("Server received " + received + " of " + size + " bytes");
                }
            }
            long elapsed = System.nanoTime() - begin;
            dataTimes[download ? 0 : 1] = elapsed / 1000000L;
            double average = kbps(size, elapsed);
            // Peak is raised to at least the average, so a result never shows a peak below its own
            // average.
            return new double[]{average, Math.max(peak, average)};
        } finally {
            // The socket is closed on every path, including timeouts and the failure checks above.
            socket.close();
        }
    }

    private static double kbps(long bytes, long nanos) {
        // bytes × 8 bits over nanos / 1e9 s, divided by 1000, gives kbit/s. Example: 125000 bytes
        // in 100 ms (1e8 ns) gives 10000 kbit/s. The max with 1 avoids dividing by zero.
        return bytes * 8e6 / Math.max(nanos, 1L);
    }

    /**
     * Sends the policy's packets one at a time to the UDP echo and waits for each echo. Latency in
     * ms; jitter is the mean change between consecutive round trips; packet loss in percent;
     * qosCount is the number of echoes received. Detail: [type,[round trips in microseconds],[],[]].
     */
    private static void measureServerResponse(QtServer server, QuotaPolicy policy, QosMeasurement m) throws IOException {
        InetSocketAddress address = address(server.server);
        List<Long> rtts = new ArrayList<>();
        DatagramSocket socket = new DatagramSocket();
        try {
            // Each receive waits at most 1 s; a timeout marks that packet lost and the loop moves
            // on to the next sequence number.
            socket.setSoTimeout(1000);
            // At least 4 bytes so the sequence number fits; the reply buffer has the same length,
            // so a longer echo is cut to it.
            byte[] payload = new byte[Math.max(policy.payloadSize, 4)];
            byte[] reply = new byte[payload.length];
            for (int seq = 0; seq < policy.packetCount; seq++) {
                // The first 4 bytes carry the sequence number as a big-endian int, overwriting the
                // previous one; the remaining bytes stay zero.
                ByteBuffer.wrap(payload).putInt(seq);
                long sent = System.nanoTime();
                socket.send(new DatagramPacket(payload, payload.length, address));
                try {
                    while (true) {
                        DatagramPacket packet = new DatagramPacket(reply, reply.length);
                        socket.receive(packet);
                        // Late echoes of earlier packets carry an older sequence number and are
                        // skipped, so each round trip is matched to its own send.
                        if (packet.getLength() >= 4 && ByteBuffer.wrap(reply).getInt() == seq) {
                            // Round trip kept in microseconds.
                            rtts.add((System.nanoTime() - sent) / 1000L);
                            break;
                        }
                    }
                } catch (SocketTimeoutException lost) {
                    // counted as lost
                }
            }
        } finally {
            socket.close();
        }
        long[] times = new long[rtts.size()];
        double min = Double.MAX_VALUE;
        double max = 0;
        double jitter = 0;
        for (int i = 0; i < times.length; i++) {
            times[i] = rtts.get(i);
            // min and max are kept in milliseconds.
            min = Math.min(min, times[i] / 1000.0);
            max = Math.max(max, times[i] / 1000.0);
            if (i > 0) {
                // Adds absolute changes between consecutive round trips in ms. Example: 20000,
                // 25000 and 22000 µs give changes 5 and 3, so jitter is 8 / 2 = 4 ms.
                jitter += Math.abs(times[i] - times[i - 1]) / 1000.0;
            }
        }
        // qosCount and packetLoss are set before the no-echo check, so a test with no echoes is
        // still stored as ERROR with 100% loss. Example: 8 echoes of 10 packets give 20.0% loss; a
        // packetCount of 0 gives 0/0, which is NaN, and then fails as no echo.
        m.qosCount = times.length;
        m.packetLoss = 100.0 * (policy.packetCount - times.length) / policy.packetCount;
        if (times.length == 0) {
            throw new IOException("No echo from " + server.server);
        }
        m.minLatency = min;
        m.maxLatency = max;
        // A single echo gives jitter 0, since there is no pair to compare.
        m.jitter = times.length > 1 ? jitter / (times.length - 1) : 0;
        // Only the round-trip list goes into the detail; the phase and window arguments are null.
        m.formatDetail(m.qosCode, times, null, null);
    }

    public static long store(QosMeasurement m) {
        // Without a database nothing is written and -1 is returned; otherwise the result is
        // SQLiteDatabase.insert's row id, which is -1 when the insert fails.
        SQLiteDatabase db = SdkState.getDatabase();
        if (db == null) {
            return -1;
        }
        ContentValues values = new ContentValues();
        // Several columns differ from the field names: testType holds qosCode, server holds label,
        // packetCount holds qosCount, connectionType holds qosLevel and networkType holds
        // qosStatus.
        values.put("measuredAt", m.measuredAt);
        values.put("testType", m.qosCode);
        values.put("status", m.status);
        values.put("server", m.label);
        values.put("summary", m.summary);
        values.put("avgDownlink", m.avgDownlink);
        values.put("peakDownlink", m.peakDownlink);
        values.put("avgUplink", m.avgUplink);
        values.put("peakUplink", m.peakUplink);
        values.put("minLatency", m.minLatency);
        values.put("maxLatency", m.maxLatency);
        values.put("jitter", m.jitter);
        values.put("packetLoss", m.packetLoss);
        values.put("packetCount", m.qosCount);
        values.put("detail", m.detail);
        values.put("connectionType", m.qosLevel);
        values.put("networkType", m.qosStatus);
        values.put("cellId", m.cellId);
        values.put("signalLevel", m.signalLevel);
        return db.insert(TABLE, null, values);
    }
}
