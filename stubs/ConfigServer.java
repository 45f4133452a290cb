// Stand-in for the maker's configuration server, on loopback: answers the configuration request with a
// document it cannot sign, so the SDK rejects it. See the class comment.
package stubs;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Stand-in for the maker's configuration server (GET .../configlookup?token=...), on loopback.
 * A request that carries a token gets a configuration document whose "tut" object points the
 * configuration URL setting at this server, with the server's Date header and an expiry one hour
 * ahead in the "uTimeSecondsSalt" header (Base64 of the decimal epoch seconds). It holds no signing
 * key, so it sends no Signature header and the SDK rejects the document. A request without a token
 * gets 400. The SDK looks headers up by their exact case, which com.sun.net.httpserver rewrites, so
 * this endpoint answers on its own socket. The last query string is kept for tests.
 */
public class ConfigServer {
    public static final String PATH = "/sdkconfig/configlookup";
    public volatile String lastQuery;
    private ServerSocket socket;

    public void start() throws IOException {
        socket = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                while (!socket.isClosed()) {
                    try (Socket client = socket.accept()) {
                        serve(client);
                    } catch (IOException | RuntimeException ignored) {
                        // a broken request ends only its own connection
                    }
                }
            }
        }, "ConfigServer");
        thread.setDaemon(true);
        thread.start();
    }

    public void stop() throws IOException {
        socket.close();
    }

    /** The URL the SDK's tutConfigurationUrl setting takes. */
    public String url() {
        return "http://" + socket.getInetAddress().getHostAddress() + ":" + socket.getLocalPort() + PATH;
    }

    private void serve(Socket client) throws IOException {
        BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream(), StandardCharsets.ISO_8859_1));
        String requestLine = in.readLine();
        for (String line = in.readLine(); line != null && !line.isEmpty(); line = in.readLine()) {
            // request headers are not needed
        }
        String target = requestLine == null ? "" : requestLine.split(" ")[1];
        String query = target.contains("?") ? target.substring(target.indexOf('?') + 1) : null;
        lastQuery = query;
        SimpleDateFormat http = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
        http.setTimeZone(TimeZone.getTimeZone("GMT"));
        StringBuilder head = new StringBuilder();
        byte[] body;
        if (query == null || !query.matches("(.*&)?token=[^&]+(&.*)?")) {
            body = "missing token".getBytes(StandardCharsets.UTF_8);
            head.append("HTTP/1.1 400 Bad Request\r\n");
        } else {
            body = ("{\"tut\":{\"tutConfigurationUrl\":\"" + url() + "\"}}").getBytes(StandardCharsets.UTF_8);
            long expiry = System.currentTimeMillis() / 1000L + 3600L;
            head.append("HTTP/1.1 200 OK\r\nuTimeSecondsSalt: ")
                    .append(Base64.getEncoder().encodeToString(Long.toString(expiry).getBytes(StandardCharsets.UTF_8)))
                    .append("\r\n");
        }
        head.append("Date: ").append(http.format(new Date())).append("\r\n")
                .append("Content-Type: application/json\r\nContent-Length: ").append(body.length)
                .append("\r\nConnection: close\r\n\r\n");
        OutputStream out = client.getOutputStream();
        out.write(head.toString().getBytes(StandardCharsets.ISO_8859_1));
        out.write(body);
        out.flush();
    }
}
