/*
 * Estimates total CPU usage by summing the usage values that Knox's ApplicationPolicy reports for
 * the top apps. The policy is taken from the Knox EnterpriseDeviceManager once, at construction.
 */
package app.devicestate;

import android.content.Context;

import com.lannomex.android.bormdm.app.AppLogger;
import com.lannomex.android.bormdm.app.KnoxManager;
import com.samsung.android.knox.EnterpriseDeviceManager;
import com.samsung.android.knox.application.AppInfo;
import com.samsung.android.knox.application.ApplicationPolicy;

import java.util.List;

public class SamsungCpuUsage extends CpuUsageReader {
    private final ApplicationPolicy samsungApplicationPolicy;

    public SamsungCpuUsage(Context context) {
        super(context);
        KnoxManager knoxManager = new KnoxManager(context);
        EnterpriseDeviceManager enterpriseDeviceManager = knoxManager.getEnterpriseDeviceManager();
        samsungApplicationPolicy = enterpriseDeviceManager.getApplicationPolicy();
    }

    @Override
    public float readCpuUsage() {
        float cpuUsage = 0;

        try {
            List<AppInfo> apps = samsungApplicationPolicy.getMostCpuUsageApps(15, true);

            // A null list yields 0.
            if (apps == null) {
                return cpuUsage;
            }

            for (AppInfo app : apps) {
                cpuUsage += app.usage;
            }
        } catch (Exception e) {
            AppLogger.warning("SamsungCpuUsage", "Exception at getMostCpuUsageApps");
        }

        // The sum is clamped to 0..100; for example, apps at 60 and 55 sum to 115 and the method
        // returns 100.
        if(cpuUsage < 0) {
            cpuUsage = 0;
        } else if (cpuUsage > 100) {
            cpuUsage = 100;
        }

        return cpuUsage;
    }
}
