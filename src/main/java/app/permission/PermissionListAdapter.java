/*
 * Shows PermissionItem rows in a list, each with a title, an explanation, an icon chosen by
 * request code and a tick or cross for the grant state. getView inflates a row only when no
 * recycled view is passed in, and keeps its child views in a ViewHolder stored as the view's tag.
 * bindView works out the status again on every call, so refreshing the adapter shows grant changes
 * the user made elsewhere. Battery, screen-sharing and notification rows are matched by request
 * code, while write-settings and usage-access rows are matched by comparing their titles with
 * string resources. Other rows ask PermissionHelper.isRequestCodeGranted.
 */
package app.permission;

import android.app.Activity;
import android.os.Build;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lannomex.android.bormdm.app.AndroidHelper;
import com.deskcenter.mobile.R;

import java.util.List;

public class PermissionListAdapter extends ArrayAdapter<PermissionItem> {

    /**
     * Child views of one row, looked up once when the row is inflated and reused after that.
     */
    static class ViewHolder {
        TextView nameView;
        TextView explanationView;
        ImageView iconView;
        ImageView statusView;
    }

    private final int itemLayout;
    private final Activity activity;
    private final List<PermissionItem> items;

    /**
     * Built with the Activity constructor, although the adapter uses it only for checks.
     */
    private final PermissionHelper permissionHelper;
    private final AndroidHelper settingsHelper;

    public PermissionListAdapter(Activity context, int itemLayout, List<PermissionItem> items) {
        super(context, itemLayout, items);

        this.itemLayout = itemLayout;
        this.activity = context;
        this.items = items;
        this.permissionHelper = new PermissionHelper(context);
        this.settingsHelper = new AndroidHelper(context.getApplicationContext());

    }

    /**
     * Picks the row icon from the request code; list codes 1 to 50 and 120 and settings codes 70
     * to 100 each have their own drawable.
     */
    private void bindIcon(ViewHolder viewHolder, PermissionItem item) {
        if(item.getRequestCode() == 90) {
            viewHolder.iconView.setImageResource(R.drawable.ic_battery_full_black_36dp);
        }
        else if(item.getRequestCode() == 1) {
            viewHolder.iconView.setImageResource(R.drawable.ic_folder_black_36dp);
        }
        else if(item.getRequestCode() == 20) {
            viewHolder.iconView.setImageResource(R.drawable.ic_place_black_36dp);
        }
        else if(item.getRequestCode() == 30) {
            viewHolder.iconView.setImageResource(R.drawable.ic_textsms_black_36dp);
        }
        else if(item.getRequestCode() == 40) {
            viewHolder.iconView.setImageResource(R.drawable.ic_phone_black_36dp);
        }
        else if(item.getRequestCode() == 50) {
            viewHolder.iconView.setImageResource(R.drawable.ic_dialer_sip_black_36dp);
        }
        else if(item.getRequestCode() == 80) {
            viewHolder.iconView.setImageResource(R.drawable.ic_write_settings_black_36dp);
        }
        else if(item.getRequestCode() == 70) {
            viewHolder.iconView.setImageResource(R.drawable.ic_timeline_black_36dp);
        }
        else if(item.getRequestCode() == 100) {
            viewHolder.iconView.setImageResource(R.drawable.ic_screen_share_black_36dp);
        }
        else if(item.getRequestCode() == 120) {
            viewHolder.iconView.setImageResource(R.drawable.infowall);
        }
    }

    /**
     * Fills the texts and icon, then chooses the status image; the order of the branches matters
     * because the title checks come before the generic code lookup.
     */
    public void bindView(ViewHolder viewHolder, PermissionItem item) {

        viewHolder.nameView.setText(item.getTitle());
        viewHolder.explanationView.setText(item.getExplanation());

        bindIcon(viewHolder, item);

        if(item.getRequestCode() == 90) {
            // Code 90 is the battery-optimization row; a tick means the app is already excluded
            // from optimization.
            if(settingsHelper.isIgnoringBatteryOptimizations()) {
                viewHolder.statusView.setImageResource(R.drawable.tick_symbol);
            }
            else {
                viewHolder.statusView.setImageResource(R.drawable.x_symbol);
            }
        }
        else if(getContext().getResources().getString(R.string.permission_write_settings).equals(item.getTitle())) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Settings.System.canWrite(getContext())) {
                viewHolder.statusView.setImageResource(R.drawable.tick_symbol);
            }
            else {
                viewHolder.statusView.setImageResource(R.drawable.x_symbol);
            }
        }
        else if(getContext().getResources().getString(R.string.permission_usage_access).equals(item.getTitle())) {
            // Usage access is still missing
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && permissionHelper.lacksUsageStatsAccess(getContext())) {
                viewHolder.statusView.setImageResource(R.drawable.x_symbol);
            }
            else {
                viewHolder.statusView.setImageResource(R.drawable.tick_symbol);
            }
        }
        else if (item.getRequestCode() == 100) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                viewHolder.statusView.setImageResource(0);
            }
        }
        else if (item.getRequestCode() == 120) {
            // Below API 33 the notification row always shows a cross, because the condition
            // requires API 33.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && permissionHelper.isRequestCodeGranted(item.getRequestCode())) {
                viewHolder.statusView.setImageResource(R.drawable.tick_symbol);
            }
            else {
                viewHolder.statusView.setImageResource(R.drawable.x_symbol);
            }
        }
        else {
            // Codes unknown to isRequestCodeGranted, such as 110, show a cross.
            if (permissionHelper.isRequestCodeGranted(item.getRequestCode())) {
                viewHolder.statusView.setImageResource(R.drawable.tick_symbol);
            }
            else {
                viewHolder.statusView.setImageResource(R.drawable.x_symbol);
            }
        }

    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        // reuse views
        if (convertView == null) {
            // Inflated without attaching to the parent, because the ListView adds the row itself.
            convertView = this.activity.getLayoutInflater().inflate(this.itemLayout, parent, false);
            // configure view holder
            viewHolder = new ViewHolder();
            viewHolder.nameView = (TextView) convertView.findViewById(R.id.permissionName);
            viewHolder.explanationView = (TextView) convertView.findViewById(R.id.permissionExplanation);
            viewHolder.iconView = (ImageView) convertView.findViewById(R.id.permissionIconImageView);
            viewHolder.statusView = (ImageView) convertView.findViewById(R.id.permissionEnabledImageView);

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        // Binds on every call, for reused and new views alike, so a recycled row never keeps
        // another item's content.
        bindView(viewHolder, items.get(position));

        return convertView;
    }

}
