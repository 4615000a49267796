/*
 * Reacts to package install, removal and replacement broadcasts. onReceive ignores intents without
 * data, runs only while isAgentInactive() returns true, and builds its collaborators on first use.
 * It then calls three steps in order: handlePackageEvent logs the change for device state
 * reporting, triggerPackageAddedActions starts companion-app hooks, and dispatchPackageAction
 * routes to the added, removed or replaced handler. Those handlers report policy violations,
 * reapply blacklists per profile, match stored AppInfo requests against the installed version and
 * send results. Fields filled by earlier steps are read by later ones, so the order matters.
 */
package com.lannomex.android.bormdm.app.management.app;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import enrollment.AppInstalledClient;

import app.policy.AppInfoManager;
import app.policy.AppManager;
import app.policy.AppPushResultSender;

import com.lannomex.android.bormdm.app.AndroidHelper;
import com.lannomex.android.bormdm.app.AppLogger;
import com.lannomex.android.bormdm.app.DeviceManagerFactory;
import com.lannomex.android.bormdm.app.KnoxManager;
import com.lannomex.android.bormdm.app.PrefManager;
import com.lannomex.android.bormdm.app.Util;
import com.lannomex.android.bormdm.app.enrollment.AppInstalledUpdatedRequest;
import com.lannomex.android.bormdm.app.management.NotSupportedException;
import com.lannomex.android.bormdm.app.policy.Policy;

import app.network.SecureConnectionManager;

import app.devicestate.DeviceStateReporter;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.policy2.InstallBlacklistManager;
import app.policy2.PolicyManager;
import app.policy2.RunningBlacklistManager;

import app.screenlock.ScreenLockManager;

import app.callsync.VoipManager;

public class AppReceiver extends BroadcastReceiver {
	private VoipManager shortcutManager;
	private AppManager deviceManager;
	private AppInfoManager appPolicyManager;
    private InstallBlacklistManager profilePolicyManager;
	private DeviceStateReporter appInstallManager;
	private RunningBlacklistManager listPolicyManager;
	private SecureConnectionManager policyContext;
	private PolicyManager preferences;
	private ScreenLockManager appDatabase;
	private PackageManager packageManager;
	private AndroidHelper settings;
	private PrefManager kioskManager;

	/**
	 * Gathers the blacklist values of every policy whose criteria currently match for one profile,
	 * and passes them to the InstallBlacklistManager.
	 */
	private void applyBlacklistPolicies(Context context, Util.InstanceType instanceType,
                                        String packageName, boolean isPackageInstalled) {
        // True only for the CHILD instance on a company-owned work profile. Then only policies
        // marked isToSecondaryProfile count; in every other case only unmarked ones do.
        boolean isPrimary = (instanceType == Util.InstanceType.CHILD && Util.isCompanyOwnedWorkProfile(context));
		List<Policy> installList = PolicyManager.getPoliciesWithFeature("install_blacklists");
		List<String> installBlacklists = collectPolicyValues(installList, "install_blacklists", isPrimary);
		List<Policy> uninstallList = PolicyManager.getPoliciesWithFeature("uninstall_blacklists");
		List<String> uninstallBlacklists = collectPolicyValues(uninstallList, "uninstall_blacklists", isPrimary);
		// A newly installed package gets the per-package check; otherwise the full lists are
		// reapplied.
		if (isPackageInstalled) {
			profilePolicyManager.applyInstallPolicy(packageName, true, installBlacklists, uninstallBlacklists, instanceType);
		} else {
			profilePolicyManager.applyBlacklists(installBlacklists, uninstallBlacklists, instanceType);
		}
	}

	// Kurulum isleminden hemen sonra dummy activity cagrilir.
	private void triggerPackageAddedActions(String action, String packageName) {
		// Uses settings and shortcutManager, which onReceive creates before this call; other
		// actions and packages do nothing.
		if (action.equals("android.intent.action.PACKAGE_ADDED")) {
			if (packageName.equals("com.deskcenter.mobile.messaging")) {
				settings.startDummyActivity("bormdm.intent.action.TRIGGER_BOR_MESSAGING");
			} else if(packageName.equals("com.lannomex.android.borsecurevoip")) {
				settings.startDummyActivity("bormdm.intent.action.TRIGGER_BOR_VOIP");

				shortcutManager.showInstalledNotification();
			}
		}
	}

	/**
	 * CHILD is always processed; PARENT is added only on a company-owned work profile, so there
	 * both profiles see the same event.
	 */
	private void applyPoliciesForAllProfiles(Context context, String packageName, boolean isPackageInstalled) {
		applyBlacklistPolicies(context, Util.InstanceType.CHILD, packageName, isPackageInstalled);
		if (Util.isCompanyOwnedWorkProfile(context)) {
			applyBlacklistPolicies(context, Util.InstanceType.PARENT, packageName, isPackageInstalled);
		}
	}

    /**
     * Converts each element with getString; a JSONException on any element aborts the whole
     * conversion.
     */
    private List<String> jsonArrayToList(JSONArray json) throws
            JSONException {
        List<String> result = new ArrayList<>();
        for (int i = 0; i < json.length(); i++) {
            String m = json.getString(i);
            result.add(m);
        }
        return result;
    }

    /**
     * Runs only when Knox is available and kiosk mode is on. If the new package appears in the
     * kiosk policy's "allowedApps" array and has no kiosk shortcut yet, one is added. Malformed
     * JSON and null pointers are logged, not thrown.
     */
    private void handleKioskModeShortcut(String packageName, Context context) {
		KnoxManager knoxManager = new KnoxManager(context);
		if (knoxManager.isKnoxAvailable()) {
			if (knoxManager.isKioskModeEnabled()) {
				PolicyManager policyManager = new PolicyManager(context);
				String kioskPolicyValue = policyManager.getKioskModeValue();
				// No kiosk policy value means no allowed list, so nothing is added.
				if (kioskPolicyValue == null || kioskPolicyValue.isEmpty()) {
                    return;
				}
				try {
                    JSONObject value = new JSONObject(kioskPolicyValue);
                    List<String> lockedApps = new ArrayList<>();
                    if (value.has("allowedApps")) {
                        lockedApps.addAll(jsonArrayToList(value.getJSONArray("allowedApps")));
                    }
                    if (lockedApps.contains(packageName)) {
						List<ComponentName> packages = new ArrayList<>();
						try {
							// If listing shortcuts is not supported, the list stays empty and the
							// shortcut is added without the duplicate check.
							packages = deviceManager.getKioskShortcuts();
						} catch (NotSupportedException e) {
							AppLogger.logException("AppReceiver", "handleInstalledAppForKioskModeShortcut: ", e);
						}
						if (!containsPackage(packageName, packages)) {
							deviceManager.addKioskShortcut(packageName);
						}
					}
                } catch (JSONException e) {
					AppLogger.logError("AppReceiver", "JSONException in handleInstalledAppForKioskModeShortcut: " + e.getMessage());
                } catch (NullPointerException e) {
					AppLogger.logError("AppReceiver", "NullPointerException in handleInstalledAppForKioskModeShortcut: " + e.getMessage());
                }
            }
		}
	}

	/**
	 * Violations are reported, the running blacklist is checked, blacklists are applied with
	 * failures only logged, the kiosk shortcut is handled, the store entry is removed and the
	 * server is notified. Only after that are stored requests matched.
	 */
	private void handlePackageAdded(Context context, String packageName) {
		recordInstallState(context, packageName, true);
		listPolicyManager.checkPackage(packageName);
		try {
			applyPoliciesForAllProfiles(context, packageName, true);
		} catch (Exception e) {
			AppLogger.logError("AppReceiver", "Unexpected error at handlePackageAdded: " + e.getMessage());
		}
		handleKioskModeShortcut(packageName, context);
		removeAppFromStore(packageName, context);
		notifyServer(packageName, context);
		List<AppInfo> apps = appPolicyManager.findByPackageName(packageName);
		Integer currentVersionCode = settings.getApplicationVersionCode(context, packageName);
		// A negative installed version code ends processing here, which skips both the request
		// updates and the app list refresh.
		if (currentVersionCode < 0) {
			return;
		}
		for (AppInfo app : apps) {
			if (app == null) {
				continue;
			}
			// The change is stored only when a branch below calls saveInfo. An uninstall record is
			// saved; an install record targeting an older version whose status is not UNSUCCESSFUL
			// is not.
			if (app.getSilentInstallStatus() == AppInfo.SILENT_INSTALL_STATUS_NOT_INSTALLED) {
				app.setSilentInstallStatus(AppInfo.SILENT_INSTALL_STATUS_INSTALLED_BEFORE);
			}
			Integer versionCode = app.getVersionCode();
			switch (app.getType()) {
				case AppInfo.TYPE_INSTALL:
					// With version 7 installed: a target of null or 7 becomes SUCCESSFUL, sends
					// "success" and deletes the downloaded file. A target of 5 turns only an
					// UNSUCCESSFUL record into INVALID_VERSION and sends a newer-version notice. A
					// target of 9 stays unchanged.
					if (versionCode == null || currentVersionCode.equals(versionCode)) {
						app.setStatus(AppInfo.STATUS_SUCCESSFUL);
						appPolicyManager.saveInfo(app);
						sendInstallResult(context, app, "success");
						// The success status is already saved before the file is deleted; the
						// second save only clears the path.
						if (app.getPath() != null && !app.getPath().equals("")) {
							deviceManager.deleteFile(app.getPath());
							app.setPath(null);
							appPolicyManager.saveInfo(app);
						}
					} else if (versionCode < currentVersionCode) {
						if (app.getStatus() == AppInfo.STATUS_UNSUCCESSFUL) {
							app.setStatus(AppInfo.STATUS_INVALID_VERSION);
							appPolicyManager.saveInfo(app);
							sendNewerVersionNotice(context, app);
						}
					}
					break;
				case AppInfo.TYPE_UNINSTALL:
					// The package was installed while an uninstall was requested, so that request
					// is marked unsuccessful again.
					app.setStatus(AppInfo.STATUS_UNSUCCESSFUL);
					appPolicyManager.saveInfo(app);
					break;

				default:
					break;
			}
		}

		deviceManager.refreshAppList(true);
	}

	/**
	 * Handles ACTION_PACKAGE_REPLACED. The package is released from the running blacklist, with
	 * unsupported devices only logged, and the full blacklists are reapplied instead of the
	 * per-package install check.
	 */
	private void handlePackageChanged(Context context, String packageName) {
		try {
			listPolicyManager.releasePackage(packageName);
		} catch (NotSupportedException e) {
			AppLogger.logInfo("AppReceiver", "ListPolicyManager onPackageChanged is not supported for this device.");
		}
		try {
			applyPoliciesForAllProfiles(context, packageName, false);
		} catch (Exception e) {
			AppLogger.logError("AppReceiver", "Unexpected error at handlePackageChanged: " + e.getMessage());
		}
	}

	/**
	 * Reports through PolicyManager, created on first use. An install reports both
	 * "appInstallation" and "fakeGPS" for the package; a removal reports "appUninstallation".
	 */
	private void recordInstallState(Context context, String packageName, boolean installed) {
        if (preferences == null) {
            preferences = new PolicyManager(context);
        }
		if (installed) {
            preferences.reportViolation("appInstallation", packageName);
			preferences.reportViolation("fakeGPS", packageName);
		} else {
            preferences.reportViolation("appUninstallation", packageName);
		}
	}

	/**
	 * An uninstall request that was UNSUCCESSFUL becomes SUCCESSFUL and reports success. An
	 * install request returns to NEED_DOWNLOAD when its URL is non-empty, and to UNSUCCESSFUL
	 * otherwise.
	 */
	private void handlePackageRemoved(Context context, String packageName) {
		recordInstallState(context, packageName, false);
		List<AppInfo> apps = appPolicyManager.findByPackageName(packageName);
		for (AppInfo app : apps) {
			if (app == null) {
				continue;
			}
			switch (app.getType()) {
				case AppInfo.TYPE_UNINSTALL:
					if (app.getStatus() == AppInfo.STATUS_UNSUCCESSFUL) {
						app.setStatus(AppInfo.STATUS_SUCCESSFUL);
						appPolicyManager.saveInfo(app);
						sendInstallResult(context, app, "success");
					}
					break;
				case AppInfo.TYPE_INSTALL:
					if (app.getUrl() != null && !app.getUrl().equals("")) {
						app.setStatus(AppInfo.STATUS_NEED_DOWNLOAD);
					} else {
						app.setStatus(AppInfo.STATUS_UNSUCCESSFUL);
					}
					appPolicyManager.saveInfo(app);
					break;

				default:
					break;
			}
		}
		deviceManager.refreshAppList(true);
	}

	/**
	 * Each collaborator is created once per receiver instance and reused by later broadcasts to
	 * it.
	 */
	private void initServices(Context context) {
		if (appPolicyManager == null) {
			appPolicyManager = new AppInfoManager(context);
		}
		if (deviceManager == null) {
			deviceManager = DeviceManagerFactory.getInstance().getAppManager(context);
		}
		if (listPolicyManager == null) {
			listPolicyManager = new RunningBlacklistManager(context);
		}
        if (profilePolicyManager == null) {
            profilePolicyManager = new InstallBlacklistManager(context);
        }
		if (shortcutManager == null) {
			shortcutManager = new VoipManager(context);
		}
		if (appDatabase == null) {
			appDatabase = DeviceManagerFactory.getInstance().getScreenLockManager(context);
		}
	}

	/**
	 * Matches on package name only; components with a null package are skipped, and an empty list
	 * gives false.
	 */
	private boolean containsPackage(String packageName, List<ComponentName> packages) {
		for (ComponentName component : packages) {
			String name = component.getPackageName();
			if (name != null && name.equals(packageName)) {
				return true;
			}
		}
		return false;
	}

    /**
     * Reads appInstallManager, which handlePackageEvent assigns earlier in onReceive. A package
     * that is already gone is logged and nothing is queued, and a null JSON also queues nothing.
     */
    private void notifyServer(String packageName, Context context) {
        if (packageManager == null) {
            packageManager = context.getPackageManager();
        }
        try {
            PackageInfo pkg = packageManager.getPackageInfo(packageName, Util.getInstalledQueryFlags());
            JSONObject json;
            if (isUpdatedApp(pkg)) {
                json = appInstallManager.buildUpdateJson(packageManager, pkg);
            } else {
                json = appInstallManager.buildInstallJson(packageManager, pkg);
            }
            if (json != null) {
                AppInstalledUpdatedRequest appInfo = new AppInstalledUpdatedRequest(packageName, json.toString());
                AppInstalledClient appInstalledClient = AppInstalledClient.getInstance(context);
                appInstalledClient.queueRequest(appInfo);
            }
        } catch (PackageManager.NameNotFoundException e) {
            AppLogger.logError("AppReceiver", "PackageManager.NameNotFoundException at notifyServer, " + packageName);
        }
    }

    /**
     * Criteria are checked against the current time and PolicyManager's last stored location.
     * Matching list values are appended in order with duplicates kept; for example, ["a","b"] and
     * ["b"] give ["a","b","b"].
     */
    private List<String> collectPolicyValues(List<Policy> policies, String key, boolean forChildPolicy) {
        List<String> resultValues = new ArrayList<>();
        for (Policy policy : policies) {
            if (policy.isToSecondaryProfile() == forChildPolicy &&
                    policy.isCriteriaMatchedFor(policyContext, Calendar.getInstance(), PolicyManager.getLastLocation())) {
                resultValues.addAll(policy.getListFeatureValue(key));
            }
        }
        return resultValues;
    }

	/**
	 * Sets PrefManager's log-all-apps-at-tick flag to true.
	 */
	private void markPendingAppChange(Context context) {
        if (kioskManager == null) {
            kioskManager = new PrefManager(context);
        }
		kioskManager.setLogAllAppsAtTick(true);
	}

    /**
     * Add/Replace/Remove actions will be dispatched from here.
     * Before actions will be revised using version code.
     * @param context Context
     * @param action Action type
     * @param packageName Application's package name
     */
    public void dispatchPackageAction(Context context, String action, String packageName) {
        if (packageName == null) {
            return;
        }

        switch (action) {
            case Intent.ACTION_PACKAGE_ADDED:
                handlePackageAdded(context, packageName);
                break;
            case Intent.ACTION_PACKAGE_REMOVED:
                handlePackageRemoved(context, packageName);
                break;
            case Intent.ACTION_PACKAGE_REPLACED:
                handlePackageChanged(context, packageName);
                break;
            default:
                AppLogger.logError("AppReceiver", "Undefined action.");
        }
    }

    /**
     * Returns the package info for a named application. If information is not available, returns null.
     */
    public PackageInfo getPackageInfoOrNull(PackageManager packageManager, String packageName) {
        try {
            return packageManager.getPackageInfo(packageName, Util.getInstalledQueryFlags());
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Package broadcasts carry their package name in the data URI; without it there is nothing
        // to act on.
        if (intent.getData() == null) {
            return;
        }

        if (settings == null) {
            settings = new AndroidHelper(context);
        }

        // Processing goes on only while isAgentInactive() returns true.
        if (!settings.isAgentInactive()) {
            return;
        }

        if (policyContext == null) {
            policyContext = new SecureConnectionManager(context);
        }
        initServices(context);
        String action = intent.getAction();
        // For data "package:com.example.app", getSchemeSpecificPart yields "com.example.app".
        String packageName = intent.getData().getSchemeSpecificPart();

        // handlePackageEvent must come first, because it sets appInstallManager and
        // packageManager, which notifyServer reads during dispatch.
        handlePackageEvent(context, action, packageName);
        triggerPackageAddedActions(action, packageName);
        dispatchPackageAction(context, action, packageName);
    }

    public void handlePackageEvent(Context context, String action, String packageName) {
        if (appInstallManager == null) {
            appInstallManager = DeviceManagerFactory.getInstance().getDeviceStateReporter(context);
        }
        if (packageManager == null) {
            packageManager = context.getPackageManager();
        }
        // The agent's own package is only logged here; this return covers only this method, so the
        // two later steps in onReceive still run for it.
        if ("com.lannomex.android.bormdm.app".equals(packageName)) {
            AppLogger.logInfo("AppReceiver", packageName + " Action: " + action + " Received.");
            return;
        }
        // Looked up after the broadcast. A removed package gives null, which counts as not
        // updated, so the removal is logged as app_uninstalled. A removal whose package is still
        // present with differing install and update times is not logged.
        PackageInfo pkgInfo = getPackageInfoOrNull(packageManager, packageName);
        if (action.equals(Intent.ACTION_PACKAGE_ADDED)) {
            if (isUpdatedApp(pkgInfo)) {
                appInstallManager.logUpdatedPackage(packageName);
            } else {
                appInstallManager.logInstalledPackage(packageName);
            }
            markPendingAppChange(context);
        } else if (action.equals(Intent.ACTION_PACKAGE_REMOVED) && !isUpdatedApp(pkgInfo)) {
            appInstallManager.logState("app_uninstalled", packageName);
            markPendingAppChange(context);
        }
    }

    /**
     * Sent as a failure result with a fixed message.
     */
    public void sendNewerVersionNotice(Context context, AppInfo app) {
        new AppPushResultSender(context).sendFailureResult(app, "Device has a newer version");
    }

    /**
     * Always reports with the success flag true and passes the text through as the response.
     */
    public void sendInstallResult(Context context, AppInfo app, String responseStr) {
        new AppPushResultSender(context).sendResult(app, true, responseStr);
    }

    /**
     * Drops the package from the app store manager once it is installed.
     */
    private void removeAppFromStore(String packageName, Context context) {
        DeviceManagerFactory.getInstance().getAppStoreManager(context).removePackage(packageName);
    }

    /**
     * A fresh install has equal first-install and last-update times; null info also counts as not
     * updated.
     */
    public boolean isUpdatedApp(PackageInfo pkgInfo) {
        if (pkgInfo != null && pkgInfo.firstInstallTime != pkgInfo.lastUpdateTime) {
            return true;
        } else {
            return false;
        }
    }
}
