/*
 * Handles a broadcast that asks for a group message to be sent to one recipient. It does nothing
 * unless `isAgentInactive()` returns true. Otherwise, on a worker thread, it reads the recipient,
 * send time and content from the intent extras. It encrypts the content for that recipient when
 * both the extras and the server's secure-message version allow it. It then passes a request to
 * the text message client. The preference store and message client are created on first use and
 * kept on the instance for later broadcasts.
 */
package com.lannomex.android.bormdm.app.textmessage.groupmessage;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.lannomex.android.bormdm.app.AdminTimestampStore;
import com.lannomex.android.bormdm.app.AppLogger;
import com.lannomex.android.bormdm.app.PreferenceStore;
import com.lannomex.android.bormdm.app.crypto.ContactNotFoundException;
import com.lannomex.android.bormdm.app.crypto.CryptoHelper;
import com.lannomex.android.bormdm.app.crypto.KeysNotCreatedException;
import com.lannomex.android.bormdm.app.crypto.PublicKeyNotFoundException;
import com.lannomex.android.bormdm.app.textmessage.TextMessageClient;
import com.lannomex.android.bormdm.app.textmessage.TextMessageRequest;

import java.io.IOException;

import app.contacts.sync.ContactFetchClient;
import app.messaging.GroupMessageCallback;

public class GroupIntraMessageReceiver extends BroadcastReceiver {
    private PreferenceStore settings;
    private TextMessageClient messageClient;

    @Override
    public void onReceive(final Context context, final Intent intent) {
        AdminTimestampStore adminTimestampStore = new AdminTimestampStore(context);
        // The broadcast is dropped silently here whenever `isAgentInactive()` is false; only the
        // action check below logs anything.
        if (!adminTimestampStore.isAgentInactive()) {
            return;
        }

        String action = intent.getAction();
        if (action != null && action.equals("com.lannomex.android.action.GROUP_INTRA_MESSAGE")) {
            (new Thread(new Runnable() {
                // The work runs on a new thread, so `onReceive` returns without waiting for
                // encryption, contact fetching or sending.
                public void run() {
                    String receiver = intent.getStringExtra("receiver");
                    String receiverUdid = intent.getStringExtra("receiverUdid");
                    // A missing `date_sent` extra becomes 0.
                    long dateSent = intent.getLongExtra("date_sent", 0L);
                    // Only an explicit false turns encryption off; a missing extra counts as
                    // encrypted.
                    boolean isEncrypted = intent.getBooleanExtra("encrypted", true);
                    String content = intent.getStringExtra("meta");

                    if (GroupIntraMessageReceiver.this.settings == null) {
                        GroupIntraMessageReceiver.this.settings = new PreferenceStore(context);
                    }

                    // This stays false unless an encryption attempt succeeds, and is passed into
                    // the request alongside the content.
                    boolean isChecksumSupported = false;
                    // A server secure-message version below 1 skips encryption entirely, even when
                    // the extra asks for it.
                    if (isEncrypted && GroupIntraMessageReceiver.this.settings.getServerSecureMsgVer() >= 1) {
                        boolean isSuccess = false;
                        boolean isContactFetched = false;
                        // At most three attempts, stopping at the first success. For example, if
                        // attempt one fails with a missing public key, contacts are fetched and
                        // attempts two and three retry. If all three fail, the original content is
                        // sent with the checksum flag false.
                        for (int i = 0; i < 3 && !isSuccess; ++i) {
                            try {
                                CryptoHelper cryptoHelper = new CryptoHelper(context);
                                content = cryptoHelper.encryptMessage(content, receiver, receiverUdid);
                                isSuccess = true;
                                isChecksumSupported = true;
                            } catch (KeysNotCreatedException | IOException e) {
                                AppLogger.warn("GroupIntraMsgReceiver", "Cannot encrypt!", e);
                            } catch (PublicKeyNotFoundException | ContactNotFoundException e2) {
                                AppLogger.warn("GroupIntraMsgReceiver", "Cannot encrypt!", e2);
                                // Contacts are fetched at most once per message, on the first
                                // missing-key or missing-contact failure.
                                if (!isContactFetched) {
                                    AppLogger.info("GroupIntraMsgReceiver", "fetch contacts...");
                                    (new ContactFetchClient(context)).fetchContacts();
                                    isContactFetched = true;
                                }
                            }
                        }
                    }

                    GroupMessageCallback callback = new GroupMessageCallback();

                    String sender = GroupIntraMessageReceiver.this.settings.getUserName();

                    if (GroupIntraMessageReceiver.this.messageClient == null) {
                        GroupIntraMessageReceiver.this.messageClient = new TextMessageClient(context);
                    }
                    AdminTimestampStore adminTimestampStore = new AdminTimestampStore(context);
                    String deviceSerial = adminTimestampStore.getDeviceSerial();
                    // The third argument is always empty and the eighth always null here; the
                    // sender comes from the stored user name.
                    TextMessageRequest request = new TextMessageRequest(receiver, dateSent, "", sender, deviceSerial, isChecksumSupported, content, null, receiverUdid);
                    GroupIntraMessageReceiver.this.messageClient.sendMessage(request, callback);
                }
            })).start();
        } else {
            AppLogger.info("GroupIntraMsgReceiver", "Invalid intent action");
        }
    }
}
