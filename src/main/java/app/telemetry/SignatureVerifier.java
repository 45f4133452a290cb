/*
 * Checks RSA signatures over a payload with the public key of an embedded X.509 certificate, and
 * builds TLS socket factories that trust one certificate kept in preferences. verifySignature
 * converts the payload, frames it with prefix and suffix, and passes the bytes to
 * verifyRsaSignature. verifyRsaSignature turns a hex signature into bytes and checks it with
 * SHA256withRSA. parseCertificate turns Base64 text into an X509Certificate for both the embedded
 * key and the upload certificate.
 */
package app.telemetry;

import android.content.Context;
import android.util.Base64;

import androidx.appcompat.R$layout;

import com.tutelatechnologies.sdk.framework.LogLevel;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

public class SignatureVerifier {

    public static final String LOG_TAG = SignatureVerifier.class.getSimpleName();

    /**
     * The parameters come as suffix then prefix, but the signed bytes are built as prefix, payload
     * bytes, suffix; swapping the two strings changes the data and verification fails.
     */
    public static boolean verifySignature(String suffix, String prefix, String payload, String signature) throws ConfigException {
        PublicKey publicKey = null;
        String certificateBase64Default = "MIIFfDCCBGSgAwIBAgIQA+ewJnlsYySNGTbfeYOZfjANBgkqhkiG9w0BAQsFADBl\n" +
                "MQswCQYDVQQGEwJVUzEVMBMGA1UEChMMRGlnaUNlcnQgSW5jMRkwFwYDVQQLExB3\n" +
                "d3cuZGlnaWNlcnQuY29tMSQwIgYDVQQDExtEaWdpQ2VydCBTSEEyIEFzc3VyZWQg\n" +
                "SUQgQ0EwHhcNMjEwNDE0MDAwMDAwWhcNMjQwNDEzMjM1OTU5WjCBiDELMAkGA1UE\n" +
                "BhMCQ0ExGTAXBgNVBAgTEEJyaXRpc2ggQ29sdW1iaWExETAPBgNVBAcTCFZpY3Rv\n" +
                "cmlhMSAwHgYDVQQKExdUdXRlbGEgVGVjaG5vbG9naWVzIEx0ZDEMMAoGA1UECxMD\n" +
                "T3BzMRswGQYDVQQDExJUdXRlbGEgU2lnbmluZzIwMjEwggEiMA0GCSqGSIb3DQEB\n" +
                "AQUAA4IBDwAwggEKAoIBAQDYTLHAYO6mvmTqcod0uhJw5qsKBgLgQ6M2r8Wa3UnK\n" +
                "0eVpxwjvXzsP+UrIcQiDWI9p80fLE1fw2CDUNvUMAQxq/SXoK65kzRqf6BO6zBY4\n" +
                "07U6wC3Szi2L+jF4dxW7nlYBZSxO6FT2NeJ1+fcyVU8sHPByuHNoXihuEnZz9etl\n" +
                "/ppm6yvxicb2ERjVcdTeWU6u0j0Es5aPFGtpindq3tapxcMp0a63uYNbX1amMa+A\n" +
                "S8j+4Wh+2eY80RP7+IgwBetEwBZ6t6pH33ydn2EQ6l+dexhKIfcO4E9ZcW7LaMZP\n" +
                "a5pCWpQN4Urb1kff9EpcWjwrOLq/a9R4hyeVQH4QtcXPAgMBAAGjggICMIIB/jAf\n" +
                "BgNVHSMEGDAWgBTnAiOAAE/Y17yUC9k/dDlJMjyKeTAdBgNVHQ4EFgQUuIzOT9bc\n" +
                "JrAHRL+KVL93Jo4TUGMwDAYDVR0TAQH/BAIwADA0BgNVHREELTArgSl0dXRlbGEr\n" +
                "c2lnbmluZzIwMjFAdHV0ZWxhdGVjaG5vbG9naWVzLmNvbTAOBgNVHQ8BAf8EBAMC\n" +
                "BsAwHQYDVR0lBBYwFAYIKwYBBQUHAwIGCCsGAQUFBwMEMEMGA1UdIAQ8MDowOAYK\n" +
                "YIZIAYb9bAQBAjAqMCgGCCsGAQUFBwIBFhxodHRwczovL3d3dy5kaWdpY2VydC5j\n" +
                "b20vQ1BTMIGIBgNVHR8EgYAwfjA9oDugOYY3aHR0cDovL2NybDMuZGlnaWNlcnQu\n" +
                "Y29tL0RpZ2lDZXJ0U0hBMkFzc3VyZWRJRENBLWczLmNybDA9oDugOYY3aHR0cDov\n" +
                "L2NybDQuZGlnaWNlcnQuY29tL0RpZ2lDZXJ0U0hBMkFzc3VyZWRJRENBLWczLmNy\n" +
                "bDB5BggrBgEFBQcBAQRtMGswJAYIKwYBBQUHMAGGGGh0dHA6Ly9vY3NwLmRpZ2lj\n" +
                "ZXJ0LmNvbTBDBggrBgEFBQcwAoY3aHR0cDovL2NhY2VydHMuZGlnaWNlcnQuY29t\n" +
                "L0RpZ2lDZXJ0U0hBMkFzc3VyZWRJRENBLmNydDANBgkqhkiG9w0BAQsFAAOCAQEA\n" +
                "c9o7TcmDbBNvoC+hfdMBI1c+g0GDGOtKUlX8rbuo1600NsECibudb2OkpyybGQ8J\n" +
                "TiHPdurSH0stzxrgyTGpIhljpZUcrZVq12zVA3Gc/oYcXGWwEmou8G2xRNLwrWTJ\n" +
                "Qoptpugl/r5sGRlieOHIN2HYGn4FC/fsYp2lE/90Tn2Aarkfxg1Lq5J3l0ie3+BV\n" +
                "+sp1vRPqWqrYTsTZyJt6Yc7ZPgla9sVjXyCn8P6viFJToFxASyJk3yLp0gIsamlJ\n" +
                "mcexdw2x0GDN7NsyE6/JfzfJVjj/uXvPndVOH5iMiNVFhTUqYmsKklgxyihI6CB4\n" +
                "LH3KQp06Y1qv5N8qIUWcsA==";

        // If parsing fails, publicKey stays null, and the null check below turns that into a
        // ConfigException instead of a false result.
        try{
            publicKey = parseCertificate(certificateBase64Default).getPublicKey();
        }catch(Exception ex){
            // a missing key fails the check below
        }

        // Any null input throws ConfigException rather than returning false, so callers must
        // handle both outcomes.
        if (prefix == null || suffix == null || publicKey == null || payload == null || signature == null) {
            throw new ConfigException("Device has failed security check.");
        }
        // The payload is turned into bytes by R$layout.i before framing.
        byte[] body2 = R$layout.i(payload);

        // The capacity is only a starting size: prefix and suffix are counted in chars, while
        // their UTF-8 encoding can take more bytes.
        ByteArrayOutputStream outputStream2 = new ByteArrayOutputStream(body2.length + prefix.length() + suffix.length());
        try {
            outputStream2.write(prefix.getBytes("UTF-8"));
            outputStream2.write(body2);
            outputStream2.write(suffix.getBytes("UTF-8"));
            // Encoding and write errors are logged and returned as false; verifyRsaSignature
            // catches its own failures.
            return verifyRsaSignature(outputStream2.toByteArray(), signature, publicKey);
        } catch (Exception e2) {
            LogRegistry.dispatch(LogLevel.WARNING.level, LOG_TAG, e2.getMessage(), e2);
            return false;
        }
    }

    /**
     * The signature is read as hex, two characters per byte: "0aff" gives 0x0A and 0xFF, which is
     * -1 as a Java byte.
     */
    public static boolean verifyRsaSignature(byte[] signedData, String signature, PublicKey publicKey) {
        int len = signature.length();
        byte[] buff = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            buff[i / 2] = (byte) ((Character.digit(signature.charAt(i), 16) << 4)
                    + Character.digit(signature.charAt(i + 1), 16));
        }
        // Provider, key or verify errors are logged and leave ok false, so the method returns
        // false instead of throwing.
        boolean ok = false;
        try {
            Signature sig = Signature.getInstance("SHA256withRSA");
            sig.initVerify(publicKey);
            sig.update(signedData);
            ok = sig.verify(buff);
        } catch (Exception e) {
            LogRegistry.dispatch(LogLevel.WARNING.level, LOG_TAG, "Error verify signature.2", e);
        }
        return ok;
    }

    /**
     * Returns the stored custom certificate text, or null when the stored value is null or empty.
     */
    public static String getUploadCertificate(Context ctx) {


        String id = PrefsStore.getDefaultString(ctx, "CustomUploadCertificate");
        if (id != null && !id.isEmpty()) {
            return id;
        } else {
            return null;
        }
    }

    /**
     * Builds an in-memory BKS key store whose only entry is the stored upload certificate under
     * the alias "nat". The resulting TLS factory therefore trusts only that certificate.
     * load(null, null) must run first to create the empty store before the entry is added.
     */
    public static SSLSocketFactory createSslSocketFactory(Context ctx) throws ConfigException, IOException,
            KeyManagementException, KeyStoreException, NoSuchAlgorithmException, CertificateException {
        X509Certificate cert = parseCertificate(getUploadCertificate(ctx));
        KeyStore ks = KeyStore.getInstance("BKS");
        ks.load(null, null);
        ks.setCertificateEntry("nat", cert);
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(ks);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(null, tmf.getTrustManagers(), null);
        return context.getSocketFactory();
    }

    /**
     * Base64 decode failures are rethrown as ConfigException. Decoded bytes that are not a valid
     * certificate surface as CertificateException from generateCertificate.
     */
    public static X509Certificate parseCertificate(String validCert)
            throws ConfigException, CertificateException {
        CertificateFactory certFactory = CertificateFactory.getInstance("X.509");
        ByteArrayInputStream inputStream;
        try {
            byte[] caArray = Base64.decode(validCert, Base64.DEFAULT);
            inputStream = new ByteArrayInputStream(caArray);
        } catch (Exception ex) {
            throw new ConfigException("The Certificate provided failed during Base64 decode.");
        }
        return (X509Certificate) certFactory.generateCertificate(inputStream);
    }

}
