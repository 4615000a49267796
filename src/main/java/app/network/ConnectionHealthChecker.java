package app.network;

import android.content.Context;
import android.net.ConnectivityManager;

import com.lannomex.android.bormdm.app.AppLogger;
import com.lannomex.android.bormdm.app.Util;

/**
 * ConnectionHealthChecker is responsible for checking network and server health.
 * It runs a health check task asynchronously and reports results to the provided callback.
 */
public class ConnectionHealthChecker {

    /**
     * Application context for accessing resources and services.
     */
    private Context context;

    /**
     * Callback interface to notify when health check results are available.
     */
    private HealthCallback callback;

    /**
     * Interface for receiving health check results.
     */
    public interface HealthCallback
   {
        /**
         * Called when the health check completes.
         *
         * @param status The resulting connection status.
         * @param isForced The flag given to {@link #runHealthCheck(boolean)}.
         */
        void onHealthResult(ConnectionStatus status, boolean isForced);

   } //end interface

    /**
     * Constructs a new ConnectionHealthChecker instance.
     *
     * @param context  Application context for resource access.
     * @param callback Callback to receive health check results.
     */
    public ConnectionHealthChecker(Context context, HealthCallback callback) {
       this.context = context;
       this.callback = callback;
    } //end constructor

    /**
     * Executes a connection health check asynchronously.
     *
     * @param forceRefresh Flag passed through to the callback with the result.
     */
    public void runHealthCheck(boolean forceRefresh)
   {
         // Errors while starting the task are logged and no callback is made.
         try {
           String serverUrl = Util.getServerUrl(context);
           ConnectivityManager cManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
           ConnectionHealthTask task = new ConnectionHealthTask(serverUrl, cManager, callback, forceRefresh);
           // An AsyncTask may be executed only once, which is why a new one is created every time.
           task.execute();
       } //end try
       catch (Exception e) {
            AppLogger.error("ConnectionHealthCheckMan","Unexpected error: " + e.getMessage());
       } //end catch
   } //end runHealthCheck()

} //end class ConnectionHealthChecker
