// Stand-in for the maker's licence server: the registration (E1, /register.php) and the key check
// (E2, /tokenCheck.php). It never grants a licence: every request is answered 403 and no key is
// ever made.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class LicenceStub implements HttpHandler {
    /** Method and URI of each request, so a test can see what the SDK asked for. */
    public static final List<String> requests = new CopyOnWriteArrayList<String>();

    @Override
    public void handle(HttpExchange ex) throws IOException {
        requests.add(ex.getRequestMethod() + " " + ex.getRequestURI());
        InputStream in = ex.getRequestBody();
        while (in.read() >= 0) {
            // drain the request
        }
        byte[] body = "refused".getBytes("UTF-8");
        ex.sendResponseHeaders(403, body.length);
        ex.getResponseBody().write(body);
        ex.close();
    }
}
