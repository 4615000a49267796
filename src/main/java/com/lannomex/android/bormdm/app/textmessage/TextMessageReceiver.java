/*
 * Handles a send-message broadcast by reading its extras, optionally encrypting the text, meta or
 * attachment, and handing a request to TextMessageClient on a background thread. onReceive first
 * checks the agent state and the messaging preference, then creates its helpers if needed. All
 * intent parsing, crypto and file work runs inside a new Thread. The chosen Callback is either a
 * BrisaRoSendCallback carrying a BrisaRoItem or a TextMessageSendCallback. It receives the network
 * result, or a failure raised locally when the attachment cannot be sent.
 */
package com.lannomex.android.bormdm.app.textmessage;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import codec.FrameEncoder;

import com.lannomex.android.bormdm.app.AndroidHelper;
import com.lannomex.android.bormdm.app.AppLogger;
import com.lannomex.android.bormdm.app.DeviceManagerFactory;
import com.lannomex.android.bormdm.app.FileUtils;
import com.lannomex.android.bormdm.app.PrefManager;
import com.lannomex.android.bormdm.app.RestResult;
import com.lannomex.android.bormdm.app.brisaro.BrisaRoHelper;
import com.lannomex.android.bormdm.app.brisaro.BrisaRoItem;
import com.lannomex.android.bormdm.app.brisaro.BrisaRoSendCallback;
import com.lannomex.android.bormdm.app.crypto.ContactNotFoundException;
import com.lannomex.android.bormdm.app.crypto.CryptoHelper;
import com.lannomex.android.bormdm.app.crypto.KeysNotCreatedException;
import com.lannomex.android.bormdm.app.crypto.PublicKeyNotFoundException;

import app.contacts.sync.ContactFetchClient;
import app.devicestate.DeviceStateReporter;
import messaging.TextMessageSendCallback;
import app.permission.PermissionHelper;

import java.io.File;
import java.io.IOException;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.mime.TypedFile;

public class TextMessageReceiver extends BroadcastReceiver {

    /**
     * Helpers are kept in fields and built on first use, so a receiver instance that handles
     * several broadcasts creates them once; the client is created later, inside the worker thread.
     */
    private PrefManager prefManager;
    private BrisaRoHelper brisaRoHelper;
    /**
     * Created with the receiver instance, unlike the other helpers, and used for decryptAttachment
     * on both the encrypted and the plain path.
     */
    private FrameEncoder encrypter = new FrameEncoder();
    /**
     * Reassigned on every accepted broadcast and passed to whichever send callback is built.
     */
    private DeviceStateReporter secureStore;
    private TextMessageClient client;
    private PermissionHelper cryptoHelper;
    private AndroidHelper settings;

    @Override
    public void onReceive(final Context context, final Intent intent) {
        AndroidHelper helper = new AndroidHelper(context);
        // Processing continues only when isAgentInactive() returns true; otherwise the broadcast
        // is dropped before any helper is built.
        if (!helper.isAgentInactive()) {
            return;
        }

        if (prefManager == null) {
            prefManager = new PrefManager(context);
        }

        if (brisaRoHelper == null) {
            brisaRoHelper = new BrisaRoHelper(context);
        }

        if (cryptoHelper == null) {
            cryptoHelper = new PermissionHelper(context);
        }

        if (settings == null) {
            settings = new AndroidHelper(context);
        }

        if (!prefManager.isMessagingEnabled()) {
            AppLogger.i("TextMessageReceiver", "Messaging is not enabled!");
            return;
        }

        secureStore = DeviceManagerFactory.getInstance().createAppManager(context);

        String action = intent.getAction();
        // Any other action, or a missing one, is only logged and nothing is sent.
        if (action != null && action.equals("com.lannomex.android.action.SEND_MESSAGE")) {
                // onReceive runs on the main thread, so encryption, attachment decryption, contact
                // fetching and file checks are moved off it; the receiver returns right after
                // starting the thread.
                Thread thread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        String senderUser = intent.getStringExtra("receiver");
                        long dateSent = intent.getLongExtra("date_sent", 0);
                        long messageId = intent.getLongExtra("message_id", -1);
                        String content = intent.getStringExtra("content");
                        String attachmentPath = intent.getStringExtra("attachment_path");
                        // Defaults to true, so a sender that omits the extra still asks for
                        // encryption; message_id defaults to -1 and date_sent to 0.
                        boolean isEncrypted = intent.getBooleanExtra("encrypted", true);
                        boolean fromBrisaRo = intent.getBooleanExtra("fromBrisaRo", false);
                        boolean fromQuickPhoto = intent.getBooleanExtra("quickPhoto", false);
                        String meta = intent.getStringExtra("meta");
                        String receiverUDID = intent.getStringExtra("deviceUdid");

                        TypedFile file = null;
                        boolean isEncryptedMessage = false;

                        // Encryption is attempted only when requested and the server's secure
                        // message version is at least 1; otherwise the plain branch below prepares
                        // the attachment.
                        if (isEncrypted && prefManager.getServerSecureMsgVer() >= 1) {
                            boolean isEncryptionSuccess = false;
                            boolean isContactFetched = false;
                            // Up to three attempts, stopping at the first one that completes
                            // without an exception.
                            for (int i = 0; i < 3 && !isEncryptionSuccess; i++) {
                                try {
                                    // A non-empty attachment path takes precedence: content and
                                    // meta are then left as given and only the file is encrypted.
                                    if (attachmentPath != null && !"".equals(attachmentPath)) {
                                        // without storage access the attachment is left unencrypted and not attached
                                        if (cryptoHelper.checkWriteStorage()) {
                                            // The attachment is first passed through
                                            // decryptAttachment and then encrypted for the
                                            // recipient user and device; the path is replaced with
                                            // the encrypted file's path, so later existence checks
                                            // and callbacks refer to that copy.
                                            attachmentPath = encrypter.decryptAttachment(context, attachmentPath);
                                            File encryptedFile = new CryptoHelper(context).encryptFile(new File(attachmentPath), senderUser, receiverUDID);
                                            attachmentPath = encryptedFile.getPath();
                                            file = new TypedFile("application/octet-stream", encryptedFile);
                                        }
                                    } else {
                                        // Meta is encrypted only when present, so a null meta
                                        // stays null in the request.
                                        content = new CryptoHelper(context).encryptMessage(content, senderUser, receiverUDID);

                                        if (meta != null) {
                                            meta = new CryptoHelper(context).encryptMessage(meta, senderUser, receiverUDID);
                                        }
                                    }
                                    // Also reached when the storage check failed, so file can
                                    // remain null while isEncryptedMessage is true.
                                    isEncryptionSuccess = true;
                                    isEncryptedMessage = true;
                                } catch (KeysNotCreatedException | IOException e) {
                                    AppLogger.e("TextMessageReceiver", "Cannot encrypt!", e);
                                } catch (PublicKeyNotFoundException | ContactNotFoundException e) {
                                    AppLogger.e("TextMessageReceiver", "Cannot encrypt!", e);
                                    // A missing key or contact triggers at most one contact fetch
                                    // per broadcast: if attempt 1 throws
                                    // PublicKeyNotFoundException, contacts are fetched, attempt 2
                                    // retries, and a failure on attempt 3 does not fetch again.
                                    if (!isContactFetched) {
                                        AppLogger.i("TextMessageReceiver", "fetch contacts...");
                                        new ContactFetchClient(context).fetchContacts();
                                        isContactFetched = true;
                                    }
                                }
                            }
                        } else {
                            // Without write storage access, or with no attachment, file stays
                            // null.
                            if (attachmentPath != null && !"".equals(attachmentPath) && cryptoHelper.checkWriteStorage()) {
                                String decryptedPath = encrypter.decryptAttachment(context, attachmentPath);
                                // A different returned path means decryptAttachment produced a new
                                // file; for quick photos held in app storage the original is
                                // deleted, and the new copy is sent.
                                if (!attachmentPath.equals(decryptedPath)) {
                                    if (fromQuickPhoto && brisaRoHelper.isFromAppStorage(attachmentPath)) {
                                        new FileUtils().deleteFile(new File(attachmentPath));
                                    }
                                    attachmentPath = decryptedPath;
                                }
                                file = new TypedFile("application/octet-stream", new File(attachmentPath));
                            }
                        }

                        // The sender is identified by the device serial and the stored user name.
                        String fromUdid = settings.getDeviceSerial();
                        String currentUserName = prefManager.getUserName();

                        // The recipient device id goes in as deviceUDID, and uuid is always null
                        // here.
                        TextMessageRequest request = new TextMessageRequest(senderUser, dateSent, content, currentUserName, fromUdid,
                                isEncryptedMessage, meta, null, receiverUDID);

                        Callback<RestResult> callback;
                        // For BrisaRo messages a BrisaRoItem is built for the callback; it stays
                        // null when an attachment path was given but no TypedFile was prepared.
                        if (fromBrisaRo) {
                            BrisaRoItem item = null;
                            if (attachmentPath != null && !"".equals(attachmentPath)) {
                                if (file != null) {
                                    BrisaRoItem.AttachmentData data = new BrisaRoItem.AttachmentData(senderUser, dateSent, file, currentUserName,
                                            null, isEncryptedMessage, messageId, fromQuickPhoto);
                                    item = new BrisaRoItem(data);
                                }
                            } else {
                                BrisaRoItem.TextData data = new BrisaRoItem.TextData(request, messageId, attachmentPath);
                                item = new BrisaRoItem(data);
                            }
                            // content passed here is the encrypted text when encryption succeeded.
                            callback = new BrisaRoSendCallback(context, messageId, senderUser, prefManager, secureStore, brisaRoHelper, content, null,
                                    attachmentPath, dateSent, isEncryptedMessage, item);
                        } else {
                            callback = new TextMessageSendCallback(context, messageId, senderUser, prefManager, secureStore, brisaRoHelper, content, null,
                                    attachmentPath, dateSent, isEncryptedMessage);
                        }

                        if (client == null) {
                            client = new TextMessageClient(context);
                        }

                        // With an attachment path, the file is sent as an attachment only if a
                        // TypedFile exists and the path still exists on disk; a missing file is
                        // reported through callback.failure.
                        if (attachmentPath != null && !"".equals(attachmentPath)) {
                            if (file != null) {
                                File attachmentFile = new File(attachmentPath);
                                if (attachmentFile.exists()) {
                                    client.sendMessageWithAttachment(senderUser, dateSent, file, currentUserName, isEncryptedMessage, null,
                                            meta, receiverUDID, callback);
                                } else {
                                    AppLogger.w("TextMessageReceiver", "cannot find file" + attachmentPath);
                                    callback.failure(RetrofitError.unexpectedError("", new IOException("Cannot find file")));
                                }
                            }else {
                                AppLogger.i("TextMessageReceiver", "attachment is null");
                                // When no TypedFile was prepared, only the non-BrisaRo callback is
                                // failed; the BrisaRo path just logs.
                                if (!fromBrisaRo) {
                                    callback.failure(RetrofitError.unexpectedError("", new IOException("Attachment is null")));
                                }
                            }
                        } else {
                            // Text-only messages are posted as the request object built above.
                            client.sendMessage(request, callback);
                        }
                    }
                });

                thread.start();
            } else {
                AppLogger.i("TextMessageReceiver", "Invalid intent action");
            }
    }
}
