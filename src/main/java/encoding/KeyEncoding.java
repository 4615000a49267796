package encoding;

import android.util.Base64;

import java.io.IOException;

/**
 * Text form of keys and encrypted messages: standard Base64 on one line, the form
 * CryptoHelper.computeAgreementBytes also reads the stored private key in.
 */
public final class KeyEncoding {
    private KeyEncoding() {
    }

    public static String encode(byte[] data) {
        return Base64.encodeToString(data, Base64.NO_WRAP);
    }

    /** Throws IOException for null or text that is not Base64. */
    public static byte[] decode(String text) throws IOException {
        if (text == null) {
            throw new IOException("nothing to decode");
        }
        try {
            return Base64.decode(text, Base64.DEFAULT);
        } catch (IllegalArgumentException e) {
            throw new IOException("bad Base64: " + e.getMessage(), e);
        }
    }
}
