package com.lannomex.android.bormdm.app.pushmessage.handlers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;

import com.deskcenter.mobile.R;
import com.lannomex.android.bormdm.app.PrefManager;
import com.lannomex.android.bormdm.app.crypto.CryptoHelper;
import com.lannomex.android.bormdm.app.pushmessage.PushMessage;

import app.queue.QueueStore;
import command.PushMessageManager;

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
import org.whispersystems.curve25519.Curve25519KeyPair;

import java.util.List;

import encoding.KeyEncoding;
import server.ManagementServer;

@RunWith(RobolectricTestRunner.class)
public class TextMessageHandlerTest {
    private static final String MESSAGING = "com.deskcenter.mobile.messaging";
    private final Application app = RuntimeEnvironment.getApplication();
    private final ManagementServer server = new ManagementServer();
    private final Curve25519KeyPair admin = Curve25519.getInstance(Curve25519.BEST).generateKeyPair();

    @Before
    public void setUp() throws Exception {
        new QueueStore(app).contactsQueue().clearQueue(); // the queue's databases are kept open across tests
        PrefManager prefs = new PrefManager(app);
        prefs.setServerUrl(server.start());
        prefs.setUserName("alice");
        prefs.setJwtToken("jwt");
    }

    private void installMessagingApp() throws Exception {
        ComponentName main = new ComponentName(MESSAGING, MESSAGING + ".Main");
        Shadows.shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        Shadows.shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, launcher);
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
    }

    /** Encrypts as the administrator would: the shared key of (admin, device) is the same both ways. */
    private String encryptedByAdmin(String text) throws Exception {
        server.answer("GET /contacts", "[{\"userName\":\"admin\",\"publicKey\":\"" + KeyEncoding.encode(admin.getPublicKey()) + "\"}]");
        new CryptoHelper(app).getOrCreatePublicKey();
        new app.contacts.sync.ContactFetchClient(app).fetchContacts();
        String sealed = new CryptoHelper(app).encryptMessage(text, "admin", null);
        new QueueStore(app).contactsQueue().clearQueue();
        return sealed;
    }

    private Intent broadcast(String action) {
        List<Intent> sent = Shadows.shadowOf(app).getBroadcastIntents();
        for (Intent i : sent) {
            if (action.equals(i.getAction())) {
                return i;
            }
        }
        throw new AssertionError("no " + action + ": " + sent);
    }

    private static JSONObject textMessage(String content) throws Exception {
        return new JSONObject().put("sender", "admin").put("toUserName", "alice")
                .put("date_sent", System.currentTimeMillis() + 1000).put("content", content)
                .put("encrypted", true).put("_id", "m1");
    }

    @Test
    public void anEncryptedPushIsDecryptedWithTheSendersKeyFetchedFromTheServer() throws Exception {
        installMessagingApp();
        String sealed = encryptedByAdmin("meet at 5");
        new PushMessageManager(app).dispatchMessage(new PushMessage("p1", "text_message", textMessage(sealed)));
        ShadowLooper.idleMainLooper();

        Intent message = broadcast("bormdm.intent.action.MESSAGE_SEND");
        assertEquals("meet at 5", message.getStringExtra("MessageText"));
        assertEquals("m1", message.getStringExtra("ServerMessageId"));
        assertTrue(server.received().toString().contains("/contacts"));
    }

    @Test
    public void aTamperedMessageIsShownAsUndecryptable() throws Exception {
        installMessagingApp();
        byte[] raw = KeyEncoding.decode(encryptedByAdmin("meet at 5"));
        raw[raw.length - 40] ^= 1;
        new TextMessageHandler(app, new PushMessage("p2", "text_message", textMessage(KeyEncoding.encode(raw)))).run();

        assertEquals(app.getString(R.string.cannot_decrypt_message_content), broadcast("bormdm.intent.action.MESSAGE_SEND").getStringExtra("MessageText"));
    }

    @Test
    public void aStatusPushIsForwardedAndANewMessagePushAsksTheMessagingAppToFetch() throws Exception {
        installMessagingApp();
        new TextMessageStatusHandler(app, new PushMessage("p3", "text_message_status",
                new JSONObject().put("_id", "m1").put("status", "read"))).run();
        new NewTextMessageHandler(app, new PushMessage("p4", "new_text_message")).run();

        assertEquals("read", broadcast("bormdm.intent.action.MESSAGE_STATUS_SEND").getStringExtra("status"));
        broadcast("bormdm.intent.action.TEXT_MESSAGE_REQUEST");
    }

    @Test
    public void withoutTheMessagingAppTheUserIsToldToInstallIt() throws Exception {
        new TextMessageHandler(app, new PushMessage("p5", "text_message", textMessage("x"))).run();

        android.app.Notification shown = Shadows.shadowOf((android.app.NotificationManager)
                app.getSystemService(android.content.Context.NOTIFICATION_SERVICE)).getAllNotifications().get(0);
        assertEquals(app.getString(R.string.messaging_not_installed), Shadows.shadowOf(shown).getContentTitle().toString());
        assertFalse(Shadows.shadowOf(app).getBroadcastIntents().toString().contains("MESSAGE_SEND"));
    }
}
