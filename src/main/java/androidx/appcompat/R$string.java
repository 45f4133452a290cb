package androidx.appcompat;

import android.util.Base64;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;

/**
 * Program code under a library name (not the library's resource class): digests for requests and
 * the encoding of stored data.
 */
public final class R$string {

    /**
     * Base64 text of the bytes (the form R$layout.i decodes); null for null bytes.
     */
    public static String toBase64(byte[] data) {
        return data == null ? null : Base64.encodeToString(data, Base64.NO_WRAP);
    }

    /**
     * The request hash: SHA-256, as lower-case hex, of the payload file's bytes followed by the
     * deployment key and the device id. Null when the file cannot be read.
     */
    public static String requestHash(File payload, String deployment, String deviceId) {
        try (InputStream in = new FileInputStream(payload)) {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                digest.update(buffer, 0, n);
            }
            digest.update(String.valueOf(deployment).getBytes("UTF-8"));
            digest.update(String.valueOf(deviceId).getBytes("UTF-8"));
            return hex(digest.digest());
        } catch (Exception e) {
            return null;
        }
    }

    /** Lower-case hex text of the bytes. */
    static String hex(byte[] bytes) {
        StringBuilder hex = new StringBuilder();
        for (byte x : bytes) {
            hex.append(String.format("%02x", x & 0xff));
        }
        return hex.toString();
    }
}
