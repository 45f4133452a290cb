package androidx.appcompat;

import android.util.Base64;

/**
 * Program code under a library name (not the library's resource class): decoding of Base64
 * header and payload values.
 */
public final class R$layout {

    private R$layout() {
    }

    /** The bytes of a Base64 text (the form R$string.toBase64 writes). */
    public static byte[] i(String value) {
        return Base64.decode(value, Base64.DEFAULT);
    }
}
