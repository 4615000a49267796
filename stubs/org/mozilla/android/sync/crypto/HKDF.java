// Stand-in for Mozilla Android Sync's HKDF (org.mozilla.android.sync.crypto.HKDF, not served):
// RFC 5869 HKDF with HMAC-SHA256, on the JDK's javax.crypto.Mac.
package org.mozilla.android.sync.crypto;

import java.io.ByteArrayOutputStream;
import java.security.GeneralSecurityException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class HKDF {
    public static final int BLOCKSIZE = 256 / 8;

    private static Mac makeHMAC(byte[] key) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            // An empty salt means a block of zeros (RFC 5869, 2.2).
            mac.init(new SecretKeySpec(key == null || key.length == 0 ? new byte[BLOCKSIZE] : key, "HmacSHA256"));
            return mac;
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("HmacSHA256 unavailable", e);
        }
    }

    /** Step 1: PRK = HMAC-Hash(salt, IKM). */
    public static byte[] hkdfExtract(byte[] salt, byte[] IKM) {
        return makeHMAC(salt).doFinal(IKM);
    }

    /** Step 2: the first len bytes of T(1) | T(2) | ..., T(i) = HMAC-Hash(PRK, T(i-1) | info | i). */
    public static byte[] hkdfExpand(byte[] prk, byte[] info, int len) {
        if (len > 255 * BLOCKSIZE) {
            throw new IllegalArgumentException("len too large");
        }
        Mac mac = makeHMAC(prk);
        ByteArrayOutputStream okm = new ByteArrayOutputStream();
        byte[] t = new byte[0];
        for (int i = 1; okm.size() < len; i++) {
            mac.update(t);
            mac.update(info);
            mac.update((byte) i);
            t = mac.doFinal();
            okm.write(t, 0, t.length);
        }
        byte[] out = new byte[len];
        System.arraycopy(okm.toByteArray(), 0, out, 0, len);
        return out;
    }
}
