/*
 * Builds multipart/form-data POST bodies by hand. configureConnection sets the method, timeouts
 * and boundary header. writeFilePart streams a file as one part and writeFormField writes one text
 * part. uploadFile runs these in order and then writes the closing delimiter. Every part opens
 * with "--" plus BOUNDARY and ends with CRLF.
 */
package app.telemetry;

import android.content.Context;

import com.tutelatechnologies.sdk.framework.LogLevel;
import com.tutelatechnologies.sdk.framework.a1_2;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * HTTP multipart uploads (boundary "*****"): the database export and the log archive, and the
 * parts of TuMediaUrlResolver's request.
 */
public final class FileUploader {
    public static final String BOUNDARY = "*****";

    /**
     * Posts the file as part "payload" with the deployment key, the device id and the kind of
     * upload ("log" or "database"). True when the server answers 200.
     */
    public static boolean uploadFile(Context context, String deploymentKey, String url, File file, boolean isLog) {
        HttpURLConnection connection = null;
        DataOutputStream out = null;
        FileInputStream in = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            // This must come before getOutputStream, because HttpURLConnection refuses setDoOutput
            // and setRequestMethod once it has connected.
            configureConnection(connection);
            in = new FileInputStream(file);
            out = new DataOutputStream(connection.getOutputStream());
            writeFilePart(out, in, "payload", file.getName(), file);
            writeFormField(out, "deployment", deploymentKey);
            writeFormField(out, "deviceid", DeviceInfo.getDeviceId(context));
            writeFormField(out, "type", isLog ? "log" : "database");
            // The closing delimiter "--*****--" marks the end of the body; the last part is not
            // terminated without it.
            out.writeBytes("--" + BOUNDARY + "--\r\n");
            out.flush();
            // Any status other than 200, including other 2xx codes, yields false.
            return connection.getResponseCode() == 200;
        } catch (Exception e) {
            LogRegistry.dispatch(LogLevel.WARNING.level, "TUFileUploader", "Upload of " + file.getName() + " failed: " + e.getMessage(), null);
            return false;
        } finally {
            // Runs on every path, including after an exception, so the file stream, the output
            // stream and the connection are released.
            a1_2.closeQuietly(in);
            a1_2.closeQuietly(out);
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    public static void configureConnection(HttpURLConnection connection) throws IOException {
        connection.setDoInput(true);
        connection.setDoOutput(true);
        connection.setUseCaches(false);
        connection.setConnectTimeout(30000);
        connection.setReadTimeout(30000);
        connection.setRequestMethod("POST");
        connection.setRequestProperty("Connection", "Keep-Alive");
        connection.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + BOUNDARY);
    }

    public static void writeFilePart(DataOutputStream out, FileInputStream in, String fieldName, String fileName, File file) throws IOException {
        out.writeBytes("--" + BOUNDARY + "\r\n");
        out.writeBytes("Content-Disposition: form-data; name=\"" + fieldName + "\"; filename=\"" + fileName + "\"\r\n");
        out.writeBytes("Content-Type: application/octet-stream\r\n");
        // The blank line (CRLF CRLF) ends the part headers; the raw file bytes follow.
        out.writeBytes("Content-Length: " + file.length() + "\r\n\r\n");
        byte[] buffer = new byte[8192];
        int n;
        // Copies the file in 8 KB chunks until read returns -1.
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        out.writeBytes("\r\n");
    }

    public static void writeFormField(DataOutputStream out, String name, String value) throws IOException {
        out.writeBytes("--" + BOUNDARY + "\r\n");
        out.writeBytes("Content-Disposition: form-data; name=\"" + name + "\"\r\n\r\n");
        // The value is written as UTF-8 bytes, whereas writeBytes keeps only the low byte of each
        // char. A null value is written as the text "null".
        out.write(String.valueOf(value).getBytes("UTF-8"));
        out.writeBytes("\r\n");
    }
}
