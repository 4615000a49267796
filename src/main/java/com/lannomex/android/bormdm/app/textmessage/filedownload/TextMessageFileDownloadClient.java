/*
 * Downloads a text-message attachment from the server and writes it into the app's external files
 * directory. Each downloadFile call first re-runs initService, which reads the current server URL
 * and builds the Retrofit service. That service comes from an injected RestAdapter, or else from a
 * new adapter with logging, the OkClientFactory client, a header interceptor and an
 * unauthorized-error handler. saveFile then copies the streamed response body to disk, and every
 * failure is reported as a null return.
 */
package com.lannomex.android.bormdm.app.textmessage.filedownload;

import android.app.NotificationManager;
import android.content.Context;

import com.lannomex.android.bormdm.app.AndroidHelper;
import com.lannomex.android.bormdm.app.AppLogger;
import com.lannomex.android.bormdm.app.NotificationHelper;
import com.lannomex.android.bormdm.app.PrefManager;
import com.lannomex.android.bormdm.app.Util;
import com.lannomex.android.bormdm.app.crypto.OkClientFactory;

import enrollment.HeaderInterceptor;
import enrollment.UnauthorizedErrorHandler;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import retrofit.RestAdapter;
import retrofit.client.Response;

public class TextMessageFileDownloadClient {
    private static final String TAG = "TextMessageFileDownloadClient";
    private final Context context;
    private TextMessageFileDownloadService textMessageFileDownloadService;
    /**
     * When set through setRestAdapter, createService uses this adapter and ignores the serverUrl
     * argument; the adapter's own endpoint applies.
     */
    private RestAdapter restAdapter = null;
    private PrefManager prefManager;

    public TextMessageFileDownloadClient(final Context context) {
        this.context = context;
        // The result is ignored, so the service stays null when no server URL is configured;
        // downloadFile runs initService again before each request.
        initService();
    }

    private TextMessageFileDownloadService createService(String serverUrl) {
        if (restAdapter != null) {
            return restAdapter.create(TextMessageFileDownloadService.class);
        }

        PrefManager prefManager = new PrefManager(context);
        AndroidHelper androidHelper = new AndroidHelper(context);

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        RestAdapter adapter = new RestAdapter.Builder()
                .setEndpoint(serverUrl)
                .setLogLevel(RestAdapter.LogLevel.BASIC)
                .setLog(new RestAdapter.Log() {
                    @Override
                    public void log(String s) {
                        AppLogger.d(TAG, s);
                    }
                })
                .setClient(new OkClientFactory(context).createDefaultClient())
                .setRequestInterceptor(new HeaderInterceptor(androidHelper,false))
                .setErrorHandler(new UnauthorizedErrorHandler(new NotificationHelper(context, notificationManager), prefManager, androidHelper))
                .build();

        return adapter.create(TextMessageFileDownloadService.class);
    }

    private boolean initService() {
        String serverUrl = Util.getServerUrl(context);
        // With no server URL the service field keeps its previous value, and false is returned.
        if (serverUrl != null) {
            textMessageFileDownloadService = createService(serverUrl);
            return true;
        }
        return false;
    }

    /**
     * Builds the file name from the message id, adding the extension only when it is non-empty:
     * "42" with "jpg" gives "42.jpg", and with null or "" gives "42".
     */
    private File saveFile(InputStream is, String messageId, String extension) {
        String fileName = messageId;
        if(extension != null && !"".equals(extension)){
            fileName += "." + extension;
        }
        OutputStream os = null;
        // A file with the same name in that directory is overwritten when the FileOutputStream
        // opens.
        File file = new File(context.getExternalFilesDir(null), fileName);
        try {
            os = new FileOutputStream(file);

            int read;
            byte[] bytes = new byte[1024];

            // Copies in 1024-byte chunks until read returns -1, the end of the stream.
            while ((read = is.read(bytes)) != -1) {
                os.write(bytes, 0, read);
            }

            return file;

        } catch (IOException e) {
            AppLogger.i(TAG, "IOException in saveFile: " + e.getMessage());

        } finally {
            // The input stream is closed here as well, so callers must not read from it after
            // saveFile returns.
            if(is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            if (os != null) {
                try {
                    os.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        // Reached only after an IOException, which is logged rather than rethrown.
        return null;
    }

    /**
     * Returns the saved file, or null when no server URL is set or when any exception occurs
     * during the request or the copy.
     */
    public File downloadFile(String messageId, String extension) {

        InputStream is = null;

        try {
            if (!initService()) {
                AppLogger.i(TAG, "Server url is not set before fetch contact!");
                return null;
            }

            Response response = textMessageFileDownloadService.getFileWithMessageId(messageId);
            is = response.getBody().in();
            return saveFile(is, messageId, extension);

        } catch (Exception e) {
            AppLogger.w(TAG, "Exception in downloadFile: " + e.getMessage());
        }

        return null;
    }

    public void setRestAdapter(RestAdapter restAdapter) {
        this.restAdapter = restAdapter;
    }

}
