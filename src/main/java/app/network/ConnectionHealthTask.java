package app.network;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.SystemClock;

import com.lannomex.android.bormdm.app.AppLogger;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Date;

/**
 * Task to check internet connectivity and sync time with an NTP server.
 * This task runs in the background and invokes a callback with the result.
 *
 */
public class ConnectionHealthTask extends AsyncTask<Void, Void, Void> {

    /**
     * ConnectionHealthTask results. The fields are written in the background and read in
     * onPostExecute on the UI thread.
     */
    private final String serverUrl;
    private final ConnectivityManager connectivityManager;
    private final ConnectionHealthChecker.HealthCallback callback;
    private boolean connected = false;
    private boolean internetReachable = false;
    private Date ntpTime;
    private final boolean forceRefresh;

    /**
     * Constructor for ConnectionHealthTask.
     *
     * @param serverUrl         The server URL to check connectivity against.
     * @param connectivityManager The connectivity manager to check network status.
     * @param callback          The callback to invoke with the result.
     * @param forceRefresh      Flag passed through to the callback.
     */
    public ConnectionHealthTask(String serverUrl, ConnectivityManager connectivityManager,
                                ConnectionHealthChecker.HealthCallback callback, boolean forceRefresh) {
        this.serverUrl = serverUrl;
        this.connectivityManager = connectivityManager;
        this.callback = callback;
        this.forceRefresh = forceRefresh;
    } //end constructor

    /**
     * Checks if the server URL is reachable or if there is general internet access.
     */
    private void checkInternetAccess() {

        // A reachable server means both flags are set. The fallback endpoints set only
        // internetReachable.
        connected = isUrlReachable(serverUrl, 10000);
        if (connected) {
            internetReachable = true;
            return;
        }

        // Fallback to Google non-HTTPS for connectivity check.
        if (isUrlReachable("http://www.google.com/", 6000)) {
            internetReachable = true;
            return;
        }

        // Final fallback to an HTTPS Microsoft endpoint.
        if (isUrlReachable("https://live.com/", 6000)) {
            internetReachable = true;
        } //end if
    } //end checkInternetAccess()

    /**
     * Syncs the current time with an external NTP server.
     */
    private void syncNtpTime() {
        NtpClient ntpClient = new NtpClient();
        // ntpTime stays null when the request fails, and ConnectionStatus then skips the clock
        // check.
        if (ntpClient.requestTime("pool.ntp.org", 30000)) {
            // Adds the elapsed time since the sync to the synced value, for example an offset of
            // 1000000 plus elapsed 5000 minus last sync 3000 gives 1002000.
            long ntpNow = ntpClient.getOffset() + SystemClock.elapsedRealtime()
                    - ntpClient.getLastSyncTime();
            ntpTime = new Date(ntpNow);
        } //end if
    } //end syncNtpTime()

    /**
     * Checks if the given URL is reachable within the specified timeout.
     *
     * @param urlStr         The URL to check.
     * @param timeoutMillis  The timeout in milliseconds.
     * @return True if the URL responds with HTTP 200, false otherwise.
     */
    private boolean isUrlReachable(String urlStr, int timeoutMillis) {
        try {
            NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
            // Without an active connected network, no request is made.
            if (activeNetwork == null || !activeNetwork.isConnected()) {
                return false;
            }

            HttpURLConnection urlConnection = (HttpURLConnection) new URL(urlStr).openConnection();
            // The connect and read timeouts are both set to timeoutMillis.
            urlConnection.setConnectTimeout(timeoutMillis);
            urlConnection.setReadTimeout(timeoutMillis);
            urlConnection.connect();

            // Only HTTP 200 counts. Redirects and other codes are treated as unreachable.
            boolean success = (urlConnection.getResponseCode() == 200);
            urlConnection.getInputStream().close();
            return success;

        } catch (IOException | NullPointerException ignored) {
            // Silently ignore known recoverable exceptions
        } catch (Exception ex) {
            AppLogger.error("ConHealthDateCheckerTask","Unexpected error: " + ex.getMessage());
        }

        return false;
    } //end isUrlReachable()

    /**
     * Executes the background task to check internet access and sync time.
     *
     * @param unused Not used.
     * @return Always null.
     */
    @Override
    protected Void doInBackground(Void... unused) {
        // The internet check runs before the time sync. The two steps are independent of each
        // other.
        checkInternetAccess();
        syncNtpTime();
        return null;
    } //end doInBackground()

    /**
     * Invoked on the UI thread after the background task completes.
     * Notifies the callback with the result.
     *
     * @param unused Not used.
     */
    @Override
    protected void onPostExecute(Void unused) {
        // Runs on the UI thread, so the callback may update views directly.
        callback.onHealthResult(new ConnectionStatus(connected, internetReachable, ntpTime), forceRefresh);
    }
}
