/*
 * Sends one beacon request in the background, identifying the device through a user-agent string
 * built when the task is created, and passes the response body, exception and response code to an
 * optional listener.
 */
package device;

import android.content.Context;
import android.os.AsyncTask;
import android.provider.Settings;

public class BeaconReportTask extends AsyncTask<Void, Void, Void> {
    private Context context;
    private BeaconClient beacon;
    private ResultListener listener;
    private Exception error = null;
    private String deviceId = null;
    private String userAgent = null;

    public BeaconReportTask(Context context, String url, ResultListener listener) {
        this.context = context;
        // The user agent is assembled here on the constructing thread from the package name, the
        // Android ID and the device model. Since the model string holds three semicolons, the
        // agent has eight semicolon-separated fields.
        this.beacon = new BeaconClient(url, this.buildUserAgent());
        this.listener = listener;
    }

    @Override
    protected Void doInBackground(Void... params) {
        this.beacon.request();
        if (listener != null) {
            listener.onResult(beacon.getResponseString(), beacon.getException(), beacon.getResponseCode());
        }
        return null;
    }

    private String readAndroidId() {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    private String readDeviceModel() {
        return AndroidModel.current().toString();
    }

    private String readPackageName() {
        return context.getPackageName();
    }

    private String buildUserAgent() {
        return "Android Beacon Library;" + libraryVersion() + ";" + readPackageName() + ";" + readAndroidId() + ";" + readDeviceModel();
    }

    private String libraryVersion() {
        return "2.19";
    }

    interface ResultListener {
        void onResult(String urlString, Exception exception, int status);
    }
}
