/*
 * Runs the device sync sequence on a background thread: a date check through the timestamp store,
 * certificate sync, a policy fetch through the settings manager, then state logging and a
 * time-based log-send check. sync is the user-facing variant: it shows a toast, asks for fix
 * prompts and logs full state. syncSilently skips those and catches and reports any exception. The
 * class also serves as the certificate sync listener and opens a system settings screen for
 * certain health results.
 */
package app.network;

import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.widget.Toast;

import app.devicestate.DeviceStateReporter;
import com.lannomex.android.bormdm.app.AdminTimestampStore;
import com.lannomex.android.bormdm.app.AppLogger;
import com.lannomex.android.bormdm.app.DeviceManagerFactory;
import com.lannomex.android.bormdm.app.Util;
import com.deskcenter.mobile.R;
import enrollment.SettingsManager;

public class SyncManager implements CertificateSync.SyncListener {

    private final Context context;
    private final SettingsManager wifiHelper;
    private final AdminTimestampStore certificateStore;
    private final CertificateSync certificateSync;
    private DeviceStateReporter mdmSession;


    public SyncManager(Context context) {
        this.context = context;
        wifiHelper = new SettingsManager(context);
        certificateStore = new AdminTimestampStore(context);
        certificateSync = new CertificateSync(context, this);
    }


    @Override
    public void onHealthResult(ConnectionStatus connectionStatus, boolean showFix) {
        // Status 1 opens Wi-Fi settings and status 4 opens date settings; any other status does
        // nothing. FLAG_ACTIVITY_NEW_TASK is needed because the stored context may not be an
        // Activity.
        int status = connectionStatus.getStatus();
        if(status==1){
            Intent myIntent = new Intent(Settings.ACTION_WIFI_SETTINGS);
            myIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(myIntent);
        }
        else if (status==4){
            Intent myIntent = new Intent(Settings.ACTION_DATE_SETTINGS);
            myIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(myIntent);
        }
    }

    public void sync() {
        // The toast is shown on the calling thread before the worker starts, because a Toast needs
        // a thread with a Looper.
        showSyncingToast();

        new Thread(new Runnable() {
            @Override
            public void run() {
                // The steps run in this fixed order on one worker thread, and each finishes before
                // the next starts.
                syncProfiles();
                syncCertificates();
                applyPolicies(true);
                updateLastSync(true);
                finishSync();
            }
        }).start();
    }

    public void syncSilently() {


        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    syncProfiles();
                    syncCertificates();
                    applyPolicies(false);
                    updateLastSync(false);
                }
                catch (Exception e) {
                    AppLogger.exception("SyncManager", "Exception", e);

                    Util.reportExceptionToAcra(e, context);
                }
            }
        }).start();
    }


    private void updateLastSync(boolean checkHealth) {


        if (checkHealth) {
            // Created on first use and reused by later syncs on this instance.
            if (mdmSession == null) mdmSession = DeviceManagerFactory.getInstance().createAppManager(context);
            mdmSession.logAllState();
        }
        certificateStore.checkLogSendTimeBased(context, System.currentTimeMillis());
    }

    private void syncProfiles() {
        certificateStore.checkAndSetDate();
    }

    private void syncCertificates() {
        certificateSync.sync(true);
    }

    private void finishSync() {
        // empty
    }

    private void applyPolicies(boolean showFix) {
        wifiHelper.fetchAndProcess(showFix);


    }

    private void showSyncingToast() {
        Toast.makeText(context, R.string.synchronizing, Toast.LENGTH_LONG).show();
    }
}
