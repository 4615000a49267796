package start;

import android.content.Context;
import android.net.INetworkStatsService;
import android.net.INetworkStatsSession;
import android.net.NetworkStatsHistory;
import android.net.NetworkTemplate;
import android.os.SystemClock;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

import org.robolectric.shadows.ShadowServiceManager;

/**
 * Android's network stats service ("netstats"), which Robolectric does not publish: the bytes each
 * app (by its uid) received over Wi-Fi and over the mobile network, as the device counted them. The
 * usage-stats session NetworkStatsManager opens answers a uid's history from those counts.
 */
public final class NetworkStatsService {
    private static final long BUCKET = 60 * 60 * 1000;
    /** The history counted per uid and network (a NetworkTemplate match rule), and when it was last counted. */
    private static final Map<String, NetworkStatsHistory> COUNTED = new HashMap<>();
    private static final Map<String, Long> COUNTED_AT = new HashMap<>();

    private NetworkStatsService() {
    }

    /** Publishes the service, nothing counted yet, as the system does at boot. */
    public static synchronized void publish() {
        COUNTED.clear();
        COUNTED_AT.clear();
        ShadowServiceManager.addBinderService(Context.NETWORK_STATS_SERVICE, INetworkStatsService.class,
                (INetworkStatsService) binder(INetworkStatsService.class));
    }

    /** The device counted that the uid has received these bytes over Wi-Fi and over the mobile network since boot. */
    public static synchronized void count(int uid, long wifiRxBytes, long mobileRxBytes) {
        count(uid + "/" + NetworkTemplate.MATCH_WIFI, wifiRxBytes);
        count(uid + "/" + NetworkTemplate.MATCH_MOBILE, mobileRxBytes);
    }

    /** The bytes received since the last count go into the history between that count (or boot) and now. */
    private static void count(String key, long rxBytes) {
        long now = System.currentTimeMillis();
        NetworkStatsHistory counted = COUNTED.computeIfAbsent(key, k -> new NetworkStatsHistory(BUCKET));
        counted.recordData(COUNTED_AT.getOrDefault(key, now - SystemClock.elapsedRealtime()), now, rxBytes - counted.getTotalBytes(), 0);
        COUNTED_AT.put(key, now);
    }

    /** The service and its sessions: the calls NetworkStatsManager's queryDetailsForUid makes. */
    private static Object binder(Class<?> type) {
        return Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, method, args) -> answer(method, args));
    }

    private static synchronized Object answer(Method method, Object[] args) {
        switch (method.getName()) {
            case "openSessionForUsageStats":
                return binder(INetworkStatsSession.class);
            case "getHistoryIntervalForUid": // (template, uid, set, tag, fields, start, end)
                NetworkStatsHistory answer = new NetworkStatsHistory(BUCKET);
                NetworkStatsHistory counted = COUNTED.get(args[1] + "/" + ((NetworkTemplate) args[0]).getMatchRule());
                if (counted != null) {
                    answer.recordHistory(counted, (Long) args[5], (Long) args[6]);
                }
                return answer;
            case "close":
                return null;
            default:
                throw new UnsupportedOperationException("netstats: " + method.getName());
        }
    }
}
