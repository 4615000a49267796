package app.network;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;

import androidx.core.app.NotificationCompat;

import app.devicepolicy.DeviceManager;

import com.lannomex.android.bormdm.app.AppLogger;
import com.lannomex.android.bormdm.app.DeviceManagerFactory;
import com.lannomex.android.bormdm.app.KnoxManager;
import com.lannomex.android.bormdm.app.NotificationHelper;
import com.lannomex.android.bormdm.app.PreferenceStore;
import com.lannomex.android.bormdm.app.Util;
import com.deskcenter.mobile.R;
import com.samsung.android.knox.net.vpn.VpnPolicy;

import java.lang.reflect.Method;

/**
 * SecureConnectionManager monitors and reacts to connectivity changes such as
 * Wi-Fi, mobile data and Bluetooth state transitions, and enforces the VPN connection.
 */
public class SecureConnectionManager {

    /**
     * SecureConnectionManager state. Timeout fields are static, so every instance shares one
     * pending VPN timeout.
     */
    private final Context context;
    private DeviceManager connectionSettings;
    private PreferenceStore preferences;
    private KnoxManager knoxManager;

    /**
     * Bound to the main looper, whichever thread loads this class (a thread without a looper
     * could not make a Handler). The timeout runnables run on the main thread.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());
    private static Runnable timeoutRunnable = null;
    private static boolean timeoutPending = false;

    public SecureConnectionManager(Context context) {
        this.context = context;
        this.knoxManager = new KnoxManager(context);
        this.preferences = new PreferenceStore(context);
    }

    /**
     * Responds to Bluetooth state updates from the system.
     *
     * @param context application context
     * @param newState the new Bluetooth state
     */
    public void onBluetoothStateChanged(Context context, int newState) {
        // Created lazily because the constructor does not set it.
        if (connectionSettings == null)
            connectionSettings = DeviceManagerFactory.getInstance().getDeviceManager(context);

        // Policy value 0 means Bluetooth must stay off and 2 means it must stay on. Any other
        // value leaves the user's change alone.
        int bluetoothState = DeviceManager.getBluetoothState();

        if ( (bluetoothState == 0) && (newState == BluetoothAdapter.STATE_ON) )
        {
            // Bluetooth is not allowed - disable and warn.
            connectionSettings.setBluetooth(false);

            Util.showToast(context, context.getString(R.string.bluetooth_close_message));
        } //end if
        
        else if ( (bluetoothState == 2) && (newState == BluetoothAdapter.STATE_OFF) )
        {
            // Bluetooth is forced on - re-enable and warn.
            connectionSettings.setBluetooth(true);

            Util.showToast(context, context.getString(R.string.bluetooth_force_open_message));
        } //end else if
    } //end onBluetoothStateChanged()

    /**
     * Responds to network connectivity changes (e.g. WiFi on/off).
     *
     * @param context app context
     * @param networkInfo new network information
     * @param mobileNetworkInfo other network information
     */
    public void onNetworkChanged(Context context, NetworkInfo networkInfo, NetworkInfo mobileNetworkInfo) {
        // A null networkInfo is ignored. Only Wi-Fi and mobile types are handled.
        if (networkInfo == null)
            return;

        if (connectionSettings == null)
            connectionSettings = DeviceManagerFactory.getInstance().getDeviceManager(context);

        // Handle WiFi changes.
        if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
            NetworkInfo.State wifiState = networkInfo.getState();
            handleWifiChange(context, wifiState);
        } //end if
        else if (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE) //handle mobile network changes
        {
            NetworkInfo.State mobileNetworkState = networkInfo.getState();
            handleMobileDataChange(context, mobileNetworkState, mobileNetworkInfo);
        } //end else if
    } //end onNetworkChanged()

    /**
     * Responds to supplicant state changes (WiFi auth/association).
     *
     * @param context app context
     * @param state the supplicant state
     */
    public void onSupplicantStateChanged(Context context, SupplicantState state) {
        if (state == null)
            return;

        if (connectionSettings == null)
            connectionSettings = DeviceManagerFactory.getInstance().getDeviceManager(context);

        // Only DISCONNECTED and COMPLETED are mapped. Intermediate supplicant states are ignored.
        if (state == SupplicantState.DISCONNECTED) {
            handleWifiChange(context, NetworkInfo.State.DISCONNECTED);
        } else if (state == SupplicantState.COMPLETED) {
            handleWifiChange(context, NetworkInfo.State.CONNECTED);
        }
    } //end onSupplicantStateChanged()

    /**
     * Handles mobile network changes based on current enforcement mode.
     *
     * @param context app context
     * @param mobileNetworkState current mobile network state
     * @param otherNetwork secondary connectivity info
     */
    private void handleMobileDataChange(Context context, NetworkInfo.State mobileNetworkState, NetworkInfo otherNetwork) {

        if (connectionSettings == null)
            connectionSettings = DeviceManagerFactory.getInstance().getDeviceManager(context);

        // Mobile data is forced back on only when no other network is connected, so a working
        // Wi-Fi link does not trigger it.
        boolean otherwiseConnected = otherNetwork != null
                && otherNetwork.getState() == NetworkInfo.State.CONNECTED;

        int currentMobileState = DeviceManager.getMobileDataState();

        if (currentMobileState == 0 && mobileNetworkState == NetworkInfo.State.CONNECTED) {
            // Mobile data forced closed
            if (connectionSettings.setMobileNetworkEnabled(false)) {
                Util.showToast(context, context.getString(R.string.mobile_network_close_message));
            }
        } else if (currentMobileState == 2 && mobileNetworkState == NetworkInfo.State.DISCONNECTED && !otherwiseConnected) {
            // Mobile data forced open
            if (connectionSettings.setMobileNetworkEnabled(true)) {
                Util.showToast(context, context.getString(R.string.mobile_network_force_open_message));
            }
        }
    } //end handleMobileDataChange()

    /**
     * Handles WiFi state changes based on enforcement mode.
     *
     * @param context app context
     * @param wifiState new WiFi state
     */
    private void handleWifiChange(Context context, NetworkInfo.State wifiState) {

        if (connectionSettings == null)
            connectionSettings = DeviceManagerFactory.getInstance().getDeviceManager(context);

        // Same policy encoding as Bluetooth: 0 is forced off and 2 is forced on.
        int currentWifiState = DeviceManager.getWifiState();

        if (currentWifiState == 0 && wifiState == NetworkInfo.State.CONNECTED) {
            connectionSettings.setWifiEnabled(false);
            Util.showToast(context, context.getString(R.string.wifi_close_message));
        } //end if
        
        else if (currentWifiState == 2 && wifiState == NetworkInfo.State.DISCONNECTED) {
            connectionSettings.setWifiEnabled(true);
            Util.showToast(context, context.getString(R.string.wifi_force_open_message));
        } //end else if
    } //end handleWifiChange()

    /**
     * Disables Wi-Fi if it is currently enabled and shows a notification.
     */
    private void disableWifi() {
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);

        // A notification is shown only when Wi-Fi was on and the disable call reported success.
        if (wifiManager.isWifiEnabled() && wifiManager.setWifiEnabled(false))
            showWifiDisabledNotification();
    } //end disableWifi()

    /**
     * Displays a notification informing the user that Wi-Fi has been disabled.
     */
    private void showWifiDisabledNotification() {
        NotificationHelper notificationHelper = new NotificationHelper(context,
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE));

        notificationHelper.showDefaultNotification(
                R.string.notification_wifi_disabled_title,
                R.string.notification_wifi_disabled_content,
                R.drawable.ic_stat_wifi_off);
    } //end showWifiDisabledNotification()

    public void checkVpnConnection() {
        // Checks the VPN only while Wi-Fi is connected, VPN is forced, Knox is active and the
        // configured VPN is not connected.
        if (isVpnEnabled() && isWifiConnected() && isKnoxAvailable() && !isConnectedToConfiguredVpn()) {
            promptVpnConnection();
        } //end if
    } //end checkVpnConnection()

    /**
     * Opens the VPN settings, warns the user about the VPN connection and starts a timeout.
     */
    private void promptVpnConnection() {
        // Opens settings, notifies and starts the timeout. The timeout is skipped if one is
        // already pending.
        openVpnSettings();
        showVpnWarning(null);
        startVpnTimeout();
    } //end promptVpnConnection()

    /**
     * Starts a timeout after which the VPN state is checked again and Wi-Fi is disabled if needed.
     */
    private void startVpnTimeout() {
        // Keeps a second timeout from starting while one is queued, because the runnable and the
        // flag are shared.
        if (timeoutPending)
            return;

        timeoutPending = true;

        if (timeoutRunnable == null) {
            // The runnable is built once and reused, so removeCallbacks in resetVpnTimeout finds
            // the same instance. It captures the instance that first created it.
            timeoutRunnable = new Runnable() {
                @Override
                public void run() {
                    // The flag is cleared first so a later check can start a new timeout even if
                    // the VPN check below throws.
                    timeoutPending = false;
                    AppLogger.info("BorSecureConnManager", "Vpn connection timeout");

                    if (isVpnEnabled() && !isConnectedToConfiguredVpn()) {
                        disableWifi();
                    }
                }
            };
        }

        // The delay comes from the preference in seconds, for example 30 gives 30000 ms.
        mainHandler.postDelayed(timeoutRunnable, getVpnTimeoutMillis());
    } //end startVpnTimeout()

    /**
     * @return {@code true} if Wi-Fi is currently connected.
     */
    private boolean isWifiConnected() {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        // Returns false when there is no Wi-Fi network information.
        return info != null && info.isConnected();
    } //end isWifiConnected()

    /**
     * @return {@code true} if Knox is supported and enabled.
     */
    private boolean isKnoxAvailable() {
        return knoxManager.isKnoxSupported() && knoxManager.isKnoxActivated();
    } //end isKnoxAvailable()

    /**
     * @return {@code true} if a connected VPN uses the configured server.
     */
    private boolean isConnectedToConfiguredVpn() {
        // With no configured server, the VPN always counts as not connected.
        String configuredVpn = preferences.getVpnServerName();
        if (configuredVpn == null)
            return false;

        if (knoxManager.isKnoxSupported() && knoxManager.isKnoxActivated()) {
            VpnPolicy vpnPolicy = knoxManager.getEnterpriseDeviceManager().getVpnPolicy();
            try {
                // Only the first VPN found in the CONNECTED state is compared. Later connected
                // entries are not checked.
                for (String name : vpnPolicy.getVpnList()) {
                    if ("CONNECTED".equals(vpnPolicy.getState(name))) {
                        return configuredVpn.equals(vpnPolicy.getServerName(name));
                    } //end if
                } //end for
            } //end try
            catch (SecurityException ex) {
                // A SecurityException from the policy is logged and treated as not connected.
                AppLogger.warning("BorSecureConnManager", "SecurityException: " + ex.getMessage());
            } //end catch
        } //end if

        return false;
    } //end isConnectedToConfiguredVpn()

    /**
     * Opens the VPN settings screen to allow connection.
     */
    private void openVpnSettings() {
        Intent intent = new Intent("android.net.vpn.SETTINGS");
        // NEW_TASK is required because the context may not be an activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        try {
            context.startActivity(intent);
        } //end try
        catch (ActivityNotFoundException ex) {
            AppLogger.error("BorSecureConnManager", "ActivityNotFoundException in openVpnSettings: " + ex.getMessage());
        } //end catch
    } //end openVpnSettings()

    /**
     * @return the maximum time allowed for VPN connection setup in milliseconds
     */
    private long getVpnTimeoutMillis() {
        // Multiplies seconds by 1000 to get milliseconds.
        return preferences.getVpnTimeout() * 1000;
    } //end getVpnTimeoutMillis()

    /**
     * @return {@code true} if a VPN connection is enforced
     */
    private boolean isVpnEnabled() {
        return preferences.isForceVpn();
    } //end isVpnEnabled()

    /**
     * Displays a notification warning about VPN requirements.
     *
     * @param notificationManagerCompat Optional manager; if {@code null}, the system one is used
     */
    public void showVpnWarning(NotificationManager notificationManagerCompat) {
        if (notificationManagerCompat == null)
            notificationManagerCompat = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        String title = context.getString(R.string.vpn_warning_title);
        String description = context.getString(R.string.vpn_warning_desc);

        // The notification is built with the default channel.
        NotificationHelper notificationHelper = new NotificationHelper(context);

        NotificationCompat.Builder builder = notificationHelper
                .createCompatBuilder(NotificationHelper.Channel.DEFAULT)
                .setSmallIcon(R.drawable.ic_stat_notify)
                .setContentTitle(title)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(description))
                .setContentText(description);

        Intent intent = new Intent("android.net.vpn.SETTINGS");
        // FLAG_CANCEL_CURRENT replaces any earlier pending intent with request code 0.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);

        PendingIntent pendingIntent = PendingIntent.getActivity(
                context,
                0,
                intent,
                PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );

        Notification notification = builder.build();
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        notification.contentIntent = pendingIntent;

        // Fixed id 66, so repeated warnings replace each other instead of stacking.
        notificationManagerCompat.notify(66, notification);
    } //end showVpnWarning()

    /**
     * @return SSID of the current Wi-Fi network
     */
    public String getWifiSsid() {
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        // The SSID string comes from the platform as-is and may include surrounding quotes.
        return wifiManager.getConnectionInfo().getSSID();
    } //end getWifiSsid()

    /**
     * Get Bluetooth status.
     * Returns null if the Bluetooth state cannot be read.
     */
    public Boolean isBluetoothEnabled() {
        // Returns false when there is no adapter and null when reading the state throws.
        Boolean bluetoothEnabled = null;
        try {
            BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            if (bluetoothAdapter != null && bluetoothAdapter.isEnabled())
                bluetoothEnabled = true;
            else
                bluetoothEnabled = false;
        } //end try
        catch (RuntimeException ex) {
            bluetoothEnabled = null;
        }
        return bluetoothEnabled;
    } //end isBluetoothEnabled()

    /**
     * Reflectively checks if mobile data is enabled on the device.
     *
     * @return {@code true} if mobile data is enabled, {@code false} otherwise
     */
    public boolean isMobileDataEnabled() {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        boolean enabled = false;
        try {
            // Looks up the hidden method by reflection on the runtime class. Any failure is logged
            // and reported as false.
            Class<?> connectivityClass = Class.forName(connectivityManager.getClass().getName());
            Method method = connectivityClass.getDeclaredMethod("getMobileDataEnabled");
            method.setAccessible(true);

            // Invoke method on ConnectivityManager instance
            enabled = (Boolean) method.invoke(connectivityManager);
        } //end try
        catch (Exception ex) {
            AppLogger.error("BorSecureConnManager","Exception while reading mobile network status: " + ex.getMessage());
        }

        return enabled;
    } //end isMobileDataEnabled()

    /**
     * @return {@code true} if Wi-Fi is enabled in system settings
     */
    public boolean isWifiEnabled() {
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        return wifiManager.isWifiEnabled();
    } //end isWifiEnabled()

    /**
     * Called when the force-VPN policy is switched on: the VPN is checked at once, as on a
     * connectivity change.
     */
    public void startForceVpn() {
        checkVpnConnection();
    } //end startForceVpn()

    /**
     * Checks the VPN connection unless a VPN timeout is already pending.
     * If no configured VPN is connected, a warning is triggered.
     */
    public void refresh() {
        // Unlike checkVpnConnection, this returns early while a timeout is already pending.
        if (!timeoutPending && isVpnEnabled() && isWifiConnected() &&
                isKnoxAvailable() && !isConnectedToConfiguredVpn()) {
            promptVpnConnection();
        } //end if
    } //end refresh()

    /**
     * Cancels the currently active VPN timeout and starts a new one.
     */
    public void resetVpnTimeout() {
        // Does nothing when no timeout is pending. Otherwise the flag is cleared before restarting
        // so that startVpnTimeout does not return early.
        if (timeoutPending) {
            mainHandler.removeCallbacks(timeoutRunnable);
            timeoutPending = false;
            startVpnTimeout();
        } //end if
    } //end resetVpnTimeout()

} //end class SecureConnectionManager
