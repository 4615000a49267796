/*
 * Handles an app-install push. It reads the payload, rejects versions that the app manager does
 * not allow, and then routes to a URL install or a Google Play install. Each route records an
 * AppInfo through addOrMerge, reports the status through AppPushResultSender, and sets the app
 * manager's install-allowed flag. The helper methods' boolean results tell run whether to return
 * early, and an early return skips run's final setInstallAllowed(true). Collaborators can be
 * swapped through the setters, and the result sender and manager helper are created lazily when
 * first needed.
 */
package com.lannomex.android.bormdm.app.pushmessage.handlers;

import app.push.ResultJsonHelper;

import android.content.Context;

import com.lannomex.android.bormdm.app.AndroidHelper;
import com.lannomex.android.bormdm.app.AppLogger;
import com.lannomex.android.bormdm.app.DeviceManagerFactory;
import com.lannomex.android.bormdm.app.Util;
import com.lannomex.android.bormdm.app.management.NotSupportedException;
import com.lannomex.android.bormdm.app.management.app.AppInfo;
import com.lannomex.android.bormdm.app.pushmessage.PushMessage;
import com.deskcenter.mobile.R;

import app.catalog.MdmUpdateHandler;
import app.policy.AppInfoManager;
import app.policy.AppManager;
import app.policy.AppManagerHelper;
import app.policy.AppPushResultSender;

import app.policy2.PolicyManager;

import org.json.JSONException;
import org.json.JSONObject;

public class AppInstallHandler extends PushMessageHandler {

  private static final String APK_JSON = "apk";
  private static final String APP_NAME_JSON = "app_name";
  private static final String IMG_URL = "image_url";
  private static final String PACKAGE_JSON = "package";
  private static final String SILENT_JSON = "silent";
  private static final String TAG = "AppInstallHandler";
  private AppManager appManager;
  private AppPushResultSender appPushResultSender;
  private AppManagerHelper appManagerHelper;
  private AppInfoManager appInfoManager;
  private PolicyManager policyManager;

  public AppInstallHandler(Context ctx, PushMessage pushMessage) {
    super(ctx, pushMessage);
    appManager = DeviceManagerFactory.getInstance().getAppManager(ctx);
    appInfoManager = new AppInfoManager(ctx);
    policyManager = new PolicyManager(ctx);
  }

  public static String fixUrl(Context context, String url) {
    String dmUrl = Util.getServerUrl(context);
    
    if (url.startsWith("//")) {
      int indexOfSlashSlash = dmUrl.indexOf("//");
      String protocol = dmUrl.substring(0, indexOfSlashSlash);

      url = protocol + url;
    } else if (url.startsWith("https://") || url.startsWith("http://")) {
      // Already absolute.
    } else {
      url = dmUrl + "/" + url;
    }
    
    return url;
  }

  /**
   * Failure result whose reason goes under the "apk" key inside "data", the same shape that
   * getInvalidUrlJson uses.
   */
  private JSONObject getInvalidDataJson() {
    JSONObject jsonObject = new JSONObject();
    try {
      jsonObject.put("status", "fail");
      JSONObject data = new JSONObject();
      data.put(APK_JSON, "apk or package name should exists.");
      jsonObject.put("data", data);
    } catch (JSONException e) {
      AppLogger.warn(TAG, "JSONException", e);
    }

    return jsonObject;
  }

  private JSONObject getInvalidUrlJson() {
    JSONObject jsonObject = new JSONObject();
    try {
      jsonObject.put("status", "fail");
      JSONObject data = new JSONObject();
      data.put(APK_JSON, "url is invalid");
      jsonObject.put("data", data);
    } catch (JSONException e) {
      AppLogger.warn(TAG, "JSONException", e);
    }

    return jsonObject;

  }

  /**
   * Installs an application from Google Play.
   *
   * @param appName application name
   * @param pack package name
   * @param imgUrl image URL
   * @param removeAppOnMDMRemoval should remove app once the agent is removed
   * @param packageVersion requested version code, may be null
   * @param isSilent whether a silent install was requested
   * @return false if the application is already installed
   */
  private boolean installFromGooglePlay(String appName, String pack, String imgUrl,
          boolean removeAppOnMDMRemoval, Integer packageVersion, boolean isSilent) {
    // An unsupported package is only printed to the stack trace, and the install continues anyway.
    try {
      appManager.ensureSupported(pack);
    } catch (NotSupportedException ne) {
      ne.printStackTrace();
    }
    
    // This path checks installation without passing a version, unlike installFromUrl, which checks
    // against the requested version.
    boolean isInstalled = appManager.isAppInstalled(pack, null);

    int appStatus = isInstalled ? AppInfo.STATUS_ALREADY_DONE : AppInfo.STATUS_NEED_DOWNLOAD;
    AppInfo starterInfo = new AppInfo(pack, null, appStatus,
            AppInfo.TYPE_INSTALL, pushMessage.getId(), Long.toString(System.currentTimeMillis()),
            true, null, null,
            isInstalledFromMdm(pack, isInstalled, packageVersion), removeAppOnMDMRemoval);

    // An empty or null name falls back to the localized unknown-name text.
    String finalName = (appName == null || appName.equals("")) ?
            context.getString(R.string.unknown_text) : appName;
    starterInfo.setAppName(finalName);
    starterInfo.setImageUrl(imgUrl);

    // add to queue and db
    appInfoManager.addOrMerge(starterInfo);

    // Notify AppPushResultSender about an application installation from Google Play.
    if (appPushResultSender == null) {
      appPushResultSender = new AppPushResultSender(context);
    }

    // Already installed: success is reported and installing is allowed. Returning false makes run
    // delete the push message and return.
    if (isInstalled) {
      appPushResultSender.sendResult(starterInfo, true, "success");
      appManager.setInstallAllowed(true);
      return false;
    }

    appPushResultSender.sendResult(starterInfo, true, "transmitted");

    // A silent request on a device that is neither device owner nor work profile reports the
    // current status through updateInstallStatus.
    if (isSilent && !Util.isDeviceOwner(context) && !Util.isWorkProfile(context)) {
      // update fail status
      appManager.updateInstallStatus(0, starterInfo.getStatus());
    }
    return true;
  }

  private boolean installFromUrl(JSONObject data, String appName, String pack, String imgUrl,
          Integer packageVersion, boolean removeAppOnMDMRemoval) {    
    try {
      appManager.ensureSupported(pack);
    } catch (NotSupportedException ne) {
      ne.printStackTrace();
    }
    
    // optString yields a non-null string even when the key is absent. run only calls this method
    // after isUrlInstall has confirmed that both "apk" and "package" are set.
    final String url = data.optString(APK_JSON);
    final boolean isSilent = data.optBoolean(SILENT_JSON);

    final boolean isInstalled = appManager.isInstalledWithVersion(pack, packageVersion);
    final int appStatus = isInstalled ? AppInfo.STATUS_ALREADY_DONE : AppInfo.STATUS_NEED_DOWNLOAD;
    // Silent status table: not silent gives NONE, silent and missing gives NOT_INSTALLED, and
    // silent and already present gives INSTALLED_BEFORE.
    int silentInstallStatus = AppInfo.SILENT_INSTALL_STATUS_NONE;
    if (!isInstalled && isSilent) {
      silentInstallStatus = AppInfo.SILENT_INSTALL_STATUS_NOT_INSTALLED;
    } else if (isInstalled && isSilent) {
      silentInstallStatus = AppInfo.SILENT_INSTALL_STATUS_INSTALLED_BEFORE;
    }

    AndroidHelper android = new AndroidHelper(context);
    String fixedURL = android.resolveUrl(url);

    AppInfo starterInfo = new AppInfo(pack, fixedURL, appStatus,
            AppInfo.TYPE_INSTALL, pushMessage.getId(), Long.toString(System.currentTimeMillis()),
            true, null, packageVersion,
            isInstalledFromMdm(pack, isInstalled, packageVersion), removeAppOnMDMRemoval);
    
    starterInfo.setSilentInstallStatus(silentInstallStatus);

    if (appName == null || appName.equals("")) {
      starterInfo.setAppName(context.getString(R.string.unknown_text));
    } else {
      starterInfo.setAppName(appName);
    }

    starterInfo.setImageUrl(imgUrl);

    // add to queue and db
    boolean updating = appInfoManager.addOrMerge(starterInfo);

    // Notify AppPushResultSender about an application installation from a URL.
    if (appPushResultSender == null) {
      appPushResultSender = new AppPushResultSender(context);
    }

    // Returning true makes run return at once. install-allowed has already been set here, so run's
    // final setInstallAllowed(true) is not needed.
    if (isInstalled) {
      appPushResultSender.sendResult(starterInfo, true, "success");
      appManager.setInstallAllowed(true);
      return true;
    } else {
      appPushResultSender.sendResult(starterInfo, true, "transmitted");
    }

    // URL validity is checked only after "transmitted" has been sent, so the server then gets a
    // second, failing result. Returning true stops run from resetting the install-allowed flag
    // that was set to false just before.
    if (!Util.isValidUrl(fixedURL)) {
      AppLogger.warn(TAG, "Invalid Url");

      JSONObject result = getInvalidUrlJson();
      sendResult(result);
      appManager.setInstallAllowed(false);

      return true;
    }

    // Check if the app can be installed silently.
    if (isSilent && !appManager.canInstallSilently()) {
      starterInfo.setStatus(AppInfo.STATUS_NEED_DOWNLOAD);
      appInfoManager.saveInfo(starterInfo);

      // notify the app manager about the current install status
      appManager.updateInstallStatus(0, starterInfo.getStatus());
    } else {
      // A push for this agent's own package goes through MdmUpdateHandler, and the install starts
      // only if queueing the update began a download.
      if (isItself(context, pack)) {
        MdmUpdateHandler h = new MdmUpdateHandler(context);
        boolean downloadStarted = h.queueMdmUpdate(pushMessage.getId(), packageVersion);

        // Trigger install for MDM update.
        if (downloadStarted) {
          appManager.startInstall(starterInfo);
        }
      } else {
        if (!updating) {
          appManager.startInstall(starterInfo);
        } else {
          if (appManagerHelper == null) {
            appManagerHelper = new AppManagerHelper(appManager, context);
          }
          appManagerHelper.checkDownloadState(starterInfo);
        }
      }

      return false;
    }

    return false;
  }

  private boolean isGooglePlayInstall(JSONObject data) {
    return data.isNull(APK_JSON) && !data.isNull(PACKAGE_JSON);
  }

  /**
   * If the app is installed and a stored record exists, the record's MDM flag is kept. Otherwise
   * the result is true when the app is not installed yet, because this push will install it, and
   * false when it is installed but has no record.
   */
  private boolean isInstalledFromMdm(String pack, boolean isInstalled, Integer packageVersion) {
    // update isMdmInstall field according to new installed app
    AppInfo info = appInfoManager.findByPackageVersion(pack, packageVersion);
    if (isInstalled && info != null) {
      return info.isMdmApp();
    } else {
      return !isInstalled;
    }
  }

  /**
   * Routing rule: both "apk" and "package" set means a URL install. "package" alone means a Google
   * Play install (isGooglePlayInstall). A missing "package" is caught earlier in run.
   */
  private boolean isUrlInstall(JSONObject data) {
    return !data.isNull(APK_JSON) && !data.isNull(PACKAGE_JSON);
  }

  @Override
  public void run() {
    final JSONObject data = pushMessage.getData();
    
    // No payload: a failure result is sent, and the method returns without deleting the push
    // message or touching the install-allowed flag.
    if (data == null) {
      AppLogger.debug(TAG, "Data can not be null");

      JSONObject result = ResultJsonHelper.failDataNull();

      sendResult(result);
      return;
    }

    String appName = data.optString(APP_NAME_JSON);
    final String pack = data.optString(PACKAGE_JSON);
    final String imageUrl = data.optString(IMG_URL);
    final String imgUrl = fixUrl(context, imageUrl);
    boolean silent = data.optBoolean(SILENT_JSON);
    
    // versionCode stays null when the key is absent, and isPackageVersionValid treats that as "any
    // version".
    Integer packageVersion = null;
    if (data.has("versionCode")) {
      packageVersion = data.optInt("versionCode");
    }

    boolean removeAppOnMDMRemoval = false;
    if (data.has("removeAppOnMDMRemoval")) {
      removeAppOnMDMRemoval = data.optBoolean("removeAppOnMDMRemoval");
    }

    // The requested version is not allowed. The app is recorded, a "Device has a newer version"
    // failure is reported, installing is allowed again, and the method returns without deleting
    // the push message.
    if (!isPackageVersionValid(pack, packageVersion)) {
      // We update the status of the app not installed.
      AppInfo starterInfo = new AppInfo(pack, null, 5,
              0, pushMessage.getId(),
              Long.toString(System.currentTimeMillis()),
              true, null, null,
              isInstalledFromMdm(pack, true, packageVersion), removeAppOnMDMRemoval);
      
      String finalName = (appName == null || appName.equals("")) ?
              context.getString(R.string.unknown_text) : appName;
      starterInfo.setAppName(finalName);
      starterInfo.setImageUrl(imgUrl);

      // add to queue and db
      appInfoManager.addOrMerge(starterInfo);
      
      if (appPushResultSender == null) {
        appPushResultSender = new AppPushResultSender(context);
      }
      appPushResultSender.sendFailureResult(starterInfo, "Device has a newer version");
      appManager.setInstallAllowed(true);
      return;
    }

    if (data.isNull(PACKAGE_JSON)) {
      JSONObject result = ResultJsonHelper.failFieldNull(PACKAGE_JSON);
      
      sendResult(result);
    } else {
      boolean savePushMessage;
      if (isUrlInstall(data)) {
        savePushMessage = installFromUrl(data, appName, pack, imgUrl, packageVersion,
                removeAppOnMDMRemoval);
        // A true result means the URL path already finished the install-allowed flag, so the final
        // setInstallAllowed(true) is skipped.
        if (savePushMessage) {
          deletePushMessage();
          return;
        }
      } else if (isGooglePlayInstall(data)) {
        savePushMessage = installFromGooglePlay(appName, pack, imgUrl, removeAppOnMDMRemoval,
                packageVersion, silent);
        // For Google Play the meaning is reversed: false means the app was already installed and
        // the flag was already set.
        if (!savePushMessage) {
          deletePushMessage();
          return;
        }
      } else {
        AppLogger.debug(TAG, "Wrong data: " + data);

        JSONObject result = getInvalidDataJson();
        sendResult(result);
      }
    }

    // Reached when "package" is missing, when the URL path returns false, or when the Google Play
    // path returns true. Each of these deletes the push message and allows installs again.
    deletePushMessage();
    appManager.setInstallAllowed(true);
  }

  private boolean isItself(Context context, String packageName) {
    return context.getPackageName().equals(packageName);
  }

  private boolean isPackageVersionValid(String packageName, Integer packageVersion) {
    // A null or 0 version is accepted without asking the app manager. Any other value must pass
    // isVersionAllowed.
    if (packageVersion == null || packageVersion == 0) {
      // Allow empty or zero versions
      return true;
    } else {
      return appManager.isVersionAllowed(packageName, packageVersion);
    }
  }

  /**
   * These setters replace the collaborators that were built in the constructor or lazily in the
   * install methods, so they take effect only if called before run.
   */
  public void setAppInfoManager(AppInfoManager appInfoManager) {
    this.appInfoManager = appInfoManager;
  }

  public void setAppManager(AppManager appManager) {
    this.appManager = appManager;
  }

  public void setAppManagerHelper(AppManagerHelper appManagerHelper) {
    this.appManagerHelper = appManagerHelper;
  }

  public void setAppPushResultSender(AppPushResultSender appPushResultSender) {
    this.appPushResultSender = appPushResultSender;
  }
}
