// Stand-in for the maker's upload server: accepts the multipart uploads of the database export and
// of the SDK log archive (FileUploader) and keeps what it received, so a test can read it back.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * POST /upload: a multipart form with a "payload" file part and a "deployment" field is kept (parts
 * by name) and answered 200; anything else gets 400.
 */
public class UploadStub implements HttpHandler {
    public static final String PATH = "/upload";
    /** The forms received, oldest first. */
    public static final List<Map<String, byte[]>> uploads = new CopyOnWriteArrayList<Map<String, byte[]>>();

    @Override
    public void handle(HttpExchange ex) throws IOException {
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        Matcher b = Pattern.compile("boundary=(\\S+)").matcher(type == null ? "" : type);
        if (!"POST".equals(ex.getRequestMethod()) || !b.find()) {
            VideoStub.send(ex, 400, "text/plain", new byte[0]);
            return;
        }
        Map<String, byte[]> parts = VideoStub.multipart(ex.getRequestBody().readAllBytes(), b.group(1));
        if (parts.get("payload") == null || parts.get("deployment") == null) {
            VideoStub.send(ex, 400, "text/plain", new byte[0]);
            return;
        }
        uploads.add(parts);
        VideoStub.send(ex, 200, "text/plain", "OK".getBytes("UTF-8"));
    }
}
