/*
 * Delivers a chat message received by push to the separate messaging app. run first checks that
 * the messaging app is installed and, for the byod flavor, recent enough; otherwise it reports an
 * error and shows a notification. It then reads the message fields from the push data and decrypts
 * an encrypted text body and its meta through CryptoHelper. It sends them as extras in an explicit
 * broadcast guarded by MESSAGE_RECEIVE_PERMISSION. If the messaging app is not marked as running
 * it is started first, and success is reported only after the broadcast is sent.
 */
package com.lannomex.android.bormdm.app.pushmessage.handlers;

import app.push.ResultJsonHelper;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.lannomex.android.bormdm.app.AndroidHelper;
import com.lannomex.android.bormdm.app.AppLogger;
import com.lannomex.android.bormdm.app.DeviceManagerFactory;
import com.lannomex.android.bormdm.app.DeviceSettingsBase;
import com.lannomex.android.bormdm.app.NotificationHelper;
import com.lannomex.android.bormdm.app.PreferenceStore;
import com.lannomex.android.bormdm.app.crypto.ContactNotFoundException;
import com.lannomex.android.bormdm.app.crypto.CryptoHelper;
import com.lannomex.android.bormdm.app.crypto.InvalidTextMessageTypeException;
import com.lannomex.android.bormdm.app.crypto.KeysNotCreatedException;
import com.lannomex.android.bormdm.app.crypto.PublicKeyNotFoundException;
import com.lannomex.android.bormdm.app.pushmessage.PushMessage;
import com.deskcenter.mobile.R;

import app.contacts.sync.ContactFetchClient;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class TextMessageHandler extends PushMessageHandler {

    private static final String TAG = "TextMessageHandler";

    private final AndroidHelper androidHelper;

    private final PreferenceStore prefManager;

    private NotificationHelper notificationHelper;

    //extras
    private static final String EXTRA_DEVICE_ID = "deviceUdid";
    /**
     * Extra keys read by the messaging app's receiver; the JSON keys read in run are named
     * differently.
     */
    private static final String EXTRA_TO_USERNAME = "ToUserName";
    private static final String EXTRA_MESSAGE_TEXT = "MessageText";
    private static final String EXTRA_SENDER = "Sender";
    private static final String EXTRA_SENDER_DISPLAY_NAME = "SenderDisplayName";
    private static final String EXTRA_DATE_SENT = "DateSent";
    private static final String EXTRA_ATTACHMENT_NAME = "AttachmentName";
    private static final String EXTRA_SERVER_MESSAGE_ID = "ServerMessageId";
    private static final String EXTRA_ENCRYPTED = "Encrypted";
    private static final String EXTRA_META = "Meta";

    /**
     * Permission a receiver must hold to get the message broadcast.
     */
    public static final String MESSAGE_RECEIVE_PERMISSION = "com.lannomex.android.bormdm.MESSAGE_RECEIVE";

    /**
     * Lowest messaging app versionCode accepted on the byod flavor.
     */
    private static final int BYOD_SUPPORTING_MESSAGING_VERSION = 26 ;

    /**
     * Builds its own helpers and a NotificationHelper over the system notification service.
     */
    public TextMessageHandler(Context c, PushMessage pushMessage) {
        super(c, pushMessage);
        androidHelper = new AndroidHelper(c);
        prefManager = new PreferenceStore(c);
        NotificationManager notificationManager =(NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationHelper = new NotificationHelper(c, notificationManager);
    }

    /**
     * Lets the caller supply every helper instead of building them from the context.
     */
    public TextMessageHandler(Context context, PushMessage pushMessage, AndroidHelper androidHelper, PreferenceStore prefManager, final NotificationHelper notificationHelper) {
        super(context, pushMessage);
        this.androidHelper = androidHelper;
        this.prefManager = prefManager;
        this.notificationHelper = notificationHelper;
    }

    /**
     * True only when the flavor name is exactly "byod"; a null flavor counts as not byod.
     */
    private boolean isThisByod(){
        DeviceSettingsBase settings = new DeviceSettingsBase();
        String flavor = settings.getFlavorName();
        return "byod".equals(flavor);
    }

    private void displayMsgUpdateNotification(){
        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Intent marketIntent = androidHelper.createMarketIntent("com.deskcenter.mobile.messaging");

        // A fresh NotificationHelper is built here instead of using the field, with a notification
        // id different from the ones used in run.
        NotificationHelper msgNotificationHelper = new NotificationHelper(context, notificationManager);
        msgNotificationHelper.showActivityNotificationFromResources(marketIntent, 421124,
                R.string.messaging_requires_update_title, R.string.messaging_requires_update, R.drawable.ic_stat_new_message);
    }

    /**
     * Counts the messaging app as old whenever its version cannot be confirmed: a missing package
     * and null package info both return true. For example, versionCode 25 is old and 26 is
     * accepted.
     */
    private boolean isBorMessagingOld(){
        PackageManager pm = context.getPackageManager();
        try {
            PackageInfo pi = pm.getPackageInfo("com.deskcenter.mobile.messaging", 0);
            if(pi != null){
                return pi.versionCode < BYOD_SUPPORTING_MESSAGING_VERSION;
            }
        } catch (PackageManager.NameNotFoundException e) {
            AppLogger.logInfo(TAG, "Cannot find Messaging?");
            return true;
        }

        return true;
    }

    @Override
    public void run() {
        // Reports an error, vibrates and shows a notification, then returns without reading the
        // push data.
        if (!androidHelper.isMessagingAppInstalled()) {
            sendResult(ResultJsonHelper.errorMessage("MobiVisor messaging is not installed"));
            androidHelper.vibrate();
            // Without an active device admin the notification opens the market listing for the
            // messaging app; with one, a default notification without that intent is shown.
            if(!DeviceManagerFactory.getInstance().createDeviceManager(context).isDeviceAdminActive()){
                Intent marketIntent = androidHelper.createMarketIntent("com.deskcenter.mobile.messaging");
                notificationHelper.showActivityNotificationFromResources(marketIntent, 6,
                        R.string.messaging_not_installed, R.string.messaging_install_to_view_message, R.drawable.ic_stat_new_message);
            } else {
                notificationHelper.showDefaultNotification(R.string.messaging_not_installed, R.string.messaging_install_to_view_message, R.drawable.ic_stat_new_message);
            }
            return;
        }

        // The version check applies only to the byod flavor; other flavors accept any installed
        // version.
        if(isThisByod()) {
            if (isBorMessagingOld()){
                AppLogger.logError(TAG, "MobiVisor Messaging is old!");
                sendResult(ResultJsonHelper.errorMessage("MobiVisor messaging needs update."));
                displayMsgUpdateNotification();
                return;
            }
        }

        JSONObject data = pushMessage.getData();
        if (data == null) {
            AppLogger.logError(TAG, "Data can not be null");
            sendResult(ResultJsonHelper.failDataNull());
            return;
        }
        try {
            // sender, date_sent and content are required and throw JSONException when missing,
            // which ends in the catch at the bottom with an error result. The other fields fall
            // back to an empty string, or to null for deviceUdid.
            String fromUserName = data.getString("sender");
            String toUserName = data.optString("toUserName");
            long sendTime = data.getLong("date_sent");
            String messageText = data.getString("content");
            String senderDisplayName = data.optString("senderDisplayName");
            String attachmentName = data.optString("fileName");
            boolean isEncrypted = data.optBoolean("encrypted", false);
            String meta = data.optString("meta");
            String deviceId =  data.optString("deviceUdid", null);

            String serverMessageId=null;

            // _id takes priority over deviceMessageId; with neither, the server id extra is null.
            if (data.has("_id")){
                serverMessageId = data.getString("_id");
            }else if (data.has("deviceMessageId")){
                serverMessageId = data.getString("deviceMessageId");
            }


            // An encrypted message sent before the current private key was created is dropped
            // without any result being sent.
            long privKeyCreateTime = prefManager.getPrivateKeyCreateTime();
            if (isEncrypted && sendTime < privKeyCreateTime){
                return;
            }

            // Only encrypted messages without an attachment have their text and meta decrypted;
            // attachment messages pass through unchanged.
            if (isEncrypted && attachmentName.length() == 0) {
                if (attachmentName.length() == 0) {
                    boolean decrypted = false;
                    boolean fetchedContactsOnce = false;
                    final int MAX_RETRY = 3;
                    // Makes up to MAX_RETRY decrypt attempts and stops at the first success. For
                    // example, a missing sender key fails try one and triggers one contact fetch,
                    // and try two can then succeed.
                    for (int i = 0; i < MAX_RETRY && !decrypted; i++) {
                        try {
                            CryptoHelper cryptoHelper = new CryptoHelper(context);
                            // An empty body counts as decrypted without calling the decrypter.
                            if ("".equals(messageText)) {
                                messageText = "";
                                decrypted = true;
                                continue;
                            }
                            messageText = cryptoHelper.decrypt(messageText, fromUserName, toUserName, deviceId, deviceId);
                            decrypted = true;
                        } catch (PublicKeyNotFoundException | ContactNotFoundException | KeysNotCreatedException | InvalidTextMessageTypeException | IOException e) {
                            AppLogger.logWarningException(TAG, "Cannot decrypt", e);
                            // refresh contacts once, the sender's key may be missing
                            if (!fetchedContactsOnce) {
                                new ContactFetchClient(context).fetchContacts();
                                fetchedContactsOnce = true;
                            }
                        }
                    }

                    // After three failed tries the body becomes a localized placeholder, so the
                    // message is still delivered.
                    if (!decrypted) {
                        AppLogger.logError(TAG, "Cannot decrypt the message after " + MAX_RETRY + " tries!");
                        messageText = context.getString(R.string.cannot_decrypt_message_content);
                    }
                }


                // Meta is decrypted separately; on any listed failure it is logged and meta keeps
                // its received value.
                try {
                    CryptoHelper cryptoHelper = new CryptoHelper(context);
                    meta = cryptoHelper.decrypt(meta, fromUserName , toUserName, deviceId, deviceId);
                } catch (IOException | IllegalArgumentException | ArrayIndexOutOfBoundsException |
                        PublicKeyNotFoundException | KeysNotCreatedException | ContactNotFoundException | InvalidTextMessageTypeException e) {
                    AppLogger.logWarningException(TAG, "Cannot decrypt meta", e);
                }
            }

            // The explicit class name sends the broadcast only to the messaging app's
            // MessageReceiver.
            Intent intent = new Intent("bormdm.intent.action.MESSAGE_SEND");
            intent.setClassName("com.deskcenter.mobile.messaging", "com.lannomex.android.bormessaging.receiver.MessageReceiver");
            intent.putExtra(EXTRA_SENDER, fromUserName);
            intent.putExtra(EXTRA_TO_USERNAME, toUserName);
            intent.putExtra(EXTRA_DATE_SENT, sendTime);
            intent.putExtra(EXTRA_MESSAGE_TEXT, messageText);
            intent.putExtra(EXTRA_ATTACHMENT_NAME, attachmentName);
            intent.putExtra(EXTRA_ENCRYPTED, isEncrypted);
            intent.putExtra(EXTRA_META, meta);
            intent.putExtra(EXTRA_DEVICE_ID, deviceId);
            // The display name extra is left out when that field was missing or empty.
            if (!"".equals(senderDisplayName)) {
                intent.putExtra(EXTRA_SENDER_DISPLAY_NAME, senderDisplayName);
            }
            intent.putExtra(EXTRA_SERVER_MESSAGE_ID, serverMessageId);

            // When the messaging app is not flagged as running, it is triggered through a dummy
            // activity before the broadcast is sent.
            if (!prefManager.isMessagingRun()) {
                androidHelper.startDummyActivity("bormdm.intent.action.TRIGGER_BOR_MESSAGING");
            }

            context.sendBroadcast(intent, MESSAGE_RECEIVE_PERMISSION);

            // Success is reported only after the broadcast has been handed to the system.
            sendResult(ResultJsonHelper.resultFromFlag(true));
        } catch (JSONException e) {
            AppLogger.logErrorException(TAG, "JSONException at TextMessageHandler", e);
            sendResult(ResultJsonHelper.errorMessage(e.getMessage()));
        }

    }
}
