/*
 * Applies device setup once the manufacturer licence activates. activate applies policies, resets
 * a try count to 1, and starts silent installs and state logging on their own threads. It then
 * applies any VPN settings saved while waiting, applies the stored device info as a JSON policy,
 * signals KnoxManager, and saves null device info.
 */
package enrollment;

import android.content.Context;

import com.lannomex.android.bormdm.app.AndroidHelper;
import com.lannomex.android.bormdm.app.AppLogger;
import com.lannomex.android.bormdm.app.DeviceManagerFactory;
import com.lannomex.android.bormdm.app.KnoxManager;
import com.lannomex.android.bormdm.app.PrefManager;
import com.lannomex.android.bormdm.app.management.NotSupportedException;
import com.lannomex.android.bormdm.app.pushmessage.InvalidPushMessageException;
import com.lannomex.android.bormdm.app.pushmessage.PushMessage;
import com.lannomex.android.bormdm.app.pushmessage.handlers.VpnConfigHandler;

import app.devicepolicy.DeviceManager;
import app.devicepolicy.SamsungDeviceManager;
import app.devicestate.DeviceStateReporter;
import app.policy.AppManager;
import app.policy2.PolicyManager;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class SamsungActivationOps {
    private static final String TAG = "SamsungActivationOps";
    private final DeviceManager profileManager;
    private final PrefManager prefs;
    private final Context context;
    private final DeviceStateReporter identity;
    private final AppManager silentInstall;
    private VpnConfigHandler vpnHandler;
    private final PolicyManager knoxManager;

    public SamsungActivationOps(Context context) {
        this.context = context;
        // Starts with no push message, and setVpn uses this handler when the saved settings came
        // without push ids.
        vpnHandler = new VpnConfigHandler(context, null);
        prefs = new PrefManager(context);
        profileManager = DeviceManagerFactory.getInstance().getDeviceManager(context);
        identity = DeviceManagerFactory.getInstance().getDeviceStateReporter(context);
        knoxManager = new PolicyManager(context);
        silentInstall = DeviceManagerFactory.getInstance().getAppManager(context);
    }

    private void installSilentApps() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    silentInstall.checkSilentInstalls();
                } catch (NotSupportedException e) {
                    // Unsupported silent installs are only logged, which leaves the rest of
                    // activation unaffected.
                    AppLogger.debug(TAG, "NotSupportedException in SamsungLicenceReceiver.onReceive.checkAllSilentInstallAfterSamsungRegistrationCompleted");
                }
            }
        }).start();
    }

    private void applyWaitingVpn() {
        JSONObject vpnData = prefs.getWaitingVpnSettings();
        if (vpnData != null) {
            AppLogger.verbose(TAG, "Waiting vpn data is found, try to set it now.");
            try {
                // Settings that carry both a push id and a push type are applied through a
                // VpnConfigHandler built for that message and run on this thread; all others go
                // straight to setVpn.
                boolean push = vpnData.has("pushMessageId") && vpnData.has("pushMessageType");
                if (push) {
                    PushMessage message = new PushMessage(vpnData.getString("pushMessageId"), vpnData.getString("pushMessageType"));
                    vpnHandler = new VpnConfigHandler(context, message);
                    vpnHandler.run();
                } else {
                    vpnHandler.setVpn(vpnData);
                }
                // The saved settings are cleared only after applying succeeds, so on a JSON or
                // push-message error they stay stored.
                prefs.setWaitingVpnSettings(null);
            } catch (InvalidPushMessageException | JSONException e) {
                AppLogger.exception(TAG, "Exception at setWaitingVpnSettings", e);
            }
        }
    }

    public void activate() {
        knoxManager.applyPolicies(false);
        prefs.setSamsungFeaturesTryCount(1);
        installSilentApps();
        applyWaitingVpn();
        // API state logging, serial number logging and the time-based log send run on their own
        // thread, so activate returns without waiting for them.
        new Thread(new Runnable() {
            @Override
            public void run() {
                identity.logManufacturerApiActive(true);
                identity.logSerialNumber();
                AndroidHelper policy = new AndroidHelper(context);
                long now = new Date().getTime();
                policy.checkLogSendTimeBased(context, now);
            }
        }).start();
        applyProfileFlag(context);
        KnoxManager.onActivated();
        // This runs after applyProfileFlag has read the saved device info, so moving it earlier
        // would change what gets applied.
        SamsungDeviceManager.saveDeviceInfo(context, null);
    }

    private void applyProfileFlag(Context context) {
        profileManager.applyJsonPolicy( SamsungDeviceManager.getDeviceInfo(context));
    }
}
