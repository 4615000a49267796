package codec;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.lannomex.android.bormdm.app.AppLogger;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Attachments kept encrypted at rest in the app's storage are framed: the magic "BFE1", a 12-byte
 * nonce, then AES-256-GCM ciphertext under the app's own storage key. Before a framed attachment
 * is sent (and encrypted for its recipient), it is decrypted to a plain copy; any other file is
 * used as it is.
 */
public class FrameEncoder {
    private static final String TAG = "FrameEncoder";
    private static final byte[] MAGIC = "BFE1".getBytes(StandardCharsets.US_ASCII);
    private static final int NONCE_LENGTH = 12;
    private static final String PREFS = "frame_encoder";
    private static final String KEY = "storage_key";

    /** The app's storage key, made on first use and kept in the app's private preferences. */
    private static byte[] storageKey(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String stored = prefs.getString(KEY, null);
        if (stored != null) {
            return Base64.decode(stored, Base64.NO_WRAP);
        }
        byte[] key = new byte[32];
        new SecureRandom().nextBytes(key);
        prefs.edit().putString(KEY, Base64.encodeToString(key, Base64.NO_WRAP)).apply();
        return key;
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

    private static boolean isFramed(byte[] content) {
        return content.length > MAGIC.length + NONCE_LENGTH
                && Arrays.equals(Arrays.copyOf(content, MAGIC.length), MAGIC);
    }

    /**
     * Returns the path of a plain copy of a framed attachment, or the given path when the file is
     * not framed or cannot be read or decrypted.
     */
    public String decryptAttachment(Context context, String path) {
        File file = new File(path);
        try {
            byte[] content = readAll(file);
            if (!isFramed(content)) {
                return path;
            }
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(storageKey(context), "AES"),
                    new GCMParameterSpec(128, content, MAGIC.length, NONCE_LENGTH));
            int offset = MAGIC.length + NONCE_LENGTH;
            byte[] plain = cipher.doFinal(content, offset, content.length - offset);
            File folder = context.getCacheDir();
            if (folder == null) {
                folder = context.getFilesDir();
            }
            File output = new File(folder, "plain_" + file.getName());
            try (OutputStream out = new FileOutputStream(output)) {
                out.write(plain);
            }
            return output.getPath();
        } catch (IOException | GeneralSecurityException e) {
            AppLogger.warn(TAG, "Cannot decrypt attachment " + path + ": " + e.getMessage());
            return path;
        }
    }
}
