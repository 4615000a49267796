package app.phonecontrol;

import com.lannomex.android.bormdm.app.management.NotSupportedException;

import java.util.List;

/**
 * Wi-Fi network (SSID) allow and block lists. Android has no such lists for an app, so this base
 * refuses them; SamsungWifiRestrictionManager applies them through Knox.
 */
public class BaseWifiRestriction {
    public void setWifiBlackList(List<String> ssids) throws NotSupportedException {
        throw new NotSupportedException();
    }

    public void setWifiWhiteList(List<String> ssids) throws NotSupportedException {
        throw new NotSupportedException();
    }
}
