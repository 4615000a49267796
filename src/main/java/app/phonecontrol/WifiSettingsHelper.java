package app.phonecontrol;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

/**
 * Settings of the network in use (from API 21 through ConnectivityManager).
 */
public class WifiSettingsHelper {
    protected final Context context;

    public WifiSettingsHelper(Context context) {
        this.context = context;
    }

    /** The DNS servers of the active network; empty when there is none. */
    public List<String> getDnsServers() {
        List<String> servers = new ArrayList<>();
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return servers;
        }
        Network network = cm.getActiveNetwork();
        LinkProperties properties = network == null ? null : cm.getLinkProperties(network);
        if (properties != null) {
            for (InetAddress address : properties.getDnsServers()) {
                servers.add(address.getHostAddress());
            }
        }
        return servers;
    }
}
