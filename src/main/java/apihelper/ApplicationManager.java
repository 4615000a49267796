package apihelper;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInstaller;
import android.os.Build;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Installs and deletes packages without asking the user, as a system app holding the install and
 * delete permissions can, through PackageInstaller. Results come back to the registered listener
 * with code 1 for success and the negated PackageInstaller status otherwise (STATUS_FAILURE is 1).
 */
public class ApplicationManager {

    private static final String ACTION_INSTALLED = "apihelper.ApplicationManager.INSTALLED";
    private static final String ACTION_DELETED = "apihelper.ApplicationManager.DELETED";

    private final Context context;
    private final PackageInstaller installer;
    private OnInstalledPackaged onInstalledPackaged;
    private OnDeletedPackaged onDeletedPackaged;

    public ApplicationManager(Context context) throws NoSuchMethodException {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            throw new NoSuchMethodException("PackageInstaller");
        }
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.installer = this.context.getPackageManager().getPackageInstaller();
    }

    public void setOnInstalledPackaged(OnInstalledPackaged listener) {
        this.onInstalledPackaged = listener;
    }

    public void setOnDeletedPackaged(OnDeletedPackaged listener) {
        this.onDeletedPackaged = listener;
    }

    /** Installs the package file at the given path. */
    public void installPackage(String apkPath) throws IOException {
        File apk = new File(apkPath);
        PackageInstaller.SessionParams params =
                new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
        int sessionId = installer.createSession(params);
        try (PackageInstaller.Session session = installer.openSession(sessionId);
             InputStream in = new FileInputStream(apk);
             OutputStream out = session.openWrite("package", 0, apk.length())) {
            byte[] buffer = new byte[65536];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            session.fsync(out);
            out.close();
            session.commit(resultSender(ACTION_INSTALLED, sessionId));
        }
    }

    /** Deletes the package; keepData keeps its data and cache. */
    public void uninstallPackage(String packageName, boolean keepData) {
        if (keepData && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            installer.uninstall(new android.content.pm.VersionedPackage(packageName,
                    android.content.pm.PackageManager.VERSION_CODE_HIGHEST),
                    android.content.pm.PackageManager.DELETE_KEEP_DATA,
                    resultSender(ACTION_DELETED, packageName.hashCode()));
        } else {
            installer.uninstall(packageName, resultSender(ACTION_DELETED, packageName.hashCode()));
        }
    }

    private android.content.IntentSender resultSender(final String action, int requestCode) {
        final String uniqueAction = action + "." + requestCode;
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE);
                if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
                    return;
                }
                c.unregisterReceiver(this);
                String packageName = intent.getStringExtra(PackageInstaller.EXTRA_PACKAGE_NAME);
                int code = status == PackageInstaller.STATUS_SUCCESS ? 1 : -status;
                if (ACTION_INSTALLED.equals(action)) {
                    if (onInstalledPackaged != null) {
                        onInstalledPackaged.packageInstalled(packageName, code);
                    }
                } else if (onDeletedPackaged != null) {
                    onDeletedPackaged.packageDeleted(packageName, code);
                }
            }
        };
        IntentFilter filter = new IntentFilter(uniqueAction);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(receiver, filter);
        }
        Intent intent = new Intent(uniqueAction).setPackage(context.getPackageName());
        return PendingIntent.getBroadcast(context, requestCode, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE).getIntentSender();
    }
}
