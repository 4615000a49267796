/*
 * Keeps a queue-backed store of AppInfo records for install, uninstall and self-update jobs, with
 * lookups and status upkeep over it. Every lookup reads the whole queue through getAllQueuedItems,
 * scans it linearly and returns the first match or null. Records are written back through
 * saveInfo, and addOrMerge folds a new record into an existing equal one instead of adding a
 * duplicate. refreshStatuses compares each record's status with whether its package and version
 * are installed, then corrects the status.
 */
package app.policy;

import android.content.Context;

import app.queue.QueueStore;
import com.lannomex.android.bormdm.app.DeviceManagerFactory;
import com.lannomex.android.bormdm.app.QueueDatabase;
import com.lannomex.android.bormdm.app.management.app.AppInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AppInfoManager {
    private QueueDatabase<AppInfo> appInfoStore;
    private final Context context;

    public AppInfoManager(Context context) {
        this.context = context;
        appInfoStore = new QueueStore(context).appInfoQueue();
    }

    /**
     * Download fields are copied only when canMerge allows, but queue and process ids are always
     * copied. Because the queue id comes from the source, the save targets the source's stored
     * entry.
     */
    private void mergeAppInfo(AppInfo oldAppInfo, AppInfo newAppInfo) {
        if (canMerge(oldAppInfo, newAppInfo)) {
            oldAppInfo.setPath(newAppInfo.getPath());
            oldAppInfo.setUrl(newAppInfo.getUrl());
            oldAppInfo.setStatus(newAppInfo.getStatus());
            oldAppInfo.setDownloadId(newAppInfo.getDownloadId());
            oldAppInfo.setDownloadTime(newAppInfo.getDownloadTime());
            oldAppInfo.setSilentInstallStatus(newAppInfo.getSilentInstallStatus());
        }
        oldAppInfo.setQueueId(newAppInfo.getQueueId());
        oldAppInfo.setProcessId(newAppInfo.getProcessId());
        saveInfo(oldAppInfo);
    }

    /**
     * For install jobs, success means the package and version are present. A successful or
     * already-done record whose package is missing becomes unsuccessful; an unsuccessful one whose
     * package is present becomes successful. Other statuses are left alone.
     */
    private void updateStatusWhenAllowed(AppInfo appInfo, AppManager appManager) {
        boolean state = appManager.isPackageInstalled(appInfo.getPackageName(), appInfo.getVersionCode());
        int status = appInfo.getStatus();
        if ((status == AppInfo.STATUS_SUCCESSFUL || status == AppInfo.STATUS_ALREADY_DONE) && !state) {
            appInfo.setStatus(AppInfo.STATUS_UNSUCCESSFUL);
            saveInfo(appInfo);
        } else if (status == AppInfo.STATUS_UNSUCCESSFUL && state) {
            appInfo.setStatus(AppInfo.STATUS_SUCCESSFUL);
            saveInfo(appInfo);
        }
    }

    /**
     * Mirror of the install case: for uninstall jobs, success means the package is absent, so
     * presence after success flips the record to unsuccessful.
     */
    private void updateStatusWhenDenied(AppInfo appInfo, AppManager appManager) {
        boolean state = appManager.isPackageInstalled(appInfo.getPackageName(), appInfo.getVersionCode());
        int status = appInfo.getStatus();
        if ((status == AppInfo.STATUS_SUCCESSFUL || status == AppInfo.STATUS_ALREADY_DONE) && state) {
            appInfo.setStatus(AppInfo.STATUS_UNSUCCESSFUL);
            saveInfo(appInfo);
        } else if (status == AppInfo.STATUS_UNSUCCESSFUL && !state) {
            appInfo.setStatus(AppInfo.STATUS_SUCCESSFUL);
            saveInfo(appInfo);
        }
    }

    /**
     * Requires the same type, plus a downloading status or a non-empty path. Example: same type,
     * status not downloading, path "" gives false.
     */
    private boolean canMerge(AppInfo oldAppInfo, AppInfo newAppInfo) {
        boolean canUse = newAppInfo.getStatus() == AppInfo.STATUS_DOWNLOADING;
        boolean sameType = newAppInfo.getType() == oldAppInfo.getType();
        boolean hasPath = newAppInfo.getPath() != null && !newAppInfo.getPath().equals("");
        return sameType && (canUse || hasPath);
    }

    /**
     * Returns true when merged. The stored match is copied onto the incoming record, including its
     * queue id, so the incoming record is saved over the stored entry.
     */
    public boolean addOrMerge(AppInfo appInfo) {
        AppInfo old = findEqual(appInfo);
        if (old == null) {
            appInfoStore.pushItem(appInfo);
            return false;
        } else {
            mergeAppInfo(appInfo, old);
            return true;
        }
    }

    /**
     * Records of any type other than install or uninstall, such as self-update, are skipped.
     */
    public void refreshStatuses() {
        List<AppInfo> allAppInfos = getAll();
        AppManager appManager = DeviceManagerFactory.getInstance().getAppManager(context);

        for (AppInfo appInfo : allAppInfos) {
            if (appInfo.getType() == AppInfo.TYPE_INSTALL)
                updateStatusWhenAllowed(appInfo, appManager);
            else if (appInfo.getType() == AppInfo.TYPE_UNINSTALL)
                updateStatusWhenDenied(appInfo, appManager);
        }
    }

    /** Stores a new record without looking for an equal one. */
    public void add(AppInfo appInfo) {
        appInfoStore.pushItem(appInfo);
    }

    /** Same as removeFromQueue. */
    public void forgetApp(AppInfo appInfo) {
        removeFromQueue(appInfo);
    }

    /**
     * A record without a queue id was never stored or has lost its id, so nothing is deleted.
     */
    public void removeFromQueue(AppInfo appInfo) {
        Long queueId = appInfo.getQueueId();
        if (queueId != null)
            appInfoStore.deleteItem(queueId);
    }

    /**
     * Removes only the first self-update record for this app's own package.
     */
    public void removeSelfFromQueue() {
        AppInfo selfInfo = findSelfInfo();
        if (selfInfo != null && selfInfo.getQueueId() != null)
            appInfoStore.deleteItem(selfInfo.getQueueId());
    }

    /**
     * Sorts the list that the store returns, using AppInfo.COMPARE_BY_DATE.
     */
    public List<AppInfo> getAllSortedByDate() {
        List<AppInfo> appInfos = appInfoStore.getAllQueuedItems();
        Collections.sort(appInfos, AppInfo.COMPARE_BY_DATE);
        return appInfos;
    }

    public AppInfo findByDownloadId(long id) {
        for (AppInfo appInfo : appInfoStore.getAllQueuedItems()) {
            if (appInfo.getDownloadId() == id) {
                return appInfo;
            }
        }
        return null;
    }

    public AppInfo findByMessageId(String messageId) {
        for (AppInfo appInfo : appInfoStore.getAllQueuedItems()) {
            if (appInfo.getMessageId().equals(messageId)) {
                return appInfo;
            }
        }
        return null;
    }

    public AppInfo findByPackageVersion(String packageName, Integer versionCode) {
        for (AppInfo appInfo : appInfoStore.getAllQueuedItems()) {
            // Uses AppInfo's two-argument equals overload, not equals(Object).
            if (appInfo.equals(packageName, versionCode))
                return appInfo;
        }
        return null;
    }

    public List<AppInfo> findByPackageName(String packageName) {
        List<AppInfo> result = new ArrayList<>();
        List<AppInfo> allAppInfos = appInfoStore.getAllQueuedItems();

        for (AppInfo appInfo : allAppInfos) {
            if (appInfo.getPackageName().equals(packageName))
                result.add(appInfo);

        }

        return result;
    }

    public AppInfo findEqual(AppInfo appInfo) {
        for (AppInfo stored : appInfoStore.getAllQueuedItems()) {
            if (stored.equals(appInfo))
                return stored;
        }
        return null;
    }

    public List<AppInfo> getSilentInstallPending() {
        List<AppInfo> result = new ArrayList<>();
        List<AppInfo> allAppInfos = appInfoStore.getAllQueuedItems();

        for (AppInfo appInfo : allAppInfos) {
            // Pending means the silent install status is still
            // SILENT_INSTALL_STATUS_NOT_INSTALLED.
            if (appInfo.getSilentInstallStatus() == AppInfo.SILENT_INSTALL_STATUS_NOT_INSTALLED)
                result.add(appInfo);
        }

        return result;
    }

    public AppInfo findSelfInfo() {
        for (AppInfo appInfo : appInfoStore.getAllQueuedItems()) {
            if (appInfo.getPackageName().equals(context.getPackageName())
                    && appInfo.getType() == AppInfo.TYPE_SELF_UPDATE)
                return appInfo;
        }
        return null;
    }

    /** Same as getAll. */
    public List<AppInfo> getAppInfos() {
        return getAll();
    }

    public ArrayList<AppInfo> getAll() {
        // Wraps the result in a new ArrayList, so callers can change the returned list without
        // touching the one the store returned.
        return new ArrayList<>(appInfoStore.getAllQueuedItems());
    }

    public void saveInfo(AppInfo appInfo) {
        appInfoStore.updateItem(appInfo);
    }
}
