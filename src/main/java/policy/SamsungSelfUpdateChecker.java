package policy;

import android.content.Context;

import com.lannomex.android.bormdm.app.AppLogger;
import com.lannomex.android.bormdm.app.management.NotSupportedException;
import com.lannomex.android.bormdm.app.management.app.AppInfo;

import java.io.File;

import app.policy.AppInfoManager;
import app.policy.SelfUpdateChecker;

/**
 * Knox can install silently, so an already downloaded update of this agent is installed straight
 * away instead of asking the user; without such a file the usual notice or dialog is shown.
 */
public class SamsungSelfUpdateChecker extends SelfUpdateChecker {

    public SamsungSelfUpdateChecker(Context context) {
        super(context);
    }

    @Override
    public void dispatch() {
        AppInfo self = new AppInfoManager(context).findSelfInfo();
        String path = self == null ? null : self.getPath();
        if (path != null && !path.isEmpty() && new File(path).exists()) {
            try {
                if (policy.updateApplication(path)) {
                    return;
                }
            } catch (NotSupportedException e) {
                AppLogger.verbose("SamsungSelfUpdateChecker", "silent update is not supported");
            }
        }
        super.dispatch();
    }
}
