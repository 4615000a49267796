package com.lannomex.android.bormdm.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.lannomex.android.bormdm.app.crypto.CryptoHelper;

import app.queue.QueueStore;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;
import org.whispersystems.curve25519.Curve25519;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import encoding.KeyEncoding;
import server.ManagementServer;

/** A companion app bound to the agent's AIDL services, talking to them across the binder. */
@RunWith(RobolectricTestRunner.class)
public class BorSecureMessageServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final ManagementServer server = new ManagementServer();
    private final PrefManager prefs = new PrefManager(app);
    private final BlockingQueue<String> answers = new ArrayBlockingQueue<>(4);

    @Before
    public void setUp() throws Exception {
        new QueueStore(app).contactsQueue().clearQueue(); // the queue's databases are kept open across tests
        prefs.setServerUrl(server.start());
        prefs.setUserName("alice");
        prefs.setJwtToken("jwt");
        prefs.setMessagingEnabled(true);
        Shadows.shadowOf(app).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
    }

    /** The binder as another process sees it: no local object, every call a transaction. */
    private static IBinder acrossProcesses(final IBinder local) {
        return new Binder() {
            @Override
            public IInterface queryLocalInterface(String descriptor) {
                return null;
            }

            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
                return local.transact(code, data, reply, flags);
            }
        };
    }

    private static IBinder bind(Class<? extends android.app.Service> type) {
        return acrossProcesses(Robolectric.buildService(type).create().get().onBind(new Intent()));
    }

    private String awaitAnswer() throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            ShadowLooper.idleMainLooper();
            String answer = answers.poll(50, TimeUnit.MILLISECONDS);
            if (answer != null) {
                return answer;
            }
        }
        throw new AssertionError("no answer; server received " + server.received());
    }

    /** The companion's side of a callback binder: records each call as "code:text". */
    private IBinder companion(final String descriptor) {
        return new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
                data.enforceInterface(descriptor);
                if (code == 2 && descriptor.endsWith("IMessagesCallback")) {
                    data.readInt();
                }
                answers.add(code + ":" + data.readString());
                return true;
            }
        };
    }

    private final IMessageCallback messages =
            IMessageCallback.MessagesCallbackStub.asInterface(companion("com.lannomex.android.bormdm.app.IMessagesCallback"));
    private final IMessageFileCallback file =
            IMessageFileCallback.Stub.asInterface(companion("com.lannomex.android.bormdm.app.IMessageFileCallback"));

    @Test
    public void theCompanionReadsTheUserAndDecryptedMessagesAndDownloadsAnAttachment() throws Throwable {
        IBorSecureMessageService service = IBorSecureMessageService.Stub.asInterface(bind(BorSecureMessageService.class));
        assertEquals("alice", service.getLoggedInUserName());

        byte[] adminPublic = Curve25519.getInstance(Curve25519.BEST).generateKeyPair().getPublicKey();
        server.answer("GET /contacts", "[{\"userName\":\"admin\",\"publicKey\":\"" + KeyEncoding.encode(adminPublic) + "\"}]");
        new CryptoHelper(app).getOrCreatePublicKey();
        new app.contacts.sync.ContactFetchClient(app).fetchContacts();
        String sealed = new CryptoHelper(app).encryptMessage("report at noon", "admin", null);
        new QueueStore(app).contactsQueue().clearQueue();
        server.answer("GET /textmessages", new JSONArray().put(new JSONObject().put("fromUserName", "admin")
                .put("toUserName", "alice").put("content", sealed).put("encrypted", true)
                .put("sentAt", "2099-01-01T00:00:00.000Z")).toString());

        service.getMessages(null, messages);
        JSONObject message = new JSONArray(awaitAnswer().substring(2)).getJSONObject(0);
        assertEquals("report at noon", message.getString("content"));

        server.answer("GET /textmessages/attachments/m7", "\"file body\"");
        service.getMessageFile("m7", "txt", null, file);
        String path = awaitAnswer().substring(2);
        assertEquals("\"file body\"", new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8));
    }

    @Test
    public void withMessagingOffTheCompanionGetsNoUserAndAFailedDownloadIsReported() throws Exception {
        IBorSecureMessageService service = IBorSecureMessageService.Stub.asInterface(bind(BorSecureMessageService.class));
        service.getMessageFile("missing", "txt", null, file);
        assertEquals("2:download_failed", awaitAnswer());
        prefs.setMessagingEnabled(false);
        assertEquals("", service.getLoggedInUserName());
    }

    @Test
    public void theCompanionLogsInThroughTheServersSignIn() throws Exception {
        IBorSecureLoginService login = IBorSecureLoginService.Stub.asInterface(bind(BorSecureLoginService.class));
        login.login("bob", "secret", ResponseCallback.LoginCallbackStub.asInterface(
                companion("com.lannomex.android.bormdm.app.ILoginCallback")));
        assertEquals("fail", new JSONObject(awaitAnswer().substring(2)).getString("status"));
        String received = server.received().toString();
        assertTrue(received, received.contains("/auth/signin") && received.contains("bob"));
    }

    /** A call as the files app's proxy makes it. */
    private static String call(IBinder service, int code) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        data.writeInterfaceToken("com.lannomex.android.bormdm.app.IBorMdmFilesService");
        service.transact(code, data, reply, 0);
        reply.readException();
        return reply.readString();
    }

    @Test
    public void theFilesAppGetsItsSettingsOnlyWhileFilesAreEnabled() throws Exception {
        IBinder files = bind(BorMdmFilesService.class);
        assertNull(call(files, IBinder.FIRST_CALL_TRANSACTION));
        prefs.setFilesEnabled(true);
        assertEquals("jwt", call(files, IBinder.FIRST_CALL_TRANSACTION));
        assertEquals(prefs.getServerUrl(), call(files, IBinder.FIRST_CALL_TRANSACTION + 1));
    }
}
