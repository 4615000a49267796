package app.policy;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.os.Build;
import android.util.ArrayMap;
import android.util.Log;

import app.playstore.AppMetaProvider;
import com.lannomex.android.bormdm.app.management.app.AppUsageDuration;
import com.lannomex.android.bormdm.app.scraper.AppMeta;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

/**
 * UsageStatsManager requires API 21 or later.
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class UsageStatsAppManager extends AppManagerHelper {

  private UsageStatsManager usageStatsManager;

  public UsageStatsAppManager(AppManager appManager, Context context) {
    super(appManager, context);
  }

  /**
   * Records the bucket start and its foreground total so that the next call can report only the
   * growth within the same bucket.
   */
  private void updateAppMeta(AppMetaProvider provider, UsageStats usageStats, AppMeta clue) {
    if (clue == null) {
      clue = new AppMeta();
      clue.setPackageName(usageStats.getPackageName());
    }
    clue.setLastUsageDuration(usageStats.getTotalTimeInForeground());
    clue.setLastUsageBucketStartTime(usageStats.getFirstTimeStamp());
    provider.addOrUpdate(clue);
  }

  /**
   * Query {@link UsageStats} in yearly buckets covering the year before the given time
   *
   * @param time end of the queried range
   * @return Mapped {@link UsageStats} by package name
   */
  private Map<String, UsageStats> queryUsageStatsMap(long time) {
    // The window covers 365 days of milliseconds: 365 × 86,400,000 = 31,536,000,000 ms ending at
    // time.
    List<UsageStats> usageStatsList =
        this.usageStatsManager.queryUsageStats(UsageStatsManager.INTERVAL_YEARLY, time - 31536000000L,
            time);

    if (usageStatsList.isEmpty()) {
      return Collections.emptyMap();
    } else {
      final ArrayMap<String, UsageStats> usageStatsMap =
          new ArrayMap<>();
      final int statCount = usageStatsList.size();

      // chose the most recent entry for duplicate package names
      for (int i = 0; i < statCount; ++i) {
        final UsageStats usageStats = usageStatsList.get(i);
        // Several yearly buckets can hold the same package; the entry whose last timestamp is
        // later wins, and on a tie the first one seen is kept.
        final UsageStats oldUsageStats = usageStatsMap.get(usageStats.getPackageName());
        if (oldUsageStats == null) {
          usageStatsMap.put(usageStats.getPackageName(), usageStats);
        } else if (usageStats.getLastTimeStamp() > oldUsageStats.getLastTimeStamp()) {
          usageStatsMap.remove(oldUsageStats.getPackageName());
          usageStatsMap.put(usageStats.getPackageName(), usageStats);
        }
      }
      return usageStatsMap;
    }
  }

  /**
   * Counts as a new bucket when nothing is stored or the stored bucket start differs, so the full
   * foreground time is then reported.
   */
  private boolean isUsageChanged(UsageStats usageStats, AppMeta appMeta) {
    return appMeta == null || appMeta.getLastUsageBucketStartTime() == null
        || usageStats.getFirstTimeStamp() != appMeta.getLastUsageBucketStartTime();
  }

  /**
   * Get application usage duration per package. If the usage bucket is the same as the last
   * reported one, only the foreground time since that report is counted; otherwise the whole
   * foreground time of the bucket is used. Results are sorted by duration, longest first.
   *
   * @param interval maximum number of records to return
   * @param since    end of the queried time range in milliseconds
   * @return duration for each package name
   */
  @SuppressLint("WrongConstant")
  @Override
  public List<AppUsageDuration> getAppUsageDurations(int interval, long since) {
    final int maxRecords = interval;
    List<AppUsageDuration> packageMap = new ArrayList<>();

    if (this.usageStatsManager == null) {
      // Looked up once and cached; if the service is missing, an empty list is returned.
      this.usageStatsManager = (UsageStatsManager) this.context.getSystemService("usagestats");
    }
    if (usageStatsManager != null) {
      Map<String, UsageStats> currentUsages = queryUsageStatsMap(since);

      AppMetaProvider provider = new AppMetaProvider(this.context);
      for (UsageStats usageStats : currentUsages.values()) {
        AppMeta clue = provider.getAppMeta(usageStats.getPackageName());
        long duration;
        if (isUsageChanged(usageStats, clue)) {
          duration = usageStats.getTotalTimeInForeground();
        } else {
          // Example: a stored total of 600,000 ms and a current total of 900,000 ms in the same
          // bucket report 300,000 ms.
          duration = usageStats.getTotalTimeInForeground() - clue.getLastUsageDuration();
          // A negative delta is skipped without updating the stored meta, so the old baseline
          // remains.
          if (duration < 0) {
            Log.wtf("AppManagerHelperApi21",
                "diff is negative: new=" + usageStats.getTotalTimeInForeground() + ", last=" +
                    clue.getLastUsageDuration());
            continue;
          }
        }
        packageMap.add(new AppUsageDuration(usageStats.getPackageName(), duration));
        // The meta is saved after each package is counted, so calling again straight away reports
        // near-zero deltas.
        updateAppMeta(provider, usageStats, clue);
      }
    }
    Collections.sort(packageMap, new UsageDurationComparator());
    // subList returns a view of packageMap, not a copy.
    if (packageMap.size() > maxRecords) {
      return packageMap.subList(0, maxRecords);
    } else {
      return packageMap;
    }
  }

  private static class UsageDurationComparator implements Comparator<AppUsageDuration> {
    @Override
    public int compare(AppUsageDuration lhs, AppUsageDuration rhs) {
      // Swaps the operands so the sort runs in descending order of duration.
      final long lh = rhs.getDuration();
      final long rh = lhs.getDuration();
      return lh < rh ? -1 : (lh == rh ? 0 : 1);
    }
  }

}
