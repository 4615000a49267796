package com.lannomex.android.bormdm.app.textmessage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Application;
import android.content.Intent;

import com.lannomex.android.bormdm.app.PrefManager;
import com.lannomex.android.bormdm.app.crypto.CryptoHelper;

import app.contacts.sync.ContactFetchClient;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;
import org.whispersystems.curve25519.Curve25519;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import encoding.KeyEncoding;
import app.queue.QueueStore;
import server.ManagementServer;

/** What the messaging app hands the agent to send: SEND_MESSAGE broadcasts. */
@RunWith(RobolectricTestRunner.class)
public class TextMessageReceiverTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final ManagementServer server = new ManagementServer();

    @Before
    public void setUp() throws Exception {
        new QueueStore(app).contactsQueue().clearQueue(); // the queue's databases are kept open across tests
        PrefManager prefs = new PrefManager(app);
        prefs.setServerUrl(server.start());
        prefs.setUserName("alice");
        prefs.setJwtToken("jwt");
        prefs.setMessagingEnabled(true);
        server.answer("POST /textmessages", "{\"status\":\"success\",\"data\":\"{\\\"messageIdsFromServer\\\":[\\\"s9\\\"]}\"}");
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
    }

    private ManagementServer.Received awaitPost() throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            ShadowLooper.idleMainLooper();
            for (ManagementServer.Received r : server.received()) {
                if (r.method.equals("POST") && r.path.startsWith("/textmessages")) {
                    Thread.sleep(100);
                    ShadowLooper.idleMainLooper();
                    return r;
                }
            }
            Thread.sleep(50);
        }
        throw new AssertionError("server received: " + server.received());
    }

    private static Intent send(String content) {
        return new Intent("com.lannomex.android.action.SEND_MESSAGE").putExtra("receiver", "admin")
                .putExtra("date_sent", 5L).putExtra("message_id", 3L).putExtra("content", content);
    }

    private Intent statusBroadcast() {
        for (Intent i : Shadows.shadowOf(app).getBroadcastIntents()) {
            if ("bormdm.intent.action.MESSAGE_STATUS_SEND".equals(i.getAction())) {
                return i;
            }
        }
        throw new AssertionError("no status");
    }

    @Test
    public void anEncryptedReplyReachesTheServerSealedForTheAdministrator() throws Throwable {
        byte[] adminPublic = Curve25519.getInstance(Curve25519.BEST).generateKeyPair().getPublicKey();
        server.answer("GET /contacts", "[{\"userName\":\"admin\",\"publicKey\":\"" + KeyEncoding.encode(adminPublic) + "\"}]");
        new PrefManager(app).setServerSecureMsgVer(1);
        new CryptoHelper(app).getOrCreatePublicKey();
        new ContactFetchClient(app).fetchContacts();

        app.sendBroadcast(send("see you"), "com.lannomex.android.bormdm.BROADCASTER");

        JSONObject body = new JSONObject(awaitPost().body);
        assertTrue(body.toString(), body.getBoolean("encrypted"));
        assertFalse(body.toString().contains("see you"));
        assertEquals("see you", new CryptoHelper(app).decrypt(body.getString("content"), "admin", "alice", null, null));
        assertEquals("delivered", statusBroadcast().getStringExtra("status"));
        assertEquals("s9", statusBroadcast().getStringExtra("ServerMessageId"));
    }

    @Test
    public void anAttachmentIsPostedAsAFilePart() throws Exception {
        Shadows.shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        File photo = new File(app.getFilesDir(), "photo.jpg");
        Files.write(photo.toPath(), "JPEGDATA".getBytes(StandardCharsets.UTF_8));

        app.sendBroadcast(send("").putExtra("encrypted", false).putExtra("attachment_path", photo.getPath()),
                "com.lannomex.android.bormdm.BROADCASTER");

        String body = awaitPost().body;
        assertTrue(body, body.contains("name=\"attachment\"") && body.contains("JPEGDATA"));
        assertEquals("delivered", statusBroadcast().getStringExtra("status"));
    }

    @Test
    public void aRefusedSendIsReportedFailedWithTheServersCode() throws Exception {
        server.answer("POST /textmessages", "{\"status\":\"fail\"}");
        app.sendBroadcast(send("x").putExtra("encrypted", false), "com.lannomex.android.bormdm.BROADCASTER");
        awaitPost();
        assertEquals("failed", statusBroadcast().getStringExtra("status"));
    }

    @Test
    public void anAttachmentWithoutStorageAccessIsReportedFailed() throws Exception {
        File photo = new File(app.getFilesDir(), "photo.jpg");
        Files.write(photo.toPath(), "JPEGDATA".getBytes(StandardCharsets.UTF_8));

        app.sendBroadcast(send("").putExtra("encrypted", false).putExtra("attachment_path", photo.getPath()),
                "com.lannomex.android.bormdm.BROADCASTER");

        for (int i = 0; i < 40; i++) { // the send runs on its own thread
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        assertEquals("failed", statusBroadcast().getStringExtra("status"));
    }
}
