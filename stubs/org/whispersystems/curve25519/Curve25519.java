// Stand-in for curve25519-java's Curve25519 (org.whispersystems:curve25519-java, not served). It
// does the real work: X25519 key generation and Diffie-Hellman agreement as RFC 7748 gives them
// (Montgomery ladder over GF(2^255 - 19), keys as 32 little-endian bytes), in plain Java, so it
// needs no security provider. Every provider type gives this same implementation.
package org.whispersystems.curve25519;

import java.math.BigInteger;
import java.security.SecureRandom;

public class Curve25519 {
    public static final String NATIVE = "native";
    public static final String JAVA = "java";
    public static final String J2ME = "j2me";
    public static final String BEST = "best";

    private static final BigInteger P = BigInteger.ONE.shiftLeft(255).subtract(BigInteger.valueOf(19));
    private static final BigInteger A24 = BigInteger.valueOf(121665);
    private static final byte[] BASE_POINT = new byte[32];

    static {
        BASE_POINT[0] = 9;
    }

    private final SecureRandom random = new SecureRandom();

    private Curve25519() {
    }

    public static Curve25519 getInstance(String type) {
        return new Curve25519();
    }

    public boolean isNative() {
        return false;
    }

    public Curve25519KeyPair generateKeyPair() {
        byte[] privateKey = new byte[32];
        random.nextBytes(privateKey);
        privateKey[0] &= (byte) 248;
        privateKey[31] &= (byte) 127;
        privateKey[31] |= (byte) 64;
        return new Curve25519KeyPair(x25519(privateKey, BASE_POINT), privateKey);
    }

    public byte[] calculateAgreement(byte[] publicKey, byte[] privateKey) {
        if (publicKey == null || privateKey == null) {
            throw new IllegalArgumentException("Keys must not be null!");
        }
        if (publicKey.length != 32 || privateKey.length != 32) {
            throw new IllegalArgumentException("Keys must be 32 bytes!");
        }
        return x25519(privateKey, publicKey);
    }

    private static BigInteger decodeLittleEndian(byte[] bytes) {
        byte[] bigEndian = new byte[bytes.length];
        for (int i = 0; i < bytes.length; i++) {
            bigEndian[i] = bytes[bytes.length - 1 - i];
        }
        return new BigInteger(1, bigEndian);
    }

    private static byte[] encodeLittleEndian(BigInteger value) {
        byte[] out = new byte[32];
        byte[] bigEndian = value.toByteArray();
        for (int i = 0; i < 32 && i < bigEndian.length; i++) {
            out[i] = bigEndian[bigEndian.length - 1 - i];
        }
        return out;
    }

    /** RFC 7748, section 5: the scalar is clamped, the u-coordinate's top bit masked. */
    static byte[] x25519(byte[] scalar, byte[] uCoordinate) {
        byte[] k = scalar.clone();
        k[0] &= (byte) 248;
        k[31] &= (byte) 127;
        k[31] |= (byte) 64;
        BigInteger kn = decodeLittleEndian(k);
        byte[] u = uCoordinate.clone();
        u[31] &= (byte) 127;
        BigInteger x1 = decodeLittleEndian(u).mod(P);

        BigInteger x2 = BigInteger.ONE, z2 = BigInteger.ZERO, x3 = x1, z3 = BigInteger.ONE;
        int swap = 0;
        for (int t = 254; t >= 0; t--) {
            int kt = kn.testBit(t) ? 1 : 0;
            swap ^= kt;
            if (swap == 1) {
                BigInteger tmp = x2; x2 = x3; x3 = tmp;
                tmp = z2; z2 = z3; z3 = tmp;
            }
            swap = kt;
            BigInteger a = x2.add(z2).mod(P);
            BigInteger aa = a.multiply(a).mod(P);
            BigInteger b = x2.subtract(z2).mod(P);
            BigInteger bb = b.multiply(b).mod(P);
            BigInteger e = aa.subtract(bb).mod(P);
            BigInteger c = x3.add(z3).mod(P);
            BigInteger d = x3.subtract(z3).mod(P);
            BigInteger da = d.multiply(a).mod(P);
            BigInteger cb = c.multiply(b).mod(P);
            BigInteger sum = da.add(cb).mod(P);
            x3 = sum.multiply(sum).mod(P);
            BigInteger diff = da.subtract(cb).mod(P);
            z3 = x1.multiply(diff.multiply(diff)).mod(P);
            x2 = aa.multiply(bb).mod(P);
            z2 = e.multiply(aa.add(A24.multiply(e))).mod(P);
        }
        if (swap == 1) {
            BigInteger tmp = x2; x2 = x3; x3 = tmp;
            tmp = z2; z2 = z3; z3 = tmp;
        }
        BigInteger result = x2.multiply(z2.modPow(P.subtract(BigInteger.valueOf(2)), P)).mod(P);
        return encodeLittleEndian(result);
    }
}
