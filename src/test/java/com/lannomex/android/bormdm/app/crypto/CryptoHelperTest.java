package com.lannomex.android.bormdm.app.crypto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.fail;

import android.app.Application;

import com.lannomex.android.bormdm.app.PrefManager;

import app.contacts.sync.ContactFetchClient;
import app.queue.QueueStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.whispersystems.curve25519.Curve25519;
import org.whispersystems.curve25519.Curve25519KeyPair;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import encoding.KeyEncoding;
import server.ManagementServer;

/** The two ends of a conversation: the device (alice) and the administrator, each with its own key pair. */
@RunWith(RobolectricTestRunner.class)
public class CryptoHelperTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final ManagementServer server = new ManagementServer();
    private final Curve25519 curve = Curve25519.getInstance(Curve25519.BEST);
    private final Curve25519KeyPair admin = curve.generateKeyPair();

    @Before
    public void setUp() throws Exception {
        new QueueStore(app).contactsQueue().clearQueue(); // the queue's databases are kept open across tests
        PrefManager prefs = new PrefManager(app);
        prefs.setServerUrl(server.start());
        prefs.setUserName("alice");
        prefs.setJwtToken("jwt");
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
    }

    private void knowAdmin() {
        server.answer("GET /contacts", "[{\"userName\":\"admin\",\"publicKey\":\"" + KeyEncoding.encode(admin.getPublicKey()) + "\"}]");
        new ContactFetchClient(app).fetchContacts();
    }

    @Test
    public void bothEndsDeriveTheSameKeyAndTheCipherRefusesAChangedMessage() throws Throwable {
        String alicePublic = new CryptoHelper(app).getOrCreatePublicKey();
        knowAdmin();
        String sealed = new CryptoHelper(app).encryptMessage("ship it", "admin", null);
        // the administrator's side: its own private key with alice's public key
        byte[] agreement = curve.calculateAgreement(KeyEncoding.decode(alicePublic), admin.getPrivateKey());
        assertEquals(KeyEncoding.encode(agreement), KeyEncoding.encode(
                curve.calculateAgreement(admin.getPublicKey(), KeyEncoding.decode(new PrefManager(app).getPrivateKey()))));
        assertEquals("ship it", new CryptoHelper(app).decrypt(sealed, "admin", "alice", null, null));

        byte[] raw = KeyEncoding.decode(sealed);
        raw[raw.length - 1] ^= 1;
        try {
            new CryptoHelper(app).decrypt(KeyEncoding.encode(raw), "admin", "alice", null, null);
            fail("a changed MAC was accepted");
        } catch (IOException expected) {
        }
        raw = KeyEncoding.decode(sealed);
        raw[1] = 2;
        try {
            new CryptoHelper(app).decrypt(KeyEncoding.encode(raw), "admin", "alice", null, null);
            fail("an unknown message type was accepted");
        } catch (InvalidTextMessageTypeException expected) {
        }
    }

    @Test
    public void aFileSealedForTheAdministratorOpensAgainAndANewerVersionIsRefused() throws Throwable {
        new CryptoHelper(app).getOrCreatePublicKey();
        knowAdmin();
        File plain = new File(app.getFilesDir(), "report.pdf");
        Files.write(plain.toPath(), "PDF".getBytes(StandardCharsets.UTF_8));

        File sealed = new CryptoHelper(app).encryptFile(plain, "admin", null);
        assertNotEquals("PDF", new String(Files.readAllBytes(sealed.toPath()), StandardCharsets.UTF_8));
        File opened = new CryptoHelper(app).decryptFile(sealed, "admin", "alice", null);
        assertEquals("PDF", new String(Files.readAllBytes(opened.toPath()), StandardCharsets.UTF_8));

        File newer = new File(app.getFilesDir(), "newer.bin");
        Files.write(newer.toPath(), new byte[] {2, 0, 0});
        try {
            new CryptoHelper(app).decryptFile(newer, "admin", "alice", null);
            fail();
        } catch (InvalidTextMessageTypeException expected) {
        }
    }
}
