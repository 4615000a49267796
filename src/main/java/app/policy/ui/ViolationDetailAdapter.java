/*
 * Shows KioskRow entries in one shared layout, where each row is either a section title or a label
 * with optional detail text. getView inflates or reuses the view, and bindViews refreshes the
 * holder's view references for the current row kind. bindRow then sets visibility so that only the
 * parts for that kind are shown.
 */
package app.policy.ui;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.deskcenter.mobile.R;

import java.util.List;

public class ViolationDetailAdapter extends ArrayAdapter<KioskRow> {
    private final int layoutId;
    private final Activity activity;
    private final List<KioskRow> items;

    public ViolationDetailAdapter(Activity activity, int layoutId, List<KioskRow> items) {
        super(activity, layoutId, items);
        this.layoutId = layoutId;
        this.activity = activity;
        this.items = items;
    }

    /**
     * Runs for reused views too, since a view last bound to a header row may now show a detail
     * row; header is set to null for detail rows so that bindRow takes the detail path.
     */
    private void bindViews(View convertView, ViewHolder holder, int position) {
        if (items.get(position).isHeader()) {
            holder.header = convertView.findViewById(R.id.violationDetailHeader);
        } else {
            holder.header = null;
            holder.label = convertView.findViewById(R.id.violationDetailLabel);
        }
        holder.detail = convertView.findViewById(R.id.violationDetail);
    }

    /**
     * Hides the label and detail explicitly, because a reused view may still have them visible
     * from a detail row.
     */
    private void showHeaderOnly(ViewHolder holder, View convertView, String title) {
        holder.header.setVisibility(View.VISIBLE);
        holder.header.setText(title);
        convertView.findViewById(R.id.violationDetailLabel).setVisibility(View.GONE);
        convertView.findViewById(R.id.violationDetail).setVisibility(View.GONE);
    }

    /**
     * Detail text is shown only when the value is a String; any other value, including null, hides
     * it and leaves only the label.
     */
    private void bindDetailRow(ViewHolder holder, KioskRow row, View convertView) {
        convertView.findViewById(R.id.violationDetailLabel).setVisibility(View.VISIBLE);
        holder.label.setText(row.getTitle());
        Object value = row.getValue();
        if (value instanceof String) {
            holder.detail.setVisibility(View.VISIBLE);
            holder.detail.setText(value.toString());
        } else {
            holder.detail.setVisibility(View.GONE);
        }
    }

    /**
     * bindViews sets header only for header rows, so together these checks give header rows only
     * their title, while every other row hides the header view.
     */
    public void bindRow(ViewHolder holder, int position, View convertView) {
        KioskRow row = items.get(position);
        if (holder.header != null && row.isHeader()) {
            showHeaderOnly(holder, convertView, row.getTitle());
        } else {
            convertView.findViewById(R.id.violationDetailHeader).setVisibility(View.GONE);
            bindDetailRow(holder, row, convertView);
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // The holder is filled before it is stored as the tag, so a later reuse finds it ready.
        if (convertView == null) {
            LayoutInflater inflater = activity.getLayoutInflater();
            convertView = inflater.inflate(layoutId, parent, false);
            holder = new ViewHolder();
            bindViews(convertView, holder, position);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
            bindViews(convertView, holder, position);
        }

        bindRow(holder, position, convertView);
        return convertView;
    }

    static class ViewHolder {
        TextView header;
        TextView label;
        TextView detail;
    }
}
