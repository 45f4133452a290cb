// Stand-in for the maker's media servers, used by the video test: a page that holds a media link,
// the remote link resolver, and a small HLS stream (multivariant playlist, media playlists and
// generated MPEG-TS segments carrying H.264 parameter sets and frames). Served on StubServer's
// HTTP port and, for the resolvers, on an HTTPS port of its own (startHttps).
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * Routes under /video/: GET page, POST resolve/v1/{format}/{quality}, GET hls/index.m3u8,
 * GET hls/{height}/media.m3u8 and GET hls/{height}/seg{n}.ts.
 */
public class VideoStub implements HttpHandler {
    /** Segments per media playlist and seconds per segment. */
    public static final int SEGMENTS = 3;
    public static final int SEGMENT_SECONDS = 2;
    public static final int FPS = 10;
    /** Variants as {width, height, bandwidth}. */
    public static final int[][] VARIANTS = {{320, 240, 300000}, {640, 480, 800000}};
    /** Paths served, in order; a test reads what the player and the resolvers asked for. */
    public static final List<String> requests = new CopyOnWriteArrayList<String>();

    /** Holds the certificate of the HTTPS listener; clients that are to trust it use this context. */
    public static SSLContext sslContext;

    /**
     * Starts an HTTPS listener for these endpoints on a free loopback port (the link resolvers open
     * HTTPS connections only), with a self-signed certificate for 127.0.0.1 made by the JDK's keytool.
     */
    public static HttpsServer startHttps() throws Exception {
        if (sslContext == null) {
            File store = File.createTempFile("videostub", ".p12");
            store.delete();
            Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "stub",
                    "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1", "-validity", "2",
                    "-storetype", "PKCS12", "-keystore", store.getPath(), "-storepass", "videostub").redirectErrorStream(true).start();
            keytool.getInputStream().readAllBytes();
            keytool.waitFor();
            KeyStore keys = KeyStore.getInstance("PKCS12");
            try (FileInputStream in = new FileInputStream(store)) {
                keys.load(in, "videostub".toCharArray());
            }
            store.delete();
            KeyManagerFactory km = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            km.init(keys, "videostub".toCharArray());
            TrustManagerFactory tm = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tm.init(keys);
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(km.getKeyManagers(), tm.getTrustManagers(), null);
            sslContext = context;
        }
        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(sslContext));
        server.createContext("/video/", new VideoStub());
        server.start();
        return server;
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        requests.add(ex.getRequestMethod() + " " + path);
        String base = (ex instanceof HttpsExchange ? "https://" : "http://") + ex.getRequestHeaders().getFirst("Host") + "/video/";
        try {
            Matcher m;
            if (path.equals("/video/page")) {
                send(ex, 200, "text/html", page(base).getBytes(StandardCharsets.UTF_8));
            } else if (path.startsWith("/video/resolve/v1/")) {
                resolve(ex, path.substring("/video/resolve/v1/".length()).split("/")[0]);
            } else if (path.equals("/video/hls/index.m3u8")) {
                StringBuilder s = new StringBuilder("#EXTM3U\n");
                for (int[] v : VARIANTS) {
                    s.append("#EXT-X-STREAM-INF:BANDWIDTH=").append(v[2]).append(",CODECS=\"avc1.42c01e\",RESOLUTION=")
                            .append(v[0]).append('x').append(v[1]).append(",FRAME-RATE=").append(FPS).append(".000\n")
                            .append(v[1]).append("/media.m3u8\n");
                }
                send(ex, 200, "application/vnd.apple.mpegurl", s.toString().getBytes(StandardCharsets.UTF_8));
            } else if ((m = Pattern.compile("/video/hls/(\\d+)/media\\.m3u8").matcher(path)).matches() && variant(m.group(1)) != null) {
                StringBuilder s = new StringBuilder("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:" + SEGMENT_SECONDS
                        + "\n#EXT-X-MEDIA-SEQUENCE:0\n#EXT-X-PLAYLIST-TYPE:VOD\n");
                for (int i = 0; i < SEGMENTS; i++) {
                    s.append("#EXTINF:").append(SEGMENT_SECONDS).append(".0,\nseg").append(i).append(".ts\n");
                }
                s.append("#EXT-X-ENDLIST\n");
                send(ex, 200, "application/vnd.apple.mpegurl", s.toString().getBytes(StandardCharsets.UTF_8));
            } else if ((m = Pattern.compile("/video/hls/(\\d+)/seg(\\d+)\\.ts").matcher(path)).matches()
                    && variant(m.group(1)) != null && Integer.parseInt(m.group(2)) < SEGMENTS) {
                int[] v = variant(m.group(1));
                send(ex, 200, "video/mp2t", segment(v[0], v[1], Integer.parseInt(m.group(2))));
            } else {
                send(ex, 404, "text/plain", new byte[0]);
            }
        } catch (RuntimeException e) {
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    static int[] variant(String height) {
        for (int[] v : VARIANTS) {
            if (String.valueOf(v[1]).equals(height)) {
                return v;
            }
        }
        return null;
    }

    /** A video page: the stream link as a player setting (slashes escaped) and as plain text. */
    static String page(String base) {
        String escaped = base.replace("/", "\\/");
        return "<html><head><title>Test clip</title></head><body><div id=\"player\"></div><script>var config = "
                + "{\"title\":\"Test clip\",\"streamUrl\":\"" + escaped + "hls\\/index.m3u8?a=1\\u0026b=2\","
                + "\"hlsManifestUrl\":\"" + base + "hls/index.m3u8\"};</script></body></html>\n";
    }

    /**
     * The remote resolver: checks the request hash over the uploaded payload, then returns the
     * first stream link (.m3u8, or .mpd for format 6) found in the payload, as JSON {"url": ...}.
     */
    static void resolve(HttpExchange ex, String format) throws IOException {
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        Matcher b = Pattern.compile("boundary=(\\S+)").matcher(type == null ? "" : type);
        if (!"POST".equals(ex.getRequestMethod()) || !b.find()) {
            send(ex, 400, "text/plain", new byte[0]);
            return;
        }
        Map<String, byte[]> parts = multipart(ex.getRequestBody().readAllBytes(), b.group(1));
        byte[] payload = parts.get("payload");
        if (payload == null || !hex(sha256(payload, parts.get("deployment"), parts.get("deviceid"))).equals(text(parts.get("hash")))) {
            send(ex, 403, "text/plain", new byte[0]);
            return;
        }
        String body = new String(payload, StandardCharsets.UTF_8).replace("\\/", "/").replace("\\u0026", "&");
        String ext = "6".equals(format) ? "mpd" : "m3u8";
        Matcher url = Pattern.compile("https?://[^\"'\\s<>\\\\]+\\." + ext + "(\\?[^\"'\\s<>\\\\]*)?").matcher(body);
        if (!url.find()) {
            send(ex, 404, "application/json", "{}".getBytes(StandardCharsets.UTF_8));
            return;
        }
        send(ex, 200, "application/json", ("{\"url\":\"" + url.group() + "\"}").getBytes(StandardCharsets.UTF_8));
    }

    /** Form parts by name; a part's body ends before the CRLF that precedes the next boundary. */
    static Map<String, byte[]> multipart(byte[] body, String boundary) {
        Map<String, byte[]> parts = new HashMap<String, byte[]>();
        String s = new String(body, StandardCharsets.ISO_8859_1);
        for (String part : s.split("--" + Pattern.quote(boundary))) {
            int head = part.indexOf("\r\n\r\n");
            Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(part);
            if (head < 0 || !name.find() || name.start() > head) {
                continue;
            }
            String value = part.substring(head + 4);
            if (value.endsWith("\r\n")) {
                value = value.substring(0, value.length() - 2);
            }
            parts.put(name.group(1), value.getBytes(StandardCharsets.ISO_8859_1));
        }
        return parts;
    }

    static String text(byte[] b) {
        return b == null ? "" : new String(b, StandardCharsets.UTF_8).trim();
    }

    /** SHA-256 of the payload bytes, then the deployment key and the device id as text. */
    static byte[] sha256(byte[] payload, byte[] deployment, byte[] deviceId) {
        try {
            MessageDigest d = MessageDigest.getInstance("SHA-256");
            d.update(payload);
            d.update((deployment == null ? "null" : text(deployment)).getBytes(StandardCharsets.UTF_8));
            d.update((deviceId == null ? "null" : text(deviceId)).getBytes(StandardCharsets.UTF_8));
            return d.digest();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static String hex(byte[] b) {
        StringBuilder s = new StringBuilder();
        for (byte x : b) {
            s.append(String.format("%02x", x & 0xff));
        }
        return s.toString();
    }

    static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        }
        ex.close();
    }

    // ---- MPEG-TS segment: PAT, PMT and one PES per frame on PID 0x100 (H.264) ----

    /** Segment n of a width x height stream: FPS * SEGMENT_SECONDS frames, the first an IDR frame with SPS and PPS. */
    static byte[] segment(int width, int height, int n) {
        ByteArrayOutputStream ts = new ByteArrayOutputStream();
        int[] cc = new int[3];
        packets(ts, 0, psi(0x00, 1, new byte[] {0, 1, (byte) 0xF0, 0x00}), cc, 0);
        packets(ts, 0x1000, psi(0x02, 1, new byte[] {(byte) 0xE1, 0x00, (byte) 0xF0, 0x00, 0x1B, (byte) 0xE1, 0x00, (byte) 0xF0, 0x00}), cc, 1);
        int frames = FPS * SEGMENT_SECONDS;
        for (int f = 0; f < frames; f++) {
            long pts = 90000L * (n * SEGMENT_SECONDS) + 90000L / FPS * f + 90000L;
            ByteArrayOutputStream es = new ByteArrayOutputStream();
            nal(es, 9, new byte[] {(byte) 0xF0});
            if (f == 0) {
                nal(es, 0x67, sps(width, height));
                nal(es, 0x68, pps());
            }
            nal(es, f == 0 ? 0x65 : 0x41, slice(f == 0, f));
            ByteArrayOutputStream pes = new ByteArrayOutputStream();
            pes.writeBytes(new byte[] {0, 0, 1, (byte) 0xE0, 0, 0, (byte) 0x80, (byte) 0x80, 5});
            pes.writeBytes(new byte[] {(byte) (0x21 | ((pts >> 29) & 0x0E)), (byte) (pts >> 22), (byte) (((pts >> 14) & 0xFE) | 1),
                    (byte) (pts >> 7), (byte) (((pts << 1) & 0xFE) | 1)});
            pes.writeBytes(es.toByteArray());
            packets(ts, 0x100, pes.toByteArray(), cc, 2);
        }
        return ts.toByteArray();
    }

    /** A PSI section (PAT or PMT) with its pointer field and CRC. */
    static byte[] psi(int tableId, int id, byte[] body) {
        int length = 5 + body.length + 4;
        byte[] s = new byte[3 + length];
        s[0] = (byte) tableId;
        s[1] = (byte) (0xB0 | (length >> 8));
        s[2] = (byte) length;
        s[3] = (byte) (id >> 8);
        s[4] = (byte) id;
        s[5] = (byte) 0xC1;
        System.arraycopy(body, 0, s, 8, body.length);
        int crc = crc32(s, s.length - 4);
        for (int i = 0; i < 4; i++) {
            s[s.length - 4 + i] = (byte) (crc >> (24 - 8 * i));
        }
        byte[] out = new byte[s.length + 1];
        System.arraycopy(s, 0, out, 1, s.length);
        return out;
    }

    /** MPEG-2 CRC-32 (polynomial 0x04C11DB7, initial 0xFFFFFFFF, not reflected). */
    static int crc32(byte[] b, int len) {
        int crc = 0xFFFFFFFF;
        for (int i = 0; i < len; i++) {
            crc ^= (b[i] & 0xff) << 24;
            for (int k = 0; k < 8; k++) {
                crc = (crc & 0x80000000) != 0 ? (crc << 1) ^ 0x04C11DB7 : crc << 1;
            }
        }
        return crc;
    }

    /** Splits a payload into 188-byte packets; the last is padded with an adaptation field. */
    static void packets(ByteArrayOutputStream ts, int pid, byte[] payload, int[] cc, int counter) {
        for (int off = 0, first = 1; off < payload.length; first = 0) {
            int n = Math.min(184, payload.length - off);
            byte[] p = new byte[188];
            p[0] = 0x47;
            p[1] = (byte) ((first << 6) | (pid >> 8));
            p[2] = (byte) pid;
            int start = 4;
            if (n < 184) {
                int af = 184 - n - 1;
                p[3] = (byte) (0x30 | (cc[counter] & 0x0F));
                p[4] = (byte) af;
                if (af > 0) {
                    p[5] = 0;
                    for (int i = 6; i < 5 + af; i++) {
                        p[i] = (byte) 0xFF;
                    }
                }
                start = 5 + af;
            } else {
                p[3] = (byte) (0x10 | (cc[counter] & 0x0F));
            }
            System.arraycopy(payload, off, p, start, n);
            cc[counter]++;
            off += n;
            ts.writeBytes(p);
        }
    }

    /** An Annex B NAL unit with emulation prevention bytes. */
    static void nal(ByteArrayOutputStream es, int header, byte[] rbsp) {
        es.writeBytes(new byte[] {0, 0, 0, 1, (byte) header});
        int zeros = 0;
        for (byte x : rbsp) {
            if (zeros >= 2 && (x & 0xff) <= 3) {
                es.write(3);
                zeros = 0;
            }
            es.write(x);
            zeros = x == 0 ? zeros + 1 : 0;
        }
    }

    /** Baseline profile sequence parameter set for the given size (multiples of 16). */
    static byte[] sps(int width, int height) {
        Bits b = new Bits();
        b.u(8, 66).u(8, 0xC0).u(8, 30).ue(0).ue(0).ue(2).ue(1).u(1, 0).ue(width / 16 - 1).ue(height / 16 - 1).u(1, 1).u(1, 1).u(1, 0).u(1, 0);
        return b.trailing();
    }

    static byte[] pps() {
        Bits b = new Bits();
        b.ue(0).ue(0).u(1, 0).u(1, 0).ue(0).ue(0).ue(0).u(1, 0).u(2, 0).se(0).se(0).se(0).u(1, 1).u(1, 0).u(1, 0);
        return b.trailing();
    }

    /** A slice header (first macroblock 0, I or P slice, frame number f) and a few bytes of data. */
    static byte[] slice(boolean idr, int f) {
        Bits b = new Bits();
        b.ue(0).ue(idr ? 7 : 5).ue(0).u(4, f & 15);
        if (idr) {
            b.ue(0);
        }
        b.u(8, 0x88).u(8, 0x84).u(8, 0x21);
        return b.trailing();
    }

    /** MSB-first bit writer with exp-Golomb codes. */
    static class Bits {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        int cur;
        int count;

        Bits u(int n, int v) {
            for (int i = n - 1; i >= 0; i--) {
                cur = (cur << 1) | ((v >> i) & 1);
                if (++count == 8) {
                    out.write(cur);
                    cur = 0;
                    count = 0;
                }
            }
            return this;
        }

        Bits ue(int v) {
            int x = v + 1;
            int len = 32 - Integer.numberOfLeadingZeros(x);
            return u(len - 1, 0).u(len, x);
        }

        Bits se(int v) {
            return ue(v <= 0 ? -2 * v : 2 * v - 1);
        }

        byte[] trailing() {
            u(1, 1);
            while (count != 0) {
                u(1, 0);
            }
            return out.toByteArray();
        }
    }
}
