/*
 * Reports how many bytes each listed app received and sent over Wi-Fi and over mobile networks, as
 * an "application_network_usage" state sent through a DeviceStateReporter. enforce first checks
 * usage access, and if it is missing it posts a notification leading to settings. It then
 * throttles runs against the last log time kept in PreferenceStore, calls collectUsage for each
 * app and stores a new log time. Each traffic delta is the difference of two cumulative sums from
 * queryTraffic, starting at time 0 and ending at the last log time or a later end point. These
 * deltas become a NetworkUsage, which is turned into JSON.
 */
package app.usage;

import android.annotation.TargetApi;
import android.app.AppOpsManager;
import android.app.NotificationManager;
import android.app.usage.NetworkStats;
import android.app.usage.NetworkStatsManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Build;
import android.provider.Settings;

import com.lannomex.android.bormdm.app.AppLogger;
import com.lannomex.android.bormdm.app.DeviceManagerFactory;
import com.lannomex.android.bormdm.app.NotificationHelper;
import com.lannomex.android.bormdm.app.PreferenceStore;
import app.devicestate.DeviceStateReporter;
import com.lannomex.android.bormdm.app.management.NotSupportedException;
import com.deskcenter.mobile.R;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Collects per-app network usage and reports it.
 */
@TargetApi(Build.VERSION_CODES.M)
public class AppNetworkDataManager extends NotSupportedStub {
  private final Context context;
  private final PackageManager packageManager;
  private final DeviceStateReporter dataSender;
  private final PreferenceStore syncStore;
  private final NetworkStatsManager networkStatsManager;

  public AppNetworkDataManager(Context context) {
    this.context = context;
    // Looked up once from the application context and reused for every query.
    this.networkStatsManager = (NetworkStatsManager) context.getApplicationContext().getSystemService(Context.NETWORK_STATS_SERVICE);
    packageManager = context.getPackageManager();
    syncStore = new PreferenceStore(context);
    dataSender = DeviceManagerFactory.getInstance().createAppManager(context);
  }
  
  /**
   * Returns {received, sent} bytes summed over every bucket for the app's uid from time 0 to
   * endTime. An unknown package or a denied query leaves netFlow null, so the result is {0, 0}.
   */
  private long[] queryTraffic(String packageName, long endTime, int networkType) {
    NetworkStats netFlow = null;
    try {
          ApplicationInfo info = this.packageManager.getApplicationInfo(packageName, 0);
          netFlow = this.networkStatsManager.queryDetailsForUid(networkType, null, 0, endTime, info.uid);
    } catch (PackageManager.NameNotFoundException e) {
        AppLogger.error("AppNetworkDataManager", "NameNotFoundException in getWifiUsageOfPackage: " + e.getMessage());
    } catch (SecurityException e) {
        AppLogger.error("AppNetworkDataManager", "SecurityException in getWifiUsageOfPackage: " + e.getMessage());
    }
    // One Bucket is reused, because getNextBucket overwrites its fields on each call.
    NetworkStats.Bucket bucket = new NetworkStats.Bucket();
    long rxBytes = 0;
    long txBytes = 0;
    if(netFlow != null) {
      while (netFlow.hasNextBucket()) {
        netFlow.getNextBucket(bucket);

        rxBytes += bucket.getRxBytes();
        txBytes += bucket.getTxBytes();
      }
    }
    
    long[] sentReceivedBytes = {rxBytes, txBytes};
    return sentReceivedBytes;    
  }
  
  private TrafficDelta getMobileDelta (String packageName, long lastLog, long now) {
    long[] trafficLast = queryTraffic(packageName, lastLog, ConnectivityManager.TYPE_MOBILE);
    long[] trafficNow = queryTraffic(packageName, now, ConnectivityManager.TYPE_MOBILE);
        
    long deltaRx = trafficNow[0]-trafficLast[0];
    long deltaTx = trafficNow[1]-trafficLast[1];
    
    return new TrafficDelta(deltaRx, deltaTx);
  }
  
  /**
   * The constructor takes received bytes first, matching the array order of queryTraffic.
   */
  class TrafficDelta {
    private final long txBytes;
    private final long rxBytes;
    
    public TrafficDelta(long rxBytes, long txBytes) {
      this.txBytes = txBytes;
      this.rxBytes = rxBytes;
    }
    
    public long getRxBytes() {
      return rxBytes;
    }
    
    public long getTxBytes() {
      return txBytes;
    }
  }
  
  private TrafficDelta getWifiDelta (String packageName, long lastLog, long now) {
    long[] trafficLast = queryTraffic(packageName, lastLog, ConnectivityManager.TYPE_WIFI);
    long[] trafficNow = queryTraffic(packageName, now, ConnectivityManager.TYPE_WIFI);
        
    long deltaRx = trafficNow[0]-trafficLast[0];
    long deltaTx = trafficNow[1]-trafficLast[1];
    
    return new TrafficDelta(deltaRx, deltaTx);
  }
  
  /**
   * NetworkUsage expects sent before received, so each delta is unpacked by getter name rather
   * than by position.
   */
  private NetworkUsage buildRecord(String packageName, long lastLog, long now) {
    TrafficDelta wifiDelta = getWifiDelta(packageName, lastLog, now);
    TrafficDelta mobileDelta = getMobileDelta(packageName, lastLog, now);
    
    return new NetworkUsage(packageName, wifiDelta.getTxBytes(), wifiDelta.getRxBytes(), mobileDelta.getTxBytes(), mobileDelta.getRxBytes());
  }
  
  /**
   * Only MODE_ALLOWED counts as access; any other mode, such as MODE_DEFAULT, is treated as
   * denied.
   */
  private boolean hasUsageAccess() {
    AppOpsManager appOps = (AppOpsManager) context
        .getSystemService(Context.APP_OPS_SERVICE);
    int mode = appOps.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS,
        android.os.Process.myUid(), context.getPackageName());
    return (mode == android.app.AppOpsManager.MODE_ALLOWED);
  } 
  
  /**
   * Posts a notification whose intent opens the system usage-access settings screen, using the
   * given resource strings and icon.
   */
  private void requestUsageAccess() {
    NotificationManager notificationManager = (NotificationManager) context
	      .getSystemService(Context.NOTIFICATION_SERVICE);
    NotificationHelper notificationHelper = new NotificationHelper(context,
	      notificationManager);
    notificationHelper.showActivityNotificationFromResources(
	      new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS),
	      136, R.string.usage_access_permission_needed,
	      R.string.usage_access_permission_needed_message,
	      android.R.drawable.ic_dialog_info);
  }
  
  @Override
  public void enforce(List<String> appList, Integer delay) throws NotSupportedException {
    if (appList == null) {
	  return;
    }
    
    // This check comes before the throttle, so while access is missing every call posts the
    // notification again and the stored log time stays unchanged.
    if (!hasUsageAccess()) {
      requestUsageAccess();
      return;
    }
    
    // A null delay gives a zero interval, so the check below never skips a run unless the stored
    // time lies in the future.
    int delayHours = 0;
    if (delay != null) {
      delayHours = delay.intValue();
    }
        
    long lastLog = syncStore.getLastAppNetworkLogTime();
    long logIntervalMillis = getIntervalMillis(delayHours);
    long now = System.currentTimeMillis();
    
    // Example: with a 24-hour delay and a last log 10 hours ago, 36,000,000 < 86,400,000 ms and
    // nothing is collected. A negative stored time bypasses the throttle.
    if (lastLog >= 0 && now - lastLog < logIntervalMillis) {
      return;
    }
    
    for (String app : appList) {
      collectUsage(app, lastLog, now, logIntervalMillis);
    }
    
    // A fresh clock reading is stored instead of now, so the next interval starts after all
    // collection has finished.
    syncStore.setLastAppNetworkLogTime(System.currentTimeMillis());
  }
  
  
  /**
   * Public, so the access and null checks are repeated here for callers that skip enforce.
   */
  public void collectUsage(String packageName, long lastLog, long now, long logIntervalMillis) {
    //=== Calculate network usage
    if (!hasUsageAccess()) {
      requestUsageAccess();
      return;
    }
    if(packageName == null)
    {
    	return;
    }
    
    // Two hours, or 7,200,000 ms.
    long sendNowInterval = 2 * 60 * 60 * 1000;
    
    // The end point lies past now by the interval plus two hours. Example: with 24 hours it is now
    // + 93,600,000 ms, so the later sum takes in every bucket recorded so far.
    NetworkUsage usageReport = buildRecord(packageName, lastLog, now + logIntervalMillis + sendNowInterval);
    
    if (usageReport == null) {
      return;
    }

    dataSender.logState("application_network_usage", toJsonObject(usageReport));
  }
  
  /**
   * Keys ending in R, S and T hold received, sent and total bytes. If put fails, the object is
   * returned with only the keys written before the failure.
   */
  private JSONObject toJsonObject(NetworkUsage data) {
    JSONObject result = new JSONObject();
    try {
      result.put("packageName", data.getPackageName());
      result.put("wifiR", data.getWifiReceived());
      result.put("wifiS", data.getWifiSent());
      result.put("wifiT", data.getWifiTotal());
      result.put("mobileR", data.getMobileReceived());
      result.put("mobileS", data.getMobileSent());
      result.put("mobileT", data.getMobileTotal());
    } catch (JSONException e) {
      AppLogger.warn("AppNetworkDataManager", "Exception at getResultDataAsJsonObject: " + e.getMessage());
    }
    return result;
  }
  
  /**
   * The 60L forces long arithmetic; with int math, 597 or more hours would overflow. Example: 24
   * hours gives 86,400,000 ms.
   */
  private long getIntervalMillis(int delay) {
    return delay*60L*60*1000; // milliseconds in one hour * delay
  }
}
