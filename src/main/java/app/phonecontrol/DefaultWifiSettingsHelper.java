package app.phonecontrol;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Network settings before API 20: the DNS servers come from the Wi-Fi DHCP lease.
 */
public class DefaultWifiSettingsHelper extends WifiSettingsHelper {

    public DefaultWifiSettingsHelper(Context context) {
        super(context);
    }

    @Override
    public List<String> getDnsServers() {
        List<String> servers = new ArrayList<>();
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        DhcpInfo dhcp = wifiManager == null ? null : wifiManager.getDhcpInfo();
        if (dhcp != null) {
            if (dhcp.dns1 != 0) {
                servers.add(toAddress(dhcp.dns1));
            }
            if (dhcp.dns2 != 0) {
                servers.add(toAddress(dhcp.dns2));
            }
        }
        return servers;
    }

    // DhcpInfo keeps IPv4 addresses little-endian.
    private static String toAddress(int ip) {
        return (ip & 0xff) + "." + ((ip >> 8) & 0xff) + "." + ((ip >> 16) & 0xff) + "." + ((ip >> 24) & 0xff);
    }
}
