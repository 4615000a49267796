/*
 * Decides how a pending update of this app is carried out and gives up after too many retries. The
 * constructor caches this app's stored AppInfo, which may be null. Without a custom URL, dispatch
 * alerts the user; with one, it installs or applies the update. isBelowLimit discards the queued
 * update once the retry counter reaches the configured maximum.
 */
package app.policy;

import android.content.Context;

import com.lannomex.android.bormdm.app.AppLogger;
import com.lannomex.android.bormdm.app.management.NotSupportedException;
import com.lannomex.android.bormdm.app.management.app.AppInfo;

// handles self update of this application
public class SelfUpdateChecker extends UpdateAlertHandler {

  private final AppInfoManager versionStore;
  private AppInfo currentAppInfo;

  public SelfUpdateChecker(Context context) {
    super(context);
    this.versionStore = new AppInfoManager(context);
    currentAppInfo = this.versionStore.findSelfInfo();
  }

  /**
   * Checks whether retry count is exceeded. If so remove given update from the queue.
   *
   */
  @Override
  public boolean isBelowLimit() {
    // When the count reaches the maximum, for example 3 of 3, the queued update file is discarded
    // and the self entry is removed from the queue, but only if AppInfo was found. false is
    // returned either way.
    if (counter.getCount() >= this.settings.getMaxUpdateRetryCount()) {
      if (this.currentAppInfo != null) {
        this.policy.discardUpdate(currentAppInfo.getPath());
        this.versionStore.removeSelfFromQueue();
      }
      return false;
    }
    return true;
  }

  @Override
  public void dispatch() {
    String customUrl = this.settings.getCustomUpdateUrl();
    final int messageType = this.settings.getUpdateMessageType();
    if ("".equals(customUrl)) {
      // With no custom URL, message type 10 shows a notification and 20 opens a dialog, both given
      // the empty URL. Any other type does nothing.
      switch (messageType) {
      case 10:
        showNotification(customUrl);
        break;
      case 20:
        openDialogActivity(customUrl);
        break;
      }
    } else {
      try {
        // Without stored info, a new self-update AppInfo is built and installed from the custom
        // URL; otherwise the update is applied from the stored path. NotSupportedException is only
        // logged.
        if (this.currentAppInfo == null) {
          this.currentAppInfo =
              new AppInfo(this.context.getPackageName(), AppInfo.STATUS_NEED_DOWNLOAD, AppInfo.TYPE_SELF_UPDATE,
                  "");
          this.currentAppInfo.setUrl(customUrl);
          this.policy.installApp(currentAppInfo);
        } else {
          this.policy.updateApplication(currentAppInfo.getPath());
        }
      } catch (NotSupportedException e) {
        AppLogger.verbose("SamUpdateVersionMan", "NotSupportedException in checkNewVersion");
      }
    }
  }
}
