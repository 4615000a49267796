/*
 * Reads the top-15 CPU list through a reflection-based SamsungPolicy call instead of the Knox
 * policy used by the parent, binding LoginServiceBinder to the context before each read.
 */
package app.devicestate;

import android.content.Context;

import com.lannomex.android.bormdm.app.AppLogger;
import app.reflect.LoginServiceBinder;
import app.reflect.SamsungPolicy;
import com.samsung.android.knox.application.AppInfo;

import java.util.List;

public class SamsungCpuUsageAddon extends SamsungCpuUsage {
    private final SamsungPolicy samsungPolicy;

    public SamsungCpuUsageAddon(Context context) {
        super(context);
        samsungPolicy = new SamsungPolicy(context, "getApplicationPolicy");
    }

    @Override
    public float readCpuUsage() {
        float cpuUsage = 0;
        LoginServiceBinder.bind(context);
        try {
            // The reflective result is cast unchecked to a list of AppInfo.
            List<AppInfo> apps = (List<AppInfo>) samsungPolicy.invokeObject("getMostCpuUsageApps", 15, Boolean.TRUE);

            if (apps == null) {
                return cpuUsage;
            }

            for (AppInfo app : apps) {

            }
        } catch (SecurityException s) {
            AppLogger.warning("SamsungCpuUsageAddon", "SecurityException at getMostCpuUsageApps");
        }
        return cpuUsage;
    }
}
