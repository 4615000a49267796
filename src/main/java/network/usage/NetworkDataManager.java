package network.usage;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.TrafficStats;
import android.os.SystemClock;

import com.lannomex.android.bormdm.app.AppLogger;
import com.lannomex.android.bormdm.app.DeviceManagerFactory;
import com.lannomex.android.bormdm.app.PrefManager;
import com.lannomex.android.bormdm.app.management.telephony.SimInfoManager;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The device's data usage over time. Each {@link #sendInstantNetworkData} takes the bytes the
 * device has sent and received (mobile and Wi-Fi, from TrafficStats) since the previous one, stores
 * them as a snapshot (NetworkUsageDatabase, read by the data limit checks and the usage calendar)
 * and reports them ("instant_device_network_data"). The counters restart at boot; the baseline is
 * kept with the boot time so that a reboot starts it afresh.
 */
public class NetworkDataManager {
    private static final String TAG = "NetworkDataManager";
    private static final String STORE = "network_usage_baseline";

    private final Context context;

    public NetworkDataManager(Context context) {
        this.context = context;
    }

    private SharedPreferences store() {
        return context.getSharedPreferences(STORE, Context.MODE_PRIVATE);
    }

    private static long counter(long value) {
        return value == TrafficStats.UNSUPPORTED ? 0 : Math.max(value, 0);
    }

    /** {mobileSent, mobileReceived, wifiSent, wifiReceived} since boot. */
    private long[] readCounters() {
        long mobileTx = counter(TrafficStats.getMobileTxBytes());
        long mobileRx = counter(TrafficStats.getMobileRxBytes());
        long totalTx = counter(TrafficStats.getTotalTxBytes());
        long totalRx = counter(TrafficStats.getTotalRxBytes());
        return new long[]{mobileTx, mobileRx, Math.max(totalTx - mobileTx, 0), Math.max(totalRx - mobileRx, 0)};
    }

    private long bootTime() {
        // Rounded to 10 s so that clock jitter does not look like a reboot.
        return (System.currentTimeMillis() - SystemClock.elapsedRealtime()) / 10000L;
    }

    private long[] readBaseline() {
        SharedPreferences prefs = store();
        if (prefs.getLong("boot", -1) != bootTime()) {
            return new long[4];
        }
        return new long[]{prefs.getLong("mobileTx", 0), prefs.getLong("mobileRx", 0),
                prefs.getLong("wifiTx", 0), prefs.getLong("wifiRx", 0)};
    }

    private void saveBaseline(long[] counters) {
        store().edit().putLong("boot", bootTime())
                .putLong("mobileTx", counters[0]).putLong("mobileRx", counters[1])
                .putLong("wifiTx", counters[2]).putLong("wifiRx", counters[3]).apply();
    }

    /** Stores and reports the bytes used since the previous call. */
    public UsageSnapshot sendInstantNetworkData() {
        long[] now = readCounters();
        long[] base = readBaseline();
        long[] delta = new long[4];
        for (int i = 0; i < 4; i++) {
            // A counter below its baseline has restarted; all of it is new.
            delta[i] = now[i] >= base[i] ? now[i] - base[i] : now[i];
        }
        UsageSnapshot snapshot = new UsageSnapshot(System.currentTimeMillis(), delta[0], delta[1], delta[2], delta[3]);
        String userName = new PrefManager(context).getUserName();
        new NetworkUsageDatabase(context).saveSnapshot(userName, snapshot);
        saveBaseline(now);

        JSONObject value = new JSONObject();
        try {
            value.put("mobileSent", delta[0]);
            value.put("mobileReceived", delta[1]);
            value.put("wifiSent", delta[2]);
            value.put("wifiReceived", delta[3]);
        } catch (JSONException e) {
            AppLogger.warn(TAG, "JSONException: " + e.getMessage());
        }
        DeviceManagerFactory.getInstance().getDeviceStateReporter(context).logState("instant_device_network_data", value);
        return snapshot;
    }

    /**
     * The SIM card has changed: the usage so far is stored under the old card, and the change is
     * reported with the new cards.
     */
    public void refresh() {
        sendInstantNetworkData();
        DeviceManagerFactory.getInstance().getDeviceStateReporter(context)
                .logState("sim_changed", new SimInfoManager(context).getSimInfoJson());
    }
}
