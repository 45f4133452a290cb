// Stand-in for the maker's servers, on this machine only (127.0.0.1, a free port): one HTTP server
// carrying the licence endpoints (always refusing), the upload endpoint and the media endpoints.
// The configuration server (ConfigServer) and the QoS test server (QosTestServer) run beside it.
// Tests and the host example start it and point the SDK's URL settings at it.
package stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;

public class StubServer {
    private final HttpServer server;

    private StubServer(HttpServer server) {
        this.server = server;
    }

    /** Starts the server on a free loopback port. */
    public static StubServer start() throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        LicenceStub licence = new LicenceStub();
        server.createContext("/register.php", licence);
        server.createContext("/tokenCheck.php", licence);
        server.createContext(UploadStub.PATH, new UploadStub());
        server.createContext("/video/", new VideoStub());
        server.start();
        return new StubServer(server);
    }

    /** The base URL, e.g. http://127.0.0.1:12345 (no trailing slash). */
    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }
}
