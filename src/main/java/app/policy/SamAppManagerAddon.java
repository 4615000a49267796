/*
 * Routes the application-management operations it overrides through a SamsungPolicy invoker
 * instead of the base class's direct ApplicationPolicy field, naming each policy method as a
 * string and passing its arguments after it. Every override first calls
 * LoginServiceBinder.bind(context) and then calls the invoker. The outcome handling is shared with
 * the base class: reportProgress, recordSuccess, reportFailure, finish and putAppUsage. Operations
 * not overridden here, such as setInstallationAllowed, setNotificationBlacklist and
 * installPendingApps, still run the base versions. Because installPendingApps calls installApp,
 * pending silent installs reach the installApp override below.
 */
package app.policy;

import android.content.Context;
import android.os.Parcelable;

import app.reflect.LoginServiceBinder;
import app.reflect.SamsungPolicy;

import com.lannomex.android.bormdm.app.MethodParameter;
import com.lannomex.android.bormdm.app.Util;
import com.lannomex.android.bormdm.app.AppLogger;
import com.lannomex.android.bormdm.app.management.NotSupportedException;
import com.lannomex.android.bormdm.app.management.app.AppInfo;
import com.samsung.android.knox.application.AppInfoLastUsage;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SamAppManagerAddon extends SamsungAppManager {

    private static final String TAG = "SamAppManagerAddon";

    /**
     * Built once per instance from the context and the name "getApplicationPolicy". Each override
     * passes it the policy method name as its first argument, followed by that method's arguments.
     */
    private final SamsungPolicy policyInvoker;

    public SamAppManagerAddon(Context paramContext) {
        super(paramContext);
        policyInvoker = new SamsungPolicy(paramContext, "getApplicationPolicy");
    }

    @Override
	public boolean updateApplication(String packageName)
	{
        // The bind call comes before the invoker call in every override, so a method added here
        // should keep the same order.
        LoginServiceBinder.bind(context);
		return policyInvoker.invokeBoolean("updateApplication", packageName);
	}

    @Override
    public boolean setPackageBlacklisted(String packageName, boolean enabled, Util.InstanceType instance)
    {
        LoginServiceBinder.bind(context);
        // As in the base class, enabled=true takes the package off the blacklist and false adds
        // it, so the flag works as "allowed".
        if (enabled)
        {
            return policyInvoker.invokeBoolean("removeAppPackageNameFromBlackList", packageName);
        }
        else
        {
            return policyInvoker.invokeBoolean("addAppPackageNameToBlackList", packageName);
        }
    }

    @Override
    public boolean setAppUninstallationEnabled(String packageName, boolean enabled, Util.InstanceType instance)
    {
        LoginServiceBinder.bind(context);
        boolean result;
        if (enabled)
        {
            // Only the outcome of the set call is returned. The state read back below goes to the
            // debug log and does not change the result.
            result = policyInvoker.invokeSucceeded("setApplicationUninstallationEnabled", packageName);
        }
        else
        {
            result = policyInvoker.invokeSucceeded("setApplicationUninstallationDisabled", packageName);
        }
        // The state is read again after the change so the log shows what the policy now reports,
        // for example "'pkg' uninstallation enabled=false" after a disable.
        boolean uninstallationEnabled = policyInvoker.invokeBoolean("getApplicationUninstallationEnabled", packageName);
        AppLogger.d(TAG, "'" + packageName + "' uninstallation enabled=" + uninstallationEnabled);

        return result;
    }

    @Override
    public void setAppEnabled(String packageName, boolean enabled, Util.InstanceType instance) {
        LoginServiceBinder.bind(context);
        if (enabled) {
            policyInvoker.invokeSucceeded("setEnableApplication", packageName);
        }
        else {
            policyInvoker.invokeSucceeded("setDisableApplication", packageName);
        }
    }

    @Override
	public boolean startApp(String paramString1, String paramString2)
	{
        LoginServiceBinder.bind(context);

		return policyInvoker.invokeBoolean("startApp", paramString1, paramString2);
    }

    @Override
	public boolean stopApp(String paramString)
	{
        LoginServiceBinder.bind(context);

		return policyInvoker.invokeBoolean("stopApp", paramString);
    }

    @Override
	public void uninstallApp(AppInfo paramApp)
	{
        LoginServiceBinder.bind(context);

		// Boolean.FALSE is the second argument for uninstallApplication, the same value the base
		// class passes as a primitive false.
		boolean success = policyInvoker.invokeBoolean("uninstallApplication", paramApp.getPackageName(), Boolean.FALSE);

        // On success, progress 30 is reported before recordSuccess marks, stores and reports the
        // app. finish(success) runs after either branch, so the caller always gets a final result.
        if (success)
        {
            AppLogger.i(TAG, "Uninstallation of an application package has been successful!");
            reportProgress(30);
            recordSuccess(paramApp);
        }
        else
        {
            AppLogger.w(TAG, "Uninstallation of an application package has failed.");
            reportFailure(paramApp, "Uninstallation of an application package has failed. Method returns false");
        }

        finish(success);
    }

    @Override
	public JSONArray getAvgAppUsagePerMonth()
	{
        LoginServiceBinder.bind(context);

        JSONArray localObject = new JSONArray();
        try
        {
            // The invoker returns a MethodParameter whose first value holds the array. The guard
            // rejects a null holder, an empty values array and a null first value before the cast
            // to Parcelable[].
            MethodParameter appUsageAvgPerMonth = policyInvoker.invokeMethod("getAvgNoAppUsagePerMonth");
            if (appUsageAvgPerMonth != null && appUsageAvgPerMonth.getValues().length != 0 && appUsageAvgPerMonth.getValues()[0] != null)
            {
                Parcelable[] usages = (Parcelable[]) appUsageAvgPerMonth.getValues()[0];
                if (usages != null) {
                    for (Parcelable parcelable : usages) {
                        // Each element is cast to AppInfoLastUsage. Only NullPointerException is
                        // caught around this block, so any other failure leaves the method
                        // uncaught.
                        AppInfoLastUsage usage = (AppInfoLastUsage) parcelable;
                        JSONObject jsonObject = new JSONObject();
                        localObject.put(jsonObject);
                    }
                }
            }
        }
        catch(NullPointerException e)
        {
            AppLogger.w(TAG, "NPE at getAvgNoAppUsagePerMonth");
        }
        return localObject;
    }

    @Override
	public void setMarketEnabled(boolean enabled, Util.InstanceType instance)
	{
        LoginServiceBinder.bind(context);

		if (enabled)
		{
			policyInvoker.invokeSucceeded("enableAndroidMarket");
		}
		else
		{
			policyInvoker.invokeSucceeded("disableAndroidMarket");
		}
	}

    @Override
	public JSONArray getRecentAppUsage(int packagename) 
	{
        LoginServiceBinder.bind(context);

		JSONArray jSONArray = new JSONArray();
    	try {
            MethodParameter allAppLastUsage = policyInvoker.invokeMethod("getAllAppLastUsage");
            // The same three-part guard as in getAvgAppUsagePerMonth protects the cast of the
            // first returned value.
            if (allAppLastUsage != null && allAppLastUsage.getValues().length != 0 && allAppLastUsage.getValues()[0] != null)
            {
                Parcelable[] usages = (Parcelable[]) allAppLastUsage.getValues()[0];
                if (usages != null) {
                    // packagename bounds how many leading entries are visited. For example, 3 with
                    // five entries stops after index 2, and 0 or a negative value visits none.
                    for (int i = 0; i < usages.length && i < packagename; i++) {
                        AppInfoLastUsage data = (AppInfoLastUsage) usages[i];
                    }
                }
            }

    	} catch (SecurityException e) {
    		AppLogger.w(TAG,"SecurityException at getAllAppLastUsage ");
    	}
		return jSONArray;
    }

    @Override
	@SuppressWarnings("unchecked")
	public JSONArray getTopCpuUsageApps(int amount, boolean appcpu)
	{
        LoginServiceBinder.bind(context);

		JSONArray jSONArray = new JSONArray();
		// The invoker result is cast unchecked to a list of Knox AppInfo, and a null result leaves
		// the array empty.
		List<com.samsung.android.knox.application.AppInfo> cpuApps = (List<com.samsung.android.knox.application.AppInfo>) policyInvoker.invokeObject("getMostCpuUsageApps", amount, appcpu);
		if (cpuApps != null) {
			for (com.samsung.android.knox.application.AppInfo data : cpuApps) {
			}
		}
		return jSONArray;
    }

    @Override
	@SuppressWarnings("unchecked")
	public JSONArray getTopDataUsageApps(int usagemode) 
	{
        LoginServiceBinder.bind(context);

		JSONArray jSONArray = new JSONArray();
    	try {

            // Each returned entry becomes {packageName, usageValue} through putAppUsage. A
            // JSONException stops the loop, and the entries added before it are still returned.
            List<com.samsung.android.knox.application.AppInfo> appsList = (List<com.samsung.android.knox.application.AppInfo>) policyInvoker.invokeObject("getMostDataUsageApps", usagemode);
    		if (appsList != null) {
    			for (com.samsung.android.knox.application.AppInfo data : appsList) {
    				putAppUsage(jSONArray, data);
    			}
    		}
    	} catch (JSONException e2) {
    		AppLogger.w(TAG, "JSONException at getMostDataUsageApps ");
    	}
		return jSONArray;
    }

    @Override
	@SuppressWarnings("unchecked")
	public JSONArray getTopMemoryUsageApps(int usagemode, boolean mostused) 
	{
        LoginServiceBinder.bind(context);

		JSONArray jSONArray = new JSONArray();
    	try {

            // Uses the same conversion as getTopDataUsageApps. usagemode and mostused are passed
            // through unchanged.
            List<com.samsung.android.knox.application.AppInfo> appInfoList = (List<com.samsung.android.knox.application.AppInfo>) policyInvoker.invokeObject("getMostMemoryUsageApps", usagemode, mostused);
    		if (appInfoList != null) {
    			for (com.samsung.android.knox.application.AppInfo appInfo : appInfoList) {
    				putAppUsage(jSONArray, appInfo);
    			}
    		}
    	} catch (JSONException e2) {
    		AppLogger.w(TAG, "JSONException at getMostMemoryUsageApps ");
    	}
		return jSONArray;
    }

    @Override
	public void installApp(AppInfo app, String path, boolean silent)
	{
        LoginServiceBinder.bind(context);

		// The silent path follows the base class's success and failure reporting. Here, though, a
		// false result is final: there is no device-owner fallback and no SecurityException
		// handler.
		if (silent)
		{
			boolean success = policyInvoker.invokeBoolean("installApplication", path, Boolean.FALSE);
            if (success)
			{
                AppLogger.i(TAG, "Installing an application package has been successful!");
                reportProgress(20);
                recordSuccess(app);
            }
            else
            {
                // The failing path is put both in the warning log and in the failure reason sent
                // through reportFailure.
                AppLogger.w(TAG, "Installing an application package has failed: **" + path + "**");
                reportFailure(app, "Installing an application package has failed: **" + path + "**");
            }
            finish(success);
        }
        else
        {
            // With silent=false nothing is installed. Progress 0 is reported with the app's
            // current status and the request finishes as successful.
            reportProgressInternal(0, app.getStatus());
            finish(true);
        }
    }

    @Override
    public boolean isAppEnabled(String packageName) throws NotSupportedException
    {
        LoginServiceBinder.bind(context);
        // Reads the enabled state through the invoker after binding. Unlike the base version, it
        // makes no direct ApplicationPolicy call.
        return policyInvoker.invokeBoolean("getApplicationStateEnabled", packageName);
    }
}
