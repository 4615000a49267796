package app.devicestate;

import android.Manifest;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.TrafficStats;
import android.net.wifi.ScanResult;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Log;

import com.lannomex.android.bormdm.app.AndroidHelper;
import com.lannomex.android.bormdm.app.AppLogger;
import com.lannomex.android.bormdm.app.DeviceManagerFactory;
import com.lannomex.android.bormdm.app.PrefManager;
import com.lannomex.android.bormdm.app.Util;
import com.lannomex.android.bormdm.app.management.app.AppInfo;
import com.lannomex.android.bormdm.app.management.app.AppUsageDuration;
import com.lannomex.android.bormdm.app.management.telephony.SimInfoManager;

import app.livetracking.LiveTrackingClient;
import app.playstore.AppMetaFetcher;
import app.playstore.AppMetaProvider;
import app.policy.AppInfoManager;
import app.policy.AppManagerHelper;
import app.policy.AppUsageQueueProcessor;

import com.lannomex.android.bormdm.app.scraper.AppMeta;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Reports the device's state: each report is one line of the agent's log ({@link LogWriter}),
 * "I/DeviceState: {"type": ..., "time": ..., "value": ...}", which the log upload
 * (LogSendTask, LogUploader) carries to the server's /deviceslogs; the status request command sends
 * {@link #buildDeviceStateItems} as its result, and enrollment sends {@link #getDeviceStateJson}.
 * Which report types the server wants comes with the settings ("logTypesToKeep",
 * {@link #isOptionEnabled}).
 * <p>
 * This class reads the device through the APIs of the oldest levels; the subclasses that
 * DeviceManagerFactory picks by SDK level replace the parts newer levels read better:
 * {@link StorageReporter} (4.3), {@link PowerStateReporter} (5.0), {@link BatteryStateReporter}
 * (6.0), {@link TelephonyStateReporter} (7.0), {@link MultiSimStateReporter} (10),
 * {@link Api34StateReporter} (14).
 */
public class DeviceStateReporter {
    protected static final String TAG = "DeviceStateReporter";
    private static final String LOG_TAG = "DeviceState";

    protected final Context context;
    protected final PrefManager prefs;

    public DeviceStateReporter(Context context) {
        this.context = context;
        this.prefs = new PrefManager(context);
    }

    ////////////// writing reports

    private void writeReport(String type, Object value) {
        JSONObject line = new JSONObject();
        try {
            line.put("type", type);
            line.put("time", System.currentTimeMillis());
            line.put("value", value == null ? JSONObject.NULL : value);
        } catch (JSONException e) {
            AppLogger.warn(TAG, "JSONException at writeReport: " + e.getMessage());
            return;
        }
        String text = line.toString();
        Log.i(LOG_TAG, text);
        LogWriter.getInstance(context).write("I/" + LOG_TAG + ": " + text);
    }

    /** Writes a report of the given type into the agent's log. */
    public void logState(String type, JSONObject value) {
        writeReport(type, value);
    }

    public void logState(String type, String value) {
        writeReport(type, value);
    }

    public void logState(String type, JSONArray value) {
        writeReport(type, value);
    }

    private static void put(JSONObject json, String key, Object value) {
        try {
            json.put(key, value == null ? JSONObject.NULL : value);
        } catch (JSONException e) {
            AppLogger.warn(TAG, "JSONException at put " + key + ": " + e.getMessage());
        }
    }

    /**
     * Whether the server wants reports of this type: the settings carry the list of types to keep;
     * until a list has come, every type is reported.
     */
    public boolean isOptionEnabled(String type) {
        if (!prefs.hasLogTypesToKeep()) {
            return true;
        }
        try {
            JSONArray types = new JSONArray(prefs.getLogTypesToKeep());
            for (int i = 0; i < types.length(); i++) {
                if (type.equals(types.optString(i))) {
                    return true;
                }
            }
        } catch (JSONException e) {
            AppLogger.warn(TAG, "Cannot parse log types: " + e.getMessage());
            return true;
        }
        return false;
    }

    ////////////// the agent itself

    private PackageInfo getOwnPackageInfo() {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    public String getAppVersionName() {
        PackageInfo info = getOwnPackageInfo();
        return info == null || info.versionName == null ? "" : info.versionName;
    }

    @SuppressWarnings("deprecation")
    public int getAppVersionCode() {
        PackageInfo info = getOwnPackageInfo();
        return info == null ? 0 : info.versionCode;
    }

    public int getVersionCode() {
        return getAppVersionCode();
    }

    /** How many times the agent's own update has been downloaded so far (0 when none is queued). */
    public int getCount() {
        for (AppInfo appInfo : new AppInfoManager(context).getAllSortedByDate()) {
            if (context.getPackageName().equals(appInfo.getPackageName())) {
                return appInfo.getDownloadCount();
            }
        }
        return 0;
    }

    /** The package that installed the given package ("com.android.vending" for Google Play), or null. */
    @SuppressWarnings("deprecation")
    public String getInstallerPackageName(boolean logResult, String packageName) {
        String installer;
        try {
            installer = context.getPackageManager().getInstallerPackageName(packageName);
        } catch (IllegalArgumentException e) {
            installer = null;
        }
        if (logResult) {
            AppLogger.debug(TAG, "installer of " + packageName + ": " + installer);
        }
        return installer;
    }

    public void configureAfterUpgrade(int versionCode, String versionName) {
        JSONObject value = new JSONObject();
        put(value, "versionCode", versionCode);
        put(value, "versionName", versionName);
        put(value, "previousVersionCode", prefs.getLastVersionCode());
        logState("app_upgraded", value);
        logManufacturerApi();
    }

    /**
     * Clears the values the threshold reports compare against, so that the next check reports
     * afresh (after an upgrade).
     */
    public void applyReset() {
        prefs.setLastBatteryLevel(0f);
        prefs.setLastRamUsage(0f);
        prefs.setLastBrightnessLevel(-1);
        logState("state_reset", String.valueOf(getAppVersionCode()));
    }

    ////////////// events

    public void logPowerOn() {
        JSONObject value = new JSONObject();
        put(value, "bootTime", System.currentTimeMillis() - SystemClock.elapsedRealtime());
        put(value, "uptime", SystemClock.elapsedRealtime());
        logState("power_on", value);
    }

    public void logLogin(String userName) {
        logState("login", userName);
    }

    public void logLogout(String userName) {
        logState("logout", userName);
    }

    public void reportAdminState(String state) {
        logState("device_admin", state);
    }

    public void logViolation(String type, JSONObject info, String profileId) {
        JSONObject value = new JSONObject();
        put(value, "violationType", type);
        put(value, "info", info);
        put(value, "profileId", profileId);
        logState("violation", value);
    }

    public void logSerialNumber() {
        logState("serial_number", new AndroidHelper(context).getDeviceSerial());
    }

    public void logManufacturerApi() {
        JSONObject value = new JSONObject();
        put(value, "manufacturer", Build.MANUFACTURER);
        put(value, "model", Build.MODEL);
        put(value, "knox", Util.isSamsungKnox(context));
        put(value, "knoxAddon", Util.isKnoxAddon(context));
        put(value, "deviceOwner", Util.isDeviceOwner(context));
        put(value, "profileOwner", Util.isProfileOwner(context));
        logState("manufacturer_api", value);
    }

    public void logManufacturerApiActive(boolean active) {
        logState("manufacturer_api_active", String.valueOf(active));
    }

    public void logDns(String dnsServers) {
        logState("dns", dnsServers);
    }

    /** Logs the device's IP address when it differs from lastAddress; returns the current one. */
    public String logIpAddress(String lastAddress) {
        String address = getIpAddress();
        if (address != null && !address.equals(lastAddress)) {
            logState("ip_address", address);
        }
        return address;
    }

    public void logLocationWithUuid(String uuid, Location location, String type) {
        JSONObject value = locationToJson(location);
        put(value, "uuid", uuid);
        put(value, "requestType", type);
        logState("location", value);
    }

    ////////////// apps

    @SuppressWarnings("deprecation")
    private JSONObject buildPackageJson(PackageManager pm, PackageInfo info) {
        JSONObject json = new JSONObject();
        put(json, "packageName", info.packageName);
        put(json, "versionName", info.versionName);
        put(json, "versionCode", info.versionCode);
        if (info.applicationInfo != null) {
            put(json, "name", String.valueOf(info.applicationInfo.loadLabel(pm)));
            put(json, "system", (info.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0);
            put(json, "enabled", info.applicationInfo.enabled);
        }
        put(json, "installer", getInstallerPackageName(false, info.packageName));
        return json;
    }

    public JSONObject buildInstallJson(PackageManager pm, PackageInfo info) {
        JSONObject json = buildPackageJson(pm, info);
        put(json, "installTime", info.firstInstallTime);
        return json;
    }

    public JSONObject buildUpdateJson(PackageManager pm, PackageInfo info) {
        JSONObject json = buildPackageJson(pm, info);
        put(json, "installTime", info.firstInstallTime);
        put(json, "updateTime", info.lastUpdateTime);
        return json;
    }

    private PackageInfo findPackage(String packageName) {
        try {
            return context.getPackageManager().getPackageInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            AppLogger.warn(TAG, "Package not found: " + packageName);
            return null;
        }
    }

    public void logInstalledPackage(String packageName) {
        PackageInfo info = findPackage(packageName);
        if (info != null) {
            logState("app_installed", buildInstallJson(context.getPackageManager(), info));
        }
    }

    public void logUpdatedPackage(String packageName) {
        PackageInfo info = findPackage(packageName);
        if (info != null) {
            logState("app_updated", buildUpdateJson(context.getPackageManager(), info));
        }
    }

    public void logInstalledPackages() {
        PackageManager pm = context.getPackageManager();
        JSONArray apps = new JSONArray();
        for (PackageInfo info : pm.getInstalledPackages(0)) {
            apps.put(buildInstallJson(pm, info));
        }
        logState("installed_apps", apps);
    }

    /** Most used apps of the last day, by foreground time; needs Android 5.0 ({@link PowerStateReporter}). */
    public void logAppUsage(Context context, int maxApps) {
        AppLogger.debug(TAG, "App usage is not available below Android 5.0");
    }

    /**
     * Queues the foreground time of the maxAppCount most used apps since the last report; the
     * queue processor logs each once the app's store details are known. False when nothing could
     * be read.
     */
    public boolean logAppUsageDuration(int maxAppCount, long currentTime) {
        try {
            DeviceManagerFactory factory = DeviceManagerFactory.getInstance();
            AppManagerHelper helper = factory.createAppManagerHelper(factory.getAppManager(context), context);
            List<AppUsageDuration> durations = helper.getAppUsageDurations(maxAppCount, currentTime);
            AppUsageQueueProcessor queue = AppUsageQueueProcessor.getInstance(context, prefs.getUserName());
            AppMetaProvider metaProvider = new AppMetaProvider(context);
            for (AppUsageDuration duration : durations) {
                if (duration.getDuration() <= 0) {
                    continue;
                }
                AppMeta meta = metaProvider.getAppMeta(duration.getPackageName());
                if (meta != null && meta.getTitle() != null) {
                    duration.setAppMeta(meta);
                    queue.enqueueDuration(duration);
                } else {
                    queue.enqueueDuration(duration);
                    new AppMetaFetcher(context).fetchAppDetails(duration.getPackageName());
                }
            }
            return true;
        } catch (Exception e) {
            AppLogger.warn(TAG, "Cannot read app usage durations: " + e.getMessage());
            return false;
        }
    }

    ////////////// periodic state

    /** Battery level in percent, or -1 when unknown. */
    public float getBatteryLevel() {
        Intent battery = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        if (battery == null) {
            return -1;
        }
        int level = battery.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = battery.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        return level < 0 || scale <= 0 ? -1 : 100f * level / scale;
    }

    protected JSONObject buildBatteryJson() {
        JSONObject value = new JSONObject();
        Intent battery = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        put(value, "level", getBatteryLevel());
        if (battery != null) {
            put(value, "plugged", battery.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0));
            put(value, "status", battery.getIntExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_UNKNOWN));
            put(value, "health", battery.getIntExtra(BatteryManager.EXTRA_HEALTH, BatteryManager.BATTERY_HEALTH_UNKNOWN));
            put(value, "temperature", battery.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0) / 10f);
            put(value, "voltage", battery.getIntExtra(BatteryManager.EXTRA_VOLTAGE, 0));
            put(value, "technology", battery.getStringExtra(BatteryManager.EXTRA_TECHNOLOGY));
        }
        return value;
    }

    public void logBattery() {
        logState("battery", buildBatteryJson());
    }

    public float getCpuUsage() {
        return DeviceManagerFactory.getInstance().createCpuUsageReader(context).readCpuUsage();
    }

    public void logCpu() {
        logState("cpu", String.valueOf(getCpuUsage()));
    }

    /** Power save mode exists from Android 5.0 ({@link PowerStateReporter}). */
    public Boolean isPowerSaveMode() {
        return null;
    }

    public void logPowerSaveMode() {
        logState("power_save_mode", String.valueOf(isPowerSaveMode()));
    }

    /** Battery optimisation exists from Android 6.0 ({@link BatteryStateReporter}). */
    public Boolean isIgnoringBatteryOptimizations() {
        return null;
    }

    public void logIgnoreBatteryOptimizations() {
        logState("ignore_battery_optimizations", String.valueOf(isIgnoringBatteryOptimizations()));
    }

    protected ActivityManager.MemoryInfo getMemoryInfo() {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        if (am != null) {
            am.getMemoryInfo(info);
        }
        return info;
    }

    /** RAM in use, in percent of the total. */
    public float getRamUsage() {
        ActivityManager.MemoryInfo info = getMemoryInfo();
        if (info.totalMem <= 0) {
            return 0;
        }
        return 100f * (info.totalMem - info.availMem) / info.totalMem;
    }

    /** Logs the maxApps processes that use the most memory, with the total RAM use if asked. */
    public void reportRamUsage(Context context, int maxApps, boolean withTotal) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        JSONObject value = new JSONObject();
        if (withTotal) {
            ActivityManager.MemoryInfo info = getMemoryInfo();
            put(value, "usage", getRamUsage());
            put(value, "total", info.totalMem);
            put(value, "available", info.availMem);
        }
        final List<JSONObject> processes = new ArrayList<>();
        try {
            List<ActivityManager.RunningAppProcessInfo> running = am == null ? null : am.getRunningAppProcesses();
            if (running != null && !running.isEmpty()) {
                int[] pids = new int[running.size()];
                for (int i = 0; i < pids.length; i++) {
                    pids[i] = running.get(i).pid;
                }
                android.os.Debug.MemoryInfo[] memory = am.getProcessMemoryInfo(pids);
                for (int i = 0; i < pids.length && memory != null && i < memory.length; i++) {
                    JSONObject process = new JSONObject();
                    put(process, "processName", running.get(i).processName);
                    put(process, "pss", memory[i].getTotalPss());
                    processes.add(process);
                }
            }
        } catch (RuntimeException e) {
            AppLogger.warn(TAG, "Cannot read process memory: " + e.getMessage());
        }
        Collections.sort(processes, new Comparator<JSONObject>() {
            @Override
            public int compare(JSONObject a, JSONObject b) {
                return Integer.compare(b.optInt("pss"), a.optInt("pss"));
            }
        });
        put(value, "apps", new JSONArray(processes.subList(0, Math.min(maxApps, processes.size()))));
        logState("most_ram_usage", value);
    }

    /** Free and total bytes of the data partition: {free, total}. */
    @SuppressWarnings("deprecation")
    protected long[] getDataStorage() {
        StatFs stat = new StatFs(Environment.getDataDirectory().getPath());
        long blockSize = stat.getBlockSize();
        return new long[]{(long) stat.getAvailableBlocks() * blockSize, (long) stat.getBlockCount() * blockSize};
    }

    /** Storage of the data partition in use, in percent. */
    public float getDataUsage() {
        long[] storage = getDataStorage();
        if (storage[1] <= 0) {
            return 0;
        }
        return 100f * (storage[1] - storage[0]) / storage[1];
    }

    /** Bytes an app has sent and received since boot: {received, sent}. */
    protected long[] getAppTraffic(int uid) {
        long rx = TrafficStats.getUidRxBytes(uid);
        long tx = TrafficStats.getUidTxBytes(uid);
        return new long[]{Math.max(rx, 0), Math.max(tx, 0)};
    }

    /** Logs the data storage use and the maxApps apps with the most network traffic since boot. */
    public void reportDataUsage(Context context, int maxApps) {
        PackageManager pm = context.getPackageManager();
        List<JSONObject> apps = new ArrayList<>();
        for (ApplicationInfo app : pm.getInstalledApplications(0)) {
            long[] traffic = getAppTraffic(app.uid);
            if (traffic[0] + traffic[1] <= 0) {
                continue;
            }
            JSONObject json = new JSONObject();
            put(json, "packageName", app.packageName);
            put(json, "received", traffic[0]);
            put(json, "sent", traffic[1]);
            put(json, "total", traffic[0] + traffic[1]);
            apps.add(json);
        }
        Collections.sort(apps, new Comparator<JSONObject>() {
            @Override
            public int compare(JSONObject a, JSONObject b) {
                return Long.compare(b.optLong("total"), a.optLong("total"));
            }
        });
        JSONObject value = new JSONObject();
        long[] storage = getDataStorage();
        put(value, "storageUsage", getDataUsage());
        put(value, "storageFree", storage[0]);
        put(value, "storageTotal", storage[1]);
        put(value, "mobileReceived", Math.max(TrafficStats.getMobileRxBytes(), 0));
        put(value, "mobileSent", Math.max(TrafficStats.getMobileTxBytes(), 0));
        put(value, "apps", new JSONArray(apps.subList(0, Math.min(maxApps, apps.size()))));
        logState("most_data_usage", value);
    }

    public void logSimInfo() {
        logState("sim_info", new SimInfoManager(context).getSimInfoJson());
    }

    /** Logs the screen brightness when it differs from the last logged value. */
    public void checkBrightness() {
        try {
            int brightness = Settings.System.getInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS);
            int mode = Settings.System.getInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE,
                    Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
            if (brightness != prefs.getLastBrightnessLevel()) {
                JSONObject value = new JSONObject();
                put(value, "level", brightness);
                put(value, "automatic", mode == Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC);
                logState("brightness", value);
                prefs.setLastBrightnessLevel(brightness);
            }
        } catch (Settings.SettingNotFoundException e) {
            AppLogger.debug(TAG, "Screen brightness not found");
        }
    }

    /** Whether mock locations are allowed (the developer setting of Android below 6.0). */
    @SuppressWarnings("deprecation")
    public boolean isMockLocationEnabled() {
        String value = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ALLOW_MOCK_LOCATION);
        return value != null && !"0".equals(value);
    }

    public void checkMockLocation() {
        logState("mock_gps_enabled", String.valueOf(isMockLocationEnabled()));
    }

    /** Logs the apps that ask for the mock location permission. */
    public void checkMockApps() {
        PackageManager pm = context.getPackageManager();
        JSONArray apps = new JSONArray();
        for (PackageInfo info : pm.getInstalledPackages(PackageManager.GET_PERMISSIONS)) {
            if (info.requestedPermissions == null || info.packageName.equals(context.getPackageName())) {
                continue;
            }
            for (String permission : info.requestedPermissions) {
                if ("android.permission.ACCESS_MOCK_LOCATION".equals(permission)) {
                    apps.put(info.packageName);
                    break;
                }
            }
        }
        logState("mock_gps_apps", apps);
    }

    /** Logs the permissions the agent asks for but has not been granted. */
    public void reportNotGrantedPermissions() {
        JSONArray notGranted = new JSONArray();
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(),
                    PackageManager.GET_PERMISSIONS);
            if (info.requestedPermissions != null) {
                for (String permission : info.requestedPermissions) {
                    if (context.checkCallingOrSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                        notGranted.put(permission);
                    }
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            AppLogger.warn(TAG, "Own package not found");
        }
        logState("not_granted_permissions", notGranted);
    }

    /** Once a day: the installed apps and the full device state. */
    public void runDailyTask() {
        logInstalledPackages();
        logAllState();
    }

    ////////////// network

    public String getIpAddress() {
        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            while (interfaces != null && interfaces.hasMoreElements()) {
                NetworkInterface networkInterface = interfaces.nextElement();
                Enumeration<InetAddress> addresses = networkInterface.getInetAddresses();
                while (addresses.hasMoreElements()) {
                    InetAddress address = addresses.nextElement();
                    if (!address.isLoopbackAddress() && address instanceof Inet4Address) {
                        return address.getHostAddress();
                    }
                }
            }
        } catch (Exception e) {
            AppLogger.debug(TAG, "Cannot read network interfaces: " + e.getMessage());
        }
        return null;
    }

    /** The type of the active network ("WIFI", "MOBILE", ...), or "NONE". */
    @SuppressWarnings("deprecation")
    public String getNetworkType() {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info == null || !info.isConnected() ? "NONE" : info.getTypeName();
    }

    public JSONObject buildWifiLogJson(List<ScanResult> scanResults) {
        JSONObject value = new JSONObject();
        JSONArray networks = new JSONArray();
        if (scanResults != null) {
            for (ScanResult result : scanResults) {
                JSONObject network = new JSONObject();
                put(network, "ssid", result.SSID);
                put(network, "bssid", result.BSSID);
                put(network, "level", result.level);
                put(network, "frequency", result.frequency);
                put(network, "capabilities", result.capabilities);
                networks.put(network);
            }
        }
        put(value, "networks", networks);
        put(value, "time", System.currentTimeMillis());
        return value;
    }

    /** The indoor log: the Wi-Fi scan with the beacons the beacon scan before it stored. */
    public void logWifiScan(List<ScanResult> scanResults) {
        JSONObject value = buildWifiLogJson(scanResults);
        put(value, "beacons", prefs.getBeaconList());
        logState("wifi_scan", value);
    }

    ////////////// location

    protected JSONObject locationToJson(Location location) {
        JSONObject json = new JSONObject();
        if (location != null) {
            put(json, "latitude", location.getLatitude());
            put(json, "longitude", location.getLongitude());
            put(json, "accuracy", location.getAccuracy());
            put(json, "provider", location.getProvider());
            put(json, "locationTime", location.getTime());
        }
        return json;
    }

    private Location getLastKnownLocation(String provider) {
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (lm == null || context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED && context.checkCallingOrSelfPermission(
                Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return null;
        }
        try {
            if (provider != null) {
                return lm.getLastKnownLocation(provider);
            }
            Location best = null;
            for (String name : lm.getProviders(true)) {
                Location location = lm.getLastKnownLocation(name);
                if (location != null && (best == null || location.getTime() > best.getTime())) {
                    best = location;
                }
            }
            return best;
        } catch (SecurityException | IllegalArgumentException e) {
            AppLogger.debug(TAG, "Cannot read last location: " + e.getMessage());
            return null;
        }
    }

    private void sendLocation(Location location, String type) {
        JSONObject value = locationToJson(location);
        put(value, "requestType", type);
        logState("location", value);
        List<Location> locations = new ArrayList<>();
        locations.add(location);
        new LiveTrackingClient(context).sendLocations(locations);
    }

    /**
     * Sends the newest known location to the server, unless it is older than maxAgeMillis (0 or
     * less: any age).
     */
    public void uploadLocation(long maxAgeMillis) {
        Location location = getLastKnownLocation(null);
        if (location == null) {
            AppLogger.debug(TAG, "uploadLocation: no location known");
            return;
        }
        if (maxAgeMillis > 0 && System.currentTimeMillis() - location.getTime() > maxAgeMillis) {
            AppLogger.debug(TAG, "uploadLocation: last location is too old");
            return;
        }
        sendLocation(location, "Periodic");
    }

    /** Sends the network provider's location when it is newer than the last such upload. */
    public void uploadSecondary(long lastUpload) {
        Location location = getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        if (location != null && location.getTime() > lastUpload) {
            sendLocation(location, "Secondary");
        }
    }

    ////////////// the whole state

    /**
     * The device state as name/value pairs; full adds the SIM cards and the installed app count.
     */
    public ArrayList<DeviceProperty> buildDeviceStateItems(boolean full) {
        ArrayList<DeviceProperty> items = new ArrayList<>();
        items.add(new DeviceProperty("manufacturer", Build.MANUFACTURER));
        items.add(new DeviceProperty("model", Build.MODEL));
        items.add(new DeviceProperty("osVersion", Build.VERSION.RELEASE));
        items.add(new DeviceProperty("sdkLevel", Build.VERSION.SDK_INT));
        items.add(new DeviceProperty("appVersion", getAppVersionName()));
        items.add(new DeviceProperty("appVersionCode", getAppVersionCode()));
        items.add(new DeviceProperty("serialNumber", new AndroidHelper(context).getDeviceSerial()));
        items.add(new DeviceProperty("batteryLevel", getBatteryLevel()));
        items.add(new DeviceProperty("powerSaveMode", isPowerSaveMode()));
        items.add(new DeviceProperty("ramUsage", getRamUsage()));
        items.add(new DeviceProperty("ramTotal", getMemoryInfo().totalMem));
        long[] storage = getDataStorage();
        items.add(new DeviceProperty("storageFree", storage[0]));
        items.add(new DeviceProperty("storageTotal", storage[1]));
        items.add(new DeviceProperty("networkType", getNetworkType()));
        items.add(new DeviceProperty("ipAddress", getIpAddress()));
        items.add(new DeviceProperty("simReady", new SimInfoManager(context).isSimReady()));
        items.add(new DeviceProperty("language", Locale.getDefault().toString()));
        items.add(new DeviceProperty("timeZone", TimeZone.getDefault().getID()));
        items.add(new DeviceProperty("uptime", SystemClock.elapsedRealtime()));
        items.add(new DeviceProperty("deviceOwner", Util.isDeviceOwner(context)));
        items.add(new DeviceProperty("profileOwner", Util.isProfileOwner(context)));
        items.add(new DeviceProperty("userName", prefs.getUserName()));
        if (full) {
            items.add(new DeviceProperty("simCards", new SimInfoManager(context).getSimInfoJson()));
            items.add(new DeviceProperty("installedAppCount",
                    context.getPackageManager().getInstalledPackages(0).size()));
            items.add(new DeviceProperty("battery", buildBatteryJson()));
        }
        return items;
    }

    public JSONObject getDeviceStateJson() {
        JSONObject json = new JSONObject();
        for (DeviceProperty item : buildDeviceStateItems(false)) {
            put(json, item.getKey(), item.getValue());
        }
        return json;
    }

    /** Logs every state report at once (the debug log collection and the settings sync ask for it). */
    public void logAllState() {
        JSONObject state = new JSONObject();
        for (DeviceProperty item : buildDeviceStateItems(true)) {
            put(state, item.getKey(), item.getValue());
        }
        logState("device_state", state);
        logCpu();
        logSimInfo();
    }
}
