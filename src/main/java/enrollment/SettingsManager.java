/*
 * Fetches all settings from the server through EnrollmentClient and hands them to
 * SettingsProcessor to apply. fetchAndProcess does the work on the calling thread, sync forwards
 * to it, and fetchAsync runs it on a new thread.
 */
package enrollment;

import android.content.Context;

import com.lannomex.android.bormdm.app.AppLogger;
import com.lannomex.android.bormdm.app.DeviceManagerFactory;
import com.lannomex.android.bormdm.app.PrefManager;
import com.lannomex.android.bormdm.app.management.NotSupportedException;

import app.devicepolicy.DeviceManager;
import app.policy2.PolicyManager;

import org.json.JSONException;
import org.json.JSONObject;

public class SettingsManager {

    private SettingsProcessor processor;
    private EnrollmentClient service;

    public SettingsManager(Context context) {
        PrefManager prefs = new PrefManager(context);
        service = new EnrollmentClient(context);
        PolicyManager policy = new PolicyManager(context);
        DeviceManager deviceManager = DeviceManagerFactory.getInstance().getDeviceManager(context);
        processor = new SettingsProcessor(context, prefs, policy, deviceManager);
    }

    public void fetchAndProcess(boolean force) {
        JSONObject allSettings = service.getAllSettings(force);
        // A null settings object means there is nothing to apply, and no error is raised.
        if (allSettings != null) {
            try {
                processor.processSettings(allSettings);
            } catch (JSONException|NotSupportedException e) {
                AppLogger.exception("SettingsManager", "Exception at processData",  e);
            } catch (Exception e) {
                AppLogger.exception("SettingsManager", "Exception at processData",  e);
            }
        }
    }

    /**
     * Fetches and applies the settings on the caller's thread (the periodic checks already run
     * off the main thread); true also asks the server for the apps.
     */
    public void sync(boolean requestApps) {
        fetchAndProcess(requestApps);
    }

    public void fetchAsync(final boolean force) {
        // Each call starts its own thread, so overlapping calls may process settings at the same
        // time.
        new Thread(new Runnable() {
            @Override
            public void run() {
                fetchAndProcess(force);
            }
        }).start();
    }
}
