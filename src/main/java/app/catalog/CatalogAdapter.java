/*
 * Turns each stored AppInfo record into one list row showing name, icon, a new badge, version, a
 * status text and an action button, and runs the matching app-management action when that button
 * is pressed. getView inflates or reuses a row and its ViewHolder, bindRow fills it and picks
 * install or uninstall binding by record type, and the click listener calls onAction. Both binding
 * and onAction query the AppManager obtained from DeviceManagerFactory in the constructor, which
 * also decides whether an open button appears for installed packages.
 */
package app.catalog;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.lannomex.android.bormdm.app.AndroidHelper;
import com.lannomex.android.bormdm.app.AppLogger;
import com.lannomex.android.bormdm.app.DeviceManagerFactory;
import com.lannomex.android.bormdm.app.management.NotSupportedException;
import com.lannomex.android.bormdm.app.management.app.AppInfo;
import com.deskcenter.mobile.R;
import com.squareup.picasso.Picasso;

import app.policy.AppManager;

import java.util.List;

public class CatalogAdapter extends ArrayAdapter<AppInfo> {

    private final Context context;
    private final int layoutResId;
    /**
     * Same list handed to the ArrayAdapter superclass; getView reads rows from it by position, so
     * it must stay in step with the superclass's count.
     */
    private final List<AppInfo> items;
    /**
     * Device app manager used to check whether a package is enabled and to open, install or
     * uninstall apps.
     */
    private AppManager mdm;
    private AndroidHelper packageHelper;

    public CatalogAdapter(Context context, int resLayout, List<AppInfo> objects) {
        super(context, resLayout, objects);
        this.layoutResId = resLayout;
        this.context = context;
        this.items = objects;
        mdm = DeviceManagerFactory.getInstance().getAppManager(context);
        packageHelper = new AndroidHelper(context);
    }

    /**
     * Caches a row's child views in the row's tag so recycled rows skip the findViewById lookups.
     */
    static class ViewHolder {
        TextView nameView;
        TextView statusView;
        Button actionButton;
        TextView newBadge;
        TextView versionView;
        ImageView iconView;
    }

    /**
     * Fills and shows the version line only when the record carries a version code.
     */
    private void showVersion(ViewHolder holder, AppInfo info) {
        if (info.getVersionCode() != null) {
            holder.versionView.setText(context.getString(R.string.app_info_version, info.getVersionCode()));
            holder.versionView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Devices that report the enabled check as not supported are treated as enabled, so their rows
     * still get an open button.
     */
    private boolean isAppEnabled(String packageName) {
        try {
            return mdm.isPackageEnabled(packageName);
        } catch (NotSupportedException ex) {
            AppLogger.logInfo("CatalogCustomAdapter", "App enabled control is not supported for this device");
            return true;
        }
    }

    /**
     * Falls back to the icon of the package installed on the device; if that package is not found,
     * the error is logged and the image view keeps whatever it showed before.
     */
    private void loadIcon(ViewHolder holder, AppInfo info) {
        final PackageManager pm = context.getPackageManager();
        try {
            holder.iconView.setImageDrawable(pm.getApplicationIcon(info.getPackageName()));
        } catch (PackageManager.NameNotFoundException ex) {
            AppLogger.logError("CatalogCustomAdapter", "NameNotFoundException", ex);
        }
    }

    /**
     * Successful, invalid-version and already-installed records offer an open button only while
     * the package is enabled; unsuccessful installs offer install, records awaiting download offer
     * download, and downloading rows hide the button. Any other status leaves the button and
     * status text as they were.
     */
    private void bindInstallState(ViewHolder holder, AppInfo info) {
        showVersion(holder, info);

        if (info.getStatus() == AppInfo.STATUS_SUCCESSFUL || info.getStatus() == AppInfo.STATUS_INVALID_VERSION) {
            if (isAppEnabled(info.getPackageName())) {
                holder.actionButton.setVisibility(View.VISIBLE);
                holder.actionButton.setText(R.string.open_app);
            } else {
                holder.actionButton.setVisibility(View.GONE);
            }
            if (info.getStatus() == AppInfo.STATUS_INVALID_VERSION) {
                holder.statusView.setText(R.string.invalid_version_install);
            } else {
                holder.statusView.setText(R.string.successful_install);
            }
        } else if (info.getStatus() == AppInfo.STATUS_UNSUCCESSFUL) {
            holder.actionButton.setVisibility(View.VISIBLE);
            holder.actionButton.setText(R.string.install);
            holder.statusView.setText(R.string.unsuccessful_install);
        } else if (info.getStatus() == AppInfo.STATUS_ALREADY_DONE) {
            if (isAppEnabled(info.getPackageName())) {
                holder.actionButton.setVisibility(View.VISIBLE);
                holder.actionButton.setText(R.string.open_app);
            } else {
                holder.actionButton.setVisibility(View.GONE);
            }
            holder.statusView.setText(R.string.already_installed);
        } else if (info.getStatus() == AppInfo.STATUS_NEED_DOWNLOAD) {
            holder.actionButton.setVisibility(View.VISIBLE);
            holder.actionButton.setText(R.string.download);
            holder.statusView.setText(R.string.need_download);
        } else if (info.getStatus() == AppInfo.STATUS_DOWNLOADING) {
            holder.actionButton.setVisibility(View.GONE);
            holder.statusView.setText(R.string.downloading);
        }
    };

    /**
     * Uninstall rows never show a version, and only unsuccessful uninstalls show the button,
     * labelled uninstall.
     */
    private void bindUninstallState(ViewHolder holder, AppInfo info) {
        holder.versionView.setVisibility(View.GONE);
        if (info.getStatus() == AppInfo.STATUS_SUCCESSFUL) {
            holder.actionButton.setVisibility(View.GONE);
            holder.statusView.setText(R.string.successful_uninstall);
        } else if (info.getStatus() == AppInfo.STATUS_UNSUCCESSFUL) {
            holder.actionButton.setVisibility(View.VISIBLE);
            holder.actionButton.setText(R.string.uninstall);
            holder.statusView.setText(R.string.unsuccessful_uninstall);
        } else if (info.getStatus() == AppInfo.STATUS_ALREADY_DONE) {
            holder.actionButton.setVisibility(View.GONE);
            holder.statusView.setText(R.string.already_uninstalled);
        }
    }

    /**
     * For install records, a self-update is refused with a toast when installs are allowed and an
     * update of this app is already queued. Otherwise installed rows open app details, rows with a
     * download URL start the install, and rows without a URL open the package's app page.
     */
    public void onAction(AppInfo info) {
        if (info.getType() == AppInfo.TYPE_INSTALL) {
            MdmUpdateHandler handler = new MdmUpdateHandler(context);
            if (mdm.isAppInstallAllowed() && !handler.isUpdateAllowed(info)) {
                Toast.makeText(context, R.string.mdm_update_is_in_progress, Toast.LENGTH_LONG).show();
                return;
            }
            if (info.getStatus() == AppInfo.STATUS_SUCCESSFUL || info.getStatus() == AppInfo.STATUS_INVALID_VERSION) {
                mdm.openAppDetails(info);
            } else if (info.getUrl() != null && !info.getUrl().isEmpty()) {
                // Only updates of this app itself go into the self-update queue, which
                // MdmUpdateHandler later checks against the running version.
                if (context.getPackageName().equals(info.getPackageName())) {
                    handler.queueMdmUpdate(info.getMessageId(), info.getVersionCode());
                }
                mdm.startInstall(info);
            } else {
                packageHelper.openAppPage(info.getPackageName());
            }
        } else if (info.getType() == AppInfo.TYPE_UNINSTALL) {
            // Uninstall records start an uninstall whatever their status; records of any other
            // type do nothing.
            mdm.uninstallApp(info);
        }
    }

    /**
     * A non-empty image URL is loaded with Picasso, otherwise the installed package's icon is
     * used; every record whose type is not install is bound as an uninstall row.
     */
    public void bindRow(ViewHolder holder, AppInfo info) {
        holder.nameView.setText(info.getAppName());

        if (info.getImageUrl() != null && !info.getImageUrl().equals("")) {
            try {
                Picasso.with(context)
                        .load(info.getImageUrl())
                        .into(holder.iconView);
            } catch (IllegalArgumentException ex) {
                // The failure is logged and the rest of the row is still bound.
                AppLogger.logError("CatalogCustomAdapter", "IllegalArgumentException at updateRow", ex);
            }
        } else {
            loadIcon(holder, info);
        }

        // The badge is set both ways because a recycled row may still show the previous record's
        // badge.
        if (info.isNew()) {
            holder.newBadge.setVisibility(View.VISIBLE);
        } else {
            holder.newBadge.setVisibility(View.GONE);
        }

        if (info.getType() == AppInfo.TYPE_INSTALL) {
            bindInstallState(holder, info);
        } else {
            bindUninstallState(holder, info);
        }
    }

    @Override
    public View getView(int position, View convertView, final ViewGroup parent) {

        final ViewHolder holder;

        // A row is inflated only when no recycled view is offered; the cast requires the adapter's
        // context to be an Activity.
        if (convertView == null) {
            LayoutInflater inflater = ((Activity) context).getLayoutInflater();
            convertView = inflater.inflate(layoutResId, parent, false);
            holder = new ViewHolder();
            holder.nameView = convertView.findViewById(R.id.rowAppNameTv);
            holder.statusView = convertView.findViewById(R.id.rowStatusTv);
            holder.actionButton = convertView.findViewById(R.id.rowActionButton);
            holder.newBadge = convertView.findViewById(R.id.isNewTextView);
            holder.iconView = convertView.findViewById(R.id.catalogImageView);
            holder.versionView = convertView.findViewById(R.id.versionCodeTv);
            convertView.setTag(holder);
        } else {
            // Recycled rows carry the ViewHolder stored in their tag when first inflated.
            holder = (ViewHolder) convertView.getTag();
        }

        final AppInfo info = items.get(position);
        bindRow(holder, info);

        // The listener is replaced on every bind so a recycled button acts on the record now
        // shown, not the one it was created for.
        holder.actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onAction(info);
            }
        });

        return convertView;
    }
}
