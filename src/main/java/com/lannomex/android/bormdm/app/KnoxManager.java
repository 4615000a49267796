package com.lannomex.android.bormdm.app;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.os.Build;

import com.samsung.android.knox.EnterpriseDeviceManager;
import com.samsung.android.knox.license.EnterpriseLicenseManager;
import com.samsung.android.knox.license.KnoxEnterpriseLicenseManager;

import app.devicepolicy.DeviceManager;
import app.devicepolicy.KioskModePolicy;
import app.devicepolicy.PowerSavingPolicy;
import app.devicepolicy.SamsungDeviceManager;
import app.devicepolicy.SamsungDeviceManager2;
import app.devicepolicy.SamsungDevicePolicy;
import app.devicepolicy.SamsungMdm4Policy;
import app.devicepolicy.SamsungMdm52Policy;
import app.phonecontrol.PhoneRestrictionManager;
import app.policy.AppManager;
import app.policy.SamsungAppManager;
import app.policy.SamsungAppManager2;
import email.BaseEmailManager;
import email.SamsungEmailManager;
import email.SamsungEmailManagerMdm4;

/**
 * The agent's access to Samsung Knox: whether the device supports it, the licence keys the server
 * sends, licence activation, and the Knox managers for the device's Knox API level. Knox counts as
 * managed only with an active device admin and an activated licence.
 */
public class KnoxManager {
    private static String kpeLicenseKey;
    private static String kpeBackwardKey;
    private static String enterpriseLicenseKey;
    // Set once a licence activation succeeded (SamsungLicenceReceiver -> onActivated).
    private static volatile boolean licenseActivated;

    private final Context context;

    public KnoxManager(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public static void setKpeLicenseKey(String key) {
        kpeLicenseKey = key;
    }

    public static void setKpeBackwardKey(String key) {
        kpeBackwardKey = key;
    }

    public static void setEnterpriseLicenseKey(String key) {
        enterpriseLicenseKey = key;
    }

    /** Called once Knox activation has gone through; the keys are not needed any more. */
    public static void onActivated() {
        licenseActivated = true;
        kpeLicenseKey = null;
        kpeBackwardKey = null;
        enterpriseLicenseKey = null;
    }

    /** A Samsung device that carries the Knox SDK. */
    public static boolean isKnoxSupported() {
        if (!"samsung".equalsIgnoreCase(Build.MANUFACTURER)) {
            return false;
        }
        try {
            Class.forName("com.samsung.android.knox.EnterpriseDeviceManager");
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    public boolean isKnoxAvailable() {
        return isKnoxSupported();
    }

    public boolean isAdminActivated() {
        DevicePolicyManager dpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        return dpm != null && dpm.isAdminActive(new ComponentName(context, MdmDeviceAdmin.class));
    }

    /**
     * Asks Knox to activate the licences with the keys the server sent (enterprise key, KPE key or
     * its backward-compatible key). The answer comes back as a broadcast (SamsungLicenceReceiver);
     * until a successful one is recorded the licence stays inactive.
     */
    public void activateLicense() {
        if (!isKnoxSupported()) {
            AppLogger.warn("KnoxManager", "Knox licence not activated: Knox not supported");
            return;
        }
        if (enterpriseLicenseKey != null) {
            EnterpriseLicenseManager.getInstance(context).activateLicense(enterpriseLicenseKey, context.getPackageName());
        }
        String kpeKey = kpeLicenseKey != null ? kpeLicenseKey : kpeBackwardKey;
        if (kpeKey != null) {
            KnoxEnterpriseLicenseManager.getInstance(context).activateLicense(kpeKey, context.getPackageName());
        }
        if (enterpriseLicenseKey == null && kpeKey == null) {
            AppLogger.warn("KnoxManager", "Knox licence not activated: no key");
        }
    }

    public boolean isLicenseActive() {
        return licenseActivated;
    }

    public boolean isLicenseActivated() {
        return isLicenseActive();
    }

    public boolean isKnoxEnabled() {
        return isKnoxSupported() && isAdminActivated() && isLicenseActive();
    }

    public boolean isKnoxActive() {
        return isKnoxEnabled();
    }

    public boolean isKnoxActivated() {
        return isKnoxEnabled();
    }

    public boolean isKnoxManaged() {
        return isKnoxEnabled();
    }

    public boolean isKioskModeEnabled() {
        return isKnoxEnabled() && getEnterpriseDeviceManager().getKioskMode().isKioskModeEnabled();
    }

    /** The Knox API level, or 0 without Knox. */
    public int getKnoxApiLevel() {
        return isKnoxSupported() ? EnterpriseDeviceManager.getAPILevel() : 0;
    }

    /** "knox" with the Knox API level on a Knox-managed device, otherwise "". */
    public String getProfileValue() {
        return isKnoxManaged() ? "knox" + getKnoxApiLevel() : "";
    }

    public EnterpriseDeviceManager getEnterpriseDeviceManager() {
        return EnterpriseDeviceManager.getInstance(context);
    }

    public EnterpriseDeviceManager getEnterpriseManager() {
        return getEnterpriseDeviceManager();
    }

    public EnterpriseDeviceManager getKnoxInstance() {
        return getEnterpriseDeviceManager();
    }

    /** The Knox device manager for the Knox API level: the newer the level, the richer the policy. */
    public DeviceManager createDeviceManager() {
        int level = getKnoxApiLevel();
        if (level >= EnterpriseDeviceManager.KNOX_VERSION_2_5) {
            return new PowerSavingPolicy(context);
        }
        if (level >= EnterpriseDeviceManager.KNOX_VERSION_2_0) {
            return new SamsungDevicePolicy(context);
        }
        if (level >= EnterpriseDeviceManager.MDM_VERSION_5_2) {
            return new SamsungMdm52Policy(context);
        }
        if (level >= EnterpriseDeviceManager.MDM_VERSION_5_0) {
            return new SamsungDeviceManager2(context);
        }
        if (level >= EnterpriseDeviceManager.MDM_VERSION_4_0) {
            return new SamsungMdm4Policy(context);
        }
        if (level >= EnterpriseDeviceManager.MDM_VERSION_3_0) {
            return new KioskModePolicy(context);
        }
        return new SamsungDeviceManager(context);
    }

    public AppManager createAppManager() {
        if (getKnoxApiLevel() >= EnterpriseDeviceManager.MDM_VERSION_5_0) {
            return new SamsungAppManager2(context);
        }
        return new SamsungAppManager(context);
    }

    public AppManager getAppManager() {
        return createAppManager();
    }

    public BaseEmailManager createEmailManager() {
        if (getKnoxApiLevel() >= EnterpriseDeviceManager.MDM_VERSION_4_0) {
            return new SamsungEmailManagerMdm4(context);
        }
        return new SamsungEmailManager(context);
    }

    public PhoneRestrictionManager createPhoneRestrictionManager() {
        return new PhoneRestrictionManager(context);
    }
}
