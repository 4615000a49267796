/*
 * Downloads device files from the server over Retrofit and copies the resulting stream to a
 * destination. The constructor resolves the server URL and builds a DeviceFileService.
 * downloadFile resolves the URL again before each request, so the current setting is used, and
 * returns the response body as an open stream or null. Callers pair it with copyStream, which
 * drains that stream into an output stream and closes both on success; a null from downloadFile
 * makes copyStream fail and return false.
 */
package devicefiles;

import android.app.NotificationManager;
import android.content.Context;

import com.lannomex.android.bormdm.app.AndroidHelper;
import com.lannomex.android.bormdm.app.AppLogger;
import com.lannomex.android.bormdm.app.NotificationHelper;
import com.lannomex.android.bormdm.app.PrefManager;
import com.lannomex.android.bormdm.app.Util;
import com.lannomex.android.bormdm.app.crypto.OkClientFactory;

import java.io.InputStream;
import java.io.OutputStream;

import enrollment.HeaderInterceptor;
import enrollment.UnauthorizedErrorHandler;

import retrofit.RestAdapter;

public class DeviceFileDownloadClient {

    /**
     * Retrofit proxy assigned by initService; it stays null if the server URL was unset at
     * construction and on every attempt since.
     */
    private DeviceFileService service;
    private final Context context;
    private RestAdapter restAdapter = null;

    public DeviceFileDownloadClient(Context context) {
        this.context = context;
        initService();
    }

    /**
     * Builds a Retrofit adapter for the given endpoint with BASIC logging sent to AppLogger, the
     * HTTP client from OkClientFactory, request headers added by HeaderInterceptor and errors
     * routed to UnauthorizedErrorHandler; if restAdapter is already set, that adapter is reused
     * instead.
     */
    private DeviceFileService createService(String serverUrl) {
        if (restAdapter == null) {
            PrefManager prefs = new PrefManager(context);
            AndroidHelper androidHelper = new AndroidHelper(context);
            NotificationManager notificationManager =
                    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            RestAdapter.Builder builder = new RestAdapter.Builder()
                    .setEndpoint(serverUrl)
                    .setLogLevel(RestAdapter.LogLevel.BASIC)
                    .setLog(new RestAdapter.Log() {
                        @Override
                        public void log(String message) {
                            AppLogger.log("DeviceFileDownloadClient", message);
                        }
                    })
                    .setClient(new OkClientFactory(context).createDefaultClient())
                    .setRequestInterceptor(new HeaderInterceptor(androidHelper, false))
                    .setErrorHandler(new UnauthorizedErrorHandler(new NotificationHelper(context, notificationManager), prefs, androidHelper));
            return builder.build().create(DeviceFileService.class);
        }
        return restAdapter.create(DeviceFileService.class);
    }


    /**
     * Returns false and leaves service unchanged when Util.getServerUrl gives null; otherwise it
     * replaces service with one bound to that URL.
     */
    private boolean initService() {
        String serverUrl = Util.getServerUrl(context);
        if (serverUrl != null) {
            service = createService(serverUrl);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Any failure, including an unset URL or a failed request, is logged and yields null, so
     * callers must check the result before reading.
     */
    public InputStream downloadFile(String id) {
        try {
            if (!initService()) {
                throw new Exception("DeviceFilesDownload: Server url is not set before fetch contact!");
            }
            // The body comes from a streaming response, so it is read from the connection as the
            // caller consumes it and stays open until the caller closes it.
            InputStream targetStream = service.fetchDeviceFile(id).getBody().in();
            return targetStream;
        } catch (Exception e) {
            AppLogger.error("DeviceFileDownloadClient", "downloadFile: ", e);
        }
        return null;
    }

    /**
     * Returns false on any exception, including a null input stream, which is the case when
     * downloadFile failed; on that path the streams are not closed here.
     */
    public boolean copyStream(InputStream inputStream, OutputStream outputStream) {
        try {
            int bytesRead;
            byte[] buffer = new byte[1024];
            // Copies in 1024-byte chunks; the loop ends when read returns -1 at end of stream (or
            // 0), and only then are both streams closed.
            while ((bytesRead = inputStream.read(buffer)) > 0) {
                outputStream.write(buffer, 0, bytesRead);
            }
            inputStream.close();
            outputStream.close();
            return true;
        } catch (Exception e) {
            AppLogger.error("DeviceFileDownloadClient", "saveFile: ", e);
            return false;
        }
    }
}
