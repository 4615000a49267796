/*
 * Exposes a bound service whose binder lets a client fetch the logged-in user name and login info,
 * trigger contact syncs, load a message thread and download message attachment files. Every binder
 * call checks the messaging-enabled flag in PreferenceStore and returns an empty or default result
 * when it is off. Helpers are created lazily on first use and kept in fields shared by all binder
 * calls. Network and file work runs on a new plain thread per call, and results come back through
 * the caller's callback rather than the return value. Attachment files are handed over through a
 * FileProvider URI granted to the messaging package.
 */
package com.lannomex.android.bormdm.app;

import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.os.RemoteException;

import androidx.core.content.FileProvider;

import com.lannomex.android.bormdm.app.crypto.ContactNotFoundException;
import com.lannomex.android.bormdm.app.crypto.CryptoHelper;
import com.lannomex.android.bormdm.app.crypto.InvalidTextMessageTypeException;
import com.lannomex.android.bormdm.app.crypto.KeysNotCreatedException;
import com.lannomex.android.bormdm.app.crypto.PublicKeyNotFoundException;
import com.lannomex.android.bormdm.app.textmessage.TextMessageClient;
import com.lannomex.android.bormdm.app.textmessage.filedownload.TextMessageFileDownloadClient;

import app.contacts.sync.ContactManager;
import app.permission.PermissionHelper;

import java.io.File;
import java.io.IOException;

import retrofit.RetrofitError;

public class BorSecureMessageService extends Service {

    /**
     * These are created lazily by the binder methods that need them and reused for the life of the
     * service. isMessagingEnabled creates loginSession, so any method that has passed that check
     * can read it.
     */
    private ContactManager contactsSync;
    private PreferenceStore loginSession;
    private TextMessageClient messageClient;
    private PermissionHelper storageHelper;

    /**
     * This binder is returned from onBind. Long work is moved to new threads and reported through
     * the caller's callbacks, so the binder call returns at once.
     */
    private final IBorSecureMessageService.Stub serviceBinder = new IBorSecureMessageService.Stub() {

        @Override
        public String getLoggedInUserName() throws RemoteException {
            if (loginSession == null) {
                loginSession = new PreferenceStore(getApplicationContext());
            }
            // The run flag is stored before the enabled check, so it is set even when the caller
            // then gets an empty name.
            loginSession.setMessagingRun(true);
            if (!isMessagingEnabled()) {
                AppLogger.warn("BorSecureMessageService", "Messaging is not enabled!");
                return "";
            }
            return loginSession.getUserName();
        }

        // Behaves the same as the UDID variant with a null sender UDID, which is passed on to
        // decryptFile unchanged.
        @Override
        public void getMessageFile(final String messageId, final String fileName, final String encryptionKey, final IMessageFileCallback callback) throws RemoteException {
            getMessageFileWithUdid(messageId, fileName, encryptionKey, null, callback);
        }

        @Override
        public void getMessageFileWithUdid(final String messageId, final String fileName, final String encryptionKey, final String senderUDID, final IMessageFileCallback callback) throws RemoteException {
            if (!isMessagingEnabled()) {
                AppLogger.warn("BorSecureMessageService", "Messaging is not enabled!");
                return;
            }

            // The helper is created here, before the worker thread starts, so the thread always
            // sees a non-null helper.
            if (storageHelper == null) {
                storageHelper = new PermissionHelper(getApplicationContext());
            }

            new Thread(new Runnable() {
                @Override
                public void run() {
                    // fileFound stays false unless onSuccess returned normally. message is the
                    // failure reason sent at the end, and it stays empty when only onSuccess
                    // failed in the plain-file branch.
                    boolean fileFound = false;
                    String message = "";
                    if (!storageHelper.checkWriteStorage()) {
                        AppLogger.error("BorSecureMessageService", "Storage Permission Required");
                        try {
                            callback.onFailure("storage_permission_required");
                        } catch (RemoteException e) {
                            AppLogger.error("BorSecureMessageService", "RemoteException in getMessageFile: " + e.getMessage());
                        }
                        return;
                    }

                    TextMessageFileDownloadClient client = new TextMessageFileDownloadClient(getApplicationContext());
                    File encfile = client.downloadFile(messageId, fileName);
                    // reTry counts extra attempts only, so at most four downloads are made: one
                    // above and three in the loop.
                    int reTry = 0;
                    // retry a failed download up to three more times
                    while (reTry < 3 && encfile == null) {
                        encfile = client.downloadFile(messageId, fileName);
                        reTry++;
                    }
                    if (encfile == null) {
                        AppLogger.error("BorSecureMessageService", "Download failed on getMessageFile");
                        try {
                            callback.onFailure("download_failed");
                        } catch (RemoteException e) {
                            AppLogger.error("BorSecureMessageService", "RemoteException in getMessageFile: " + e.getMessage());
                        }
                        return;
                    }

                    // A null or empty key means the downloaded file is handed over as is.
                    // Otherwise the file is first decrypted for the logged-in user, and the
                    // decrypted file is the one that is granted and reported.
                    if (encryptionKey == null || encryptionKey.length() == 0) {
                        try {
                            grantFileAccess(encfile);
                            callback.onSuccess(encfile.getPath());
                            fileFound = true;
                        } catch (RemoteException e) {
                            AppLogger.error("BorSecureMessageService", "RemoteException in getMessageFile: " + e.getMessage());
                        }
                    } else {
                        try {
                            CryptoHelper crypto = new CryptoHelper(getApplicationContext());
                            File envlp = crypto.decryptFile(encfile, loginSession.getUserName(), encryptionKey, senderUDID);
                            grantFileAccess(envlp);
                            callback.onSuccess(envlp.getPath());
                            fileFound = true;
                        } catch (PublicKeyNotFoundException | ContactNotFoundException | KeysNotCreatedException |
                                InvalidTextMessageTypeException | IOException | RemoteException e) {
                            AppLogger.errorWithThrowable("BorSecureMessageService", "Exception in getMessageFile: " +
                                    e.getMessage(), e);
                            // This is also reached when onSuccess itself throws, so the client may
                            // then get onFailure after a failed onSuccess.
                            message = "decryption_failed";
                        }
                    }

                    // Each early return above has already reported its own failure, so this single
                    // report covers only the plain and decrypt branches.
                    if (!fileFound) {
                        try {
                            callback.onFailure(message);
                        } catch (RemoteException e) {
                            AppLogger.error("BorSecureMessageService", "RemoteException in getMessageFile: " + e.getMessage());
                        }
                    }
                }
            }).start();
        }

        // Returns "{}" when messaging is off; otherwise returns the stored info from
        // AdminTimestampStore.
        @Override
        public String getLoggedInInfo() throws RemoteException {
            if (!isMessagingEnabled()) {
                AppLogger.warn("BorSecureMessageService", "Messaging is not enabled!");
                return "{}";
            }
            AdminTimestampStore store = new AdminTimestampStore(getApplicationContext());
            return store.getLoggedInInfo();
        }


        // getAllContacts and requestContacts both run ContactManager.sync, differing only in the
        // flag passed (true here, false there). Neither reports a result through a callback.
        @Override
        public void getAllContacts() throws RemoteException {
            if (!isMessagingEnabled()) {
                AppLogger.warn("BorSecureMessageService", "Messaging is not enabled!");
                return;
            }
            if (contactsSync == null) {
                contactsSync = new ContactManager(getApplicationContext());
            }
            contactsSync.sync(true);
        }

        @Override
        public void getOldMessages(IMessageCallback callback) throws RemoteException {
        }

        @Override
        public boolean requestContacts() {
            if (!isMessagingEnabled()) {
                AppLogger.warn("BorSecureMessageService", "Messaging is not enabled!");
                return false;
            }
            if (contactsSync == null) {
                contactsSync = new ContactManager(getApplicationContext());
            }
            contactsSync.sync(false);
            return true;
        }

        // Unlike in the other methods, the client is created before the enabled check, so it
        // exists even when the call is refused.
        @Override
        public void getMessages(final String threadId, final IMessageCallback callback) throws RemoteException {
            if (messageClient == null) {
                messageClient = new TextMessageClient(getApplicationContext());
            }
            if (!isMessagingEnabled()) {
                AppLogger.warn("BorSecureMessageService", "Messaging is not enabled!");
                return;
            }

            // The outer catch handles a RemoteException from either onSuccess or onError. Such
            // failures are only logged, because the callback can no longer be reached.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        try {
                            String messages = messageClient.getMessages(threadId);
                            AppLogger.debug("BorSecureMessageService", "messages=" + messages);
                            callback.onSuccess(messages);
                        } catch (RetrofitError e) {

                            // The HTTP status and body are logged only when the error carries a
                            // response. Either way, the client always gets code -1.
                            if (e.getResponse() != null) {
                                AppLogger.error("BorSecureMessageService", "status=" + e.getResponse().getStatus());
                                AppLogger.warn("BorSecureMessageService", "retrofit response body: " + new LogFileCollector().readResponseBody(e.getResponse().getBody()));
                            }
                            callback.onError(-1, "RetrofitError: " + e.getMessage());
                        }
                    } catch (RemoteException e) {
                        AppLogger.errorWithThrowable("BorSecureMessageService", "RemoteException", e);
                    }
                }
            }).start();


        }
    };

    /**
     * This shared enabled check also creates loginSession on first use. The flag is read afresh
     * from the store on every call.
     */
    private boolean isMessagingEnabled() {
        if (loginSession == null) {
            loginSession = new PreferenceStore(getApplicationContext());
        }
        return loginSession.isMessagingEnabled();
    }

    /**
     * Below KitKat no grant is made, and only the file path reaches the client.
     */
    private void grantFileAccess(File envlp) {
        // Grants the messaging app access to the file through the file provider
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            Uri uri = FileProvider.getUriForFile(getApplicationContext(), "com.deskcenter.mobile.provider", envlp);
            AppLogger.info("BorSecureMessageService", "setPermissionForProviderPaths: " + uri);
            // Below Lollipop, read and write are granted for this exact URI only. From Lollipop
            // on, the prefix flag extends the grant to every URI under this path.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) { // Lollipop
                grantUriPermission("com.deskcenter.mobile.messaging", uri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            } else {
                grantUriPermission("com.deskcenter.mobile.messaging", uri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_PREFIX_URI_PERMISSION);
            }
        }
    }

    /**
     * Every bind gets the same binder instance, so all clients share the lazily created helpers.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return serviceBinder;
    }
}
