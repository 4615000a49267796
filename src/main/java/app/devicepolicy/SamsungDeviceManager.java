/*
 * Implements the device-management operations on top of the Knox SDK policy objects, with some
 * operations handed to a second manager. The constructor fetches the restriction, VPN, roaming,
 * security, inventory and date-time policies once and keeps them in final fields for the other
 * methods. Most overrides follow one of two shapes. Either they call one Knox policy setter, log
 * any SecurityException and return false, or they check whether the app is device owner (some also
 * accept a work profile) and send the call to another manager or to the base class. Stored VPN
 * names, reserved settings and the wifi, bluetooth and extra state values are shared between calls
 * through PrefManager and inherited fields.
 */
package app.devicepolicy;

import android.app.admin.DevicePolicyManager;
import android.content.Context;

import com.lannomex.android.bormdm.app.AppLogger;
import com.lannomex.android.bormdm.app.DeviceManagerFactory;
import com.lannomex.android.bormdm.app.KnoxManager;
import com.lannomex.android.bormdm.app.PrefManager;
import com.lannomex.android.bormdm.app.Util;
import com.lannomex.android.bormdm.app.management.NotSupportedException;
import com.lannomex.android.bormdm.app.pushmessage.handlers.EmailHandler;
import com.lannomex.android.bormdm.app.pushmessage.handlers.VpnConfigHandler;
import com.samsung.android.knox.EnterpriseDeviceManager;
import com.samsung.android.knox.bluetooth.BluetoothPolicy;
import com.samsung.android.knox.datetime.DateTimePolicy;
import com.samsung.android.knox.deviceinfo.DeviceInventory;
import com.samsung.android.knox.devicesecurity.DeviceSecurityPolicy;
import com.samsung.android.knox.location.LocationPolicy;
import com.samsung.android.knox.net.vpn.VpnAdminProfile;
import com.samsung.android.knox.net.vpn.VpnPolicy;
import com.samsung.android.knox.net.wifi.WifiPolicy;
import com.samsung.android.knox.restriction.RestrictionPolicy;
import com.samsung.android.knox.restriction.RoamingPolicy;

import app.push.ResultJsonHelper;

import java.util.Calendar;
import java.util.List;

import javax.annotation.Nullable;

import org.json.JSONArray;
import org.json.JSONObject;

public class SamsungDeviceManager extends BaseDeviceManager {
    /**
     * Created on the first call to applyNetworkPolicy and reused by later calls; it stays null
     * until then.
     */
    protected VpnConfigHandler vpnConfigHandler;
    protected final KnoxManager knoxManager;
    protected final EnterpriseDeviceManager enterpriseManager;
    protected final RestrictionPolicy restrictionPolicy;
    protected final VpnPolicy vpnPolicy;
    protected final RoamingPolicy roamingPolicy;
    protected final DeviceSecurityPolicy securityPolicy;
    /**
     * Read only by getSerialNumber.
     */
    protected DeviceInventory deviceInventory;
    /**
     * Null when the app lacked admin permissions at construction time; setKeyguardDisabled checks
     * for that before use.
     */
    protected final SystemDeviceManager samsungFallback;
    protected final DateTimePolicy dateTimePolicy;
    /**
     * Manager from the factory, fixed at construction, that receives the device-owner branch of
     * most delegating overrides. Some overrides instead ask the factory for a new manager on each
     * call.
     */
    protected DeviceManager delegate;
    // Knox access and permission checks under the names the subclasses use.
    protected final EnterpriseDeviceManager deviceAccess = EnterpriseDeviceManager.getInstance(context);
    protected final EnterpriseDeviceManager enterpriseDeviceManager = deviceAccess;
    protected app.permission.PermissionHelper permissionHelper = new app.permission.PermissionHelper(context);

    public SamsungDeviceManager(Context context) {
        super(context);
        // The enterprise manager comes from one KnoxManager, and knoxManager below is a second
        // instance. The VPN policy is taken from the static EnterpriseDeviceManager instance
        // rather than from this enterprise manager.
        enterpriseManager = new KnoxManager(context).getEnterpriseManager();
        restrictionPolicy = enterpriseManager.getRestrictionPolicy();
        vpnPolicy = EnterpriseDeviceManager.getInstance(context).getVpnPolicy();
        securityPolicy = enterpriseManager.getDeviceSecurityPolicy();
        deviceInventory = enterpriseManager.getDeviceInventory();
        // Replaces the inherited preference store with a new PrefManager. All VPN-name and
        // reserved-settings reads and writes in this class go through it.
        devicePolicy = new PrefManager(context);
        knoxManager = new KnoxManager(context);
        roamingPolicy = enterpriseManager.getRoamingPolicy();
        samsungFallback = createKnoxManager(context); //zaten if ile kontrol ediyor metot içerisinde
        dateTimePolicy = enterpriseManager.getDateTimePolicy();
        delegate = DeviceManagerFactory.getInstance().createSensorManager(context);
    }

    /**
     * Device owners and work profiles get a newly created manager from the factory; any other mode
     * falls back to the base class.
     */
    @Override
    public void setScreenTimeout(int timeout, Util.InstanceType type) throws NotSupportedException {
        if (Util.isDeviceOwner(context) || Util.isWorkProfile(context)) {
            DeviceManagerFactory.getInstance().createSensorManager(context).setScreenTimeout(timeout, type);
        } else {
            super.setScreenTimeout(timeout, type);
        }
    }

    @Override
    public boolean setStatusBarDisabled(boolean disable, Util.InstanceType type) throws NotSupportedException {
        if (Util.isDeviceOwner(context)) {
            return delegate.setStatusBarDisabled(disable, type);
        } else {
            return super.setStatusBarDisabled(disable, type);
        }
    }

    /**
     * The base class applies the policy first, and its result is what this method returns. Handing
     * off the email settings does not change that result. A null policy stops after the base call.
     */
    @Override
    public boolean applyJsonPolicy(JSONObject policy) {
        boolean status = super.applyJsonPolicy(policy);

        if (policy == null) {
            return status;
        }

        // Without Knox, the whole policy JSON is only stored as reserved settings, the same
        // preference that getDeviceInfo reads and saveDeviceInfo writes.
        if (!knoxManager.isKnoxEnabled()) {
            devicePolicy.setReservedSamsungSettings(policy);
            return status;
        }
        // When the policy has no emailSettings object, the handler is still called, with null.
        JSONObject emailJson = policy.optJSONObject("emailSettings");
        EmailHandler emailHandler = new EmailHandler(context, null);
        if (emailJson != null) {
            emailHandler.parseAndAddEmail(emailJson);
        } else {
            emailHandler.parseAndAddEmail(null);
        }

        return status;
    }

    /**
     * Returns whatever JSON was last stored through saveDeviceInfo or through the non-Knox branch
     * of applyJsonPolicy.
     */
    public static JSONObject getDeviceInfo(Context context) {
        PrefManager prefs = new PrefManager(context);
        return prefs.getReservedSamsungSettings();
    }

    /**
     * Creates a SystemDeviceManager when the app has admin permissions.
     *
     * @param context
     * @return SystemDeviceManager if supported, null otherwise.
     */
    private SystemDeviceManager createKnoxManager(Context context) {
        if (Util.hasAdminPermissions(context)) {
            return new SystemDeviceManager(context);
        }
        return null;
    }


    public static void saveDeviceInfo(final Context context, JSONObject deviceInfo){
        PrefManager sharedPref = new PrefManager(context);
        sharedPref.setReservedSamsungSettings(deviceInfo);
    }

    /**
     * Returns whether Knox is enabled on the device.
     *
     * @return
     * @throws NotSupportedException
     */
    @Override
    public boolean isDeviceOwner() throws NotSupportedException {
        return knoxManager.isKnoxEnabled();
    }

    /**
     * Passes the flag straight to the enterprise manager's setAdminRemovable and returns its
     * result. A SecurityException is logged and gives false.
     */
    @Override
    public boolean setPrintingDisabled(boolean disable, Util.InstanceType type) {
        try {
            return enterpriseManager.setAdminRemovable(disable);
        }catch(SecurityException e){
            AppLogger.logError("SamsungDeviceManager", "SecurityException at setAdminRemovable");
        }
        return false;
    }

    /**
     * Calls allowOutgoingCalls only when the current outgoing-call state differs from the flag,
     * and then passes the flag itself. For example, disable=true with calls currently disallowed
     * (false) leads to allowOutgoingCalls(true). When the state already equals the flag, true is
     * returned without any write.
     */
    @Override
    public boolean setOtaUpdatesDisabled(boolean disable, Util.InstanceType type) {
        try {
            BluetoothPolicy bluetoothPolicy = enterpriseManager.getBluetoothPolicy();
            if (bluetoothPolicy.isOutgoingCallsAllowed() != disable) {
                if (disable) {
                    return bluetoothPolicy.allowOutgoingCalls(true);
                } else {
                    return bluetoothPolicy.allowOutgoingCalls(false);
                }
            }
            return true;
        }catch(SecurityException e){
            AppLogger.logError("SamsungDeviceManager", "SecurityException: " + e);
        }
        return false;
    }

    /**
     * Deletes the VPN profile whose name is stored in preferences. With no stored name it reports
     * true at once. After a successful delete it clears the stored profile and server names so the
     * next call takes the early-return path. A SecurityException leaves the stored names in place
     * and returns false.
     */
    @Override
    public boolean isUsbDebuggingEnabled() throws NotSupportedException {
        String profileName = devicePolicy.getVpnProfileName();
        if(profileName == null){
            return true;
        }
        else if (isVpnSupported()) {
            AppLogger.logDebug("SamsungDeviceManager", "Deleting VPN " + profileName);
            try {
                vpnPolicy.deleteProfile(profileName);
                devicePolicy.setVpnProfileName(null);
                devicePolicy.setVpnServerName(null);
                return true;
            }catch(SecurityException e){
                AppLogger.logError("SamsungDeviceManager", "SecurityException at deleteVpn: "+e.getMessage());
            }
        }
        return false;
    }


    /**
     * Forwards the flag to the roaming policy's setRoamingSync. The result is not reported and
     * failures are only logged.
     */
    @Override
    public void setNfcDisabled(boolean disable, Util.InstanceType type) {
        try {
            roamingPolicy.setRoamingSync(disable);
        }catch(SecurityException e){
            AppLogger.logError("SamsungDeviceManager", "SecurityException: "+ e.getMessage());
        }
    }

    /**
     * Forwards the flag to setSdCardState on the restriction policy.
     */
    @Override
    public boolean setShutdownDisabled(boolean disable, Util.InstanceType type) {
        try {
            return restrictionPolicy.setSdCardState(disable);
        }catch(SecurityException e){
            AppLogger.logError("SamsungDeviceManager", "SecurityException: "+e.getMessage());
        }
        return false;
    }

    /**
     * The flag is ignored; only a fixed notice is logged. Protected so subclasses can replace the
     * message or behaviour.
     */
    protected void logAirplaneModeUnsupported(boolean disable) {
        AppLogger.logNotice("SamsungDeviceManager", "allowAirplaneMode is not supported");
    }

    /**
     * Works only through samsungFallback. When that is null, two log lines are written and nothing
     * changes. Any exception from the fallback is caught and logged as a warning, not rethrown.
     */
    @Override
    public void setKeyguardDisabled(boolean disable, Util.InstanceType type) {
        try {
            if (samsungFallback != null) {
                samsungFallback.setKeyguardDisabled(disable, type);
            }else{
                AppLogger.logInfo("SamsungDeviceManager", "Not signed by Samsung");
                logAirplaneModeUnsupported(disable);
            }
        }catch(Exception e){
            AppLogger.logWarning("SamsungDeviceManager", "Exception at Samsung allowAirplaneMode: "+e.getMessage());
        }
    }

    /**
     * Forwards the flag to setMockLocation on the restriction policy.
     */
    @Override
    public boolean setUnknownSourcesDisabled(boolean disable, Util.InstanceType type) {
        try {
            return restrictionPolicy.setMockLocation(disable);
        }catch(SecurityException e){
            AppLogger.logError("SamsungDeviceManager", "SecurityException: "+e.getMessage());
        }
        return false;
    }

    /**
     * Forwards the allow flag unchanged to setAllowNonMarketApps.
     */
    @Override
    public boolean setNonMarketAppsAllowed(boolean allow, Util.InstanceType type) {
        try {
            return restrictionPolicy.setAllowNonMarketApps(allow);
        }catch(SecurityException e){
            AppLogger.logError("SamsungDeviceManager", "SecurityException: "+e.getMessage());
        }
        return false;
    }

    /**
     * Asks the Knox password policy for a reboot with a fixed reason string. A SecurityException
     * is logged and the call returns normally.
     */
    @Override
    public void reboot() {
        try {
            EnterpriseDeviceManager.getInstance(context).getPasswordPolicy().reboot("admin");
        }catch(SecurityException e){
            AppLogger.logError("SamsungDeviceManager", "SecurityException at reboot: "+e.getMessage());
        }
    }

    /**
     * Builds an L2TP/IPsec PSK profile. User name and password are assigned only when non-null, so
     * null arguments leave the profile's defaults in place. Any RuntimeException during
     * construction is logged and yields null.
     */
    protected VpnAdminProfile buildVpnAdminProfile(String profileName, String serverName,
                                                   String preSharedKey,
                                                   String userName, String userPassword) {
        VpnAdminProfile profile = null;
        try {
            profile = new VpnAdminProfile();

            profile.profileName = profileName;
            profile.serverName = serverName;
            profile.vpnType = "L2TP_IPSEC_PSK";
            profile.ipsecPreSharedKey = preSharedKey;
            if (userName != null) {
                profile.userName = userName;
            }
            if (userPassword != null) {
                profile.userPassword = userPassword;
            }
        } catch (RuntimeException ex) {
            AppLogger.logException("SamsungDeviceManager", "Runtime Exception!", ex);
            return null;
        }
        return profile;
    }

    /**
     * Always true here. Protected so subclasses can turn off the VPN branches of
     * isUsbDebuggingEnabled and addApnSetting.
     */
    protected boolean isVpnSupported() {
        return true;
    }

    /**
     * The arguments are mapped onto a VPN profile: name becomes the profile name, host the server,
     * componentName the pre-shared key, iccId the user name and mnc the password. Both the
     * previously stored profile and any profile already using the new name are deleted first, so
     * repeated calls replace rather than duplicate.
     */
    @Override
    public boolean addApnSetting(String name, String host, String componentName, String iccId, String mnc) {
        boolean isCreated = false;
        String profileName = devicePolicy.getVpnProfileName();
        if (isVpnSupported()) {
            try {
                vpnPolicy.deleteProfile(profileName);
                vpnPolicy.deleteProfile(name);

                VpnAdminProfile vpnAdminProf = buildVpnAdminProfile(name, host, componentName, iccId, mnc);
                vpnPolicy.createProfile(vpnAdminProf);

                // Success is judged by reading the server name back for the new profile. Only then
                // are the new name and host persisted; on failure the stored name from before the
                // call is kept.
                isCreated = (vpnPolicy.getServerName(name) != null);
                if (isCreated) {
                    AppLogger.logInfo("SamsungDeviceManager", "L2TP/IPsec PSK Profile created.");
                    devicePolicy.setVpnProfileName(name);
                    devicePolicy.setVpnServerName(host);
                } else {
                    AppLogger.logInfo("SamsungDeviceManager", "FAILED - L2TP/IPsec PSK Profile not created.");
                }
            }catch(SecurityException e){
                AppLogger.logError("SamsungDeviceManager", "SecurityException at setVpn: "+ e.getMessage());
                isCreated = false;
            }
        }
        return isCreated;
    }

    /**
     * The JSON is passed to the VPN config handler, and ResultJsonHelper turns its result into a
     * boolean.
     */
    @Override
    public boolean applyNetworkPolicy(JSONObject policy) {
        if (vpnConfigHandler == null) {
            vpnConfigHandler = new VpnConfigHandler(context, null);
        }
        return ResultJsonHelper.isSuccess(vpnConfigHandler.setVpn(policy));
    }

    /**
     * Always true in this class. setPasswordExpiration therefore skips its first
     * setWallpaperChangeDisabled call unless a subclass overrides this.
     */
    public boolean isDateChangeAllowed() throws SecurityException {
        return true;
    }

    /**
     * Queries the restriction policy with a false argument. setPasswordExpiration uses the answer
     * to decide whether to lift and later restore the settings restriction.
     */
    public boolean areSettingsChangesAllowed() throws SecurityException {
        return restrictionPolicy.isSettingsChangesAllowed(false);
    }

    /**
     * Device owners use delegate; every other mode uses the base class.
     */
    @Override
    public boolean setVpnDisabled(boolean disable, Util.InstanceType type) throws NotSupportedException {
        if (Util.isDeviceOwner(context)) {
            return delegate.setVpnDisabled(disable, type);
        } else {
            return super.setVpnDisabled(disable, type);
        }
    }

    /**
     * Device owners use delegate; every other mode uses the base class.
     */
    @Override
    public boolean setBluetoothDisabled(boolean disable, Util.InstanceType type) throws NotSupportedException {
        if (Util.isDeviceOwner(context)) {
            return delegate.setBluetoothDisabled(disable, type);
        } else {
            return super.setBluetoothDisabled(disable, type);
        }
    }

    /**
     * Device owners use delegate; every other mode uses the base class.
     */
    @Override
    public boolean setDelegatedRestriction(boolean disable, Util.InstanceType type) throws NotSupportedException {
        if (Util.isDeviceOwner(context)) {
            return delegate.setDelegatedRestriction(disable, type);
        } else {
            return super.setDelegatedRestriction(disable, type);
        }
    }

    /**
     * Device owners use delegate; every other mode uses the base class.
     */
    @Override
    public void setDelegatedPolicy(boolean disable, Util.InstanceType type) throws NotSupportedException {
        if (Util.isDeviceOwner(context)) {
            delegate.setDelegatedPolicy(disable, type);
        } else {
            super.setDelegatedPolicy(disable, type);
        }
    }

    /**
     * Forwards the flag to setUsbMediaPlayerAvailability on the restriction policy.
     */
    @Override
    public boolean setCopyPasteDisabled(boolean disable, Util.InstanceType type) {
        try {
            return restrictionPolicy.setUsbMediaPlayerAvailability(disable);
        }catch(SecurityException e){
            AppLogger.logError("SamsungDeviceManager", "SecurityException: "+e.getMessage());
        }
        return false;
    }

    /**
     * For non-owners this performs a wipe. apply=true adds WIPE_RESET_PROTECTION_DATA to
     * WIPE_EXTERNAL_STORAGE, and apply=false uses WIPE_EXTERNAL_STORAGE alone.
     */
    @Override
    public boolean setRestrictionApplied(boolean apply, Util.InstanceType type) {
        if (Util.isDeviceOwner(context)) {
            return DeviceManagerFactory.getInstance().createSensorManager(context).setRestrictionApplied(apply, type);
        }

        int mode = apply ? DevicePolicyManager.WIPE_RESET_PROTECTION_DATA | DevicePolicyManager.WIPE_EXTERNAL_STORAGE : DevicePolicyManager.WIPE_EXTERNAL_STORAGE;
        try {
            // setLauncherLocked(true) calls allowFactoryReset(true). Its result is ignored, and
            // the one-second pause follows before wipeDevice is requested.
            setLauncherLocked(true, type);
            Util.sleepSafely(1000L);
            return securityPolicy.wipeDevice(mode);
        }catch(SecurityException e){
            AppLogger.logException("SamsungDeviceManager", "wipeData: ",e);
        }
        return false;
    }

    /**
     * Always throws NotSupportedException, whatever the arguments.
     */
    @Override
    public boolean setRestrictionAppliedPlaceholder(boolean apply, Util.InstanceType type) throws NotSupportedException {
        throw new NotSupportedException();
    }

    /**
     * Forwards the flag to allowSettingsChanges. setPasswordExpiration calls this method to lift
     * the settings restriction temporarily and then put it back.
     */
    @Override
    public boolean setStatusBarExpandDisabled(boolean disable, Util.InstanceType type) {
        try {
            return restrictionPolicy.allowSettingsChanges(disable);
        }catch (SecurityException e){
            AppLogger.logError("SamsungDeviceManager", "SecurityException at allowSettingsChanges: "+e.getMessage());
        }
            return false;
        }

    /**
     * Forwards the flag to setCellularData. Unlike most setters here, it also catches any other
     * Exception and returns false for it.
     */
    @Override
    public boolean setSmsDisabled(boolean disable, Util.InstanceType type) {
        try {
            return restrictionPolicy.setCellularData(disable);
        }catch(SecurityException e){
            AppLogger.logError("SamsungDeviceManager", "SecurityException at allowMobileNetworkNew: "+e.getMessage());
        }catch(Exception e){
            AppLogger.logError("SamsungDeviceManager", "Exception at allowMobileNetworkNew: "+e.getMessage());
        }
        return false;
    }

    /**
     * Always throws NotSupportedException, whatever the arguments.
     */
    @Override
    public boolean setTetheringDisabledPlaceholder(boolean disable, Util.InstanceType type) throws NotSupportedException {
        throw new NotSupportedException();
    }

    /**
     * Forwards the flag to setScreenCapture on the restriction policy.
     */
    @Override
    public boolean setTetheringDisabled(boolean disable, Util.InstanceType type) {
        try {
            return restrictionPolicy.setScreenCapture(disable);
        }catch(SecurityException e){
            AppLogger.logError("SamsungDeviceManager", "SecurityException: "+e.getMessage());
        }
        return false;
    }

    /**
     * Forwards the flag to setUsbDebuggingEnabled on the restriction policy.
     */
    @Override
    public boolean setTimeChangeDisabled(boolean disable, Util.InstanceType type) {
        try {
            return restrictionPolicy.setUsbDebuggingEnabled(disable);
        }catch(SecurityException e){
            AppLogger.logError("SamsungDeviceManager", "SecurityException: "+e.getMessage());
        }
        return false;
    }

    /**
     * Forwards the flag to setAutomaticTime on the date-time policy held in the field.
     */
    @Override
    public boolean setCellularDataDisabled(boolean disable, Util.InstanceType type) throws NotSupportedException {
        try {
            return dateTimePolicy.setAutomaticTime(disable);
        }catch(SecurityException e){
            AppLogger.logError("SamsungDeviceManager", "SecurityException: "+e.getMessage());
        }
        return false;
    }

    @Override
    public boolean setVerifyAppsEnabled(boolean disable, Util.InstanceType type) throws NotSupportedException {
        try {
            return restrictionPolicy.allowOTAUpgrade(disable);
        }catch(SecurityException e){
            AppLogger.logError("SamsungDeviceManager", "SecurityException: "+e.getMessage());
        }
        return false;
    }

    /**
     * Converts the name to a code first. An unrecognized name throws IllegalArgumentException, and
     * a null name throws NullPointerException from the string switch; neither is caught here. When
     * the Wi-Fi policy already reports that code as its minimum, true is returned without writing.
     * For example, "wpa" maps to 2, so a device already at 2 gets no call.
     */
    @Override
    public boolean setNetworkResetDisabled(String secName, Util.InstanceType type) {
        try {
            int secCode = toWifiSecurityCode(secName);
            WifiPolicy wifiPolicy = enterpriseManager.getWifiPolicy();

            if (wifiPolicy.getMinimumRequiredSecurity() == secCode) {
                return true;
            }
            return wifiPolicy.setMinimumRequiredSecurity(secCode);
        }catch(SecurityException e){
            AppLogger.logError("SamsungDeviceManager", "SecurityException: "+e.getMessage());
        }
        return false;
    }

    // Maps a security name to the Knox Wi-Fi security level code
    protected int toWifiSecurityCode(String secName) {
        switch (secName) {
            case "eap_tls":  return 7;
            case "eap_fast": return 4;
            case "eap_leap": return 3;
            case "eap_peap": return 5;
            case "eap_ttls": return 6;
            case "wep":      return 1;
            case "wpa":      return 2;
            case "open":     return 0;
            default:    throw new IllegalArgumentException(secName + " is not recognized.");
        }
    }

    /**
     * Unlike the either-or delegating methods, the base class is always called here. Device owners
     * get the delegate call first as well.
     */
    @Override
    public void setSettingsLocked(boolean lock, Util.InstanceType type) throws NotSupportedException {
        if (Util.isDeviceOwner(context)) {
            delegate.setSettingsLocked(lock, type);
        }
        super.setSettingsLocked(lock, type);
    }

    /**
     * Forwards the flag to setBackup on the restriction policy.
     */
    @Override
    public boolean setRebootDisabled(boolean disable, Util.InstanceType type) {
        try {
            return restrictionPolicy.setBackup(disable);
        }catch(SecurityException e){
            AppLogger.logError("SamsungDeviceManager", "SecurityException at allowGoogleBackup");
        }
        return false;
    }

    /**
     * Device owners get a newly created manager from the factory; other modes use the base class.
     */
    @Override
    public void setWhitelistedApps(JSONArray pkgs) throws NotSupportedException {
        if (Util.isDeviceOwner(context)) {
            DeviceManagerFactory.getInstance()
                    .createSensorManager(context)
                    .setWhitelistedApps(pkgs);
        } else {
            super.setWhitelistedApps(pkgs);
        }
    }

    /**
     * Forwards the flag to allowFactoryReset. setRestrictionApplied calls this with true just
     * before wiping.
     */
    @Override
    public boolean setLauncherLocked(boolean lock, Util.InstanceType type) {
        try {
            return restrictionPolicy.allowFactoryReset(lock);
        }catch(SecurityException e){
            AppLogger.logError("SamsungDeviceManager", "SecurityException at allowFactoryReset");
        }
        return false;
    }

    /**
     * The base class is always called; device owners first get the delegate call too.
     */
    @Override
    public void setSafeBootDisabled(boolean disable, Util.InstanceType type) throws NotSupportedException {
        if (Util.isDeviceOwner(context)) {
            delegate.setSafeBootDisabled(disable, type);
        }
        super.setSafeBootDisabled(disable, type);
    }

    /**
     * Same compare-then-write pattern as setOtaUpdatesDisabled, here on Bluetooth data transfer. A
     * write happens only when the current value differs from the flag, and equality returns true.
     */
    @Override
    public boolean setDataRoamingDisabled(boolean disable, Util.InstanceType type) {
        try {
            BluetoothPolicy bluetoothPolicy = enterpriseManager.getBluetoothPolicy();
            if (bluetoothPolicy.getAllowBluetoothDataTransfer() != disable) {
                if (disable) {
                    return bluetoothPolicy.setAllowBluetoothDataTransfer(true);
                } else {
                    return bluetoothPolicy.setAllowBluetoothDataTransfer(false);
                }
            }
            return true;
        }catch(SecurityException e){
            AppLogger.logError("SamsungDeviceManager", "SecurityException: "+e);
        }
        return false;
    }

    /**
     * Forwards the flag to setTethering on the restriction policy.
     */
    @Override
    public boolean setTetheringDisabledNew(boolean disable, Util.InstanceType type) {
        try {
            return restrictionPolicy.setTethering(disable);
        }catch(SecurityException e){
            AppLogger.logError("SamsungDeviceManager", "SecurityException: "+e.getMessage());
        }
        return false;
    }

    /**
     * Stores the state in the inherited extraState field and drives the GPS change restriction
     * from it. Null resets the stored value to 1 and allows changes, but returns false. State 1
     * only allows changes. States 0 and 2 first allow changes, then apply the encryption policy
     * with false or true. Only if that succeeds do they disallow GPS changes and return that
     * call's result. Any other number is stored and returns false without touching GPS.
     */
    @Override
    public boolean setExtraState(Integer defaultState) {
        if (defaultState == null) {
            allowGpsState(true);
            extraState = 1;
            return false;
        } else {
            extraState = defaultState;
            if (defaultState == 0) {
                allowGpsState(true);

                if (applyEncryptionPolicy(false)) {
                    return allowGpsState(false);
                }

            } else if (defaultState == 1) {
                return allowGpsState(true);
            } else if (defaultState == 2) {
                allowGpsState(true);

                if (applyEncryptionPolicy(true)) {
                    return allowGpsState(false);
                }
            }
        }
        return false;
    }

    /**
     * Fetches the location policy on each call rather than caching it.
     */
    protected boolean allowGpsState(boolean allow) {
        LocationPolicy locationPolicy = enterpriseManager.getLocationPolicy();
        try {
            return locationPolicy.setGPSStateChangeAllowed(allow);
        }catch(SecurityException e){
            AppLogger.logError("SamsungDeviceManager", "SecurityException at allowGps: "+e.getMessage());
        }
        return false;
    }

    /**
     * Shared by setBluetoothState for every case that writes the Bluetooth restriction.
     */
    protected boolean allowBluetoothUse(boolean allow) {
        try {
            return restrictionPolicy.allowBluetooth(allow);
        }catch(SecurityException e){
            AppLogger.logError("SamsungDeviceManager", "SecurityException at allowBluetooth: "+e.getMessage());
        }
        return false;
    }

    /**
     * Null undoes a stored 0 by allowing Bluetooth again, then resets the stored state to 1 and
     * returns false. State 0 disallows Bluetooth and state 1 allows it. State 2 allows it and,
     * only if that succeeds, returns the result of turning Bluetooth on. Other numbers are stored
     * and return false.
     */
    @Override
    public boolean setBluetoothState(Integer state) {

        if (state == null) {
            if (bluetoothState == 0) {
                allowBluetoothUse(true);
            }
            bluetoothState = 1;
            return false;
        } else {
            bluetoothState = state;
            if (state == 0) {
                return allowBluetoothUse(false);
            } else if (state == 1) {
                return allowBluetoothUse(true);
            } else if (state == 2) {
                if (allowBluetoothUse(true)) {
                    return setBluetooth(true);
                }
            }
        }
        return false;

    }

    /**
     * Shared by setWifiState for every case that writes the Wi-Fi restriction.
     */
    protected boolean allowWifiUse(boolean allow) {
        try {
            return restrictionPolicy.allowWiFi(allow);
        }catch(SecurityException e){
            AppLogger.logError("SamsungDeviceManager", "SecurityException at allowWifi: "+e.getMessage());
        }
        return false;
    }

    /**
     * Mirrors setBluetoothState for Wi-Fi. Null lifts a stored 0 and resets to 1 with a false
     * result. State 0 disallows and state 1 allows. State 2 allows and then turns Wi-Fi on only if
     * allowing succeeded. Unknown numbers are stored and give false.
     */
    @Override
    public boolean setWifiState(Integer state) {

        if (state == null) {
            if (wifiState == 0) {
                allowWifiUse(true);
            }
            wifiState = 1;
            return false;
        } else {
            wifiState = state;
            if (state == 0) {
                return allowWifiUse(false);
            } else if (state == 1) {
                return allowWifiUse(true);
            } else if (state == 2) {
                if (allowWifiUse(true)) {
                    return setWifiEnabled(true);
                }
            }
        }
        return false;
    }

    /**
     * Splits the epoch milliseconds into fields in the default time zone. Calendar.MONTH is
     * zero-based and is passed on as is, and HOUR_OF_DAY gives the 0–23 hour.
     */
    protected boolean setSystemTime(long valueMillis) {

        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(valueMillis);
		try {
            return dateTimePolicy.setDateTime(
                    calendar.get(Calendar.DAY_OF_MONTH), calendar.get(Calendar.MONTH),
					calendar.get(Calendar.YEAR), calendar.get(Calendar.HOUR_OF_DAY),
					calendar.get(Calendar.MINUTE), calendar.get(Calendar.SECOND));
		} catch (SecurityException e) {
            AppLogger.logError("SamsungDeviceManager", "SecurityException at setDate: " + e.getMessage());
        }
        return false;
    }

    /**
     * Treats timeout as the epoch time to set. When settings or date changes are currently
     * disallowed, it first lifts those restrictions. It then sets the clock and finally passes the
     * flags read at the start back to the same setters. The result of setting the time is not
     * checked, so the restore step runs even if it failed.
     */
    @Override
    public void setPasswordExpiration(long timeout, Util.InstanceType type) {
        try {
            boolean isSettingsChangingAllowed = areSettingsChangesAllowed();
            boolean isDateChangingAllowed = isDateChangeAllowed();

            if (!isSettingsChangingAllowed) {
                setStatusBarExpandDisabled(true, type);
            }
            if (!isDateChangingAllowed) {
                try {
                    setWallpaperChangeDisabled(true, type);
                }catch(NotSupportedException e){
                    AppLogger.logWarning("SamsungDeviceManager", "NotSupportedException in changeDate: "+e.getMessage());
                }
            }
            setSystemTime(timeout);
            setStatusBarExpandDisabled(isSettingsChangingAllowed, type);
            try {
                setWallpaperChangeDisabled(isDateChangingAllowed, type);
            }catch(NotSupportedException e){
                AppLogger.logNotice("SamsungDeviceManager", "NotSupportedException in changeDate: "+e.getMessage());
            }
        }catch (SecurityException e){
            AppLogger.logWarning("SamsungDeviceManager", "SecurityException in changeDate: " + e.getMessage());
        }
    }

    /**
     * The string is passed to setTimeZone on a newly fetched date-time policy, not the field. A
     * SecurityException is logged and swallowed.
     */
    @Override
    public void setDefaultLauncher(String launcherPackageName, Util.InstanceType type) throws NotSupportedException {
        DateTimePolicy dateTimePolicy = enterpriseManager.getDateTimePolicy();
        try {
            dateTimePolicy.setTimeZone(launcherPackageName);
        } catch (SecurityException e) {
            AppLogger.logError("SamsungDeviceManager", "SecurityException: " + e);
        }
    }

    /**
     * Work profiles and device owners go through the inherited settingsHelper; other modes use the
     * base class.
     */
    @Override
    public void setBlockedUrls(List<String> urls, Util.InstanceType type) throws NotSupportedException {
        if (Util.isWorkProfile(context) || Util.isDeviceOwner(context)) {
            settingsHelper.setBlockedUrls(urls);
        } else {
            super.setBlockedUrls(urls, type);
        }
    }

    /**
     * Work profiles and device owners go through settingsHelper; other modes use the base class.
     */
    @Override
    public void setStringRestriction(String value, Util.InstanceType type) throws NotSupportedException {
        if (Util.isWorkProfile(context) || Util.isDeviceOwner(context)) {
            settingsHelper.applyStringRestriction(value);
        } else {
            super.setStringRestriction(value, type);
        }
    }

    /**
     * Forwards the flag to setMicrophoneState on the restriction policy.
     */
    @Override
    public boolean setSilentMode(boolean disable, Util.InstanceType type) {
        try {
            return restrictionPolicy.setMicrophoneState(disable);
        }catch(SecurityException e){
            AppLogger.logError("SamsungDeviceManager", "allowMicrophone, SecurityException: " +e.getMessage());
        }
        return false;
    }

    /**
     * For device owners the query always uses InstanceType.CHILD, whatever type was passed. Other
     * modes pass the given type to the base class.
     */
    @Override
    public boolean isSecurityLoggingEnabled(Util.InstanceType type) throws NotSupportedException {
        if (Util.isDeviceOwner(context)) {
            return DeviceManagerFactory.getInstance()
                    .createSensorManager(context)
                    .isSecurityLoggingEnabled(Util.InstanceType.CHILD);
        }
        return super.isSecurityLoggingEnabled(type);
    }

    /**
     * Work profiles and device owners use a newly created factory manager; other modes use the
     * base class.
     */
    @Override
    public void setAppsSuspended(List<String> packages, Util.InstanceType type) throws NotSupportedException {
    	if (Util.isWorkProfile(context) || Util.isDeviceOwner(context)) {
            DeviceManagerFactory.getInstance()
                    .createSensorManager(context)
                    .setAppsSuspended(packages, type);
        } else {
            super.setAppsSuspended(packages, type);
        }
    }

    /**
     * Outside device-owner and work-profile modes this returns false without consulting the base
     * class.
     */
    @Override
    public boolean setAppInstallBlocked(String packageName, Util.InstanceType type) throws NotSupportedException {
        if (Util.isDeviceOwner(context) || Util.isWorkProfile(context)) {
            return DeviceManagerFactory.getInstance()
                    .createSensorManager(context)
                    .setAppInstallBlocked(packageName, type);
        }
        return false;
    }

    /**
     * Work profiles and device owners use a newly created factory manager; other modes use the
     * base class.
     */
    @Override
    public void setAppsHidden(List<String> packages, Util.InstanceType type) throws NotSupportedException {
    	if (Util.isWorkProfile(context) || Util.isDeviceOwner(context)) {
            DeviceManagerFactory.getInstance()
                    .createSensorManager(context)
                    .setAppsHidden(packages, type);
        } else {
            super.setAppsHidden(packages, type);
        }
    }

    /**
     * Failure is only logged: a false result from setCameraState and a SecurityException are both
     * recorded, and the caller gets no signal.
     */
    @Override
    public void allowCamera(boolean allow, Util.InstanceType type){
        try {
            if(!restrictionPolicy.setCameraState(allow)){
                AppLogger.logError("SamsungDeviceManager","allowCamera failed");
            }
        }catch(SecurityException e){
            AppLogger.logError("SamsungDeviceManager", "SecurityException: "+e.getMessage());
        }
    }

    /**
     * Device owners use delegate; every other mode uses the base class.
     */
    @Override
    public boolean setDeviceEncryptionRequired(boolean encrypt, Util.InstanceType type) throws NotSupportedException {
        if (Util.isDeviceOwner(context)) {
            return delegate.setDeviceEncryptionRequired(encrypt, type);
        } else {
            return super.setDeviceEncryptionRequired(encrypt, type);
        }
    }

    /**
     * Device owners use delegate; every other mode uses the base class.
     */
    @Override
    public boolean setMockLocationDisabled(boolean disabled, Util.InstanceType type) throws NotSupportedException {
        if (Util.isDeviceOwner(context)){
            return delegate.setMockLocationDisabled(disabled, type);
        } else {
            return super.setMockLocationDisabled(disabled, type);
        }
    }

    /**
     * Forwards the flag to setRoamingData on the roaming policy. Failures are only logged.
     */
    @Override
    public void setCameraLocked(boolean lock, Util.InstanceType type){
        try {
            roamingPolicy.setRoamingData(lock);
        }catch(SecurityException e){
            AppLogger.logError("SamsungDeviceManager", "SecurityException: "+e.getMessage());
        }
    }

    /**
     * Device owners use a newly created factory manager; other modes use the base class.
     */
    @Override
    public void setPasswordQuality(int quality) throws NotSupportedException {
        if (Util.isDeviceOwner(context)) {
            DeviceManagerFactory.getInstance()
                    .createSensorManager(context)
                    .setPasswordQuality(quality);
        } else {
            super.setPasswordQuality(quality);
        }
    }

    /**
     * Device owners use a newly created factory manager; other modes use the base class.
     */
    @Override
    public void setOverrideApnsDisabled(boolean disable, Util.InstanceType type) throws NotSupportedException {
        if (Util.isDeviceOwner(context)) {
            DeviceManagerFactory.getInstance()
                    .createSensorManager(context)
                    .setOverrideApnsDisabled(disable, type);
        } else {
            super.setOverrideApnsDisabled(disable, type);
        }
    }

    /**
     * Device owners use delegate; every other mode uses the base class.
     */
    @Override
    public boolean setAdminWifiSharingDisallowed(boolean disallow, Util.InstanceType type) throws NotSupportedException{
        if (Util.isDeviceOwner(context)) {
            return delegate.setAdminWifiSharingDisallowed(disallow, type);
        } else {
            return super.setAdminWifiSharingDisallowed(disallow, type);
        }
    }

    /**
     * Returns null when the inventory query throws a SecurityException, so callers must handle
     * null.
     */
    @Nullable
    public String getSerialNumber() {
        String serialNumber = null;
        try {
            serialNumber = deviceInventory.getSerialNumber();
        }catch(SecurityException e) {
            AppLogger.logError("SamsungDeviceManager", "SecurityException at getSerialNumber");
        }
        return serialNumber;
    }

    /**
     * Device owners use delegate; every other mode uses the base class.
     */
    @Override
    public boolean setHomeButtonDisabled(boolean disabled, Util.InstanceType type) throws NotSupportedException {
        if (Util.isDeviceOwner(context)) {
            return delegate.setHomeButtonDisabled(disabled, type);
        } else {
            return super.setHomeButtonDisabled(disabled, type);
        }
    }

    /**
     * The base class is always called; device owners also get the delegate call first.
     */
    @Override
    public void setVolumeButtonsDisabled(boolean disabled, Util.InstanceType type) throws NotSupportedException {
        if (Util.isDeviceOwner(context)) {
            delegate.setVolumeButtonsDisabled(disabled, type);
        }
        super.setVolumeButtonsDisabled(disabled, type);
    }

    /**
     * Device owners query delegate; every other mode queries the base class.
     */
    @Override
    public boolean isPackageBlocked(String packageName, Util.InstanceType type) throws NotSupportedException {
        if (Util.isDeviceOwner(context)) {
            return delegate.isPackageBlocked(packageName, type);
        } else {
            return super.isPackageBlocked(packageName, type);
        }
    }
}
