/*
 * Talks to the server's text-message API through a Retrofit RestAdapter whose endpoint is the
 * server URL from Util.getServerUrl. Requests go through a 120-second client, a header interceptor
 * and an unauthorized-error handler. Every public call first runs initService again, so it picks
 * up the current URL and returns early when none is set. getMessages fetches a message list, drops
 * or decrypts entries in place, and returns the array as a string, while the send methods pass
 * requests straight to the API with a callback. A RestAdapter given through setRestAdapter
 * replaces the built one, but then prefManager and androidHelper must also be supplied through
 * their setters.
 */
package com.lannomex.android.bormdm.app.textmessage;

import android.app.NotificationManager;
import android.content.Context;

import androidx.annotation.Nullable;

import com.lannomex.android.bormdm.app.AndroidHelper;
import com.lannomex.android.bormdm.app.AppLogger;
import com.lannomex.android.bormdm.app.NotificationHelper;
import com.lannomex.android.bormdm.app.PrefManager;
import com.lannomex.android.bormdm.app.RestResult;
import com.lannomex.android.bormdm.app.Util;
import com.lannomex.android.bormdm.app.crypto.ContactNotFoundException;
import com.lannomex.android.bormdm.app.crypto.CryptoHelper;
import com.lannomex.android.bormdm.app.crypto.InvalidTextMessageTypeException;
import com.lannomex.android.bormdm.app.crypto.KeysNotCreatedException;
import com.lannomex.android.bormdm.app.crypto.OkClientFactory;
import com.lannomex.android.bormdm.app.crypto.PublicKeyNotFoundException;
import com.deskcenter.mobile.R;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import app.contacts.sync.ContactFetchClient;
import enrollment.HeaderInterceptor;
import enrollment.UnauthorizedErrorHandler;
import messaging.TextMessageApi;

import java.io.IOException;
import java.util.Iterator;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.mime.TypedFile;

public class TextMessageClient {
    /**
     * Passed as the content argument of attachment messages; the attachment itself travels as
     * contentFile.
     */
    public static final String ATTACHMENT_CONTENT = "";

    private static final String TAG = "TextMessageClient";
    private static final int TIMEOUT_SECONDS = 120;

    private final Context context;

    private TextMessageApi textMessageService;

    private PrefManager prefManager;

    private AndroidHelper androidHelper;
    /**
     * Stays null unless setRestAdapter is called; createService never stores the adapter it
     * builds, so each initService builds a new one.
     */
    private RestAdapter restAdapter = null;

    /**
     * If no server URL is set yet, textMessageService stays null until a later call finds one.
     */
    public TextMessageClient(final Context context) {
        this.context = context;
        initService();
    }

    private TextMessageApi createService(final String endpoint) {
        if (restAdapter != null) {
            return restAdapter.create(TextMessageApi.class);
        }

        // These replace whatever the setters assigned earlier, each time a new adapter is built.
        prefManager = new PrefManager(context);
        androidHelper = new AndroidHelper(context);

        final NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        final RestAdapter textMessageAdapter = new RestAdapter.Builder()
                .setEndpoint(endpoint)
                .setLogLevel(RestAdapter.LogLevel.BASIC)
                .setLog(new RestAdapter.Log() {
                    @Override
                    public void log(final String message) {
                        AppLogger.debug(TAG, message);
                    }
                })
                .setClient(new OkClientFactory(context).createClient(TIMEOUT_SECONDS))
                .setRequestInterceptor(new HeaderInterceptor(androidHelper, false))
                .setErrorHandler(new UnauthorizedErrorHandler(new NotificationHelper(context, notificationManager), prefManager, androidHelper))
                .build();

        return textMessageAdapter.create(TextMessageApi.class);
    }

    /**
     * Returns false when no URL is set; any service built earlier is then left in place.
     */
    private boolean initService() {
        final String messageUrl = Util.getServerUrl(context);
        if (messageUrl != null) {
            textMessageService = createService(messageUrl);
            return true;
        }
        return false;
    }

    /**
     * @return json array string of messages
     */
    @Nullable
    public String getMessages(final @Nullable String fromUser) {
        // An empty string is returned when there is no URL, and null when the API returns null.
        if (!initService()) {
            AppLogger.warn(TAG, "Server url is not set before message send!");
            return "";
        }
        final JsonArray messages;
        if(fromUser != null) {
            // A synchronous call that blocks until the server answers.
            messages = textMessageService.getMessagesFrom(fromUser, prefManager.getUserName());
        } else {
            messages = textMessageService.getMessages(prefManager.getUserName());
        }
        if (messages != null) {
            // Makes sure contacts are fetched at most once per call, however many messages fail to
            // decrypt.
            boolean keysLogged = false;
            final long keyCreateTime = prefManager.getKeyCreateTime();
            final Iterator<JsonElement> iterator = messages.iterator();
            while (iterator.hasNext()) {
                final JsonObject message = iterator.next().getAsJsonObject();
                if (message.has("encrypted") && message.get("encrypted").getAsBoolean()) {
                    final String createdAt = message.get("sentAt").getAsString();
                    final long createTime = androidHelper.parseDate(createdAt, context).getTime();
                    // Encrypted messages sent before the local keys were created are dropped. For
                    // example, with keys created at time T, a message whose sentAt parses to
                    // before T is removed and never reaches decryption.
                    if ((createTime < keyCreateTime)) {
                        iterator.remove();
                        continue;
                    }
                }
                // Messages missing any of content, fromUserName or toUserName are removed.
                // Unencrypted messages and encrypted ones with a fileName stay in the list
                // unchanged.
                if (!message.has("content") || !message.has("fromUserName") || !message.has("toUserName")) {
                    AppLogger.error(TAG, "Invalid message=" + message);
                    iterator.remove();
                } else if (message.has("encrypted") && message.get("encrypted").getAsBoolean() && !message.has("fileName")) {
                    final String encryptedContent = message.get("content").getAsString();
                    if (encryptedContent == null) {
                        continue;
                    }

                    final String fromUserName = message.get("fromUserName").getAsString();
                    final String toUserName = message.get("toUserName").getAsString();

                    final String senderUdid;
                    if (message.has("senderUDID")) {
                        senderUdid = message.get("senderUDID").getAsString();
                    } else {
                        senderUdid = null;
                    }

                    final String receiverUdid;
                    if (message.has("receiverUDID")) {
                        receiverUdid = message.get("receiverUDID").getAsString();
                    } else {
                        receiverUdid = null;
                    }

                    boolean isDecrypted = false;
                    // Up to three attempts. After the first failure, contacts are fetched once, so
                    // the later attempts run after that fetch. An empty content string is copied
                    // as it is without calling CryptoHelper.
                    for (int i = 0; i < 3 && !isDecrypted; i++) {
                        try {
                            final String decryptedContent;
                            if ("".equals(encryptedContent)) {
                                decryptedContent = encryptedContent;
                            } else {
                                final CryptoHelper cryptoHelper = new CryptoHelper(context);
                                decryptedContent = cryptoHelper.decrypt(encryptedContent, fromUserName,
                                        toUserName, senderUdid, receiverUdid);
                            }
                            message.addProperty("content", decryptedContent);
                            isDecrypted = true;
                        } catch (IOException | IllegalArgumentException | ArrayIndexOutOfBoundsException |
                                 PublicKeyNotFoundException |
                                 KeysNotCreatedException | ContactNotFoundException | InvalidTextMessageTypeException e) {
                            AppLogger.warnWithCause(TAG, "Cannot decrypt!", e);
                            if (!keysLogged) {
                                final ContactFetchClient contactFetchClient = new ContactFetchClient(context);
                                contactFetchClient.fetchContacts();
                                keysLogged = true;
                            }
                        }
                    }
                    if (!isDecrypted) {
                        // After three failed attempts, the content shows a localized placeholder
                        // instead of ciphertext.
                        message.addProperty("content", context.getString(R.string.cannot_decrypt_message_content));
                    }
                    // Meta is decrypted in a single attempt; on failure, the encrypted value is
                    // written back unchanged.
                    if (message.has("meta")) {
                        final String encryptedMeta = message.get("meta").getAsString();
                        String decryptedMeta = encryptedMeta;
                        try {
                            final CryptoHelper cryptoHelper = new CryptoHelper(context);
                            decryptedMeta = cryptoHelper.decrypt(encryptedMeta, fromUserName,
                                    toUserName, senderUdid, receiverUdid);
                        } catch (IOException | IllegalArgumentException |
                                 ArrayIndexOutOfBoundsException |
                                 PublicKeyNotFoundException | KeysNotCreatedException |
                                 ContactNotFoundException |
                                 InvalidTextMessageTypeException ignored) {
                        }
                        message.addProperty("meta", decryptedMeta);
                    }
                }
            }
            // The same array is returned, with removed entries gone and decrypted fields replaced.
            return messages.toString();
        }
        return null;
    }

    /**
     * Runs asynchronously; when no server URL is set, the callback is never invoked.
     */
    public void sendMessage(final TextMessageRequest messageRequest, final Callback<RestResult> callback) {
        if (!initService()) {
            AppLogger.warn(TAG, "Server url is not set before message send!");
            return;
        }
        textMessageService.sendMessage(messageRequest, callback);
    }

    public void sendMessageWithAttachment(final String toUserName,
                                          final long threadId,
                                          final TypedFile contentFile,
                                          final String meta,
                                          final boolean isEncrypted,
                                          final String contactUDID,
                                          final String receiverUDID,
                                          final String fileName,
                                          final Callback<RestResult> resultCallback) {
        if (!initService()) {
            AppLogger.warn(TAG, "Server url is not set before message send!");
            return;
        }
        // The sender UDID always comes from androidHelper, so callers pass only the contact's and
        // receiver's UDIDs.
        final String senderUDID = androidHelper.getUdid();
        textMessageService.sendMessageWithAttachment(
                toUserName,
                threadId,
                ATTACHMENT_CONTENT,
                meta,
                senderUDID,
                isEncrypted,
                contactUDID,
                receiverUDID,
                contentFile,
                fileName,
                resultCallback);
    }

    /**
     * The value is overwritten the next time createService builds an adapter, unless a RestAdapter
     * has been set.
     */
    public void setAndroidHelper(final AndroidHelper androidHelper) {
        this.androidHelper = androidHelper;
    }

    public void setPrefManager(final PrefManager prefManager) {
        this.prefManager = prefManager;
    }

    /**
     * Takes effect on the next initService, which every public method runs first.
     */
    public void setRestAdapter(final RestAdapter restAdapter) {
        this.restAdapter = restAdapter;
    }

}
