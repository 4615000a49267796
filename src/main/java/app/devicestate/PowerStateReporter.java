package app.devicestate;

import android.annotation.TargetApi;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.os.Build;
import android.os.PowerManager;

import com.lannomex.android.bormdm.app.AppLogger;

import app.policy.AppManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Android 5.0 and later: power save mode (PowerManager) and app usage (UsageStatsManager, which
 * needs the usage access the user grants).
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class PowerStateReporter extends StorageReporter {

    public PowerStateReporter(Context context) {
        super(context);
    }

    @Override
    public Boolean isPowerSaveMode() {
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        return pm == null ? null : pm.isPowerSaveMode();
    }

    /** Logs the maxApps apps used longest in the foreground during the last day. */
    @Override
    public void logAppUsage(Context context, int maxApps) {
        UsageStatsManager usm = (UsageStatsManager) context.getSystemService(Context.USAGE_STATS_SERVICE);
        if (usm == null) {
            return;
        }
        List<UsageStats> used = new ArrayList<>();
        for (UsageStats stat : AppManager.getLastDayUsageByPackage(usm, System.currentTimeMillis())) {
            if (stat.getTotalTimeInForeground() > 0) {
                used.add(stat);
            }
        }
        Collections.sort(used, new Comparator<UsageStats>() {
            @Override
            public int compare(UsageStats a, UsageStats b) {
                return Long.compare(b.getTotalTimeInForeground(), a.getTotalTimeInForeground());
            }
        });
        JSONArray apps = new JSONArray();
        for (int i = 0; i < used.size() && i < maxApps; i++) {
            UsageStats stat = used.get(i);
            JSONObject app = new JSONObject();
            try {
                app.put("packageName", stat.getPackageName());
                app.put("foregroundTime", stat.getTotalTimeInForeground());
                app.put("lastUsed", stat.getLastTimeUsed());
            } catch (JSONException e) {
                AppLogger.warn(TAG, "JSONException at logAppUsage: " + e.getMessage());
            }
            apps.put(app);
        }
        logState("last_app_usage", apps);
    }
}
