/*
 * Fetches a URL with HttpURLConnection using its default request method, and packs the status
 * code, headers, body bytes and server date into a DownloadResponse. Error statuses are read from
 * the error stream instead of the input stream. A null URL, a non-HTTP connection or any exception
 * yields null, and the connection is disconnected whenever one was opened.
 */
package app.telemetry;

import com.tutelatechnologies.sdk.framework.DownloadResponse;
import com.tutelatechnologies.sdk.framework.LogLevel;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.List;
import java.util.Map;

public class HttpDownloader {
    public static HttpDownloader instance = null;

    /**
     * Classifies a code by the first digit of its decimal form: 404 becomes "404" and gives true,
     * 200 gives false, and a negative code such as -1 never counts as an error.
     */
    public final boolean isErrorStatus(int responseCode) {
        String responseCodeString = responseCode + "";
        return (responseCodeString.startsWith("4") || responseCodeString.startsWith("5"));
    }

    public DownloadResponse download(URL url) {
        DownloadResponse response = null;
        if(url != null) {
            HttpURLConnection connection = null;
            try {
                URLConnection httpConn = url.openConnection();
                if(!(httpConn instanceof HttpURLConnection)) {
                    // Non-HTTP URLs, such as file: URLs, return null without reading anything.
                    return response;
                } else {
                    connection = (HttpURLConnection) httpConn;
                    // getResponseCode sends the request and waits for the status line; the headers
                    // and length below come from the same response.
                    int code = connection.getResponseCode();
                    Map<String, List<String>> headers = connection.getHeaderFields();
                    // This is -1 when the response has no Content-Length header, and it is passed
                    // to StreamUtils.readBytes as it is.
                    int len = connection.getContentLength();
                    InputStream dataStream;
                    if(isErrorStatus(code)) {
                        dataStream = connection.getErrorStream();
                    } else {
                        dataStream = connection.getInputStream();
                    }
                    // An error status without a body has no error stream; its body is empty.
                    if(dataStream == null) {
                        dataStream = new ByteArrayInputStream(new byte[0]);
                    }

                    byte[] body = StreamUtils.readBytes(dataStream, len);
                    dataStream.close();
                    // getDate gives milliseconds from the Date header, or 0 when that header is
                    // absent, so the stored value is seconds or 0.
                    response = new DownloadResponse(code, headers, body, connection.getDate() / 1000); //Seconds since 1970
                }
            } catch (Exception ex) {
                // Any exception, including one thrown while reading the body, leaves response
                // null.
                LogRegistry.dispatch(LogLevel.DEBUG.level, "TUDSCDownloader", "Exception: " + ex.getMessage(), ex);
            } finally {
                if (connection != null) {
                    // Runs on every path once an HTTP connection exists, so the connection is
                    // released even after a failure.
                    connection.disconnect();
                }
            }
        }
        return response;
    }
}
