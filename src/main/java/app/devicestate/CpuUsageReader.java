package app.devicestate;

import android.content.Context;

import com.lannomex.android.bormdm.app.AppLogger;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

/**
 * Reads the total CPU usage in percent (0..100) from /proc/stat: two samples of the "cpu" line
 * 360 ms apart, usage being the share of non-idle time between them. Where /proc/stat cannot be
 * read (Android O and later keep it from apps), the usage is reported as 0. Samsung devices read
 * it through Knox instead ({@link SamsungCpuUsage}).
 */
public class CpuUsageReader {
    protected final Context context;

    public CpuUsageReader(Context context) {
        this.context = context;
    }

    /** {idle, total} jiffies of the "cpu" line, or null when it cannot be read. */
    private long[] readStat() {
        try (BufferedReader reader = new BufferedReader(new FileReader("/proc/stat"))) {
            String line = reader.readLine();
            if (line == null || !line.startsWith("cpu")) {
                return null;
            }
            String[] parts = line.trim().split("\\s+");
            long total = 0;
            for (int i = 1; i < parts.length; i++) {
                total += Long.parseLong(parts[i]);
            }
            // idle + iowait
            long idle = Long.parseLong(parts[4]) + (parts.length > 5 ? Long.parseLong(parts[5]) : 0);
            return new long[]{idle, total};
        } catch (IOException | RuntimeException e) {
            AppLogger.debug("CpuUsageReader", "Cannot read /proc/stat: " + e.getMessage());
            return null;
        }
    }

    public float readCpuUsage() {
        long[] first = readStat();
        if (first == null) {
            return 0;
        }
        try {
            Thread.sleep(360);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return 0;
        }
        long[] second = readStat();
        if (second == null) {
            return 0;
        }
        long total = second[1] - first[1];
        long idle = second[0] - first[0];
        if (total <= 0) {
            return 0;
        }
        float usage = 100f * (total - idle) / total;
        return Math.max(0, Math.min(100, usage));
    }
}
