package start;

import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;
import org.mozilla.android.sync.crypto.HKDF;
import org.robolectric.RuntimeEnvironment;
import org.whispersystems.curve25519.Curve25519;

import com.lannomex.android.bormdm.app.PreferenceStore;

import encoding.KeyEncoding;
import encoding.MessageCipher;
import server.ManagementServer;

/**
 * Stand-in for the administrator's console (not part of the agent): the start's
 * "admin-message:TEXT" step. The administrator writes TEXT to the device's user; the console
 * encrypts it end to end for the public key the agent registered with the server (its
 * "POST /devices" request; the agent's key store if it sent none) with the secure-message protocol
 * the agent's CryptoHelper speaks: X25519 agreement of the administrator's private key with the
 * device's public key, HKDF (salt "securechat-v1-salt", info "securechat-v1") expanded to 64
 * bytes, encryption key bytes 0-31 and MAC key bytes 31-62, MessageCipher, then version 1 and
 * type 1 before the cipher text, in KeyEncoding's text form. The server pushes it as a
 * text_message. The administrator's public key is the one the server stand-in's contacts give
 * for "admin" (src/test/resources/start/server/messaging.json).
 */
final class AdminConsole {
    /** The administrator's private key; its public key is QRBpZYncOb8q8/qFRasMVwq6k+yuXHb3wGU/j2yZNhk=. */
    private static final String ADMIN_PRIVATE_KEY = "cEueUolOLAdjvrezkJwGfef1Dr3TKAALexBLz/bO5H8=";
    private static int sent;

    private AdminConsole() {
    }

    /** The text_message push carrying TEXT encrypted for the device. */
    static JSONObject textMessage(List<ManagementServer.Received> received, String text) throws Exception {
        String devicePublicKey = new PreferenceStore(RuntimeEnvironment.getApplication()).getPublicKey();
        String userName = "alice";
        for (ManagementServer.Received r : received) {
            if (r.method.equals("POST") && r.path.equals("/devices") && new JSONObject(r.body).has("publicKey")) {
                devicePublicKey = new JSONObject(r.body).getString("publicKey");
            } else if (r.method.equals("POST") && r.path.equals("/auth/signin")) {
                userName = new JSONObject(r.body).optString("username", userName);
            }
        }
        if (devicePublicKey == null) {
            throw new IllegalStateException("the agent has no public key yet (enroll it first)");
        }
        System.out.println("admin console: the device's public key " + devicePublicKey);
        byte[] shared = Curve25519.getInstance(Curve25519.BEST).calculateAgreement(
                KeyEncoding.decode(devicePublicKey), KeyEncoding.decode(ADMIN_PRIVATE_KEY));
        byte[] keys = HKDF.hkdfExpand(HKDF.hkdfExtract("securechat-v1-salt".getBytes(StandardCharsets.UTF_8), shared),
                "securechat-v1".getBytes(StandardCharsets.UTF_8), 64);
        byte[] encryptionKey = new byte[32];
        byte[] macKey = new byte[32];
        System.arraycopy(keys, 0, encryptionKey, 0, 32);
        System.arraycopy(keys, 31, macKey, 0, 32);
        byte[] cipher = new MessageCipher().encrypt(text.getBytes(StandardCharsets.UTF_8), encryptionKey, macKey);
        byte[] message = new byte[cipher.length + 2];
        message[0] = 1; // version
        message[1] = 1; // type
        System.arraycopy(cipher, 0, message, 2, cipher.length);
        String content = KeyEncoding.encode(message);
        System.out.println("admin console sends to " + userName + ": " + content);
        sent++;
        JSONObject data = new JSONObject().put("sender", "admin").put("toUserName", userName)
                .put("date_sent", new Date().getTime()).put("content", content).put("encrypted", true)
                .put("_id", "admin-s" + sent);
        return new JSONObject().put("type", "text_message").put("deviceCommand", new JSONObject()
                .put("_id", "admin-m" + sent).put("commandType", "text_message").put("commandData", data.toString()));
    }
}
