/*
 * Applies device restrictions and power actions through the platform device policy manager under
 * the MdmDeviceAdmin component. Several calls go to a managed-config manager when one exists. The
 * constructor gets the policy manager through Util for the CHILD instance and stores one
 * managed-config object, which may be null, in both profileManager and systemManager. The methods
 * that delegate check it for null first and otherwise fall back to the superclass or to their own
 * logic. setExtraState reads and writes the static extraState on DeviceManager, which every
 * instance shares.
 */
package app.devicepolicy;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.os.Build;
import android.os.PowerManager;
import android.os.UserManager;

import com.lannomex.android.bormdm.app.AppLogger;
import com.lannomex.android.bormdm.app.DeviceManagerFactory;
import com.lannomex.android.bormdm.app.MdmDeviceAdmin;
import com.lannomex.android.bormdm.app.Util;
import com.lannomex.android.bormdm.app.management.NotSupportedException;

public class OwnerDeviceManager extends DeviceManager {
    private String logTag = OwnerDeviceManager.class.getSimpleName();

    protected DevicePolicyManager devicePolicyManager;
    protected ComponentName adminComponent;
    protected SystemDeviceManager profileManager;
    // The system-app manager under the name the subclasses use; null without the system rights.
    protected SystemDeviceManager systemManager;

    protected DeviceChecker childManager;

    protected LockTypeProvider systemHelper;

    public OwnerDeviceManager(Context context) {
        super(context);
        this.devicePolicyManager = Util.getDevicePolicyManagerInstance(context, Util.InstanceType.CHILD);
        this.adminComponent = new ComponentName(context, MdmDeviceAdmin.class);
        this.profileManager = Util.createManagedConfig(context);
        this.systemManager = profileManager;
        this.childManager = createDeviceChecker();
        this.systemHelper = new LockTypeProvider(context);
    }

    @Override
    public boolean setLocationDisabled(boolean isEnable, Util.InstanceType instanceType) throws NotSupportedException {
        // DISALLOW_OUTGOING_BEAM needs API 22. Here false adds the restriction and true clears it;
        // security and other failures are logged and return false.
        if (Build.VERSION.SDK_INT < 22)
            throw new NotSupportedException();
        try {
            if(!isEnable){
                devicePolicyManager.addUserRestriction(adminComponent, UserManager.DISALLOW_OUTGOING_BEAM);
            }else {
                devicePolicyManager.clearUserRestriction(adminComponent, UserManager.DISALLOW_OUTGOING_BEAM);
            }
            return true;
        } catch (SecurityException ex) {
            AppLogger.logMessage(logTag, "SecurityException at allowOutgoingBeam: " + ex.getMessage());
            return false;
        } catch (Exception ex) {
            AppLogger.logMessage(logTag, "Exception at allowOutgoingBeam: " + ex.getMessage());
            return false;
        }
    }

    @Override
    public void powerOff() throws NotSupportedException {
        try {
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            // Calls PowerManager.reboot with the reason "shutdown", which needs the reboot
            // permission. Any failure is logged and swallowed, so callers never see an error or a
            // NotSupportedException.
            pm.reboot("shutdown");
        }catch (Exception ex){
            AppLogger.logMessage(logTag, "Exception at powerOff: " + ex.getMessage());
        }
    }


    @Override
    public void reboot() throws NotSupportedException {
        try {
            // DevicePolicyManager.reboot exists from Android N; on older releases this method does
            // nothing and reports nothing.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                devicePolicyManager.reboot(adminComponent);
            }
        }catch (Exception ex){
            AppLogger.logMessage(logTag, "Exception at reboot: " + ex.getMessage());
        }
    }

    @Override
    public boolean setDataRoamingDisabled(boolean isEnable, Util.InstanceType instanceType) throws NotSupportedException {
        // The Bluetooth-sharing restriction needs API 26. Here false adds
        // DISALLOW_BLUETOOTH_SHARING and true clears it. No try block surrounds these calls, so a
        // SecurityException reaches the caller.
        if (Build.VERSION.SDK_INT < 26)
            throw new NotSupportedException();
        if (devicePolicyManager == null) {
            AppLogger.log(logTag, "setAllowBluetoothDataSharing: devicePolicyManager is null");
            return false;
        }
        if (!isEnable) {
            devicePolicyManager.addUserRestriction(adminComponent, UserManager.DISALLOW_BLUETOOTH_SHARING);
        } else {
            devicePolicyManager.clearUserRestriction(adminComponent, UserManager.DISALLOW_BLUETOOTH_SHARING);
        }
        return true;
    }

    @Override
    public void setKeyguardDisabled(boolean isAllow, Util.InstanceType instanceType) {
        try {
            if (profileManager != null)
                profileManager.setKeyguardDisabled(isAllow, instanceType);
            else
                super.setKeyguardDisabled(isAllow, instanceType);
        } catch (Exception e) {
            AppLogger.logMessage(logTag, "Exception at allowAirplaneMode: " + e.getMessage());
        }
    }

    @Override
    public boolean setNetworkResetDisabled(boolean isEnable, Util.InstanceType instanceType) throws NotSupportedException {
        // Without the managed-config manager this policy has no fallback, so it is reported as
        // unsupported.
        if (profileManager == null)
            throw new NotSupportedException();
        return profileManager.setNetworkResetDisabled(isEnable, instanceType);
    }

    @Override
    public boolean setExtraState(Integer extraState) throws NotSupportedException {
        try {
            if (profileManager != null) {
                return profileManager.setExtraState(extraState);
            } else {
                // A null request sets the shared state to 1. It first switches GPS on only when
                // the previous state was 0, and it always returns false.
                if (extraState == null) {
                    if (DeviceManager.extraState == 0)
                        applyGpsPolicy(true);

                    DeviceManager.extraState = 1;
                    return false;
                } else {
                    DeviceManager.extraState = extraState;
                    // Example: a value of 0 turns GPS off and returns false. A value of 2 turns
                    // GPS on and, only if that worked, returns the encryption policy's result. Any
                    // other value is just stored and returns false. The value is stored before
                    // either policy runs, so it stays even if they fail.
                    if (extraState == 0) {
                        applyGpsPolicy(false);
                    } else if (extraState == 2) {
                        if (applyGpsPolicy(true))
                            return applyEncryptionPolicy(true);
                    }
                    return false;
                }
            }
        } catch (Exception ex) {
            AppLogger.logMessage(logTag, "Exception at allowGps: " + ex.getMessage());
            return false;
        }
    }

    @Override
    public boolean setSilentMode(boolean isEnable, Util.InstanceType instanceType) throws NotSupportedException {
        try {
            if (profileManager != null) {
                // The delegate's outcome is not checked; true is reported whenever the call
                // completes without throwing.
                profileManager.setSilentMode(isEnable, instanceType);
                return true;
            }
            return super.setSilentMode(isEnable, instanceType);
        } catch (Exception e) {
            AppLogger.logMessage(logTag, "Exception at allowMicrophone: " + e.getMessage());
            return false;
        }
    }

    private boolean applyGpsPolicy(boolean isEnable){
        // Each call gets a fresh network manager from the factory singleton and always targets the
        // CHILD instance.
        DeviceManagerHelper wifiDeviceManager = DeviceManagerFactory.getInstance().createNetworkManager(context);
        return wifiDeviceManager.setGpsEnabled(isEnable, Util.InstanceType.CHILD);
    }

    @Override
    public boolean setPrintingDisabled(boolean isEnable, Util.InstanceType instanceType) {
        return !isEnable;
    }
}
