/*
 * Chooses which implementation class to build for each management area (apps, device policy, APNs,
 * screen lock, location, email, Wi-Fi, firewall, remote control, device state and more) on the
 * device it runs on. Most create methods test the Util predicates for Knox add-on, Samsung Knox,
 * organization-owned profile, device owner, profile owner and system app, together with
 * Build.VERSION.SDK_INT. They test them in a fixed order where the first match wins, so reordering
 * checks changes which class a device receives. The get and create aliases further down only
 * forward to these choosers. The factory is a lazily created singleton and caches none of the
 * objects it builds, so each call reflects the ownership state at that moment.
 */
package com.lannomex.android.bormdm.app;

import android.content.Context;
import android.os.Build;

import com.lannomex.android.bormdm.app.management.firewall.FirewallRules;
import com.lannomex.android.bormdm.app.management.firewall.SamsungFirewallManager;
import com.lannomex.android.bormdm.app.quicksupport.AccessibilityRemoteController;
import com.lannomex.android.bormdm.app.quicksupport.RemoteController;
import com.lannomex.android.bormdm.app.quicksupport.SamsungRemoteController;
import com.lannomex.android.bormdm.app.quicksupport.SystemRemoteController;
import com.samsung.android.knox.EnterpriseDeviceManager;

import net.seldedex.BaseApnProvider;
import net.seldedex.OverrideApnManager;
import apn.SamsungApnProvider;
import app.devicepolicy.Android33DeviceManager;
import app.devicepolicy.Api30DevicePolicy;
import app.devicepolicy.Api30FactoryResetPolicy;
import devicepolicy.DeviceInfoHelper;
import app.devicepolicy.DeviceManager;
import app.devicepolicy.DeviceManagerHelper;
import app.devicepolicy.DeviceOwnerManager;
import app.devicepolicy.DeviceRestrictionPolicy;
import app.devicepolicy.GenericRestrictions;
import app.devicepolicy.GpsDeviceManager;
import app.devicepolicy.KioskPolicy;
import devicepolicy.LegacyDeviceManagerHelper;
import devicepolicy.ManagedDeviceManager;
import app.devicepolicy.OwnerDeviceManager;
import app.devicepolicy.PasswordResetDeviceManager;
import app.devicepolicy.QuickSupportDeviceManager;
import app.devicepolicy.RestrictionPolicy2;
import app.devicepolicy.SamsungKnoxDeviceManager;
import app.devicepolicy.SystemDeviceManager;
import app.devicepolicy.UsbDataSignalingDeviceManager;
import app.devicestate.Api34StateReporter;
import app.devicestate.BatteryStateReporter;
import app.devicestate.CpuUsageReader;
import app.devicestate.DeviceStateReporter;
import app.devicestate.MultiSimStateReporter;
import app.devicestate.PowerStateReporter;
import app.devicestate.SamsungCpuUsage;
import app.devicestate.SamsungCpuUsageAddon;
import app.devicestate.StorageReporter;
import app.devicestate.TelephonyStateReporter;
import email.BaseEmailManager;
import email.SamsungEmailManagerAddon;
import app.flashlight.FlashLightManager;
import app.flashlight.TorchManagerApi23;
import location.LocationAdmin;
import location.OwnerLocationAdmin;
import location.ProxyLocationAdmin;
import location.SamLocationAdminAddon;
import location.SamsungLocationAdmin;
import app.network.WifiConfigurator;
import app.network.WifiSuggestionConfigurator;
import app.phonecontrol.BaseWifiRestriction;
import app.phonecontrol.DefaultWifiSettingsHelper;
import app.phonecontrol.PhoneRestrictionManager;
import app.phonecontrol.SamsungWifiRestrictionManager;
import app.phonecontrol.WifiSettingsHelper;
import app.policy.AndroidRestrictionPolicy;
import app.policy.AppEnablerBase;
import app.policy.AppHidingEnabler;
import app.policy.AppManager;
import app.policy.AppManagerDelegate;
import app.policy.AppManagerHelper;
import app.policy.DeviceOwnerEnabler;
import app.policy.LockTaskEnabler;
import app.policy.ManagedAppPolicy;
import app.policy.PersonalAppsEnabler;
import app.policy.SamAppManagerAddon;
import policy.SamsungAppEnabler;
import policy.SamsungSelfUpdateChecker;
import app.policy.SelfUpdateChecker;
import app.policy.SystemAppPolicy;
import app.policy.UsageStatsAppManager;
import app.policy.UserRestrictionEnabler;
import app.screenlock.ContextHolder;
import app.screenlock.ParentScreenLockManager;
import app.screenlock.SamsungScreenLockManager;
import app.screenlock.SamsungScreenLockManagerAddon;
import app.screenlock.SamsungScreenLockManagerV2;
import app.screenlock.ScreenLockManager;
import network.usage.NetworkDataManager;
import app.usage.AppNetworkDataManager;
import app.usage.NotSupportedStub;
import enterprise.EnterpriseManager;
import app.devicepolicy.UsbController;
import app.policy.UpdateAlertHandler;

public final class DeviceManagerFactory extends ManagerFactory {
    /**
     * Volatile so that a thread reading a non-null reference in getInstance also sees the fully
     * constructed factory, which the double-checked locking below depends on.
     */
    private static volatile DeviceManagerFactory instance;

    /**
     * The first null test skips the lock once the factory exists. The second test, made under the
     * class lock, stops two threads that both saw null from each building a factory.
     */
    public static DeviceManagerFactory getInstance() {
        if (instance == null) {
            synchronized (DeviceManagerFactory.class) {
                if (instance == null) {
                    instance = new DeviceManagerFactory();
                }
            }
        }
        return instance;
    }

    /**
     * KITKAT_WATCH is API 20: a device on API 19 gets DefaultWifiSettingsHelper, and API 20 or
     * later gets WifiSettingsHelper.
     */
    public WifiSettingsHelper createWifiSettingsHelper(Context context) {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT_WATCH
                ? new DefaultWifiSettingsHelper(context) : new WifiSettingsHelper(context);
    }

    /**
     * Only the SDK level is tested here, with no ownership check: API 30 and later get
     * PersonalAppsEnabler, older levels AppHidingEnabler. createAppRestrictionEnabler relies on
     * this choice for profile owners.
     */
    public AppEnablerBase createAppEnabler(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            return new PersonalAppsEnabler(context);
        }
        return new AppHidingEnabler(context);
    }

    public BaseApnProvider createApnProvider(Context context) {
        // Knox is tested first, so a Knox device that is also device owner on API 28+ gets
        // SamsungApnProvider rather than OverrideApnManager.
        if (Util.isSamsungKnox(context)) {
            return new SamsungApnProvider(context);
        }
        // OverrideApnManager needs both device-owner status and API 28 (P) or later. A profile
        // owner, or a device owner on API 27, falls through to BaseApnProvider.
        if (Util.isDeviceOwner(context) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            return new OverrideApnManager(context);
        }
        return new BaseApnProvider(context);
    }

    public AppEnablerBase createAppRestrictionEnabler(Context context) {
        // The first match wins. A device owner gets LockTaskEnabler on API 23+ and
        // AppHidingEnabler on API 21–22, and a profile owner on 21+ gets the createAppEnabler
        // choice. Knox is consulted only after the owner checks. Below API 21 every path ends at
        // AppEnablerBase; for example, a device owner on API 19 misses all four branches.
        if (Util.isDeviceOwner(context) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return new LockTaskEnabler(context);
        }
        if (Util.isDeviceOwner(context) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return new AppHidingEnabler(context);
        }
        if (Util.isProfileOwner(context) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return createAppEnabler(context);
        }
        if (Util.isSamsungKnox(context) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return new SamsungAppEnabler(context);
        }
        return new AppEnablerBase(context);
    }

    // creates app manager depending on the device
    public AppManager createAppManagerForDevice(Context context) {
        // An organization-owned profile is checked before Knox, so it never reaches KnoxManager:
        // on Knox it gets AppManagerDelegate, otherwise AndroidRestrictionPolicy.
        if (Util.isOrganizationOwnedProfile(context)) {
            if (Util.isSamsungKnox(context)) {
                return new AppManagerDelegate(context);
            }
            return new AndroidRestrictionPolicy(context);
        }
        // The Knox add-on is tested before plain Knox, so a device for which both predicates hold
        // gets SamAppManagerAddon.
        if (Util.isKnoxAddon(context)) {
            return new SamAppManagerAddon(context);
        }
        if (Util.isSamsungKnox(context)) {
            return new KnoxManager(context).createAppManager();
        }
        // Apps that are neither device nor profile owner stop here; only owners reach the kiosk
        // chooser below, which looks only at SDK level.
        if (!Util.isDeviceOwner(context) && !Util.isProfileOwner(context)) {
            if (Util.isSystemApp(context)) {
                return new SystemAppPolicy(context);
            }
            return new AppManager(context);
        }
        // app management is based on the on-device app management policy
        return createAppManagerForKiosk(context);
    }

    public AppManagerHelper createAppManagerHelper(AppManager manager, Context context) {
        // Below API 21 the plain AppManagerHelper wraps the manager; from API 21
        // UsageStatsAppManager wraps it instead.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return new AppManagerHelper(manager, context);
        }
        return new UsageStatsAppManager(manager, context);
    }

    public NotSupportedStub createNotSupportedStub(Context context) {
        // Below API 23 the stub itself is returned; from API 23 AppNetworkDataManager is returned
        // through the same NotSupportedStub type.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M
                ? new NotSupportedStub() : new AppNetworkDataManager(context);
    }

    public DeviceManager createDevicePolicy(Context context) {
        // The SDK level is not tested: Knox yields ManagedDeviceManager and any other device
        // Api30DevicePolicy. Both createDeviceManager and createSensorManager route
        // organization-owned profiles here.
        if (Util.isSamsungKnox(context)) {
            return new ManagedDeviceManager(context);
        }
        return new Api30DevicePolicy(context);
    }

    public CpuUsageReader createCpuUsageReader(Context context) {
        // The add-on is tested before plain Knox; devices matching neither get the base
        // CpuUsageReader.
        if (Util.isKnoxAddon(context)) {
            return new SamsungCpuUsageAddon(context);
        }
        if (Util.isSamsungKnox(context)) {
            return new SamsungCpuUsage(context);
        }
        return new CpuUsageReader(context);
    }

    public DeviceManager createDeviceManager(Context context) {
        // The checks run in priority order: organization-owned profile, Knox add-on, Knox, device
        // owner, profile owner, system app. For example, a non-Knox device owner on API 31 goes to
        // createOwnerDeviceManager and receives UsbDataSignalingDeviceManager.
        if (Util.isOrganizationOwnedProfile(context)) {
            return createDevicePolicy(context);
        }
        if (Util.isKnoxAddon(context)) {
            return new SamsungKnoxDeviceManager(context);
        }
        if (Util.isSamsungKnox(context)) {
            return new KnoxManager(context).createDeviceManager();
        }
        if (Util.isDeviceOwner(context)) {
            return createOwnerDeviceManager(context);
        }
        if (Util.isProfileOwner(context)) {
            return new DeviceRestrictionPolicy(context);
        }
        if (Util.isSystemApp(context)) {
            return new SystemDeviceManager(context);
        }
        return new DeviceManager(context);
    }

    public DeviceManagerHelper createDeviceManagerHelper(Context context) {
        // Upper bounds are tested in ascending order, so the first one the level is under decides.
        // API 18 passes the first test (not under 17) but is under 19, and gets GpsDeviceManager.
        // API 26 and later get DeviceManagerHelper.
        int sdkVersion = Build.VERSION.SDK_INT;
        if (sdkVersion < Build.VERSION_CODES.JELLY_BEAN_MR1) {
            return new LegacyDeviceManagerHelper(context);
        }
        if (sdkVersion < Build.VERSION_CODES.KITKAT) {
            return new GpsDeviceManager(context);
        }
        if (sdkVersion < Build.VERSION_CODES.LOLLIPOP) {
            return new QuickSupportDeviceManager(context);
        }
        if (sdkVersion < Build.VERSION_CODES.O) {
            return new PasswordResetDeviceManager(context);
        }
        return new DeviceManagerHelper(context);
    }

    // returns the device owner app manager
    public DeviceOwnerEnabler createAppManagerForKiosk(Context context) {
        // Thresholds are tested from highest to lowest because any higher level also satisfies the
        // lower tests. API 23+ gets ManagedAppPolicy, 21–22 UserRestrictionEnabler, and older
        // levels DeviceOwnerEnabler.
        int sdkVersion = Build.VERSION.SDK_INT;
        if (sdkVersion >= Build.VERSION_CODES.M) {
            return new ManagedAppPolicy(context);
        }
        if (sdkVersion >= Build.VERSION_CODES.LOLLIPOP) {
            return new UserRestrictionEnabler(context);
        }
        return new DeviceOwnerEnabler(context);
    }

    public OwnerDeviceManager createOwnerDeviceManager(Context context) {
        // The thresholds descend from API 33. API 29, for example, fails the 33, 31 and 30 tests,
        // passes 28 and gets DeviceOwnerManager. Below API 21 the base OwnerDeviceManager is
        // returned.
        int sdkVersion = Build.VERSION.SDK_INT;
        if (sdkVersion >= Build.VERSION_CODES.TIRAMISU) {
            return new Android33DeviceManager(context);
        }
        if (sdkVersion >= Build.VERSION_CODES.S) {
            return new UsbDataSignalingDeviceManager(context);
        }
        if (sdkVersion >= Build.VERSION_CODES.R) {
            return new Api30FactoryResetPolicy(context);
        }
        if (sdkVersion >= Build.VERSION_CODES.P) {
            return new DeviceOwnerManager(context);
        }
        if (sdkVersion >= Build.VERSION_CODES.N) {
            return new RestrictionPolicy2(context);
        }
        if (sdkVersion >= Build.VERSION_CODES.M) {
            return new KioskPolicy(context);
        }
        if (sdkVersion >= Build.VERSION_CODES.LOLLIPOP) {
            return new GenericRestrictions(context);
        }
        return new OwnerDeviceManager(context);
    }

    public RemoteController createRemoteController(Context context) {
        // Knox builds its controller around the Knox EnterpriseDeviceManager instance for this
        // context, and the system-app controller takes no context.
        if (Util.isSamsungKnox(context)) {
            return new SamsungRemoteController(EnterpriseDeviceManager.getInstance(context));
        }
        if (Util.isSystemApp(context)) {
            return new SystemRemoteController();
        }
        // The comparison is strict, so API 24 (N) itself falls through to the base
        // RemoteController and only API 25 or later gets AccessibilityRemoteController.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N) {
            return new AccessibilityRemoteController(context);
        }
        return new RemoteController();
    }

    public DeviceStateReporter createDeviceStateReporter(Context context) {
        // The first threshold the level reaches wins. API 30 stops at the Q (29) test and gets
        // MultiSimStateReporter, API 22 gets PowerStateReporter, and API 17 gets
        // DeviceStateReporter.
        int sdkVersion = Build.VERSION.SDK_INT;
        if (sdkVersion >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            return new Api34StateReporter(context);
        }
        if (sdkVersion >= Build.VERSION_CODES.Q) {
            return new MultiSimStateReporter(context);
        }
        if (sdkVersion >= Build.VERSION_CODES.N) {
            return new TelephonyStateReporter(context);
        }
        if (sdkVersion >= Build.VERSION_CODES.M) {
            return new BatteryStateReporter(context);
        }
        if (sdkVersion >= Build.VERSION_CODES.LOLLIPOP) {
            return new PowerStateReporter(context);
        }
        if (sdkVersion >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            return new StorageReporter(context);
        }
        return new DeviceStateReporter(context);
    }

    public BaseEmailManager createMailManager(Context context) {
        // The add-on is checked before plain Knox. Non-Knox devices get a BaseEmailManager built
        // without a context.
        if (Util.isKnoxAddon(context)) {
            return new SamsungEmailManagerAddon(context);
        }
        if (Util.isSamsungKnox(context)) {
            return new KnoxManager(context).createEmailManager();
        }
        return new BaseEmailManager();
    }

    public FirewallRules createFirewallManager(Context context) {
        // Both conditions are needed, so a Knox device on API 22 still gets the base
        // FirewallRules.
        if (Util.isSamsungKnox(context) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return new SamsungFirewallManager(context);
        }
        return new FirewallRules();
    }

    public FlashLightManager createFlashLightManager(Context context) {
        // Any exception thrown while constructing the manager is logged and turned into a null
        // return, so callers must handle null here.
        try {
            return Build.VERSION.SDK_INT < Build.VERSION_CODES.M
                    ? new FlashLightManager(context) : new TorchManagerApi23(context);
        } catch (Exception ex) {
            AppLogger.logWarning("DeviceManagementFactory", "Exception in getFlashLightManager: " + ex.getMessage());
            return null;
        }
    }

    public LocationAdmin createLocationManager(Context context) {
        // The order is add-on, Knox, system app, device owner. A profile owner that matches none
        // of these gets the base LocationAdmin.
        if (Util.isKnoxAddon(context)) {
            return new SamLocationAdminAddon(context);
        }
        if (Util.isSamsungKnox(context)) {
            return new SamsungLocationAdmin(context);
        }
        if (Util.isSystemApp(context)) {
            return new ProxyLocationAdmin(context);
        }
        if (Util.isDeviceOwner(context)) {
            return new OwnerLocationAdmin(context);
        }
        return new LocationAdmin(context);
    }

    public PhoneRestrictionManager createPhoneRestrictionManager(Context context) {
        // Knox devices get whatever KnoxManager builds for phone restrictions; the rest get
        // PhoneRestrictionManager.
        if (Util.isSamsungKnox(context)) {
            return new KnoxManager(context).createPhoneRestrictionManager();
        }
        return new PhoneRestrictionManager(context);
    }

    public ScreenLockManager createScreenLockManager(Context context) {
        // On Knox, SamsungScreenLockManagerV2 is used only for an organization-owned profile on
        // API 24+, and otherwise SamsungScreenLockManager.
        if (Util.isKnoxAddon(context)) {
            return new SamsungScreenLockManagerAddon(context);
        }
        if (Util.isSamsungKnox(context)) {
            if (Util.isOrganizationOwnedProfile(context) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                return new SamsungScreenLockManagerV2(context);
            }
            return new SamsungScreenLockManager(context);
        }
        // && binds tighter than ||, so this reads as (neither profile owner nor
        // organization-owned) or below API 24. ParentScreenLockManager is therefore returned only
        // to a profile owner or organization-owned profile on API 24+. A profile owner on API 23
        // gets ScreenLockManager.
        if (!Util.isProfileOwner(context) && !Util.isOrganizationOwnedProfile(context)
                || Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            return new ScreenLockManager(context);
        }
        return new ParentScreenLockManager(context);
    }

    public SelfUpdateChecker createSelfUpdateChecker(Context context) {
        if (Util.isSamsungKnox(context)) {
            return new SamsungSelfUpdateChecker(context);
        }
        return new SelfUpdateChecker(context);
    }

    public WifiConfigurator createWifiConfigurator(Context context) {
        // Suggestions are used only on API 30+ for an app that is neither profile nor device
        // owner. Owners at any level, and every app below API 30, get WifiConfigurator.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && !Util.isProfileOwner(context)
                && !Util.isDeviceOwner(context)) {
            return new WifiSuggestionConfigurator(context);
        }
        return new WifiConfigurator(context);
    }

    public BaseWifiRestriction createSettingsManager(Context context) {
        // Knox devices get SamsungWifiRestrictionManager; others get a BaseWifiRestriction built
        // without a context.
        if (Util.isSamsungKnox(context)) {
            return new SamsungWifiRestrictionManager(context);
        }
        return new BaseWifiRestriction();
    }

    /**
     * Private, so code outside this class can obtain the factory only through getInstance.
     */
    private DeviceManagerFactory() {
    }

    public NetworkDataManager getNetworkDataManager(Context context) {
        return new NetworkDataManager(context);
    }

    public ContextHolder createContextHolder(Context context) {
        return new ContextHolder(context);
    }

    public DeviceInfoHelper createDeviceHelper(Context context) {
        return new DeviceInfoHelper(context);
    }

    /**
     * The policy-manager wrapper for this SDK level (createDeviceManagerHelper).
     */
    public DeviceManagerHelper createNetworkManager(Context context) {
        return createDeviceManagerHelper(context);
    }

    /**
     * A fresh device manager each time, so a change of owner mode (after enrollment or
     * provisioning) is picked up.
     */
    public DeviceManager getDeviceManager(Context context) {
        return createDeviceManager(context);
    }

    /**
     * Goes through getDeviceManager to createDeviceManager, so it builds a new manager with the
     * same priority order on each call.
     */
    public DeviceManager getSystemManager(Context context) {
        return getDeviceManager(context);
    }

    /**
     * The manager that acts through the device or profile owner's DevicePolicyManager, whatever the
     * vendor: Knox managers hand their owner-only work to it. Never a Knox manager itself.
     */
    public DeviceManager createSensorManager(Context context) {
        // Device owner is tested before organization-owned profile, and Knox is not tested at all.
        // createDeviceManager tests the organization-owned profile first and Knox before device
        // owner, so on a Knox device owner the two methods return different classes.
        if (Util.isDeviceOwner(context)) {
            return createOwnerDeviceManager(context);
        }
        if (Util.isOrganizationOwnedProfile(context)) {
            return createDevicePolicy(context);
        }
        if (Util.isProfileOwner(context)) {
            return new DeviceRestrictionPolicy(context);
        }
        return new DeviceManager(context);
    }

    /**
     * The manager that runs this device's kiosk (the one createDeviceManager picks).
     */
    public DeviceManager createKioskManager(Context context) {
        return createDeviceManager(context);
    }

    /**
     * This method and the five that follow all return a new object chosen by
     * createAppManagerForDevice.
     */
    public AppManager getAppManager(Context context) {
        return createAppManagerForDevice(context);
    }

    public AppManager createAppManagerInstance(Context context) {
        return createAppManagerForDevice(context);
    }

    public AppManager createAppInstallManager(Context context) {
        return createAppManagerForDevice(context);
    }

    public AppManager createAppControlManager(Context context) {
        return createAppManagerForDevice(context);
    }

    public AppManager createPolicyManager(Context context) {
        return createAppManagerForDevice(context);
    }

    public AppManager getAppStoreManager(Context context) {
        return createAppManagerForDevice(context);
    }

    /**
     * The device-owner app manager, which installs, configures and pins apps (lock task).
     */
    public AppManager createKeyguardManager(Context context) {
        return createAppManagerForKiosk(context);
    }

    public AppEnablerBase getAppEnabler(Context context) {
        // Forwards to createAppRestrictionEnabler, which applies the ownership checks, not to
        // createAppEnabler, which tests only the SDK level.
        return createAppRestrictionEnabler(context);
    }

    @Override
    public DeviceStateReporter createAppManager(Context context) {
        return createDeviceStateReporter(context);
    }

    public DeviceStateReporter getDeviceStateReporter(Context context) {
        return createDeviceStateReporter(context);
    }

    public ScreenLockManager getScreenLockManager(Context context) {
        return createScreenLockManager(context);
    }

    public PhoneRestrictionManager getPhoneRestrictionManager(Context context) {
        return createPhoneRestrictionManager(context);
    }

    public LocationAdmin getLocationAdmin(Context context) {
        return createLocationManager(context);
    }

    public ContextHolder getContextHolder(Context context) {
        return createContextHolder(context);
    }

    public BaseEmailManager createEmailManager(Context context) {
        return createMailManager(context);
    }

    public UpdateAlertHandler getUpdateAlertHandler(Context context) {
        return new UpdateAlertHandler(context);
    }

    public UpdateAlertHandler createBluetoothManager(Context context) {
        // Returns a new UpdateAlertHandler by way of getUpdateAlertHandler.
        return getUpdateAlertHandler(context);
    }

    public UsbController createUsbManager(Context context) {
        return new UsbController(context);
    }

    public EnterpriseManager getEnterpriseManager(Context context) {
        return new EnterpriseManager(context);
    }
}
