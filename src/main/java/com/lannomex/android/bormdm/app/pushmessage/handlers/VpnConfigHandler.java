/*
 * Applies VPN settings pushed from the server through DeviceManager and reports the outcome. run
 * passes the message data to setVpn, which first requires the agent to be device owner; otherwise
 * it saves the data in PrefManager as waiting VPN settings and reports an error. With device
 * ownership, five optional strings are read and applyVpnParams removes the VPN settings, rejects a
 * partial configuration or adds the new one, showing a notification on success. A
 * NotSupportedException from DeviceManager becomes a not-applicable result.
 */
package com.lannomex.android.bormdm.app.pushmessage.handlers;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;

import com.lannomex.android.bormdm.app.AppLogger;
import com.lannomex.android.bormdm.app.DeviceManagerFactory;
import com.lannomex.android.bormdm.app.NotificationHelper;
import com.lannomex.android.bormdm.app.PrefManager;
import com.lannomex.android.bormdm.app.management.NotSupportedException;
import com.lannomex.android.bormdm.app.pushmessage.PushMessage;
import com.deskcenter.mobile.R;

import app.devicepolicy.DeviceManager;

import org.json.JSONObject;

import app.push.ResultJsonHelper;

public class VpnConfigHandler extends PushMessageHandler {
    /**
     * A fixed id, so each new notification replaces the previous one.
     */
    public static final int RECEIVED_VPN_SETTING_NOTIFICATION_ID = 46;
    private PrefManager prefManager;
    private static final String TAG = "VpnConfigHandler";

    private DeviceManager deviceManager;

    public VpnConfigHandler(Context context, PushMessage pushMessage) {
        super(context, pushMessage);

        this.deviceManager = DeviceManagerFactory.getInstance().createDeviceManager(context);
        this.prefManager = new PrefManager(context);
    }

    private JSONObject applyVpnParams(String profileName,
                                      String serverName,
                                      String presharedKey,
                                      String userName,
                                      String userPassword) throws NotSupportedException {
        // Profile, server and key all empty or null means removal; user name and password play no
        // part in this choice, so a message giving only a user name still removes the settings.
        if (TextUtils.isEmpty(profileName) && TextUtils.isEmpty(serverName) && TextUtils.isEmpty(presharedKey)) {
            return ResultJsonHelper.resultFromFlag(deviceManager.removeVpnSettings());
        }

        // Any one of the three missing while another is present is a failure, e.g. profile and
        // server set but no pre-shared key.
        if (TextUtils.isEmpty(profileName) || TextUtils.isEmpty(serverName) || TextUtils.isEmpty(presharedKey)) {
            return ResultJsonHelper.failFieldNull("profileName serverName preSharedKey userName and userPassword");
        }

        // User name and password may be null here.
        boolean isSuccessful = deviceManager.addApnSetting(profileName, serverName, presharedKey, userName, userPassword);

        if (isSuccessful) {
            displaySentVPNSettingNotification();
        }

        return ResultJsonHelper.resultFromFlag(isSuccessful);
    }

    public void displaySentVPNSettingNotification() {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Tapping the notification opens the activity for this VPN settings action.
        Intent intent = new Intent("android.net.vpn.SETTINGS");
        // NEW_TASK is required to start an activity from a non-activity context.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // FLAG_CANCEL_CURRENT replaces any existing matching PendingIntent; FLAG_IMMUTABLE meets
        // the mutability-flag requirement on Android 12 and later.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent,
                PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        String title = context.getString(R.string.vpn_settings_received_warning_title);
        String message = context.getString(R.string.vpn_settings_received_warning_message);

        Notification notification = new NotificationHelper(context).createCompatBuilder(NotificationHelper.Channel.DEFAULT)
                .setSmallIcon(R.drawable.ic_stat_notify)
                .setContentTitle(title)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                .setContentText(message)
                .setContentIntent(pendingIntent)
                .build();

        // Dismisses the notification when it is tapped.
        notification.flags = notification.flags | Notification.FLAG_AUTO_CANCEL;

        notificationManager.notify(RECEIVED_VPN_SETTING_NOTIFICATION_ID, notification);
    }
    @Override
    public void run() {
        JSONObject result = setVpn(pushMessage.getData());
        sendResult(result);
    }

    public JSONObject setVpn(JSONObject data) {
        try {
            boolean isPrepared = deviceManager.isDeviceOwner();

            // The data is saved even when null, because this check comes before the null check
            // below.
            if (!isPrepared) {
                AppLogger.info(TAG, "Device is not ready for vpn, save it for future use.");
                prefManager.setWaitingVpnSettings(data);
                return ResultJsonHelper.errorMessage("Waiting for API activation.");
            }

            if (data == null) {
                return ResultJsonHelper.failFieldNull("profileName serverName preSharedKey userName and userPassword");
            }

            // optString with a null fallback turns absent keys into null, which TextUtils.isEmpty
            // treats as empty.
            String profileName = data.optString("profileName", null);
            String serverName = data.optString("serverName", null);
            String presharedKey = data.optString("preSharedKey", null);
            String userName = data.optString("userName", null);
            String userPassword = data.optString("userPassword", null);

            return applyVpnParams(profileName, serverName, presharedKey, userName, userPassword);
        } catch (NotSupportedException e) {
            AppLogger.warn(TAG, "setVpn is not available for this device.");
            return ResultJsonHelper.failNotApplicable();
        }
    }

    public void setDeviceManager(DeviceManager deviceManager) {
        this.deviceManager = deviceManager;
    }

    public void setPrefManager(PrefManager prefManager) {
        this.prefManager = prefManager;
    }
}
