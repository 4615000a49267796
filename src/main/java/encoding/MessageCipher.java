package encoding;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The message cipher of the secure messages: AES-256-CBC with a random IV, then HMAC-SHA256 over
 * IV and ciphertext (encrypt-then-MAC). Output: IV (16) | ciphertext | MAC (32). The keys are the
 * 32-byte encryption and MAC keys CryptoHelper derives with HKDF. A wrong MAC or a short input is
 * an IOException, so nothing is decrypted from a forged or cut message.
 */
public class MessageCipher {
    private static final int IV_LENGTH = 16;
    private static final int MAC_LENGTH = 32;
    private final SecureRandom random = new SecureRandom();

    private static Mac mac(byte[] macKey) throws GeneralSecurityException {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(macKey, "HmacSHA256"));
        return mac;
    }

    public byte[] encrypt(byte[] plaintext, byte[] encryptionKey, byte[] macKey) throws IOException {
        try {
            byte[] iv = new byte[IV_LENGTH];
            random.nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(encryptionKey, "AES"), new IvParameterSpec(iv));
            byte[] ciphertext = cipher.doFinal(plaintext);
            Mac mac = mac(macKey);
            mac.update(iv);
            byte[] tag = mac.doFinal(ciphertext);
            ByteArrayOutputStream out = new ByteArrayOutputStream(iv.length + ciphertext.length + tag.length);
            out.write(iv);
            out.write(ciphertext);
            out.write(tag);
            return out.toByteArray();
        } catch (GeneralSecurityException e) {
            throw new IOException("encrypt failed", e);
        }
    }

    public byte[] decrypt(byte[] message, byte[] encryptionKey, byte[] macKey) throws IOException {
        if (message.length < IV_LENGTH + MAC_LENGTH + 16) {
            throw new IOException("message too short");
        }
        try {
            int cipherLength = message.length - IV_LENGTH - MAC_LENGTH;
            Mac mac = mac(macKey);
            mac.update(message, 0, IV_LENGTH + cipherLength);
            byte[] tag = mac.doFinal();
            byte[] received = new byte[MAC_LENGTH];
            System.arraycopy(message, IV_LENGTH + cipherLength, received, 0, MAC_LENGTH);
            if (!MessageDigest.isEqual(tag, received)) {
                throw new IOException("bad MAC");
            }
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(encryptionKey, "AES"),
                    new IvParameterSpec(message, 0, IV_LENGTH));
            return cipher.doFinal(message, IV_LENGTH, cipherLength);
        } catch (GeneralSecurityException e) {
            throw new IOException("decrypt failed", e);
        }
    }

    private static byte[] readAll(File file) throws IOException {
        try (InputStream in = new FileInputStream(file)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        }
    }

    private static void writeAll(File file, byte[] data) throws IOException {
        File parent = file.getParentFile();
        if (parent != null && !parent.exists() && !parent.mkdirs()) {
            throw new IOException("cannot create " + parent);
        }
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(data);
        }
    }

    public void encryptFile(File input, File output, byte[] encryptionKey, byte[] macKey) throws IOException {
        writeAll(output, encrypt(readAll(input), encryptionKey, macKey));
    }

    public void decryptFile(File input, File output, byte[] encryptionKey, byte[] macKey) throws IOException {
        writeAll(output, decrypt(readAll(input), encryptionKey, macKey));
    }
}
