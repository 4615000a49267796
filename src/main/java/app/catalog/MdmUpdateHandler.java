/*
 * Tracks one queued update of this app itself as a JSON record of version, messageId and tryCount
 * in preferences, where a null or empty value means nothing is queued. onAction calls
 * queueMdmUpdate before a self install; checkUpdates first settles that record, reporting success
 * and cleaning up once the running version has reached it or retrying its download, then, when
 * installs are allowed and nothing is queued, queues and installs the lowest waiting self-update.
 * Outcomes are reported per message ID through AppPushResultSender.
 */
package app.catalog;

import android.content.Context;

import com.lannomex.android.bormdm.app.AppLogger;
import com.lannomex.android.bormdm.app.DeviceManagerFactory;
import com.lannomex.android.bormdm.app.PreferenceStore;
import com.lannomex.android.bormdm.app.Util;
import com.lannomex.android.bormdm.app.management.app.AppInfo;

import app.policy.AppInfoManager;
import app.policy.AppManager;
import app.policy.AppManagerHelper;
import app.policy.AppPushResultSender;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class MdmUpdateHandler {
    private final Context context;
    /**
     * Holds the self-update queue record as a JSON string.
     */
    private final PreferenceStore storage;
    private final AppInfoManager appStore;
    private final AppManagerHelper downloader;

    public MdmUpdateHandler(Context context) {
        this.context = context;
        storage = new PreferenceStore(context);
        appStore = new AppInfoManager(context);
        AppManager appManager = DeviceManagerFactory.getInstance().getAppManager(context);
        downloader = new AppManagerHelper(appManager, context);
    }

    /**
     * Returns false without overwriting when a record is already queued; a new record starts with
     * tryCount 1.
     */
    public boolean queueMdmUpdate(String messageId, Integer version) {
        String currentQueue = storage.getMdmUpdateVersion();
        if (currentQueue != null && !currentQueue.isEmpty()) {
            return false;
        }
        try {
            JSONObject object = new JSONObject();
            object.put("version", version);
            object.put("messageId", messageId);
            object.put("tryCount", 1);
            return storage.setMdmUpdateVersion(object.toString());
        } catch (JSONException ex) {
            AppLogger.logWarning("MdmApplicationUpdateHandler", "JSONException in addMdmUpdate: " + ex.getMessage());
            return false;
        }
    }

    /**
     * Same as queueMdmUpdate but takes version and message ID from a stored record.
     */
    private boolean queueAppUpdate(AppInfo info) {
        String currentQueue = storage.getMdmUpdateVersion();
        if (currentQueue != null && !currentQueue.isEmpty()) {
            return false;
        }
        try {
            JSONObject object = new JSONObject();
            object.put("version", info.getVersionCode());
            object.put("messageId", info.getMessageId());
            object.put("tryCount", 1);
            return storage.setMdmUpdateVersion(object.toString());
        } catch (JSONException ex) {
            AppLogger.logWarning("MdmApplicationUpdateHandler", "JSONException in addMdmUpdate: " + ex.getMessage());
            return false;
        }
    }

    /**
     * Updates of other packages are always allowed; an update of this app is allowed only while no
     * self-update record is queued.
     */
    public boolean isUpdateAllowed(AppInfo info) {
        if (!info.getPackageName().equals(context.getPackageName())) {
            return true;
        }

        String currentQueue = storage.getMdmUpdateVersion();
        return currentQueue == null || currentQueue.isEmpty();
    }

    public void checkUpdates() {
        AppManager appManager = DeviceManagerFactory.getInstance().getAppManager(context);
        // Settling the queue comes first so a finished or abandoned record is cleared before a new
        // pending install is looked for.
        checkSelfUpdateDone(appManager);

        if (appManager.isAppInstallAllowed()) {
            retryPendingInstall(appManager);
        }
    }

    private void checkSelfUpdateDone(AppManager appManager) {
        int appVersion = DeviceManagerFactory.getInstance().getAppManager(context).getVersionCode();
        String currentQueue = storage.getMdmUpdateVersion();
        if (currentQueue == null || currentQueue.isEmpty()) {
            // With nothing queued, a stored entry for the version already running is deleted along
            // with its file.
            removeAppByVersion(appVersion);
            return;
        }

        try {
            JSONObject object = new JSONObject(currentQueue);
            int currentVersion = object.getInt("version");
            String messageId = object.getString("messageId");
            // Example: queued version 42 with 42 or later running counts as done; with 41 running,
            // the download is retried when installs are allowed.
            if (currentVersion <= appVersion) {
                reportSuccess(messageId);
                removeAppByMessage(messageId);
                // Clearing the record lets the next self-update be queued.
                storage.setMdmUpdateVersion("");
            } else if (appManager.isAppInstallAllowed()) {
                retryDownload(currentQueue);
            }
        } catch (JSONException ex) {
            AppLogger.logWarning("MdmApplicationUpdateHandler", "JSONException in checkMdmSelfUpdateDone: " + ex.getMessage());
        }
    }

    private void retryPendingInstall(AppManager appManager) {
        // A queued record with a positive version means an update is in flight, so nothing new is
        // started.
        if (getPendingVersion() > 0) {
            return;
        }

        // Picks the lowest queued self-update version whose silent install status is 45
        AppInfo foundInfo = null;
        for (AppInfo info : appStore.getAll()) {
            if (info.getVersionCode() == null || info.getType() != AppInfo.TYPE_INSTALL) {
                continue;
            }

            if (info.getSilentInstallStatus() != AppInfo.SILENT_INSTALL_STATUS_NOT_INSTALLED) {
                continue;
            }

            if (!info.getPackageName().equals(context.getPackageName())) {
                continue;
            }

            // Keeps the lowest version; with waiting versions 12 and 10, version 10 is chosen.
            if (foundInfo == null || info.getVersionCode() < foundInfo.getVersionCode()) {
                foundInfo = info;
            }
        }

        if (foundInfo != null) {
            queueAppUpdate(foundInfo);
            appManager.installFromQueue(foundInfo);
        }
    }

    /**
     * Returns the queued version, or -1 when nothing is queued or the record cannot be parsed or
     * lacks a version.
     */
    private int getPendingVersion() {
        String currentQueue = storage.getMdmUpdateVersion();
        if (currentQueue != null && !currentQueue.isEmpty()) {
            try {
                JSONObject object = new JSONObject(currentQueue);
                return object.getInt("version");
            } catch (JSONException ex) {
                AppLogger.logDebug("MdmApplicationUpdateHandler", "JSONException in getMdmUpdateVersion: " + ex.getMessage());
            }
        }
        return -1;
    }

    /**
     * Deletes the downloaded file and stored entry of the first record with this message ID; later
     * matches are left.
     */
    private void removeAppByMessage(String messageId) {
        for (AppInfo info : appStore.getAll()) {
            if (!info.getMessageId().equals(messageId)) {
                continue;
            }

            if (info.getPath() != null && !info.getPath().isEmpty()) {
                File file = new File(info.getPath());
                file.delete();
            }

            appStore.removeFromQueue(info);

            break;
        }
    }

    /**
     * Same cleanup, matching this app's package and the given version code.
     */
    private void removeAppByVersion(int version) {
        for (AppInfo info : appStore.getAll()) {
            if (!info.getPackageName().equals(context.getPackageName())) {
                continue;
            }

            if (info.getVersionCode() == null) {
                continue;
            }

            if (version != info.getVersionCode()) {
                continue;
            }

            if (info.getPath() != null && !info.getPath().isEmpty()) {
                File file = new File(info.getPath());
                file.delete();
            }

            appStore.removeFromQueue(info);

            break;
        }
    }

    /**
     * A missing stored entry or a tryCount of 0, which optInt gives when the key is absent, clears
     * the queue; a count of 5 removes the entry, reports failure and clears the queue. Starting
     * from 1, downloads are restarted at counts 1 through 4, each stored back as count plus one,
     * so after four restarts the next check reports failure.
     */
    private boolean retryDownload(String queue) {
        if (queue == null || queue.isEmpty()) {
            return false;
        }

        try {
            JSONObject object = new JSONObject(queue);
            int currentCount = object.optInt("tryCount");
            String messageId = object.getString("messageId");
            AppInfo currentFile = appStore.findByMessageId(messageId);
            if (currentFile == null) {
                storage.setMdmUpdateVersion("");
                return false;
            }

            if (currentCount == 0) {
                storage.setMdmUpdateVersion("");
                return false;
            }

            if (currentCount == 5) {
                appStore.removeFromQueue(currentFile);
                reportFailure(currentFile);
                storage.setMdmUpdateVersion("");
                return false;
            }

            // Only retry when the download status is 16 or -1
            int downloadStatus = downloader.getDownloadStatus(currentFile);
            // Other statuses return false without changing the count, leaving the record for a
            // later check.
            if (downloadStatus == 16 || downloadStatus == -1) {
                try {
                    downloader.startDownload(currentFile);
                } catch (Exception ex) {
                    AppLogger.logError("MdmApplicationUpdateHandler", "Download failed with exception: " + ex.getMessage(), ex);
                    Util.reportExceptionToAcra(ex, context, "Download failed for app: " + currentFile);
                }

                // The count grows even when startDownload threw, so failing downloads still reach
                // the limit.
                object.put("tryCount", currentCount + 1);
                return storage.setMdmUpdateVersion(object.toString());
            }
        } catch (JSONException ex) {
            AppLogger.logWarning("MdmApplicationUpdateHandler", "JSONException in updateMdmUpdateCount: " + ex.getMessage());
        }

        return false;
    }

    /**
     * Reports failure for the record's message ID, naming the version that did not install.
     */
    public void reportFailure(AppInfo info) {
        AppPushResultSender appPushResultSender = new AppPushResultSender(context);
        appPushResultSender.sendInstallFailure(info.getMessageId(), "Mdm update failed for version: " + info.getVersionCode());
    }

    public void reportSuccess(String messageId) {
        AppPushResultSender appPushResultSender = new AppPushResultSender(context);
        appPushResultSender.sendInstallSuccess(messageId);
    }
}
