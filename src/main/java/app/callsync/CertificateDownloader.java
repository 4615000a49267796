/*
 * Fetches a certificate archive from the configured server and hands it to CertificateStore for
 * installation. startDownload runs the work on a new thread. configureService rebuilds the
 * Retrofit service from the current server URL. The archive response is then streamed to a zip
 * file named after the stored user name on external storage, and installArchive unpacks it.
 * Failures are logged and reported only through boolean results, which startDownload discards.
 */
package app.callsync;

import android.app.NotificationManager;
import android.content.Context;
import android.os.Environment;

import com.lannomex.android.bormdm.app.AndroidHelper;
import com.lannomex.android.bormdm.app.AppLogger;
import com.lannomex.android.bormdm.app.NotificationHelper;
import com.lannomex.android.bormdm.app.PrefManager;
import com.lannomex.android.bormdm.app.Util;
import com.lannomex.android.bormdm.app.crypto.OkClientFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import retrofit.RestAdapter;
import retrofit.client.Response;

import enrollment.HeaderInterceptor;
import enrollment.UnauthorizedErrorHandler;

public class CertificateDownloader {

    private CertificateStore certificateStore;
    private CertificateService service;
    /**
     * When set, createService reuses this adapter instead of building a new client.
     */
    private RestAdapter restAdapter = null;
    private final Context context;
    private PrefManager preferences;


    public CertificateDownloader(final Context context) {
        this.context = context;
        preferences = new PrefManager(context);
        configureService();
    }

    private CertificateService createService(final String serverUrl) {
        if (restAdapter != null) {
            return restAdapter.create(CertificateService.class);
        }
        // New clients log at BASIC level through AppLogger, send the headers added by
        // HeaderInterceptor, and pass errors to UnauthorizedErrorHandler together with a
        // notification helper.
        AndroidHelper helper = new AndroidHelper(context);
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        return new RestAdapter.Builder()
                .setEndpoint(serverUrl)
                .setLogLevel(RestAdapter.LogLevel.BASIC)
                .setLog(new RestAdapter.Log() {
                    @Override
                    public void log(String s) {
                        AppLogger.debug("CertFileRequestClient", s);
                    }
                }).setClient(new OkClientFactory(context).createDefaultClient())
                .setRequestInterceptor(new HeaderInterceptor(helper, false))
                .setErrorHandler(new UnauthorizedErrorHandler(new NotificationHelper(context, notificationManager), preferences, helper))
                .build().create(CertificateService.class);
    }

    private boolean downloadCertificates() {
        try {
            // The URL is looked up again on each download, so a server address set after
            // construction is used.
            if (!configureService()) {
                AppLogger.warn("CertFileRequestClient", "Server url is not set before fetch contact!");
                return false;
            }
            final Response certFile = service.fetchCertificateArchive();
            // Recorded once the response arrives and before the body is saved, so a failed save
            // still updates the connection time.
            preferences.setLastConnectionTime(System.currentTimeMillis());
            storeCertificateZip(certFile.getBody().in());
            return true;
        } catch (final Exception e) {
            AppLogger.error("CertFileRequestClient", "Exception in fetchAndSaveSimCardInfo: " + e.getMessage());
        }
        return false;
    }

    private void storeCertificateZip(final InputStream downloadedData) {
        final File downloadedFile = writeZipFile(downloadedData);
        // A null file means writing failed; nothing is installed then, and the existing
        // certificate folder is left as it was.
        if (downloadedFile != null) {
            if (certificateStore == null) {
                certificateStore = new CertificateStore();
            }
            certificateStore.installArchive(downloadedFile.getPath());
        }
    }

    private File writeZipFile(InputStream downloadedData) {
        // The archive goes to the external storage root as the user name plus ".zip", so a user
        // name u gives u.zip.
        final File downloadedFile = new File(Environment.getExternalStorageDirectory().getPath() + "/" + preferences.getUserName() + ".zip");
        OutputStream outputStream = null;
        try {
            outputStream = new FileOutputStream(downloadedFile);
            final byte[] buffer = new byte[1024];
            int size;
            // Copies in 1 KB chunks until read returns -1 at the end of the stream.
            while ((size = downloadedData.read(buffer)) != -1) {
                outputStream.write(buffer, 0, size);
            }
            return downloadedFile;
        } catch (final IOException e) {
            AppLogger.warn("CertFileRequestClient", "IOException in saveFile");
        } finally {
            // Both streams are closed whether or not the copy succeeded; after an IOException the
            // method returns null.
            if (downloadedData != null) {
                try {
                    downloadedData.close();
                } catch (final IOException e) {
                    e.printStackTrace();
                }
            }
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (final IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return null;
    }

    public void startDownload() {
        // Runs off the calling thread because the network call blocks; nothing is returned and no
        // callback is made.
        new Thread(new Runnable() {
            @Override
            public void run() {
                downloadCertificates();
            }
        }).start();
    }

    /**
     * Returns false and leaves service unchanged when no server URL is available. The constructor
     * calls this too, so service stays null until a URL exists.
     */
    public boolean configureService() {
        String serverUrl = Util.getServerUrl(context);
        if (serverUrl != null) {
            this.service = createService(serverUrl);
            return true;
        }
        return false;
    }

}
