/*
 * Completes a self update once its package file has downloaded. The file path is recorded on the
 * AppInfo, saved through AppInfoManager, and the update is applied through AppManager. A failed
 * download is only logged.
 */
package app.policy;

import android.content.Context;

import com.lannomex.android.bormdm.app.AppLogger;
import com.lannomex.android.bormdm.app.management.NotSupportedException;
import com.lannomex.android.bormdm.app.management.app.AppInfo;

// handles the downloaded apk for the self update of this application
public class SelfUpdateDownloadReceiver extends FileDownloadReceiver {

  private final AppManager appManager;
  private final AppInfoManager versionStore;
  private final AppInfo appInfo;

  public SelfUpdateDownloadReceiver(AppManager appManager, AppInfoManager versionStore,
                                    Context context, AppInfo appInfo) {
    super(context);
    this.appManager = appManager;
    this.versionStore = versionStore;
    this.appInfo = appInfo;
  }

  @Override
  public void onDownloadFailed() {
    AppLogger.warn("SelfUpdateDownloadReceiver", "Download Fieldlink apk is failed");
  }

  @Override
  public void onFileDownloaded(String path) {
    try {
      this.appInfo.setPath(path);
      // Saving happens before updateApplication, so the path is stored even when the update throws
      // NotSupportedException.
      this.versionStore.saveInfo(this.appInfo);
      this.appManager.updateApplication(path);
    } catch (NotSupportedException e) {
      AppLogger.debug("SelfUpdateDownloadReceiver", "selfUpdateApplication is not supported");
    }
  }

}
