/*
 * Connects app-install policy to Android's DownloadManager. It starts APK downloads for AppInfo
 * records, stores each download id and status through AppInfoManager, and later matches
 * DownloadManager rows back to those records. Most methods check for the same pair before querying
 * a row: STATUS_DOWNLOADING and a non-negative download id on the AppInfo. Every path that
 * enqueues a download first calls isDownloadManagerEnabled, which may enable the downloads
 * provider through the AppManager listener or show a notification. The AppManager listener also
 * receives installs from file, failures and the pending-download flag. Other methods report
 * downloads as JSON or write them to the log.
 */
package app.policy;

import android.app.DownloadManager;
import android.app.DownloadManager.Request;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.provider.Settings;
import android.util.Log;

import com.lannomex.android.bormdm.app.AndroidHelper;
import com.lannomex.android.bormdm.app.AppLogger;
import com.lannomex.android.bormdm.app.NotificationHelper;
import com.lannomex.android.bormdm.app.PrefManager;
import com.lannomex.android.bormdm.app.Util;
import com.lannomex.android.bormdm.app.management.NotSupportedException;
import com.lannomex.android.bormdm.app.management.app.AppInfo;
import com.lannomex.android.bormdm.app.management.app.AppUsageDuration;
import com.deskcenter.mobile.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import helper.AppHelper;

/**
 * Holds only service handles; the download state itself lives in DownloadManager rows and in the
 * saved AppInfo records.
 */
public class AppManagerHelper {

    private static final String TAG = "AppManagerHelper";
    /**
     * Callback target for work done elsewhere: installing from a file, enabling a package,
     * handling failures, install permission and the pending-download flag.
     */
    private final AppManager listener;
    final Context context;
    /**
     * Used by most queries here; hasNetworkSuspendedDownloads looks the service up again on its
     * own.
     */
    private DownloadManager downloadManager;
    /**
     * Persistent AppInfo records; each status or id change made here is written back with saveInfo
     * so later lookups see it.
     */
    private AppInfoManager appInfoStore;
    /**
     * Read only by resumeDownloads, which does nothing unless the login flag is set.
     */
    private PrefManager settings;
    private AppHelper helper;

    public AppManagerHelper(AppManager listener, Context context) {
        this.context = context;
        this.listener = listener;
        this.downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        this.appInfoStore = new AppInfoManager(context);
        this.settings = new PrefManager(context);
        helper = new AppHelper(context);
    }

    /**
     * Removes a leftover download of the version url used to resume downloads
     */
    private void removeOldVersionDownloads() {
        try {
            // The query has no filter, so every row the DownloadManager knows is scanned.
            DownloadManager.Query query = new DownloadManager.Query();
            Cursor c = downloadManager.query(query);

            if (c != null && c.moveToFirst()) {

                do {
                    String uri = c.getString(c.getColumnIndex(DownloadManager.COLUMN_URI));

                    if (null != uri) {
                        String path = Uri.parse(uri).getPath();
                        if ("https://updates.example/mdmVersion".equals(path)) {
                            // At most one row is removed per call, because the loop stops at the
                            // first match.
                            AppLogger.debug(TAG, "removedCount=" + cancelDownload(c.getInt(c.getColumnIndex(DownloadManager.COLUMN_ID))));
                            break;
                        }
                    }
                } while (c.moveToNext());

            }
            if (c != null)
                c.close();
        } catch (Exception e) {
            // Failures are logged and reported rather than thrown, so resumeDownloads still goes
            // on to enqueue its request.
            AppLogger.warn(TAG, "Exception in cancelOldResumeHackDownload: " + e.getMessage());
            Util.reportException(e, context);
        }
    }

    /**
     * Refreshes download status of the app
     */
    private boolean refreshDownloadStatus(AppInfo appInfo) {
        // Records that are not downloading or have a negative id return true untouched and are not
        // saved.
        if (appInfo.getStatus() == AppInfo.STATUS_DOWNLOADING
                && appInfo.getDownloadId() >= 0) {

            // A result of -1 means no row was found for the id, for example after it was removed;
            // that case is settled by the path check further down.
            int downloadStatus = getDownloadStatus(appInfo);
            if (downloadStatus != -1) {
                try {
                    // Successful with a stored path sets STATUS_UNSUCCESSFUL, successful without
                    // one sets STATUS_NEED_DOWNLOAD, failed sets STATUS_NEED_DOWNLOAD; pending,
                    // running or paused return true with nothing changed.
                    if (downloadStatus == DownloadManager.STATUS_SUCCESSFUL) {
                        if (appInfo.getPath() != null && !appInfo.getPath().isEmpty())
                            appInfo.setStatus(AppInfo.STATUS_UNSUCCESSFUL);
                        else
                            appInfo.setStatus(AppInfo.STATUS_NEED_DOWNLOAD);
                    } else if (downloadStatus == DownloadManager.STATUS_FAILED) {
                        appInfo.setStatus(AppInfo.STATUS_NEED_DOWNLOAD);
                    } else {
                        return true;
                    }
                } catch (Exception e) {
                    AppLogger.warn(TAG, "Exception in isDownloadContinues: " + e.getMessage());
                    // An exception here is treated like a download still in progress, so the
                    // record is neither changed nor saved.
                    return true;
                }
            } else if (appInfo.getPath() != null && !appInfo.getPath().isEmpty()) {
                appInfo.setStatus(AppInfo.STATUS_UNSUCCESSFUL);
            } else {
                appInfo.setStatus(AppInfo.STATUS_NEED_DOWNLOAD);
            }

            // Reached only after a status was reassigned; false tells the caller this download is
            // no longer active.
            appInfoStore.saveInfo(appInfo);
            return false;
        }

        return true;
    }

    /**
     * If a pending appInfo belongs to the removed download,
     * its status is reset so that it can be downloaded again
     */
    private void checkDeletedApkAppInfo(int downloadId) {
        // Called after the row was removed from the DownloadManager; without this reset the record
        // would stay STATUS_DOWNLOADING with an id that no longer exists.
        ArrayList<AppInfo> appInfoList = appInfoStore.getAll();
        for (AppInfo appInfo : appInfoList) {
            Log.e(TAG, "appInfo path=" + appInfo.getPath());
            if (appInfo.getStatus() == AppInfo.STATUS_DOWNLOADING
                    && downloadId == appInfo.getDownloadId()) {
                AppLogger.warn(TAG, "checkDeletedApksAppInfo: " + appInfo);
                appInfo.setStatus(AppInfo.STATUS_NEED_DOWNLOAD);
                appInfoStore.saveInfo(appInfo);
                // Only the first matching record is reset.
                break;
            }
        }
    }

    private String appendAuthToken(String url) {
        final AndroidHelper androidHelper = new AndroidHelper(context);
        // The token is read again on every call; when none is stored the URL goes out unchanged.
        final String authToken = androidHelper.getJwtToken();
        if (authToken == null) {
            return url;
        }
        // The token is attached with "?", or with "&" when the URL already has a query string.
        // getDownloadsAsJson looks for this same "?authToken" or "&authToken" marker to strip the
        // token before reporting.
        final String separator = url.contains("?") ? "&" : "?";
        // Example with token T: "/a.apk" becomes "/a.apk?authToken=T" and "/a.apk?v=2" becomes
        // "/a.apk?v=2&authToken=T"; the token is appended without URL encoding.
        return (url + separator + "authToken" + "=" + authToken);
    }

    /**
     * Installs the app from the given file on a background thread
     *
     * @param appInfo
     */
    private void installInBackground(final AppInfo appInfo, final String path,
                                     boolean silentInstallSupported) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Runs on a new thread, so downloadApp returns before the install finishes and
                // installFromFile is called off the caller's thread.
                listener.installFromFile(appInfo, path, true);
            }
        }).start();
    }

    /**
     * Shows a notification that opens the download manager's application details settings
     */
    private void showEnableDownloadManagerNotification() {
        int notificationId = 116;
        int titleResId = R.string.enable_download_manager_title;
        int msgResId = R.string.enable_download_manager_message;


        // Opens the system details page of the downloads provider package, where it can be
        // enabled. NEW_TASK allows starting the activity from a context that may not be an
        // activity.
        final Intent i = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.parse("package:" + "com.android.providers.downloads"));
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TOP);


        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationHelper notificationHelper = new NotificationHelper(context, notificationManager);
        notificationHelper.showActivityNotificationFromResources(i, notificationId, titleResId,
                msgResId, android.R.drawable.ic_dialog_info);

    }

    /**
     * Cancels download from the download manager
     *
     * @param downloadId
     */
    public int cancelDownload(long downloadId) {
        try {
            // DownloadManager.remove returns the number of rows removed and also deletes any
            // downloaded file.
            return downloadManager.remove(downloadId);
        } catch (IllegalArgumentException e) {
            AppLogger.error(TAG, "IllegalArgumentException at cancelDownload: " + e.getMessage());
        }
        // An id the manager rejects with IllegalArgumentException is logged, and 1 is returned in
        // place of a count.
        return 1;
    }

    public void removeDownloadRecord(String path) {
        try {
            DownloadManager.Query query = new DownloadManager.Query();
            Cursor c = downloadManager.query(query);

            if (c != null && c.moveToFirst()) {

                do {
                    String uri = c.getString(c.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
                    if (uri != null) {
                        String uriPath = Uri.parse(uri).getPath();
                        if (path.equals(uriPath)) {
                            int downloadId = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_ID));
                            AppLogger.debug(TAG, "removedCount=" + cancelDownload(downloadId));
                            // Must follow the removal, so a record still pointing at this id goes
                            // back to STATUS_NEED_DOWNLOAD instead of tracking a row that is gone.
                            checkDeletedApkAppInfo(downloadId);
                            // Only the first matching row is removed.
                            break;
                        }
                    }
                } while (c.moveToNext());
            }
            if (c != null)
                c.close();
        } catch (Exception e) {
            AppLogger.warn(TAG, "Exception in isDownloadContinues: " + e.getMessage());
            Util.reportException(e, context);
        }
    }

    /**
     * Refreshes download status of all apps except this one
     */
    public void refreshDownloads() {
        ArrayList<AppInfo> appInfoList = appInfoStore.getAll();
        for (AppInfo appInfo : appInfoList) {

            // Records for this app's own package are skipped, and the boolean from
            // refreshDownloadStatus is ignored.
            if (!appInfo.getPackageName().equals(context.getPackageName()))
                refreshDownloadStatus(appInfo);
        }
    }


    public void checkPendingInstalls() {
        try {
            DownloadManager.Query query = new DownloadManager.Query();
            // Status constants are bit flags, so PENDING (1) | PAUSED (4) = 5 matches rows in
            // either state.
            query.setFilterByStatus(DownloadManager.STATUS_PENDING | DownloadManager.STATUS_PAUSED);
            Cursor c = downloadManager.query(query);

            if (c != null && c.getCount() > 0) {
                // Only the count matters: one or more queued or paused rows trigger a single
                // resumeDownloads call.
                resumeDownloads();
            }

            if (c != null)
                c.close();
        } catch (Exception e) {
            AppLogger.exception(TAG, "Exception", e);
            Util.reportException(e, context);
        }
    }

    /**
     * Downloads app from url, updates {@link AppInfo} status
     */
    public void startDownload(AppInfo appInfo) {
        // False only when the provider is disabled and could not be enabled; nothing is enqueued,
        // the AppInfo stays unchanged, and a later call retries.
        if (!isDownloadManagerEnabled()) {
            AppLogger.debug(TAG, "Download failed because download manager is disabled");
            return;
        }
        String url = appInfo.getUrl();
        AppLogger.info(TAG, "installFromUrl url=" + url);
        // The request gets the URL with the token, while only the plain URL is logged.
        String urlWithToken = appendAuthToken(url);
        Request request = new AndroidHelper(context).createDownloadRequest(urlWithToken);

        // A null request is treated as a malformed URL, and nothing is saved.
        if (request == null) {
            AppLogger.error(TAG, "Wrong URL? url=" + url);
        } else {
            // Every app download gets the same arguments, downloads and app.apk.
            new AndroidHelper(context).setDownloadDestination(request, "downloads", "app.apk");
            long downloadId = downloadManager.enqueue(request);


            // The status and id set here are what getDownloadStatus, refreshDownloadStatus and
            // checkDeletedApkAppInfo later look for, so they are saved right after the enqueue.
            appInfo.setStatus(AppInfo.STATUS_DOWNLOADING);
            appInfo.setDownloadTime(System.currentTimeMillis());
            appInfo.setDownloadId(downloadId);
            appInfo.increaseDownloadCount();
            appInfoStore.saveInfo(appInfo);


            // Exceptions from enqueue or save propagate; downloadApp catches them, but
            // checkDownloadState does not.
            listener.setDownloadPending(true);
        }
    }

    void startSelfUpdate(AppInfo appInfo) {
        // Unlike startDownload, this sets no STATUS_DOWNLOADING, download time or count; only the
        // id is stored, and completion is left to SelfUpdateDownloadReceiver.
        if (!isDownloadManagerEnabled()) {
            AppLogger.debug(TAG, "Download failed because download manager is disabled");
            return;
        }
        String url = appInfo.getUrl();
        AppLogger.info(TAG, "selfUpdate url=" + url);
        String urlWithToken = appendAuthToken(url);
        Request request = new AndroidHelper(context).createDownloadRequest(urlWithToken);

        if (request == null) {
            AppLogger.error(TAG, "Wrong URL? url=" + url);
        } else {
            FileDownloadReceiver receiver = new SelfUpdateDownloadReceiver(listener, appInfoStore, context, appInfo);
            // The receiver listens for every download-complete broadcast and is registered on the
            // application context before the enqueue; it learns its id only afterwards and uses it
            // to pick out this download.
            context.getApplicationContext().registerReceiver(receiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
            // The self-update file is given the name mdm.apk, separate from the app.apk used by
            // startDownload.
            new AndroidHelper(context).setDownloadDestination(request, "downloads", "mdm.apk");
            long downloadId = downloadManager.enqueue(request);
            receiver.setDownloadId(downloadId);
            appInfo.setDownloadId(downloadId);
            appInfoStore.saveInfo(appInfo);
        }
    }

    /**
     * Returns the download manager status of the app's pending download, or -1
     */
    public int getDownloadStatus(AppInfo appInfo) {
        if (appInfo.getStatus() == AppInfo.STATUS_DOWNLOADING
                && appInfo.getDownloadId() >= 0) {
            DownloadManager.Query query = new DownloadManager.Query();
            query.setFilterById(appInfo.getDownloadId());
            Cursor cursor = downloadManager.query(query);

            if (cursor != null) {
                // An empty cursor, such as a removed row, and a failed column read both fall
                // through to -1.
                if (cursor.moveToFirst()) {
                    try {
                        int statusColname = cursor.getColumnIndex(DownloadManager.COLUMN_STATUS);
                        int status = cursor.getInt(statusColname);
                        // Closed before returning here; the fall-through paths close it below.
                        cursor.close();
                        return status;
                    } catch (Exception e) {
                        AppLogger.warn(TAG, "Exception in getDownloadStatus: " + e.getMessage());
                    }
                }
            }

            if (cursor != null)
                cursor.close();
        }

        return -1;
    }

    /**
     * @return all downloads as json array;
     * @throws JSONException
     */
    public JSONArray getDownloadsAsJson(int maxLength) throws JSONException {
        // Built inside the try, so on any exception the rows gathered so far are returned instead
        // of an exception.
        JSONArray downloads = new JSONArray();
        try {

            DownloadManager.Query query = new DownloadManager.Query();
            Cursor c = downloadManager.query(query);

            if (c.moveToFirst()) {
                do {
                    JSONObject download = new JSONObject();
                    // The query has no filter, so finished and failed downloads are listed too.
                    download.put("id", c.getInt(c.getColumnIndex(DownloadManager.COLUMN_ID)));
                    download.put("status", c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS)));
                    final String uri = c.getString(c.getColumnIndex(DownloadManager.COLUMN_URI));
                    // Only the part of the URI before "?authToken" or "&authToken" is reported, so
                    // the token itself never appears in the JSON. The authTokenExists flag records
                    // whether it was there.
                    final int tokenIndex = uri.contains("?" + "authToken")
                            ? uri.indexOf("?" + "authToken") : uri.indexOf("&" + "authToken");
                    // Example: for ".../a.apk?v=2&authToken=T" no "?authToken" is found, indexOf
                    // finds "&authToken", and the reported uri is ".../a.apk?v=2".
                    if (tokenIndex >= 0) {
                        download.put("uri", uri.substring(0, tokenIndex));
                        download.put("authTokenExists", true);
                    } else {
                        download.put("uri", uri);
                        download.put("authTokenExists", false);
                    }
                    download.put("bytes_downloaded", c.getInt(c.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR)));
                    // COLUMN_TOTAL_SIZE_BYTES is -1 until the size is known, so bytes_total can be
                    // -1.
                    download.put("bytes_total", c.getInt(c.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES)));
                    downloads.put(download);


                } while (c.moveToNext() && downloads.length() <= maxLength);
            }

            c.close();
        } catch (Exception e) {
            AppLogger.exception(TAG, "Exception", e);
            Util.reportException(e, context);
        }
        return downloads;
    }

    public void checkDownloadState(AppInfo appInfo) {
        // Dispatches on the current status. Paused or pending resumes through
        // checkPendingInstalls, and failed goes to the listener. At -1, meaning not tracked or no
        // row, a fresh download starts only if the listener allows this package and version code.
        // Running or successful does nothing.
        final int downloadStatus = getDownloadStatus(appInfo);
        if (downloadStatus == DownloadManager.STATUS_PAUSED || downloadStatus == DownloadManager.STATUS_PENDING) {
                /*
                download is pending or paused, try to resume it now.
                 */
            checkPendingInstalls();
        } else if (downloadStatus == DownloadManager.STATUS_FAILED) {
            listener.handleDownloadFailure(appInfo);
        } else if (downloadStatus == -1 && null != appInfo && listener.isInstallAllowed(appInfo.getPackageName(), appInfo.getVersionCode())) {
            startDownload(appInfo);
        }
    }

    public void downloadApp(AppInfo appInfo) {
        String filePath = appInfo.getPath();
        // A null or empty stored path starts a download; any other path is installed from directly
        // on a background thread.
        if (filePath == null || filePath.isEmpty()) {

            try {
                startDownload(appInfo);
            } catch (Exception e) {
                AppLogger.exception(TAG, "Download failed with exception: " + e.getMessage(), e);
                Util.reportExceptionWithMessage(e, context, "Download failed for app: " + appInfo);
            }
        } else {
            installInBackground(appInfo, filePath, true);
        }

    }

    public boolean isDownloadManagerEnabled() {

        // DEFAULT and ENABLED both fall through to true; only the three disabled states lead to
        // action.
        int setting = context.getPackageManager()
                .getApplicationEnabledSetting("com.android.providers.downloads");
        if (setting == PackageManager.COMPONENT_ENABLED_STATE_DISABLED
                || setting == PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER
                || setting == PackageManager.COMPONENT_ENABLED_STATE_DISABLED_UNTIL_USED) {

            // With app-management rights the provider is enabled through the listener and true is
            // returned at once, unless the listener throws NotSupportedException. Without them, a
            // notification is shown and false is returned.
            if (Util.canManageApps(context)) {
                try {
                    listener.setAppEnabled("com.android.providers.downloads", true, Util.InstanceType.CHILD);
                } catch (NotSupportedException e) {
                    AppLogger.warn(TAG, "NotSupportedException in isDownloadManagerAppEnabled: " + e.getMessage());
                    return false;
                }
                return true;
            } else {
                showEnableDownloadManagerNotification();
                return false;
            }
        }

        return true;
    }

    /**
     * @return true if there is any running download
     */
    public boolean hasRunningDownloads() {
        boolean hasDownloads = false;
        try {
            DownloadManager.Query query = new DownloadManager.Query();
            query.setFilterByStatus(DownloadManager.STATUS_RUNNING);
            Cursor c = downloadManager.query(query);
            if (c != null) {
                // Stays false when the cursor is null or the query throws.
                hasDownloads = c.getCount() > 0;
                c.close();
            }
        } catch (Exception e) {
            AppLogger.exception(TAG, "Exception", e);
            Util.reportException(e, context);
        }
        return hasDownloads;
    }

    public boolean hasNetworkSuspendedDownloads() {
        boolean hasDownloads = false;
        Cursor cursor;
        try {
            DownloadManager.Query query = new DownloadManager.Query();
            query.setFilterByStatus(DownloadManager.STATUS_PAUSED);
            DownloadManager mDownloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
            cursor = mDownloadManager.query(query);

            if (cursor != null && cursor.moveToFirst()) {
                try {
                    do {
                        int downloadIdColname = cursor.getColumnIndex(DownloadManager.COLUMN_ID);
                        int downloadId = cursor.getInt(downloadIdColname);
                        int pauseReasonColname = cursor.getColumnIndex(DownloadManager.COLUMN_REASON);
                        int pauseReason = cursor.getInt(pauseReasonColname);

                        // Among paused rows, only those waiting for network or paused for an
                        // unknown reason count; rows waiting to retry or queued for Wi-Fi do not.
                        // The first match ends the scan.
                        if (pauseReason == DownloadManager.PAUSED_WAITING_FOR_NETWORK || pauseReason == DownloadManager.PAUSED_UNKNOWN) {
                            AppLogger.warn(TAG, "isThereAnyNetworkSuspendedDownloads: id=" + downloadId);
                            hasDownloads = true;
                            break;
                        }

                    } while (cursor.moveToNext());
                } catch (Exception e) {
                    AppLogger.warn(TAG, "Exception in isDownloadContinues: " + e.getMessage());
                }
            }

            if (cursor != null)
                cursor.close();
        } catch (Exception e) {
            AppLogger.exception(TAG, "Exception", e);
            Util.reportException(e, context);
        }

        return hasDownloads;
    }

    public void logApps() {
        DownloadManager.Query query = new DownloadManager.Query();
        // PENDING (1) | RUNNING (2) | PAUSED (4) = 7 selects every download that has not finished
        // or failed.
        query.setFilterByStatus(DownloadManager.STATUS_PENDING | DownloadManager.STATUS_RUNNING | DownloadManager.STATUS_PAUSED);
        Cursor cursor;
        try {
            // A failing query is logged and treated as having no rows.
            cursor = downloadManager.query(query);
        } catch (Exception e) {
            AppLogger.warn(TAG, "Exception: " + e.getMessage());
            cursor = null;
        }


        if (cursor != null && cursor.moveToFirst()) {
            try {
                do {
                    int fileNameColname = cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI);
                    String filename = cursor.getString(fileNameColname);
                    // Only the last path segment is logged; rows with no local file yet show
                    // "null".
                    if (null != filename)
                        filename = new File(filename).getName();
                    else
                        filename = "null";

                    int idColName = cursor.getColumnIndex(DownloadManager.COLUMN_ID);
                    int downloadId = cursor.getInt(idColName);

                    int downloadStatusCol = cursor.getColumnIndex(DownloadManager.COLUMN_STATUS);
                    double downloadStatus = cursor.getInt(downloadStatusCol);

                    int reasonCol = cursor.getColumnIndex(DownloadManager.COLUMN_REASON);
                    double reason = cursor.getInt(reasonCol);

                    int bytesDownloadedCol = cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR);
                    long bytesDownloaded = cursor.getLong(bytesDownloadedCol);

                    int timestampCol = cursor.getColumnIndex(DownloadManager.COLUMN_LAST_MODIFIED_TIMESTAMP);
                    long timestamp = cursor.getLong(timestampCol);

                    AppLogger.info(TAG, "filename=" + filename + ", downloadId=" + downloadId + ", status=" + downloadStatus
                            + ", reason=" + reason + ", bytesDownloaded=" + bytesDownloaded + ", lastModified=" + timestamp);

                } while (cursor.moveToNext());
            } catch (Exception e) {
                // An exception stops the logging at the current row, and the cursor is still
                // closed below.
                AppLogger.warn(TAG, "Exception in isDownloadContinues: " + e.getMessage());
            }
        }

        if (cursor != null)
            cursor.close();
    }

    public void logAppDetails() {
        ArrayList<AppInfo> apps = appInfoStore.getAll();

        for (AppInfo app : apps) {
            // Only records whose silent install status is not-installed are logged.
            if (app.getSilentInstallStatus() == AppInfo.SILENT_INSTALL_STATUS_NOT_INSTALLED) {
                AppLogger.debug(TAG, "logNotInstalledSilentApps: " + app);
            }
        }
    }

    /**
     * Resumes paused downloads by enqueuing a download of the version url
     * and removing it right away
     */
    public void resumeDownloads() {
        try {
            // Nothing happens unless the login flag is set.
            if (settings.isLoggedIn()) {
                if (!isDownloadManagerEnabled()) {
                    AppLogger.debug(TAG, "Download failed because download manager is disabled");
                    return;
                }
                // Clears an earlier row for the version URL before a new request is enqueued.
                removeOldVersionDownloads();
                Request request = new AndroidHelper(context).createDownloadRequest("https://updates.example/mdmVersion");
                new AndroidHelper(context).setDownloadDestination(request, "downloads", "mdmVersion");
                long enqued = downloadManager.enqueue(request);
                // The new row is removed right after the enqueue, and the returned count is not
                // used.
                downloadManager.remove(enqued);
            }
        } catch (IllegalStateException e) {
            AppLogger.exception("TAG", "IllegalStateException in resumeDownloads: ", e);
            Util.reportExceptionWithMessage(e, context, "resumeDownloads");
        } catch (Exception e) {
            AppLogger.exception("TAG", "resumeDownloads: ", e);
            Util.reportExceptionWithMessage(e, context, "resumeDownloads");
        }
    }

    public List<AppUsageDuration> getAppUsageDurations(int userId, long timeFrom) throws NotSupportedException {
        // Throws NotSupportedException on every call, whatever userId and timeFrom are.
        throw new NotSupportedException();
    }
}
