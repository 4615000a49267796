package app.phonecontrol;

import android.content.Context;

import com.lannomex.android.bormdm.app.KnoxManager;
import com.samsung.android.knox.net.wifi.WifiPolicy;

import java.util.List;

/**
 * Wi-Fi SSID block and allow lists through the Knox WifiPolicy; each call replaces the list.
 */
public class SamsungWifiRestrictionManager extends BaseWifiRestriction {
    private final WifiPolicy wifiPolicy;

    public SamsungWifiRestrictionManager(Context context) {
        this.wifiPolicy = new KnoxManager(context).getEnterpriseDeviceManager().getWifiPolicy();
    }

    @Override
    public void setWifiBlackList(List<String> ssids) {
        wifiPolicy.clearWifiSsidsFromBlackList();
        if (ssids != null && !ssids.isEmpty()) {
            wifiPolicy.addWifiSsidsToBlackList(ssids);
        }
    }

    @Override
    public void setWifiWhiteList(List<String> ssids) {
        wifiPolicy.clearWifiSsidsFromWhiteList();
        if (ssids != null && !ssids.isEmpty()) {
            wifiPolicy.addWifiSsidsToWhiteList(ssids);
        }
    }
}
