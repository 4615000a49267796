/*
 * Applies device restrictions and reads traffic counters through a SamsungPolicy reflection helper
 * held in knoxPolicy, overriding SamsungDeviceManager methods. Every method first calls
 * LoginServiceBinder.bind(context), then names a policy getter with setAdminPackage and invokes a
 * policy method by its string name with the given arguments. Because knoxPolicy keeps the last
 * package that was set, each method sets it again before its own invoke calls. isVpnSupported
 * changes that package, so the VPN methods select the VPN policy once more after that check. The
 * VPN profile name and server address live in the inherited policyStore; they are written after a
 * created profile is confirmed and cleared when it is deleted.
 */
package app.devicepolicy;

import android.content.Context;

import com.lannomex.android.bormdm.app.AppLogger;
import com.lannomex.android.bormdm.app.Util;
import com.lannomex.android.bormdm.app.management.NotSupportedException;
import com.samsung.android.knox.net.vpn.VpnAdminProfile;

import app.reflect.LoginServiceBinder;
import app.reflect.SamsungPolicy;

/*
 * Device manager that applies policies through the Samsung Knox policy objects.
 */
public class SamsungKnoxDeviceManager extends SamsungDeviceManager {

    /**
     * Shared by all methods of this instance; the policy chosen with setAdminPackage stays
     * selected until the next call sets another.
     */
    private final SamsungPolicy knoxPolicy;

    public SamsungKnoxDeviceManager(Context context) {
        super(context);
        knoxPolicy = new SamsungPolicy(context, "");
    }

    /**
     * Gets the total bytes sent over Wi-Fi.
     */
    @Override
    public long getWifiBytesSent() {
        // Binding happens before every policy call; each method in the class starts this way.
        LoginServiceBinder.bind(context);

        // The counter is only read while Wi-Fi statistics are enabled
        knoxPolicy.setAdminPackage("getDeviceInventory");
        Long deviceStats = 0L;
        // When Wi-Fi statistics are disabled the counter is never read and the method returns 0.
        if (knoxPolicy.invokeBoolean("getWifiStatisticEnabled")) {
            // The cast expects a Long; a null result passes the cast and is handled below.
            deviceStats = (Long) knoxPolicy.invokeObject("getBytesSentWiFi");
        }
        // Unboxing a null Long on return would throw NullPointerException, so null becomes 0.
        if (deviceStats == null) deviceStats = 0L;

        return deviceStats;

    }

    @Override
    public boolean setSdCardDisabled(boolean disable, Util.InstanceType instanceType) {
        LoginServiceBinder.bind(context);

        knoxPolicy.setAdminPackage("getRestrictionPolicy");
        // Returns the helper's boolean result of setAllowNonMarketApps, called with disable
        // unchanged.
        return knoxPolicy.invokeBoolean("setAllowNonMarketApps", disable);
    }

    /**
     * Replaces the stored VPN profile with an L2TP/IPsec PSK profile.
     */
    @Override
    public boolean addApnSetting(String apnName, String serverAddress, String userName, String preSharedKey, String secondaryServer) {
        LoginServiceBinder.bind(context);

        knoxPolicy.setAdminPackage("getVpnPolicy");
        // The stored name is read before the support check so the old profile can be deleted
        // below.
        String vpnProfileName = policyStore.getVpnProfileName();
        if (!isVpnSupported()) return false;

        // isVpnSupported left getSecurityPolicy selected, so the VPN policy must be chosen again
        // before deleteProfile.
        knoxPolicy.setAdminPackage("getVpnPolicy");
        // Delete profile
        try {
            // Both results are ignored: removing the old stored profile and any profile already
            // named apnName clears the way for createProfile, even when neither exists.
            knoxPolicy.invokeSucceeded("deleteProfile", vpnProfileName);
            knoxPolicy.invokeSucceeded("deleteProfile", apnName);

            VpnAdminProfile profile = buildVpnAdminProfile(apnName, serverAddress, userName, preSharedKey, secondaryServer);
            // The create result is not used; success is judged by reading the profile back.
            knoxPolicy.invokeSucceeded("createProfile", profile);

            // Get just created profile
            Object created = knoxPolicy.invokeObject("getServerName", apnName);

            // A non-null server name for apnName counts as proof that the profile exists.
            boolean vpnResult = created != null;
            if (vpnResult) {
                AppLogger.info("SamDeviceManagerAddon", "L2TP/IPsec PSK Profile created.");
                // Stored only on success, so a later deletion targets this profile.
                policyStore.setVpnProfileName(apnName);
                policyStore.setVpnServerAddress(serverAddress);
            } else {
                AppLogger.info("SamDeviceManagerAddon", "FAILED - L2TP/IPsec PSK Profile not created.");
            }

            return vpnResult;
        } catch (SecurityException e) {
            // A SecurityException from any step returns false; profiles already deleted above are
            // not restored.
            AppLogger.error("SamDeviceManagerAddon", "SecurityException at setVpn: " + e.getMessage());
            return false;
        }
    }

    @Override
    public void setNfcDisabled(boolean disable, Util.InstanceType instanceType) {
        LoginServiceBinder.bind(context);

        knoxPolicy.setAdminPackage("getRoamingPolicy");
        // The method returns void, so a failure is only logged and never reaches the caller.
        if (!knoxPolicy.invokeSucceeded("setRoamingSync", disable)) {
            AppLogger.error("SamDeviceManagerAddon", "allowRoamingSync failed");
        }
    }

    /**
     * Enables or disables Bluetooth use.
     */
    @Override
    protected boolean allowBluetoothUse(boolean allow) {
        LoginServiceBinder.bind(context);

        knoxPolicy.setAdminPackage("getRestrictionPolicy");
        return knoxPolicy.invokeBoolean("allowBluetooth", allow);
    }

    @Override
    protected boolean allowGpsState(boolean enable) {
        LoginServiceBinder.bind(context);

        knoxPolicy.setAdminPackage("getLocationPolicy");
        // The provider is fixed to "gps"; enable is passed through as the new state.
        return knoxPolicy.invokeBoolean("setLocationProviderState", "gps", enable);
    }

    @Override
    public boolean setTetheringDisabled(boolean disable, Util.InstanceType instanceType) {
        LoginServiceBinder.bind(context);

        knoxPolicy.setAdminPackage("getRestrictionPolicy");
        return knoxPolicy.invokeBoolean("setScreenCapture", disable);
    }

    /**
     * Allows or disallows Wi-Fi use.
     */
    @Override
    protected boolean allowWifiUse(boolean allow) {
        LoginServiceBinder.bind(context);

        knoxPolicy.setAdminPackage("getRestrictionPolicy");
        return knoxPolicy.invokeBoolean("allowWiFi", allow);
    }

    @Override
    public boolean setUnknownSourcesDisabled(boolean disable, Util.InstanceType instanceType) {
        LoginServiceBinder.bind(context);

        knoxPolicy.setAdminPackage("getRestrictionPolicy");
        return knoxPolicy.invokeBoolean("setMockLocation", disable);
    }

    @Override
    public boolean setStatusBarExpandDisabled(boolean disable, Util.InstanceType instanceType) {
        LoginServiceBinder.bind(context);

        knoxPolicy.setAdminPackage("getRestrictionPolicy");
        return knoxPolicy.invokeBoolean("allowSettingsChanges", disable);
    }

    /**
     * Permits or prohibits the use of tethering and portable hotspot features on the device.
     */
    @Override
    public boolean setTetheringAllowed(boolean allow, Util.InstanceType instanceType) {
        LoginServiceBinder.bind(context);

        knoxPolicy.setAdminPackage("getRestrictionPolicy");
        return knoxPolicy.invokeBoolean("setTethering", allow);
    }

    @Override
    public boolean setTimeChangeDisabled(boolean disable, Util.InstanceType instanceType) {
        LoginServiceBinder.bind(context);

        knoxPolicy.setAdminPackage("getRestrictionPolicy");
        return knoxPolicy.invokeBoolean("setUsbDebuggingEnabled", disable);
    }

    @Override
    public boolean setCopyPasteDisabled(boolean disable, Util.InstanceType instanceType) {
        LoginServiceBinder.bind(context);

        knoxPolicy.setAdminPackage("getRestrictionPolicy");
        return knoxPolicy.invokeBoolean("setUsbMediaPlayerAvailability", disable);
    }

    @Override
    public void powerOff() {
        LoginServiceBinder.bind(context);

        knoxPolicy.setAdminPackage("getSecurityPolicy");
        // A failure is logged; on success nothing else runs.
        if (!knoxPolicy.invokeSucceeded("powerOffDevice")) {
            AppLogger.error("SamDeviceManagerAddon", "Power off device failed");
        }
    }

    @Override
    public void reboot() {
        LoginServiceBinder.bind(context);

        knoxPolicy.setAdminPackage("getPasswordPolicy");
        // The result of invokeSucceeded is discarded, so a failed reboot passes silently.
        knoxPolicy.invokeSucceeded("reboot", "admin");
    }

    @Override
    public boolean setPrintingDisabled(boolean disable, Util.InstanceType instanceType) {
        LoginServiceBinder.bind(context);

        knoxPolicy.setAdminPackage("");
        try {
            // Unboxing throws NullPointerException when invokeEdm returns null, and the catch
            // turns that into false.
            return (Boolean) knoxPolicy.invokeEdm("setAdminRemovable", disable);
        } catch (NullPointerException e) {
            AppLogger.warning("SamDeviceManagerAddon", "NullPointerException: " + e.getMessage());
            return false;
        }
    }

    @Override
    protected boolean isVpnSupported() {
        LoginServiceBinder.bind(context);

        knoxPolicy.setAdminPackage("getSecurityPolicy");
        // The boolean from unlockCredentialStorage becomes the support answer, and the call leaves
        // getSecurityPolicy selected for the caller.
        return knoxPolicy.invokeBoolean("unlockCredentialStorage", "");
    }

    @Override
    public void allowCamera(boolean allow, Util.InstanceType instanceType) {
        LoginServiceBinder.bind(context);

        knoxPolicy.setAdminPackage("getRestrictionPolicy");
        if (!knoxPolicy.invokeBoolean("setCameraState", allow)) {
            AppLogger.error("SamDeviceManagerAddon", "allowCamera failed");
        }
    }

    @Override
    public boolean isUsbDebuggingEnabled() throws NotSupportedException {
        LoginServiceBinder.bind(context);

        // Delete the stored VPN profile and forget its settings
        knoxPolicy.setAdminPackage("getVpnPolicy");
        String vpnProfileName = policyStore.getVpnProfileName();

        // When VPN is unsupported, the method returns false early and keeps the stored name and
        // address.
        if (!isVpnSupported()) return false;

        knoxPolicy.setAdminPackage("getVpnPolicy");
        AppLogger.debug("SamDeviceManagerAddon", "Deleting VPN " + vpnProfileName);
        // The stored name can be null after an earlier deletion cleared it; it is passed to
        // deleteProfile as is.
        boolean vpnResult = knoxPolicy.invokeSucceeded("deleteProfile", vpnProfileName);

        // Cleared whatever deleteProfile returned, so a failed delete still forgets the stored
        // profile settings.
        policyStore.setVpnProfileName(null);
        policyStore.setVpnServerAddress(null);

        return vpnResult;
    }

    @Override
    public void setCameraLocked(boolean lock, Util.InstanceType instanceType) {
        LoginServiceBinder.bind(context);

        knoxPolicy.setAdminPackage("getRoamingPolicy");
        // The method returns void, so a failed call is only logged.
        if (!knoxPolicy.invokeSucceeded("setRoamingData", lock)) {
            AppLogger.error("SamDeviceManagerAddon", "allowDataRoaming failed");
        }
    }

    @Override
    public boolean setNetworkResetDisabled(boolean factoryReset, Util.InstanceType instanceType) {
        LoginServiceBinder.bind(context);

        knoxPolicy.setAdminPackage("getRestrictionPolicy");
        return knoxPolicy.invokeBoolean("setSdCardState", factoryReset);
    }

    @Override
    public boolean setSmsBlocked(String value, Util.InstanceType instanceType) {
        LoginServiceBinder.bind(context);

        knoxPolicy.setAdminPackage("getWifiPolicy");
        try {
            Integer wifiSecurityCode = toWifiSecurityCode(value);

            // check if value is already set
            if (knoxPolicy.invokeObject("getMinimumRequiredSecurity") == wifiSecurityCode) {
                return true;
            }
            return knoxPolicy.invokeBoolean("setMinimumRequiredSecurity", wifiSecurityCode);
        } catch (SecurityException e) {
            AppLogger.error("SamDeviceManagerAddon", "SecurityException: " + e.getMessage());
            return false;
        }
    }

    @Override
    public boolean setLauncherLocked(boolean lock, Util.InstanceType instanceType) {
        LoginServiceBinder.bind(context);

        knoxPolicy.setAdminPackage("getRestrictionPolicy");
        return knoxPolicy.invokeBoolean("allowFactoryReset", lock);
    }

    @Override
    public long getBytesReceivedNetwork() {
        LoginServiceBinder.bind(context);

        knoxPolicy.setAdminPackage("getDeviceInventory");
        // Unlike the Wi-Fi counters, this one is read without checking getWifiStatisticEnabled; a
        // null result still maps to 0.
        Long deviceStats = (Long) knoxPolicy.invokeObject("getBytesReceivedNetwork");
        if (deviceStats == null) deviceStats = 0L;

        return deviceStats;
    }

    @Override
    public long getBytesReceivedWiFi() {
        LoginServiceBinder.bind(context);

        knoxPolicy.setAdminPackage("getDeviceInventory");
        Long deviceStats = 0L;
        // Same gate as getWifiBytesSent: disabled statistics give 0.
        if (knoxPolicy.invokeBoolean("getWifiStatisticEnabled")) {
            deviceStats = (Long) knoxPolicy.invokeObject("getBytesReceivedWiFi");
        }
        if (deviceStats == null) deviceStats = 0L;
        return deviceStats;
    }

    @Override
    public boolean setSilentMode(boolean mute, Util.InstanceType instanceType) {
        LoginServiceBinder.bind(context);

        knoxPolicy.setAdminPackage("getRestrictionPolicy");
        return knoxPolicy.invokeBoolean("setMicrophoneState", mute);
    }

    /**
     * Gets the total bytes sent over the network.
     */
    @Override
    public long getBytesSentNetwork() {
        LoginServiceBinder.bind(context);

        knoxPolicy.setAdminPackage("getDeviceInventory");
        Long deviceStats = (Long) knoxPolicy.invokeObject("getBytesSentNetwork");
        // A null counter maps to 0 so that unboxing on return cannot throw.
        if (deviceStats == null) deviceStats = 0L;
        return deviceStats;
    }
}
