// Stand-in for the Samsung Knox SDK class com.samsung.android.knox.EnterpriseDeviceManager (a
// device SDK, not served). One instance per process holds the policy objects, so what is set
// through them is kept and read back.
package com.samsung.android.knox;

import android.content.Context;

import com.samsung.android.knox.accounts.EmailAccountPolicy;
import com.samsung.android.knox.accounts.EmailPolicy;
import com.samsung.android.knox.accounts.ExchangeAccountPolicy;
import com.samsung.android.knox.application.ApplicationPolicy;
import com.samsung.android.knox.bluetooth.BluetoothPolicy;
import com.samsung.android.knox.datetime.DateTimePolicy;
import com.samsung.android.knox.deviceinfo.DeviceInventory;
import com.samsung.android.knox.devicesecurity.DeviceSecurityPolicy;
import com.samsung.android.knox.devicesecurity.PasswordPolicy;
import com.samsung.android.knox.kiosk.KioskMode;
import com.samsung.android.knox.location.LocationPolicy;
import com.samsung.android.knox.net.GlobalProxy;
import com.samsung.android.knox.net.apn.ApnSettingsPolicy;
import com.samsung.android.knox.net.firewall.Firewall;
import com.samsung.android.knox.net.vpn.VpnPolicy;
import com.samsung.android.knox.net.wifi.WifiPolicy;
import com.samsung.android.knox.nfc.NfcPolicy;
import com.samsung.android.knox.remotecontrol.RemoteInjection;
import com.samsung.android.knox.restriction.RestrictionPolicy;
import com.samsung.android.knox.restriction.RoamingPolicy;

public class EnterpriseDeviceManager {
    public static final int MDM_VERSION_3_0 = 6;
    public static final int MDM_VERSION_4_0 = 9;
    public static final int MDM_VERSION_5_0 = 11;
    public static final int MDM_VERSION_5_2 = 13;
    public static final int KNOX_VERSION_2_0 = 17;
    public static final int KNOX_VERSION_2_5 = 20;
    public static final int KNOX_VERSION_3_0 = 24;

    private static EnterpriseDeviceManager instance;

    private final Context context;
    private final RestrictionPolicy restrictionPolicy = new RestrictionPolicy();
    private final RoamingPolicy roamingPolicy = new RoamingPolicy();
    private final BluetoothPolicy bluetoothPolicy = new BluetoothPolicy();
    private final DateTimePolicy dateTimePolicy;
    private final DeviceInventory deviceInventory = new DeviceInventory();
    private final DeviceSecurityPolicy deviceSecurityPolicy;
    private final PasswordPolicy passwordPolicy;
    private final LocationPolicy locationPolicy = new LocationPolicy();
    private final VpnPolicy vpnPolicy = new VpnPolicy();
    private final WifiPolicy wifiPolicy = new WifiPolicy();
    private final NfcPolicy nfcPolicy = new NfcPolicy();
    private final GlobalProxy globalProxy = new GlobalProxy();
    private final ExchangeAccountPolicy exchangeAccountPolicy = new ExchangeAccountPolicy();
    private final EmailAccountPolicy emailAccountPolicy = new EmailAccountPolicy();
    private final EmailPolicy emailPolicy = new EmailPolicy();
    private final ApplicationPolicy applicationPolicy;
    private final KioskMode kioskMode;
    private final Firewall firewall = new Firewall();
    private final ApnSettingsPolicy apnSettingsPolicy = new ApnSettingsPolicy();
    private final RemoteInjection remoteInjection = new RemoteInjection();
    private boolean adminRemovable = true;

    private EnterpriseDeviceManager(Context context) {
        this.context = context;
        this.dateTimePolicy = new DateTimePolicy();
        this.deviceSecurityPolicy = new DeviceSecurityPolicy(context);
        this.passwordPolicy = new PasswordPolicy(context);
        this.applicationPolicy = new ApplicationPolicy(context);
        this.kioskMode = KioskMode.getInstance(context);
    }

    public static synchronized EnterpriseDeviceManager getInstance(Context context) {
        if (instance == null) {
            Context app = context.getApplicationContext();
            instance = new EnterpriseDeviceManager(app != null ? app : context);
        }
        return instance;
    }

    /** The Knox API level this SDK offers. */
    public static int getAPILevel() {
        return KNOX_VERSION_3_0;
    }

    public RestrictionPolicy getRestrictionPolicy() {
        return restrictionPolicy;
    }

    public RoamingPolicy getRoamingPolicy() {
        return roamingPolicy;
    }

    public BluetoothPolicy getBluetoothPolicy() {
        return bluetoothPolicy;
    }

    public DateTimePolicy getDateTimePolicy() {
        return dateTimePolicy;
    }

    public DeviceInventory getDeviceInventory() {
        return deviceInventory;
    }

    public DeviceSecurityPolicy getDeviceSecurityPolicy() {
        return deviceSecurityPolicy;
    }

    public PasswordPolicy getPasswordPolicy() {
        return passwordPolicy;
    }

    public LocationPolicy getLocationPolicy() {
        return locationPolicy;
    }

    public VpnPolicy getVpnPolicy() {
        return vpnPolicy;
    }

    public WifiPolicy getWifiPolicy() {
        return wifiPolicy;
    }

    public NfcPolicy getNfcPolicy() {
        return nfcPolicy;
    }

    public GlobalProxy getGlobalProxy() {
        return globalProxy;
    }

    public ExchangeAccountPolicy getExchangeAccountPolicy() {
        return exchangeAccountPolicy;
    }

    public EmailAccountPolicy getEmailAccountPolicy() {
        return emailAccountPolicy;
    }

    public EmailPolicy getEmailPolicy() {
        return emailPolicy;
    }

    public ApplicationPolicy getApplicationPolicy() {
        return applicationPolicy;
    }

    public KioskMode getKioskMode() {
        return kioskMode;
    }

    public ApnSettingsPolicy getApnSettingsPolicy() {
        return apnSettingsPolicy;
    }

    public RemoteInjection getRemoteInjection() {
        return remoteInjection;
    }

    public Firewall getFirewall() {
        return firewall;
    }

    public boolean setAdminRemovable(boolean removable) {
        adminRemovable = removable;
        return true;
    }

    public boolean getAdminRemovable() {
        return adminRemovable;
    }
}
